package ec.gob.sri.anexo.ats.validacion.util;

/**
 * Pa\u00edses del cat\u00e1logo que un pago de r\u00e9gimen general no puede indicar.
 */
public enum PaisExcluidoEnum {

    BAHAMAS("242");

    private final String codigo;

    PaisExcluidoEnum(String codigo) {
        this.codigo = codigo;
    }

    /**
     * El c\u00f3digo si el pa\u00eds est\u00e1 excluido; null si no lo est\u00e1.
     */
    public static String obtenerCodigo(String codigoPais) {
        for (PaisExcluidoEnum pais : values()) {
            if (pais.codigo.equals(codigoPais)) {
                return pais.codigo;
            }
        }
        return null;
    }
}
