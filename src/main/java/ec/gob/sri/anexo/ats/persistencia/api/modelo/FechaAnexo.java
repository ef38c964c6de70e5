package ec.gob.sri.anexo.ats.persistencia.api.modelo;

import org.joda.time.LocalDate;

/**
 * El mes declarado de un anexo.
 */
public class FechaAnexo {

    private final int anio;
    private final int mes;

    public FechaAnexo(int anio, int mes) {
        this.anio = anio;
        this.mes = mes;
    }

    public int getAnio() {
        return anio;
    }

    public int getMes() {
        return mes;
    }

    public FechaAnexo sumarMeses(int meses) {
        LocalDate fecha = asLocalDate().plusMonths(meses);
        return new FechaAnexo(fecha.getYear(), fecha.getMonthOfYear());
    }

    /**
     * El primer d\u00eda del mes.
     */
    public LocalDate asLocalDate() {
        return new LocalDate(anio, mes, 1);
    }

    public boolean perteneceAlPeriodo(NormativaPeriodos periodo) {
        return periodo.contiene(asLocalDate());
    }

    /**
     * El mes es el primero del periodo o anterior a \u00e9l.
     */
    public boolean perteneceHastaPeriodo(NormativaPeriodos periodo) {
        return !asLocalDate().isAfter(periodo.getInicio());
    }
}
