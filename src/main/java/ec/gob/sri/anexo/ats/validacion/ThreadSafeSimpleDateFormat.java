package ec.gob.sri.anexo.ats.validacion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formato dd/MM/yyyy que se puede compartir entre hilos: cada hilo usa su propio SimpleDateFormat.
 */
public class ThreadSafeSimpleDateFormat {

    private static final ThreadLocal<SimpleDateFormat> FORMATO = ThreadLocal.withInitial(() -> {
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
        formato.setLenient(false);
        return formato;
    });

    public Date parse(String fecha) throws ParseException {
        return FORMATO.get().parse(fecha);
    }

    public String format(Date fecha) {
        return FORMATO.get().format(fecha);
    }
}
