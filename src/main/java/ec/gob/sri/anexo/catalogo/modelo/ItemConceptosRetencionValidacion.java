package ec.gob.sri.anexo.catalogo.modelo;

import java.util.Date;

/**
 * Un concepto de retenci\u00f3n en la fuente de impuesto a la renta.
 */
public class ItemConceptosRetencionValidacion {

    private final String numeroCampo;
    private double porcentaje;
    private String marcaPorcentajeLibre;
    private final Date fechaInicio;
    private final Date fechaFin;

    public ItemConceptosRetencionValidacion(String numeroCampo, double porcentaje, String marcaPorcentajeLibre,
            Date fechaInicio, Date fechaFin) {
        this.numeroCampo = numeroCampo;
        this.porcentaje = porcentaje;
        this.marcaPorcentajeLibre = marcaPorcentajeLibre;
        this.fechaInicio = fechaInicio;
        this.fechaFin = fechaFin;
    }

    /**
     * El casillero del formulario en que se declara el concepto (por ejemplo "323" o "505").
     */
    public String getNumeroCampo() {
        return numeroCampo;
    }

    public double getPorcentaje() {
        return porcentaje;
    }

    public void setPorcentaje(double porcentaje) {
        this.porcentaje = porcentaje;
    }

    /**
     * "S" cuando el porcentaje es libre.
     */
    public String getMarcaPorcentajeLibre() {
        return marcaPorcentajeLibre;
    }

    public void setMarcaPorcentajeLibre(String marcaPorcentajeLibre) {
        this.marcaPorcentajeLibre = marcaPorcentajeLibre;
    }

    public Date getFechaInicio() {
        return fechaInicio;
    }

    public Date getFechaFin() {
        return fechaFin;
    }
}
