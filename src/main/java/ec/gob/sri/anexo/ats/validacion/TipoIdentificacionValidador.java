/*
 * Base for validators that read one identification-type field from a record and require a row in
 * the transacciones catalog for that type and the subclass's transaction code. Subclasses only
 * choose the field and the code.
 */
package ec.gob.sri.anexo.ats.validacion;

import com.google.common.base.Optional;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.FechaAnexo;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;

/**
 * Reporta un error cuando el cat\u00e1logo no tiene el tipo de identificaci\u00f3n del campo para la
 * transacci\u00f3n.
 */
public abstract class TipoIdentificacionValidador {

    /**
     * Record field name, also shown in the error text.
     */
    private final String campo;
    private final String transaccion;

    protected TipoIdentificacionValidador(String campo, String transaccion) {
        this.campo = campo;
        this.transaccion = transaccion;
    }

    public Optional<AyudanteMensajes> validar(FechaAnexo fecha, UnidadInformacion unidad, boolean esMicroEmpresa) {
        String tipo = (String) unidad.getValorIndividual(campo);
        // A missing field gives a null tipo, which matches no catalog row and so ends in the error
        // below.
        if (UtilCatalogos.crearInstancia().obtenerInfoTransaccion(tipo, transaccion) != null) {
            return Optional.absent();
        }
        AyudanteMensajes mensajes = new AyudanteMensajes();
        mensajes.error("El TIPO DE IDENTIFICACI\u00d3N reportado en el campo %s [%s] no es v\u00e1lido para la transacci\u00f3n [%s].",
                campo, tipo, transaccion);
        return Optional.of(mensajes);
    }
}
