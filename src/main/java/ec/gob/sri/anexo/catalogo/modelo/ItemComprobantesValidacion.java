package ec.gob.sri.anexo.catalogo.modelo;

import java.util.Date;

/**
 * Un tipo de comprobante, con la fecha desde la que es v\u00e1lido (null si siempre lo fue).
 */
public class ItemComprobantesValidacion {

    private final Date fechaValidez;

    public ItemComprobantesValidacion(Date fechaValidez) {
        this.fechaValidez = fechaValidez;
    }

    public Date getFechaValidez() {
        return fechaValidez;
    }
}
