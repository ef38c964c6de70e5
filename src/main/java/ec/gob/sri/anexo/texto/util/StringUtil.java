/*
 * Treats null and zero-length text as empty; a string of spaces is not.
 */
package ec.gob.sri.anexo.texto.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String valor) {
        return valor == null || valor.isEmpty();
    }
}
