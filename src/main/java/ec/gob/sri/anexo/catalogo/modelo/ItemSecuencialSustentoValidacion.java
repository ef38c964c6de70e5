package ec.gob.sri.anexo.catalogo.modelo;

import java.util.Date;

/**
 * Un sustento tributario permitido para un tipo de comprobante y de identificaci\u00f3n del proveedor.
 */
public class ItemSecuencialSustentoValidacion {

    private final String codigoSustentoTributario;
    private final String codigoSecuencialTransaccion;
    private final Date fechaHasta;

    public ItemSecuencialSustentoValidacion(String codigoSustentoTributario, String codigoSecuencialTransaccion,
            Date fechaHasta) {
        this.codigoSustentoTributario = codigoSustentoTributario;
        this.codigoSecuencialTransaccion = codigoSecuencialTransaccion;
        this.fechaHasta = fechaHasta;
    }

    public String getCodigoSustentoTributario() {
        return codigoSustentoTributario;
    }

    /**
     * El tipo de identificaci\u00f3n del proveedor ("02" c\u00e9dula, "03" pasaporte).
     */
    public String getCodigoSecuencialTransaccion() {
        return codigoSecuencialTransaccion;
    }

    /**
     * Null mientras est\u00e1 vigente.
     */
    public Date getFechaHasta() {
        return fechaHasta;
    }
}
