/*
 * Tests ValidacionFideicomisos with trust records built from a beneficiary type and id, the trust
 * RUC, a parteRelExp flag and a single fValor entry of amounts paid locally. Each test validates
 * one or more records for a given year and month with a maximum error count. It then checks the
 * messages grouped by header in ContextoErrores, often joined into one string by errores. valido
 * and conCedula supply a valid value and a valid cédula beneficiary, so every test changes only
 * the piece it checks.
 */
package ec.gob.sri.anexo.ats.validacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class ValidacionFideicomisosTest {

    /**
     * Trust RUC set on every record; the tests expect it to pass while 1790001114001 does not.
     */
    private static final String RUC = "1790001113001";
    /**
     * Cédula used with beneficiary type 15; the tests expect no error for it.
     */
    private static final String CEDULA = "1712345675";

    /** Un valor de fideicomiso con pago local. */
    private static UnidadInformacion valor(String tipo, String total, String individual, String porRet, String ret) {
        // Amounts are kept as plain strings such as "1000", and messages echo some of them
        // rescaled, for example [100.00].
        return new UnidadInformacion().conValorIndividual("tipoFideicomiso", tipo).conValorIndividual("totalF", total)
                .conValorIndividual("individualF", individual).conValorIndividual("porRetF", porRet)
                .conValorIndividual("valorRetF", ret).conValorIndividual("pagoLocExt", "01");
    }

    /** Valor correcto: 10 % de 500. */
    private static UnidadInformacion valido() {
        return valor("1", "1000", "500", "10", "50");
    }

    /**
     * The value is wrapped as a one-element fValor list, so each record has exactly one detail
     * line.
     */
    private static UnidadInformacion fideicomiso(String tipo, String id, String parteRel, UnidadInformacion valor) {
        return new UnidadInformacion().conValorIndividual("tipoBeneficiario", tipo).conValorIndividual("idBeneficiario", id)
                .conValorIndividual("rucFideicomiso", RUC).conValorIndividual("parteRelExp", parteRel)
                .conListaDatos("fValor", List.of(valor));
    }

    private static UnidadInformacion conCedula(UnidadInformacion valor) {
        // Beneficiary type 15 with a valid cédula and parteRelExp NO leaves the value as the only
        // possible source of errors.
        return fideicomiso("15", CEDULA, "NO", valor);
    }

    private static ContextoErrores validar(int maximo, int anio, int mes, UnidadInformacion... fideicomisos)
            throws ExcepcionErroresExcedidos {
        ContextoErrores ctx = new ContextoErrores(maximo);
        // Unlike the purchase validator, this constructor takes the year and month directly; both
        // are forwarded unchanged.
        new ValidacionFideicomisos(1L, anio, mes, false).validar(ctx, List.of(fideicomisos));
        return ctx;
    }

    /** Los mensajes de todos los fideicomisos, uno por línea. */
    private static String errores(int anio, int mes, UnidadInformacion... fideicomisos) throws ExcepcionErroresExcedidos {
        // Messages of every header are flattened and joined with "\n" without a trailing newline,
        // so no errors at all gives an empty string.
        return validar(100, anio, mes, fideicomisos).getErroresPorDetalle().values().stream().flatMap(List::stream)
                .map(ErrorValidacion::getMensaje).collect(Collectors.joining("\n"));
    }

    @Test
    public void validarReportaSoloElFideicomisoConErrores() throws Exception {
        // The first record has beneficiary type 16 with id AB123 and an individual benefit of 150
        // over a total of 100; the second is fully valid.
        ContextoErrores ctx = validar(100, 2015, 3,
                fideicomiso("16", "AB123", "SI", valor("1", "100", "150", "0", "0")), conCedula(valido()));

        Map<String, List<ErrorValidacion>> porDetalle = ctx.getErroresPorDetalle();
        assertEquals(1, porDetalle.size());
        String encabezado = porDetalle.keySet().iterator().next();
        // The header names both the trust RUC and the beneficiary id.
        assertTrue(encabezado.contains("IDENTIFICACIÓN [" + RUC + "] PARA EL BENEFICIARIO [AB123] PRESENTA"));
        assertEquals(1, porDetalle.get(encabezado).size());
        assertTrue(porDetalle.get(encabezado).get(0).getMensaje()
                .contains("BENEFICIO INDIVIDUAL [150] supera al MONTO DEL BENEFICIO TOTAL [100.00]."));
        // Neither record adds a warning.
        assertTrue(ctx.getListaWarningsAcumulados().isEmpty());
    }

    @Test
    public void rechazaTipoEIdentificacionDelBeneficiario() throws Exception {
        // An unknown beneficiary type 99 and a cédula the validator rejects for type 15, each on
        // an otherwise valid record.
        String m = errores(2015, 3, fideicomiso("99", CEDULA, "", valido()), fideicomiso("15", "1712345670", "NO", valido()));

        assertTrue(m.contains("El TIPO DE BENEFICIARIO reportado [99] no es válido."));
        assertTrue(m.contains("campo tipoBeneficiario [99] no es válido para la transacción [7]."));
        assertTrue(m.contains("IDENTIFICACIÓN DEL BENEFICIARIO [1712345670] no es válido."));
    }

    /** Con beneficiario de tipo RUC se revisa el RUC del fideicomiso y el detalle lleva sus errores. */
    @Test
    public void beneficiarioConRucLlevaSusErroresAlContexto() throws Exception {
        // Beneficiary type 14 with a 13-digit id, so the trust RUC is checked as well, and an
        // amount error to carry into the context.
        UnidadInformacion f = fideicomiso("14", "1712345675001", "", valor("1", "100", "150", "0", "0"));
        String m = errores(2015, 3, f);
        assertTrue(m.contains("BENEFICIO INDIVIDUAL [150] supera al MONTO DEL BENEFICIO TOTAL [100.00]."));
        // The default trust RUC is accepted, so none of its messages appear.
        assertFalse(m.contains("RUC DEL FIDEICOMISO"));
        assertTrue(errores(2015, 3, f.conValorIndividual("rucFideicomiso", "1790001114001"))
                .contains("El RUC DEL FIDEICOMISO [1790001114001] no es válido."));
    }

    @Test
    public void validaElTipoDeFideicomisoVigenteEnElPeriodo() throws Exception {
        // In 2015/3 "01" is accepted like "1"; type 3 is still valid in 2014/12 but no longer in
        // 2015/3.
        assertEquals("", errores(2015, 3, conCedula(valor("01", "1000", "500", "10", "50"))));
        assertEquals("", errores(2014, 12, conCedula(valor("3", "1000", "500", "10", "50"))));
        assertTrue(errores(2015, 3, conCedula(valor("3", "1000", "500", "10", "50")))
                .contains("El TIPO DE FIDEICOMISO especificado [3] para el FIDEICOMISO [" + RUC + "]"));
    }

    @Test
    public void validaLosMontosDeBeneficioYRetencion() throws Exception {
        // Un beneficio individual igual al total y una retención a 5 del esperado se aceptan.
        assertEquals("", errores(2015, 3, conCedula(valor("1", "500", "500", "10", "55"))));

        // The first record expects 10 % of 500 (50.00) and gets 56, which is off by 6, beyond the
        // 5 accepted above; the second retains 120 with a rate of 0, above both its total of 100
        // and its individual benefit of 80.
        String m = errores(2015, 3, conCedula(valor("1", "1000", "500", "10", "56")),
                conCedula(valor("1", "100", "80", "0", "120")));

        assertTrue(m.contains("RENTA [56] del detalle del FIDEICOMISO [" + RUC + "] de TIPO [1]"));
        assertTrue(m.contains("no es el esperado [50.00]"));
        assertTrue(m.contains("RENTA [120] supera al MONTO DE BENEFICIO TOTAL [100.00]."));
        assertTrue(m.contains("RENTA [120] supera al MONTO DEL BENEFICIO INDIVIDUAL [80.00]"));
    }

    @Test
    public void validaLosDatosDelDividendoSegunElPeriodo() throws Exception {
        // Payment on the last day of March and profits of 2015 fit the 2015/3 period.
        UnidadInformacion enPeriodo = valido().conValorIndividual("fechaPagoDiv", "31/03/2015").conValorIndividual("anioUtDiv", "2015");
        // Payment one day after March and a profit year later than the period are both rejected.
        UnidadInformacion posterior = valido().conValorIndividual("fechaPagoDiv", "01/04/2015").conValorIndividual("anioUtDiv", "2016");
        // Dividend data in a 2015/2 period, before these fields were introduced.
        UnidadInformacion anticipado = valido().conValorIndividual("fechaPagoDiv", "01/02/2015")
                .conValorIndividual("anioUtDiv", "2014").conValorIndividual("imRentaSoc", "10");

        assertEquals("", errores(2015, 3, conCedula(enPeriodo)));
        String m = errores(2015, 3, conCedula(posterior));
        assertTrue(m.contains("DIVIDENDO [01/04/2015] debe ser igual o menor a la fecha del periodo informado [01/03/2015]."));
        assertTrue(m.contains("dividendo [2016] debe ser igual o menor"));
        m = errores(2015, 2, conCedula(anticipado));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
        // number of messages saying the three dividend fields may only be reported from 03/2015.
        assertEquals(3, m.split("debe ser reportado solo a partir de \\[03/2015\\]", -1).length - 1);
        assertTrue(m.contains("El IMPUESTO A LA RENTA PAGADO"));
    }

    @Test
    public void exigeElPagoLocalOExteriorDesde2013() throws Exception {
        // The only fault is a missing pagoLocExt.
        UnidadInformacion sinPago = conCedula(valido().conValorIndividual("pagoLocExt", null));

        // From 2013/1 the missing payment field is listed as a starred item under a header naming
        // the trust and the beneficiary.
        String m = errores(2013, 1, sinPago);
        assertTrue(m.contains("del detalle del FIDEICOMISO [" + RUC + "] para el BENEFICIARIO [" + CEDULA + "] tiene los siguientes problemas:"));
        assertTrue(m.contains("* No se ha reportado la información de PAGO LOCAL O EXTERIOR."));
        // In 2012/12 the same record gives no payment message.
        assertFalse(errores(2012, 12, sinPago).contains("PAGO LOCAL"));
    }

    @Test
    public void exigeParteRelExpSoloParaPersonasDesdeMarzo2015() throws Exception {
        // Type 15 without parteRelExp, type 16 with an X, and type 99 with SI; the last one is
        // rejected because only types 15, 16 and 17 may carry the field.
        String m = errores(2015, 3, fideicomiso("15", CEDULA, null, valido()),
                fideicomiso("16", "AB123", "X", valido()), fideicomiso("99", CEDULA, "SI", valido()));

        assertTrue(m.contains("El Valor de [parteRelExp] debe ser ingresado."));
        assertTrue(m.contains("El campo parteRelExp tiene un valor incorrecto. El valor [X] debe ser SI o NO."));
        assertTrue(m.contains("tenga un valor igual a 15, 16 o 17."));
        // Before March 2015 a person beneficiary may omit parteRelExp.
        assertEquals("", errores(2015, 2, fideicomiso("15", CEDULA, null, valido())));
    }

    @Test(expected = ExcepcionErroresExcedidos.class)
    public void detieneLaValidacionAlExcederElMaximoDeErrores() throws Exception {
        // With a limit of 0 the first error already exceeds the maximum.
        validar(0, 2015, 3, conCedula(valor("1", "100", "150", "0", "0")));
    }

    @Test(expected = ValidacionATSRuntimeException.class)
    public void sinListaDeValoresTerminaEnExcepcionDeValidacion() throws Exception {
        // A null fValor list makes validation end in ValidacionATSRuntimeException.
        errores(2015, 3, conCedula(valido()).conListaDatos("fValor", null));
    }
}
