/*
 * Immutable holder for the foreign-payment regime data; CompraExteriorValidador fills it, in
 * constructor order, from the record fields tipoRegi, paisEfecPagoGen, paisEfecPagoParFis,
 * denopagoRegFis and paisEfecPago.
 */
package ec.gob.sri.anexo.ats.validacion;

/**
 * Los datos del r\u00e9gimen fiscal de un pago al exterior.
 */
public class FiscalidadInternacional {

    /**
     * Regime code text exactly as read from the record, with no check against TiposRegimenes.
     */
    private final String tipoRegimen;
    private final String paisRegimenGeneral;
    private final String paraisoFiscal;
    private final String denominacion;
    private final String paisDestinoPago;

    /**
     * Accepts null for any argument; nothing is checked here.
     */
    public FiscalidadInternacional(String tipoRegimen, String paisRegimenGeneral, String paraisoFiscal,
            String denominacion, String paisDestinoPago) {
        this.tipoRegimen = tipoRegimen;
        this.paisRegimenGeneral = paisRegimenGeneral;
        this.paraisoFiscal = paraisoFiscal;
        this.denominacion = denominacion;
        this.paisDestinoPago = paisDestinoPago;
    }

    public String getTipoRegimen() {
        return tipoRegimen;
    }

    public String getPaisRegimenGeneral() {
        return paisRegimenGeneral;
    }

    public String getParaisoFiscal() {
        return paraisoFiscal;
    }

    public String getDenominacion() {
        return denominacion;
    }

    public String getPaisDestinoPago() {
        return paisDestinoPago;
    }
}
