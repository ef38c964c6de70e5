package ec.gob.sri.anexo.validacion.reglas;

/**
 * Reglas de los n\u00fameros de identificaci\u00f3n: RUC (R), c\u00e9dula (C) y pasaporte o
 * identificaci\u00f3n del exterior (P).
 */
public final class ValidacionesGlobales {

    private static final int[] COEFICIENTES_SOCIEDAD_PRIVADA = {4, 3, 2, 7, 6, 5, 4, 3, 2};
    private static final int[] COEFICIENTES_SOCIEDAD_PUBLICA = {3, 2, 7, 6, 5, 4, 3, 2};

    private ValidacionesGlobales() {
    }

    /**
     * @param tipo la primera letra del c\u00f3digo de identificaci\u00f3n del cat\u00e1logo
     * @param id el n\u00famero de identificaci\u00f3n
     */
    public static boolean validaIdentificacion(char tipo, String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        switch (tipo) {
            case 'R':
                return validaRuc(id);
            case 'C':
                return validaCedula(id);
            case 'P':
                return id.matches("[A-Za-z0-9]+");
            default:
                return false;
        }
    }

    /**
     * Diez d\u00edgitos: c\u00f3digo de provincia (01 a 24, o 30 para ecuatorianos en el exterior), tercer
     * d\u00edgito menor a 6 y d\u00edgito verificador m\u00f3dulo 10.
     */
    private static boolean validaCedula(String cedula) {
        if (!cedula.matches("\\d{10}") || !provinciaValida(cedula) || cedula.charAt(2) >= '6') {
            return false;
        }
        int suma = 0;
        for (int i = 0; i < 9; i++) {
            int producto = digito(cedula, i) * (i % 2 == 0 ? 2 : 1);
            suma += producto > 9 ? producto - 9 : producto;
        }
        return (10 - suma % 10) % 10 == digito(cedula, 9);
    }

    /**
     * Trece d\u00edgitos. Persona natural: una c\u00e9dula v\u00e1lida y el establecimiento; sociedad privada
     * (tercer d\u00edgito 9) o p\u00fablica (tercer d\u00edgito 6): d\u00edgito verificador m\u00f3dulo 11.
     */
    private static boolean validaRuc(String ruc) {
        if (!ruc.matches("\\d{13}") || !provinciaValida(ruc)) {
            return false;
        }
        char tercerDigito = ruc.charAt(2);
        if (tercerDigito < '6') {
            return validaCedula(ruc.substring(0, 10)) && !"000".equals(ruc.substring(10));
        }
        if (tercerDigito == '9') {
            return modulo11(ruc, COEFICIENTES_SOCIEDAD_PRIVADA) && !"000".equals(ruc.substring(10));
        }
        if (tercerDigito == '6') {
            return modulo11(ruc, COEFICIENTES_SOCIEDAD_PUBLICA) && !"0000".equals(ruc.substring(9));
        }
        return false;
    }

    /**
     * El d\u00edgito que sigue a los coeficientes es el verificador.
     */
    private static boolean modulo11(String ruc, int[] coeficientes) {
        int suma = 0;
        for (int i = 0; i < coeficientes.length; i++) {
            suma += digito(ruc, i) * coeficientes[i];
        }
        int residuo = suma % 11;
        int verificador = residuo == 0 ? 0 : 11 - residuo;
        return verificador < 10 && verificador == digito(ruc, coeficientes.length);
    }

    private static boolean provinciaValida(String id) {
        int provincia = Integer.parseInt(id.substring(0, 2));
        return (provincia >= 1 && provincia <= 24) || provincia == 30;
    }

    private static int digito(String id, int posicion) {
        return id.charAt(posicion) - '0';
    }
}
