/*
 * Supplier identification types, each with the two-character code returned by getCodigo; only one
 * is listed.
 */
package ec.gob.sri.anexo.ats.validacion;

public enum TiposIdentificacionesProveedores {

    COMPRA_IDENTIFICACION_TRIBUTARIA_DEL_EXTERIOR("03");

    private final String codigo;

    TiposIdentificacionesProveedores(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }
}
