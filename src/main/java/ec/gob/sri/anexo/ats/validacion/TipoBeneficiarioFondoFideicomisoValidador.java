package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.validacion.util.Constantes;

/**
 * Valida el tipo de identificaci\u00f3n del beneficiario de un fondo o fideicomiso.
 */
public class TipoBeneficiarioFondoFideicomisoValidador extends TipoIdentificacionValidador {

    public TipoBeneficiarioFondoFideicomisoValidador() {
        super("tipoBeneficiario", Constantes.TX_FIDEICOMISOS);
    }
}
