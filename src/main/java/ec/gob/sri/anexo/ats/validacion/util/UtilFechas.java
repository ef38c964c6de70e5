/*
 * Builds Calendar values for a year and month, or from a Date, in the default time zone and
 * locale.
 */
package ec.gob.sri.anexo.ats.validacion.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class UtilFechas {

    private UtilFechas() {
    }

    /**
     * El primer d\u00eda del mes (1 a 12) a medianoche, como Constantes arma sus fechas.
     */
    public static Calendar obtenerCalendario(int anio, int mes) {
        Calendar calendario = GregorianCalendar.getInstance();
        // Clearing first zeroes the milliseconds, which set does not touch; mes 7 becomes month
        // index 6, because Calendar counts months from 0.
        calendario.clear();
        calendario.set(anio, mes - 1, 1, 0, 0, 0);
        return calendario;
    }

    public static Calendar fechaComoCalendario(Date fecha) {
        Calendar calendario = GregorianCalendar.getInstance();
        calendario.setTime(fecha);
        return calendario;
    }
}
