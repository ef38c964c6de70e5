/*
 * Describes each period in which a rule applies as a date range, with named constants for the
 * ranges in use. FechaAnexo tests a declared month against them through contiene and getInicio.
 */
package ec.gob.sri.anexo.ats.persistencia.api.modelo;

import org.joda.time.LocalDate;

/**
 * Un rango de fechas [inicio, fin) en que rige una normativa; abierto cuando fin es null.
 */
public class NormativaPeriodos {

    /**
     * Constants with a null fin are open-ended and contain every date from their start onward.
     */
    public static final NormativaPeriodos ENERO_2013 = new NormativaPeriodos(new LocalDate(2013, 1, 1), null);
    public static final NormativaPeriodos ENERO_2013_ENERO_2015 = new NormativaPeriodos(new LocalDate(2013, 1, 1), new LocalDate(2015, 1, 1));
    public static final NormativaPeriodos ENERO_2013_SEPTIEMBRE_2014 = new NormativaPeriodos(new LocalDate(2013, 1, 1), new LocalDate(2014, 10, 1));
    public static final NormativaPeriodos OCTUBRE_2014_MARZO_2015 = new NormativaPeriodos(new LocalDate(2014, 10, 1), new LocalDate(2015, 3, 1));
    public static final NormativaPeriodos ENERO_2015_MARZO_2015 = new NormativaPeriodos(new LocalDate(2015, 1, 1), new LocalDate(2015, 3, 1));
    public static final NormativaPeriodos MARZO_2015 = new NormativaPeriodos(new LocalDate(2015, 3, 1), null);
    public static final NormativaPeriodos MARZO_2015_AGOSTO_2015 = new NormativaPeriodos(new LocalDate(2015, 3, 1), new LocalDate(2015, 8, 1));
    public static final NormativaPeriodos AGOSTO_2015 = new NormativaPeriodos(new LocalDate(2015, 8, 1), null);
    public static final NormativaPeriodos MAYO_2016 = new NormativaPeriodos(new LocalDate(2016, 5, 1), null);
    public static final NormativaPeriodos JUNIO_2017 = new NormativaPeriodos(new LocalDate(2017, 6, 1), null);
    public static final NormativaPeriodos ENERO_2020 = new NormativaPeriodos(new LocalDate(2020, 1, 1), null);
    public static final NormativaPeriodos DIC_2022 = new NormativaPeriodos(new LocalDate(2022, 12, 1), null);
    public static final NormativaPeriodos MAYO_2024 = new NormativaPeriodos(new LocalDate(2024, 5, 1), null);

    /**
     * fin is exclusive and may be null; the constructor checks neither the order of the two dates
     * nor a null inicio.
     */
    private final LocalDate inicio;
    private final LocalDate fin;

    public NormativaPeriodos(LocalDate inicio, LocalDate fin) {
        this.inicio = inicio;
        this.fin = fin;
    }

    /**
     * Package-private so that FechaAnexo, in this same package, can compare a month with the start
     * of a period.
     */
    LocalDate getInicio() {
        return inicio;
    }

    public boolean contiene(LocalDate fecha) {
        // inicio is included and fin excluded, so a range whose fin is the first of a month does
        // not contain that day but does contain the day before it.
        return !fecha.isBefore(inicio) && (fin == null || fecha.isBefore(fin));
    }
}
