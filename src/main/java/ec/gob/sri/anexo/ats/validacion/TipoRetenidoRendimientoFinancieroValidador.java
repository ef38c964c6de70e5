package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.validacion.util.Constantes;

/**
 * Valida el tipo de identificaci\u00f3n del sujeto retenido de un rendimiento financiero.
 */
public class TipoRetenidoRendimientoFinancieroValidador extends TipoIdentificacionValidador {

    public TipoRetenidoRendimientoFinancieroValidador() {
        super("retenido", Constantes.TX_RENDIMIENTOS_FINANCIEROS);
    }
}
