/*
 * Immutable message with a severity. WarningValidacion extends it with a field name, so both kinds
 * share one type in the lists.
 */
package ec.gob.sri.anexo.validacion.modelo;

/**
 * Un mensaje de validaci\u00f3n con su severidad.
 */
public class ErrorValidacion {

    public enum Severidad { ERROR, WARN }

    private final String mensaje;
    private final Severidad severidad;

    public ErrorValidacion(String mensaje, Severidad severidad) {
        this.mensaje = mensaje;
        this.severidad = severidad;
    }

    public String getMensaje() {
        return mensaje;
    }

    public Severidad getSeveridad() {
        return severidad;
    }
}
