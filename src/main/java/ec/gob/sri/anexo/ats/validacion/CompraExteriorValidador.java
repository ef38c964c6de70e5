/*
 * Gathers the five foreign-regime fields of a record into a FiscalidadInternacional and passes
 * them, with the first day of the declared month, to a new PagoTipoRegimenExteriorValidador,
 * returning its result unchanged.
 */
package ec.gob.sri.anexo.ats.validacion;

import com.google.common.base.Optional;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.FechaAnexo;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;

/**
 * Valida el r\u00e9gimen fiscal del pago al exterior de un registro.
 */
public class CompraExteriorValidador {

    public Optional<AyudanteMensajes> validar(FechaAnexo fecha, UnidadInformacion unidad, boolean esMicroEmpresa) {
        // Fields absent from the record arrive as null.
        FiscalidadInternacional fiscalidad = new FiscalidadInternacional(
                (String) unidad.getValorIndividual("tipoRegi"),
                (String) unidad.getValorIndividual("paisEfecPagoGen"),
                (String) unidad.getValorIndividual("paisEfecPagoParFis"),
                (String) unidad.getValorIndividual("denopagoRegFis"),
                (String) unidad.getValorIndividual("paisEfecPago"));
        return new PagoTipoRegimenExteriorValidador().validar(fecha.asLocalDate(), fiscalidad, esMicroEmpresa);
    }
}
