package ec.gob.sri.anexo.ats.validacion.util;

import java.math.BigDecimal;

public final class RangosNumericos {

    private RangosNumericos() {
    }

    /**
     * El valor y la referencia difieren a lo sumo en la tolerancia.
     */
    public static boolean valorEnRango(BigDecimal valor, BigDecimal referencia, BigDecimal tolerancia) {
        return valor.subtract(referencia).abs().compareTo(tolerancia) <= 0;
    }
}
