package ec.gob.sri.anexo.catalogo.modelo;

/**
 * Un tipo de identificaci\u00f3n permitido en una transacci\u00f3n.
 */
public class SecuencialesTransacciones {

    private final String codigoIdentificacion;

    public SecuencialesTransacciones(String codigoIdentificacion) {
        this.codigoIdentificacion = codigoIdentificacion;
    }

    /**
     * La clase de identificaci\u00f3n (RUC, CEDULA, PASAPORTE); su primera letra elige la regla.
     */
    public String getCodigoIdentificacion() {
        return codigoIdentificacion;
    }
}
