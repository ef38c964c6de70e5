/*
 * Known countries, each carrying the code text that getCodigo returns.
 */
package ec.gob.sri.anexo.ats.validacion;

public enum CodigosPaises {

    ECUADOR("593");

    private final String codigo;

    CodigosPaises(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }
}
