package ec.gob.sri.anexo.catalogo.modelo;

/**
 * Una fila de una lista de c\u00f3digos con nombre (tarjetas de cr\u00e9dito, tipos de fideicomiso...).
 */
public class RigDetalleCatalogo {

    private final String codigo;
    private final String descripcion;

    public RigDetalleCatalogo(String codigo, String descripcion) {
        this.codigo = codigo;
        this.descripcion = descripcion;
    }
}
