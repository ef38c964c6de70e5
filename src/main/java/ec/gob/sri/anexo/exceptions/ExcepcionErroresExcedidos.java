package ec.gob.sri.anexo.exceptions;

/**
 * Se lanza cuando se excede el n\u00famero m\u00e1ximo de errores de un anexo.
 */
public class ExcepcionErroresExcedidos extends Exception {

    private static final long serialVersionUID = 1L;

    public ExcepcionErroresExcedidos(String mensaje) {
        super(mensaje);
    }
}
