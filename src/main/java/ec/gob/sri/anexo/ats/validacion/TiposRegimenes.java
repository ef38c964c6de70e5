/*
 * Three fiscal regime kinds, each holding the two-character code that getCodigo returns.
 */
package ec.gob.sri.anexo.ats.validacion;

public enum TiposRegimenes {

    GENERAL("01"),
    PARAISO_FISCAL("02"),
    FISCAL_PREFERENTE_O_JURISDICCION_MENOR_IMPOSICION("03");

    private final String codigo;

    TiposRegimenes(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }
}
