/*
 * Tests ValidacionPagoLocalExterior.validar on a single record for a given annex month, with its
 * flag set to false. Each test checks the returned error messages by count and by text fragment.
 * The exterior helper builds a complete general-regime payment to country 057 that passes, and
 * name/value overrides break one field at a time. The short errores overload uses July 2017 so
 * that every date-gated rule applies. unico demands exactly one error containing a fragment, and
 * contiene accepts a fragment found in any message.
 */
package ec.gob.sri.anexo.ats.validacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.FechaAnexo;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Pago local o al exterior de un registro y, desde 05/2016, el régimen fiscal del pago al exterior
 * (PagoTipoRegimenExteriorValidador, al que se llega por CompraExteriorValidador).
 */
public class ValidacionPagoLocalExteriorTest {

    /**
     * Shared fragment for a destination country that is either missing or unknown.
     */
    private static final String PAIS_ERROR = "El PAIS DE DESTINO DEL PAGO especificado no consta";

    /** Pago al exterior correcto de régimen general a Colombia; los pares nombre, valor lo cambian. */
    private static UnidadInformacion exterior(String... pares) {
        // Foreign payment (02) to 057 under general regime 01 with no treaty, subject to
        // retention; paisEfecPagoGen equals paisEfecPago because the tests require them to match.
        UnidadInformacion u = new UnidadInformacion().conValorIndividual("pagoLocExt", "02")
                .conValorIndividual("paisEfecPago", "057").conValorIndividual("pagoRegFis", "NO")
                .conValorIndividual("aplicConvDobTrib", "NO").conValorIndividual("pagExtSujRetNorLeg", "SI")
                .conValorIndividual("tipoRegi", "01").conValorIndividual("paisEfecPagoGen", "057");
        for (int i = 0; i < pares.length; i += 2) {
            u.conValorIndividual(pares[i], pares[i + 1]);
        }
        return u;
    }

    private static List<String> errores(int anio, int mes, UnidadInformacion u) {
        // Only the message texts are compared; warnings in the result are not checked.
        return new ValidacionPagoLocalExterior().validar(u, new FechaAnexo(anio, mes), false).getListaErrores()
                .stream().map(ErrorValidacion::getMensaje).collect(Collectors.toList());
    }

    /** Julio de 2017: rigen todas las reglas, régimen fiscal incluido. */
    private static List<String> errores(UnidadInformacion u) {
        return errores(2017, 7, u);
    }

    private static void unico(List<String> errores, String fragmento) {
        // The list is printed on failure so that extra errors can be seen.
        assertEquals(errores.toString(), 1, errores.size());
        contiene(errores, fragmento);
    }

    private static void contiene(List<String> errores, String fragmento) {
        assertTrue(errores + " no contiene: " + fragmento, errores.stream().anyMatch(m -> m.contains(fragmento)));
    }

    @Test
    public void pagoAlExteriorCompletoNoTieneErrores() {
        // List.of() equals any empty list, so this asserts no errors at all.
        assertEquals(List.of(), errores(exterior()));
    }

    @Test
    public void sinPagoLocalExteriorSoloSeReportaSuAusencia() {
        // With pagoLocExt missing, even an unknown country 999 is not reported; only the missing
        // field is.
        unico(errores(exterior("pagoLocExt", null, "paisEfecPago", "999")), "No se ha reportado la información de PAGO LOCAL");
    }

    @Test
    public void pagoLocalExteriorFueraDelCatalogo() {
        // 03 is outside the local/foreign catalogue and is the single error.
        unico(errores(exterior("pagoLocExt", "03")), "PAGO LOCAL O EXTERIOR contiene un valor que no es válido");
    }

    @Test
    public void pagoLocalExigeNaEnLosCamposDelExterior() {
        // Local payment (01) that keeps the foreign values and sets pagoRegFis to SI.
        UnidadInformacion local = exterior("pagoLocExt", "01", "pagoRegFis", "SI");
        List<String> errores = errores(2015, 3, local);
        // All four foreign fields, the preferential-regime one included, must be NA in 2015/3.
        assertEquals(errores.toString(), 4, errores.size());
        assertTrue(errores.stream().allMatch(m -> m.contains("debe tener el valor 'NA' si el pago es 'PAGO LOCAL' (01)")));
        contiene(errores, "EL PAGO ES A UN REGIMEN FISCAL PREFERENTE");
        contiene(errores, "PAÍS AL QUE SE EFECTUA EL PAGO");
        contiene(errores, "APLICA CONVENIO DOBLE TRIBUTACIÓN");
        contiene(errores, "PAGO AL EXTERIOR SUJETO A RETENCIÓN");
        // Antes de 03/2015 el campo del régimen fiscal preferente no se revisa.
        assertEquals(3, errores(2015, 2, local).size());
        // With NA values and a null treaty field a local payment passes.
        assertEquals(List.of(), errores(exterior("pagoLocExt", "01", "pagoRegFis", "NA", "paisEfecPago", "NA",
                "aplicConvDobTrib", null, "pagExtSujRetNorLeg", "NA")));
    }

    @Test
    public void paisDelPagoAlExteriorAusenteOFueraDelCatalogo() {
        // Abril de 2016: todavía no se valida el régimen fiscal.
        unico(errores(2016, 4, exterior("paisEfecPago", null)), PAIS_ERROR);
        // An unknown code gives the same message as a missing one.
        unico(errores(2016, 4, exterior("paisEfecPago", "999")), PAIS_ERROR);
    }

    @Test
    public void camposSiNoDelExteriorRechazanOtrosValores() {
        // All three yes/no fields get values that are neither SI nor NO.
        List<String> errores = errores(exterior("pagoRegFis", "X", "aplicConvDobTrib", "Y", "pagExtSujRetNorLeg", "Z"));
        // Con un convenio que no es SI ni NO, el campo de la retención no se revisa.
        assertEquals(errores.toString(), 2, errores.size());
        contiene(errores, "REGIMEN FISCAL PREFERENTE O DE MENOR IMPOSICION tiene un valor incorrecto. El valor [X] debe ser SI o NO.");
        contiene(errores, "APLICA CONVENIO DOBLE TRIBUTACIÓN EN EL PAGO tiene un valor incorrecto. El valor [Y]");
    }

    @Test
    public void retencionPorNormaLegalDependeDelConvenio() {
        // With a treaty in force the retention field must be NA, and SI is the single error.
        unico(errores(exterior("aplicConvDobTrib", "SI", "pagExtSujRetNorLeg", "SI")),
                "PAGO AL EXTERIOR SUJETO A RETENCIÓN EN APLICACION A LA NORMA LEGAL debe tener el valor 'NA' si el campo");
        assertEquals(List.of(), errores(exterior("aplicConvDobTrib", "SI", "pagExtSujRetNorLeg", "NA")));
        // Without a treaty, NA is rejected and only SI or NO are accepted.
        unico(errores(exterior("aplicConvDobTrib", "NO", "pagExtSujRetNorLeg", "NA")),
                "NORMA LEGAL tiene un valor incorrecto. El valor [NA] debe ser SI o NO.");
    }

    @Test
    public void antesDeMarzo2015LaRetencionSiempreEsSiNo() {
        // In 2015/2 the NA is rejected despite the treaty, and the invalid pagoRegFis X adds no
        // error.
        UnidadInformacion u = exterior("pagoRegFis", "X", "aplicConvDobTrib", "SI", "pagExtSujRetNorLeg", "NA");
        unico(errores(2015, 2, u), "NORMA LEGAL tiene un valor incorrecto. El valor [NA]");
    }

    @Test
    public void regimenFiscalSoloSeValidaDesdeMayo2016() {
        // A general-regime country of 593 passes in April 2016 and fails from May, when the regime
        // checks start.
        UnidadInformacion u = exterior("paisEfecPagoGen", "593");
        assertEquals(List.of(), errores(2016, 4, u));
        unico(errores(2016, 5, u), "régimen general no puede ser 593");
    }

    @Test
    public void regimenGeneralExigeUnPaisDistintoDeEcuador() {
        // A missing general-regime country is the single error.
        unico(errores(exterior("paisEfecPagoGen", null)), "cuando es del tipo régimen general");
        unico(errores(exterior("paisEfecPagoGen", "593", "paisEfecPago", "593")), "régimen general no puede ser 593");
        // Fields of the other regimes must stay empty under general regime 01; each one is
        // reported on its own.
        unico(errores(exterior("paisEfecPagoParFis", "1")), "no deben ser llenados (paisEfecPagoParFis, denopagoRegFis)");
        unico(errores(exterior("denopagoRegFis", "X")), "no deben ser llenados (paisEfecPagoParFis, denopagoRegFis)");
    }

    @Test
    public void regimenGeneralExigeUnPaisReconocidoNoExcluidoYElMismoDelPago() {
        // 999 is not a known country code.
        unico(errores(exterior("paisEfecPagoGen", "999")), "El código de país 999 no ha podido ser reconocido");
        // 242 is a known code that the general regime does not accept, even when it matches the
        // destination.
        unico(errores(exterior("paisEfecPagoGen", "242", "paisEfecPago", "242")), "El código de país 242 no puede ser reconocido");
        // A known general-regime country different from the 057 destination is rejected.
        unico(errores(exterior("paisEfecPagoGen", "051")), "debe coincidir con el país de régimen general");
    }

    @Test
    public void paraisoFiscalDebeExistirYSerDelPaisDelPago() {
        // Tax-haven regime 02 with haven code 1, the general-regime country cleared and no
        // denomination.
        UnidadInformacion bahamas = exterior("tipoRegi", "02", "paisEfecPagoGen", null, "paisEfecPagoParFis", "1");
        // Destination 242 matches haven 1, so the record passes.
        assertEquals(List.of(), errores(bahamas.conValorIndividual("paisEfecPago", "242")));
        unico(errores(bahamas.conValorIndividual("paisEfecPago", "057")), "debe coincidir con el país del paraíso fiscal");
        unico(errores(bahamas.conValorIndividual("paisEfecPagoParFis", "9")), "El código del paraíso fiscal 9 no existe");
        unico(errores(bahamas.conValorIndividual("paisEfecPagoParFis", null)), "cuando es del tipo paraíso fiscal");
        // Without a destination both the catalogue error and the residence-country error appear.
        List<String> sinDestino = errores(exterior("tipoRegi", "02", "paisEfecPagoGen", null, "paisEfecPagoParFis", "1", "paisEfecPago", null));
        contiene(sinDestino, PAIS_ERROR);
        contiene(sinDestino, "Debe indicar el país de residencia");
        // The default paisEfecPagoGen is left in place, and under regime 02 it counts as a field
        // that must be empty.
        unico(errores(exterior("tipoRegi", "02", "paisEfecPagoParFis", "1")), "no deben ser llenados (paisEfecPagoGen, denopagoRegFis)");
        unico(errores(exterior("tipoRegi", "02", "paisEfecPagoGen", null, "paisEfecPagoParFis", "1", "denopagoRegFis", "X")),
                "no deben ser llenados (paisEfecPagoGen, denopagoRegFis)");
        // Códigos que no son números: no hay tal paraíso, o el destino no coincide.
        unico(errores(exterior("tipoRegi", "02", "paisEfecPagoGen", null, "paisEfecPagoParFis", "BS")), "El código del paraíso fiscal BS no existe");
        // A non-numeric destination does not match haven 1.
        contiene(errores(exterior("tipoRegi", "02", "paisEfecPagoGen", null, "paisEfecPagoParFis", "1", "paisEfecPago", "BAH")),
                "debe coincidir con el país del paraíso fiscal");
    }

    @Test
    public void regimenPreferenteExigeDenominacionYUnDestinoDistintoDeEcuador() {
        // Preferential regime 03 with a denomination, the general-regime country cleared and
        // destination 057.
        UnidadInformacion preferente = exterior("tipoRegi", "03", "paisEfecPagoGen", null, "denopagoRegFis", "ZONA");
        assertEquals(List.of(), errores(preferente));
        unico(errores(preferente.conValorIndividual("paisEfecPago", "593")), "a quien se efectúa el pago no puede ser 593");
        // A missing destination gives two errors, one of them asking for the residence country.
        List<String> sinDestino = errores(preferente.conValorIndividual("paisEfecPago", null));
        assertEquals(sinDestino.toString(), 2, sinDestino.size());
        contiene(sinDestino, "Debe seleccionar el país de residencia o establecimiento permanente a quien se efectúa el pago");
        // Without a denomination only that is reported, although the default paisEfecPagoGen is
        // still filled.
        unico(errores(exterior("tipoRegi", "03")), "Debe ingresar la denominación");
        // Once the denomination is present, the leftover paisEfecPagoGen is reported as a field
        // that must be empty.
        unico(errores(exterior("tipoRegi", "03", "denopagoRegFis", "ZONA")), "no deben ser llenados (paisEfecPagoGen, paisEfecPagoParFis)");
        unico(errores(preferente.conValorIndividual("paisEfecPago", "057").conValorIndividual("paisEfecPagoParFis", "1")),
                "no deben ser llenados (paisEfecPagoGen, paisEfecPagoParFis)");
    }
}
