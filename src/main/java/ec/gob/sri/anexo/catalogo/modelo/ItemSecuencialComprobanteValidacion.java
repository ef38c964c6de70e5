package ec.gob.sri.anexo.catalogo.modelo;

import java.util.Date;

/**
 * Un tipo de comprobante permitido para un tipo de identificaci\u00f3n en una transacci\u00f3n.
 */
public class ItemSecuencialComprobanteValidacion {

    private final Date fechaDesde;

    public ItemSecuencialComprobanteValidacion(Date fechaDesde) {
        this.fechaDesde = fechaDesde;
    }

    public Date getFechaDesde() {
        return fechaDesde;
    }
}
