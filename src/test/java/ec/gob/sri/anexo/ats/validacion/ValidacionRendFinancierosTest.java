/*
 * Checks ValidacionRendFinancieros.validarRendFinancieros on financial-yield details with nested
 * lists: detail, then "retenciones", then "airRend" rows and a "pagoExterior" list. detalle builds
 * a valid base, and retencion and air return the first nested units so tests change them in place
 * after building. concepto and emitido are base variants with a different AIR row or emission
 * date. validar runs the validator with an error limit, period, annex id 1 and a boolean passed as
 * the constructor's last argument, and mensajes joins every error message with newlines, so ""
 * means no errors.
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

public class ValidacionRendFinancierosTest {

    /**
     * Accepted for retenido type 11 (RUC) and type 12 (CEDULA) respectively, as the valid details
     * in these tests show.
     */
    private static final String RUC = "1790001113001";
    private static final String CEDULA = "1712345675";

    /**
     * Detalle correcto: 323 al 2 % sobre 1000, pago local y una fecha de emisión posterior a
     * todos los periodos que se prueban.
     */
    private static UnidadInformacion detalle(String retenido, String id, String parteRel) {
        // 2 % of base 1000 is 20, and the deposit equals the base, which satisfies deposit ≥ base.
        UnidadInformacion air = new UnidadInformacion().conValorIndividual("codRetAir", "323")
                .conValorIndividual("baseImpAir", "1000").conValorIndividual("deposito", "1000")
                .conValorIndividual("porcentajeAir", "2").conValorIndividual("valRetAir", "20");
        // A local payment (01) with no country keeps the pagoExterior check quiet from March 2015
        // on.
        UnidadInformacion retencion = new UnidadInformacion().conValorIndividual("fechaEmiRet", "15/01/2016")
                .conListaDatos("airRend", List.of(air))
                .conListaDatos("pagoExterior", List.of(new UnidadInformacion().conValorIndividual("pagoLocExt", "01")));
        // parteRelFid travels with each detail because tests vary it together with the retenido
        // type.
        return new UnidadInformacion().conValorIndividual("retenido", retenido).conValorIndividual("idRetenido", id)
                .conValorIndividual("parteRelFid", parteRel).conListaDatos("retenciones", List.of(retencion));
    }

    /**
     * Assumes the list is non-empty. Tests rely on the returned unit being the one held by the
     * detail, so changes to it affect what is validated.
     */
    private static UnidadInformacion retencion(UnidadInformacion detalle) {
        return detalle.getListaDatos("retenciones").get(0);
    }

    private static UnidadInformacion air(UnidadInformacion detalle) {
        return retencion(detalle).getListaDatos("airRend").get(0);
    }

    /**
     * Type 12 with CEDULA and NO; only code, percentage and value change, so the base stays 1000.
     */
    private static UnidadInformacion concepto(String codigo, String porcentaje, String valor) {
        UnidadInformacion detalle = detalle("12", CEDULA, "NO");
        air(detalle).conValorIndividual("codRetAir", codigo).conValorIndividual("porcentajeAir", porcentaje)
                .conValorIndividual("valRetAir", valor);
        return detalle;
    }

    /**
     * Only the retention emission date changes.
     */
    private static UnidadInformacion emitido(String fecha) {
        UnidadInformacion detalle = detalle("12", CEDULA, "NO");
        retencion(detalle).conValorIndividual("fechaEmiRet", fecha);
        return detalle;
    }

    /**
     * The boolean is the constructor's last argument; the emission-date test shows that true
     * changes which dates pass.
     */
    private static ContextoErrores validar(int maximo, int anio, int mes, boolean micro, UnidadInformacion... detalles)
            throws ExcepcionErroresExcedidos {
        ContextoErrores ctx = new ContextoErrores(maximo);
        new ValidacionRendFinancieros(anio, mes, 1L, micro).validarRendFinancieros(ctx, List.of(detalles));
        return ctx;
    }

    /** Los mensajes de todos los detalles, uno por línea. */
    private static String mensajes(ContextoErrores ctx) {
        return ctx.getErroresPorDetalle().values().stream().flatMap(List::stream)
                .map(ErrorValidacion::getMensaje).collect(Collectors.joining("\n"));
    }

    /**
     * Limit 100 and flag false, so only the rules under test fire.
     */
    private static String errores(int anio, int mes, UnidadInformacion... detalles) throws ExcepcionErroresExcedidos {
        return mensajes(validar(100, anio, mes, false, detalles));
    }

    @Test
    public void validarRendFinancierosReportaSoloElDetalleConErrores() throws Exception {
        // A deposit of 900 below the base of 1000 is the single error. The second detail, type 11
        // with RUC and NA, passes, so only one header exists.
        UnidadInformacion conError = detalle("12", CEDULA, "NO");
        air(conError).conValorIndividual("deposito", "900");

        ContextoErrores ctx = validar(100, 2015, 3, false, conError, detalle("11", RUC, "NA"));

        Map<String, List<ErrorValidacion>> porDetalle = ctx.getErroresPorDetalle();
        assertEquals(1, porDetalle.size());
        String encabezado = porDetalle.keySet().iterator().next();
        assertTrue(encabezado.contains("RETENIDO TIPO [12] E IDENTIFICACIóN [" + CEDULA + "] PRESENTA"));
        assertEquals(1, porDetalle.get(encabezado).size());
        assertTrue(mensajes(ctx).contains("El TOTAL DEPOSITO [900] debe ser mayor o igual a la BASE IMPONIBLE RENTA [1000]"));
        assertTrue(ctx.getListaWarningsAcumulados().isEmpty());
    }

    @Test
    public void rechazaTipoEIdentificacionDelRetenido() throws Exception {
        // The first detail fails on type 99, with an empty parteRelFid. The second fails the
        // CEDULA check on its identification.
        String m = errores(2015, 3, detalle("99", CEDULA, ""), detalle("12", "1712345670", "NO"));

        assertTrue(m.contains("El CÓDIGO DEL RETENIDO [99] en Rendimientos Financieros no es válido"));
        assertTrue(m.contains("campo retenido [99] no es válido para la transacción [6]"));
        assertTrue(m.contains("El ID RETENIDO [1712345670] no es válido para el TIPO [CEDULA]"));
    }

    @Test
    public void exigeParteRelFidSoloParaPersonasDesdeMarzo2015() throws Exception {
        // For March 2015: null on type 12 must be entered, X on type 13 must be SI or NO, and SI
        // on type 11 is only allowed for 12, 13 or 14. In February 2015 a null value passes.
        String m = errores(2015, 3, detalle("12", CEDULA, null), detalle("13", "AB123", "X"), detalle("11", RUC, "SI"));

        assertTrue(m.contains("El Valor de [parteRelFid] debe ser ingresado."));
        assertTrue(m.contains("El campo parteRelFid tiene un valor incorrecto. El valor [X] debe ser SI o NO."));
        assertTrue(m.contains("campo retenido [11] tenga un valor igual a 12, 13 o 14."));
        assertEquals("", errores(2015, 2, detalle("12", CEDULA, null)));
    }

    @Test
    public void rechazaCodigos323B2Y323CSinCalcularElMonto() throws Exception {
        // Both codes get the "not subject" error, and the 999 value never reaches the amount
        // check. The deposit of 900 is still checked.
        UnidadInformacion b2 = concepto("323B2", "2", "999");
        air(b2).conValorIndividual("deposito", "900");

        String m = errores(2015, 3, b2, concepto("323C", "0", "999"));

        // A limit of -1 keeps trailing empty parts, so parts minus one is the number of
        // occurrences, here 2.
        assertEquals(2, m.split("El código 323B2 y 323C no son sujetos de retención", -1).length - 1);
        assertTrue(m.contains("El TOTAL DEPOSITO [900]"));
        assertFalse(m.contains("MONTO DE RETENCIÓN"));
    }

    @Test
    public void rechazaCodigoInexistenteONoVigenteSinCalcularElMonto() throws Exception {
        // 999 is unknown and 513 is not in force in 2016/1; neither reaches the amount check.
        String m = errores(2016, 1, concepto("999", "2", "999"), concepto("513", "22", "999"));

        assertTrue(m.contains("El CÓDIGO DE RETENCIÓN [999] es inválido."));
        assertTrue(m.contains("El CÓDIGO DE RETENCIÓN [513] NO ESTÁ VIGENTE EN EL PERIODO DECLARADO"));
        assertFalse(m.contains("MONTO DE RETENCIÓN"));
    }

    @Test
    public void aceptaSoloLosCamposDeRendimientosDelPeriodo() throws Exception {
        // The list of allowed codes grows by period: 2014/9 only 323, 2015/2 adds 505, 2015/3 adds
        // 324. 505 is already accepted from 2014/10.
        assertTrue(errores(2014, 9, concepto("505", "22", "220")).contains("[505] es inválido (323)."));
        assertTrue(errores(2015, 2, concepto("303", "10", "100")).contains("[303] es inválido (323, 505)."));
        assertTrue(errores(2015, 3, concepto("303", "10", "100")).contains("[303] es inválido (323, 324, 505)."));
        assertEquals("", errores(2014, 10, concepto("505", "22", "220")));
        assertEquals("", errores(2015, 3, concepto("324", "1", "10")));
    }

    /** Falla por el patrón "323?|324?" de main: acepta cualquier campo que empiece con 32. */
    @Test
    public void rechazaCamposQueSoloCompartenElPrefijo32() throws Exception {
        assertTrue(errores(2014, 10, concepto("324", "1", "10")).contains("[324] es inválido (323, 505)."));
        assertTrue(errores(2015, 3, concepto("327", "10", "100")).contains("[327] es inválido (323, 324, 505)."));
    }

    @Test
    public void calculaElMontoConElPorcentajeDelCatalogoYTolerancia() throws Exception {
        // 2.00 equals the catalog 2.0, and 25 against the expected 20 (2 % of 1000) passes. 26
        // with a reported 3 % gives a percentage error, and a gap of 6 gives an amount error
        // computed with the catalog 2.0, not with 3.
        assertEquals("", errores(2015, 3, concepto("323", "2.00", "25")));

        String m = errores(2015, 3, concepto("323", "3", "26"));

        assertTrue(m.contains("reportado [3]  no es el esperado para el periodo declarado [2.0], [2015/3]."));
        assertTrue(m.contains("MONTO DE RETENCIÓN DE RENTA [26] es diferente"));
        assertTrue(m.contains("PORCENTAJE DE RETENCIÓN EN LA FUENTE [2.0]."));
    }

    @Test
    public void validaLaFechaDeEmisionSegunElRegimen() throws Exception {
        // 31/02/2015 is not a date, and 28/02/2015 falls before the 2015/3 period under the
        // default flag. With the flag true the same date passes, and only a date before the
        // concept's validity is rejected.
        String m = errores(2015, 3, emitido("31/02/2015"), emitido("28/02/2015"));

        assertTrue(m.contains("RETENCIÓN [31/02/2015] es incorrecta."));
        assertTrue(m.contains("RETENCIÓN [28/02/2015] debe ser mayor o igual al periodo que informa."));
        // La microempresa solo debe emitir dentro de la vigencia del concepto (323 desde 2013).
        assertEquals("", mensajes(validar(100, 2015, 3, true, emitido("28/02/2015"))));
        assertTrue(mensajes(validar(100, 2015, 3, true, emitido("31/12/2012")))
                .contains("[323] es inválido para la fecha de emisión del comprobante de retención."));
    }

    @Test
    public void exigeYValidaElPagoExteriorDesdeMarzo2015() throws Exception {
        // With a null pagoExterior list, the missing payment data is an error in 2015/3 and
        // nothing in 2015/2. Country 593 with local payment 01 is reported under the retention's
        // header naming the identification.
        UnidadInformacion sinPago = detalle("12", CEDULA, "NO");
        retencion(sinPago).conListaDatos("pagoExterior", null);
        UnidadInformacion pagoMal = detalle("12", CEDULA, "NO");
        retencion(pagoMal).getListaDatos("pagoExterior").get(0).conValorIndividual("paisEfecPago", "593");

        assertTrue(errores(2015, 3, sinPago).contains("PAGO LOCAL O AL EXTERIOR, a pesar que para el PERIODO [2015/3] es requerida."));
        assertEquals("", errores(2015, 2, sinPago));
        String m = errores(2015, 3, pagoMal);
        assertTrue(m.contains("del detalle de la RETENCIÓN [" + CEDULA + "] tiene los siguientes problemas:"));
        assertTrue(m.contains("PAÍS AL QUE SE EFECTUA EL PAGO debe tener el valor 'NA' si el pago es 'PAGO LOCAL' (01)."));
    }

    @Test(expected = ExcepcionErroresExcedidos.class)
    public void detieneLaValidacionAlExcederElMaximoDeErrores() throws Exception {
        // A limit of 0 plus the missing parteRelFid error stops validation.
        validar(0, 2015, 3, false, detalle("12", CEDULA, null));
    }

    @Test(expected = ValidacionATSRuntimeException.class)
    public void envuelveUnMontoNoNumericoEnExcepcionDeValidacion() throws Exception {
        UnidadInformacion detalle = detalle("12", CEDULA, "NO");
        // A base of "mil" cannot be parsed as a number; the failure comes out as
        // ValidacionATSRuntimeException.
        air(detalle).conValorIndividual("baseImpAir", "mil");
        errores(2015, 3, detalle);
    }

    @Test
    public void reportaUnMesInexistenteComoFechaInvalida() throws Exception {
        // Month 13 does not stop the call: the date error is stored under the key "FECHA INVALIDA
        // EN COMPRAS", and its message names the monthOfYear field.
        ContextoErrores ctx = validar(100, 2015, 13, false, detalle("12", CEDULA, "NO"));

        assertTrue(ctx.getErroresPorDetalle().get("FECHA INVALIDA EN COMPRAS").get(0).getMensaje().contains("monthOfYear"));
    }
}
