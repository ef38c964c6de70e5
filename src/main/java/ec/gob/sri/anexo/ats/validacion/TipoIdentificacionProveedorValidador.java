package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.validacion.util.Constantes;

/**
 * Valida el tipo de identificaci\u00f3n del proveedor de una compra.
 */
public class TipoIdentificacionProveedorValidador extends TipoIdentificacionValidador {

    public TipoIdentificacionProveedorValidador() {
        super("tpIdProv", Constantes.TX_COMPRAS);
    }
}
