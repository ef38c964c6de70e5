/*
 * Checks every compensation child of one RECAP record against the TIPOCOMPE catalog and the amount
 * pattern, and collects one error per failed check in a fresh AyudanteMensajes.
 */
package ec.gob.sri.anexo.ats.validacion;

import com.google.common.base.Optional;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.FechaAnexo;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;

import java.util.List;

/**
 * Valida las compensaciones de un detalle del RECAP: su tipo debe constar en el cat\u00e1logo y su
 * monto debe ser un monto.
 */
public class CompensacionRecapValidador {

    private static final String CATALOGO_COMPENSACIONES = "TIPOCOMPE";

    public Optional<AyudanteMensajes> validar(FechaAnexo fecha, UnidadInformacion unidadRecap, boolean esMicroEmpresa) {
        List<UnidadInformacion> compensaciones = unidadRecap.getListaDatos("compensaciones");
        // A record with no compensaciones list passes without messages.
        if (compensaciones == null) {
            return Optional.absent();
        }
        AyudanteMensajes mensajes = new AyudanteMensajes();
        for (UnidadInformacion compensacion : compensaciones) {
            String tipoCompe = (String) compensacion.getValorIndividual("tipoCompe");
            String monto = (String) compensacion.getValorIndividual("monto");
            // A missing tipoCompe is null, which matches no catalog row, so it is reported as
            // invalid too.
            if (UtilCatalogos.crearInstancia().obtenerDetalleCatalogo(CATALOGO_COMPENSACIONES, tipoCompe) == null) {
                mensajes.error("El TIPO DE COMPENSACI\u00d3N [%s] en Recap no es v\u00e1lido.", tipoCompe);
            }
            // The amount is checked as text; a null or non-matching value gives its own error,
            // independent of the type check.
            if (monto == null || !monto.matches(Constantes.REGEX_MONTO_12_2)) {
                mensajes.error("El MONTO DE LA COMPENSACI\u00d3N [%s] en Recap no es v\u00e1lido.", monto);
            }
        }
        // Absent unless at least one error was added.
        return mensajes.hayErrores() ? Optional.of(mensajes) : Optional.<AyudanteMensajes>absent();
    }
}
