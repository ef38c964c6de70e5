package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.validacion.util.Constantes;

/**
 * Valida el tipo de identificaci\u00f3n del establecimiento de un RECAP.
 */
public class TipoEstablecimientoTarjetaValidador extends TipoIdentificacionValidador {

    public TipoEstablecimientoTarjetaValidador() {
        super("establecimientoRecap", Constantes.TX_RECAP);
    }
}
