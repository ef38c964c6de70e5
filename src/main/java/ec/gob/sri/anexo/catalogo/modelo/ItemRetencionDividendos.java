/*
 * Holds one row of the dividend retention table as three BigDecimal values, set once by the
 * constructor and never changed. UtilCatalogos returns such a row for a taxable base and a date.
 */
package ec.gob.sri.anexo.catalogo.modelo;

import java.math.BigDecimal;

/**
 * Un tramo de la tabla de retenci\u00f3n de dividendos.
 */
public class ItemRetencionDividendos {

    private final BigDecimal fraccionBasica;
    private final BigDecimal retencionSobreFraccionBasica;
    private final BigDecimal porcentajeDeRetencion;

    public ItemRetencionDividendos(BigDecimal fraccionBasica, BigDecimal retencionSobreFraccionBasica,
            BigDecimal porcentajeDeRetencion) {
        this.fraccionBasica = fraccionBasica;
        this.retencionSobreFraccionBasica = retencionSobreFraccionBasica;
        this.porcentajeDeRetencion = porcentajeDeRetencion;
    }

    public BigDecimal getFraccionBasica() {
        return fraccionBasica;
    }

    public BigDecimal getRetencionSobreFraccionBasica() {
        return retencionSobreFraccionBasica;
    }

    /**
     * Un porcentaje: 10 es el 10 %.
     */
    public BigDecimal getPorcentajeDeRetencion() {
        // As a fraction it is this value divided by 100, so 1 means 0.01.
        return porcentajeDeRetencion;
    }
}
