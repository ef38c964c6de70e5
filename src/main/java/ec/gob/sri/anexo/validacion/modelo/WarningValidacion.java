package ec.gob.sri.anexo.validacion.modelo;

/**
 * Una advertencia, con el campo o grupo al que pertenece (por ejemplo "AdvCompras" o "valRetAir").
 */
public class WarningValidacion extends ErrorValidacion {

    private final String campo;

    public WarningValidacion(String mensaje, Severidad severidad, String campo) {
        super(mensaje, severidad);
        this.campo = campo;
    }

    public String getCampo() {
        return campo;
    }
}
