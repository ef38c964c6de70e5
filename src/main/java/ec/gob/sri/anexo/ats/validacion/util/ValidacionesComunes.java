package ec.gob.sri.anexo.ats.validacion.util;

import ec.gob.sri.anexo.ats.persistencia.api.modelo.FechaAnexo;

import java.util.Date;

import org.joda.time.LocalDate;

public final class ValidacionesComunes {

    private ValidacionesComunes() {
    }

    /**
     * @throws IllegalArgumentException con el motivo, cuando el valor no es SI ni NO
     */
    public static void validarSiNo(String valor) {
        if (!Constantes.SI.equals(valor) && !Constantes.NO.equals(valor)) {
            throw new IllegalArgumentException("El valor [" + valor + "] debe ser SI o NO.");
        }
    }

    /**
     * La fecha est\u00e1 entre el primer d\u00eda del mes desde (incluido) y el del mes hasta (excluido).
     */
    public static boolean fechaEnPeriodo(LocalDate fecha, FechaAnexo desde, FechaAnexo hasta) {
        return !fecha.isBefore(desde.asLocalDate()) && fecha.isBefore(hasta.asLocalDate());
    }

    /**
     * La fecha est\u00e1 en la vigencia [inicio, fin], abierta cuando fin es null.
     */
    public static boolean fechaEnPeriodo(LocalDate fecha, LocalDate inicio, LocalDate fin) {
        return !fecha.isBefore(inicio) && (fin == null || !fecha.isAfter(fin));
    }

    /**
     * La fecha est\u00e1 en la vigencia [inicio, fin], abierta cuando fin es null.
     */
    public static boolean fechaEnPeriodo(Date fecha, Date inicio, Date fin) {
        return !fecha.before(inicio) && (fin == null || !fecha.after(fin));
    }
}
