/*
 * Checks ValidacionRecap.validarRecap on RECAP details built as UnidadInformacion values.
 * enPeriodo builds a detail that passes validation for a given month, and name/value pairs
 * override its fields. validar runs the validator for a year and month with annex id 77 and a
 * ContextoErrores capped at 100 errors. errores flattens the error messages grouped by detail
 * header, and advertencias keeps the accumulated warnings of one field. Each test changes one or a
 * few fields and checks how many messages appear and what text they contain, so the base detail
 * must stay free of errors for July 2017 and the other periods used.
 */
package ec.gob.sri.anexo.ats.validacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;
import ec.gob.sri.anexo.validacion.modelo.WarningValidacion;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Detalles del RECAP (liquidaciones de tarjetas de crédito) validados con ValidacionRecap.
 */
public class ValidacionRecapTest {

    /** Detalle correcto del periodo con fechas del día 15; los pares nombre, valor lo cambian. */
    private static UnidadInformacion enPeriodo(int anio, int mes, String... pares) {
        // Builds day 15 of the period, for example 2017, 7 gives "15/07/2017". It is used for the
        // payment date, the RECAP emission date and the retention emission date, so every date
        // check passes.
        String fecha = String.format("15/%02d/%d", mes, anio);
        // The defaults are consistent with each other. consumoCero 0.00 plus consumoGravado 100.00
        // equals totalConsumo 100.00, montoIva 12.00 is 12 % of 100.00, AIR 303 at 10 % of 100.00
        // gives 10.00, and the comision of 5.00 stays below the total. Tests such as
        // comisionNoPuedeSuperarElTotal rely on this detail producing no errors.
        UnidadInformacion u = new UnidadInformacion().conValorIndividual("establecimientoRecap", "09")
                .conValorIndividual("identificacionRecap", "1790001113001").conValorIndividual("tipoComprobante", "01")
                .conValorIndividual("numeroRecap", "1").conValorIndividual("fechaPago", fecha)
                .conValorIndividual("fechaEmisionRecap", fecha).conValorIndividual("fechaEmision", fecha)
                .conValorIndividual("tarjetaCredito", "03").conValorIndividual("totalConsumo", "100.00")
                .conValorIndividual("consumoCero", "0.00").conValorIndividual("consumoGravado", "100.00")
                .conValorIndividual("montoIva", "12.00").conValorIndividual("comision", "5.00")
                .conValorIndividual("parteRelRec", "NA").conValorIndividual("pagoLocExt", "01")
                .conListaDatos("air", List.of(air("303", "10", "100.00", "10.00")))
                .conListaDatos("compensaciones", List.of(compensacion("02", "1.00")));
        // Pairs are applied after the defaults, so they overwrite them in order. A null value (see
        // parteRelRec) sets the field to null. An odd number of arguments throws on pares[i + 1].
        for (int i = 0; i < pares.length; i += 2) {
            u.conValorIndividual(pares[i], pares[i + 1]);
        }
        return u;
    }

    /** Julio de 2017, con IVA del 12 %. */
    private static UnidadInformacion recap(String... pares) {
        // July 2017 is also the default period of validar, errores and advertencias, so detail and
        // validator periods match.
        return enPeriodo(2017, 7, pares);
    }

    /**
     * One AIR row; all amounts stay strings, as the validator reads them.
     */
    private static UnidadInformacion air(String codigo, String porcentaje, String base, String valor) {
        return new UnidadInformacion().conValorIndividual("codRetAir", codigo).conValorIndividual("porcentajeAir", porcentaje)
                .conValorIndividual("baseImpAir", base).conValorIndividual("valRetAir", valor);
    }

    /**
     * One compensation row; tipoCompe is checked against a catalog and monto for its format.
     */
    private static UnidadInformacion compensacion(String tipo, String monto) {
        return new UnidadInformacion().conValorIndividual("tipoCompe", tipo).conValorIndividual("monto", monto);
    }

    /**
     * The 77L annex id reappears in the runtime exception message checked at the end of this
     * class. A ContextoErrores whose limit is reached makes validarRecap throw
     * ExcepcionErroresExcedidos, which is why the limit here is 100.
     */
    private static ContextoErrores validar(int anio, int mes, UnidadInformacion... detalles) throws ExcepcionErroresExcedidos {
        ContextoErrores ctx = new ContextoErrores(100);
        new ValidacionRecap(anio, mes, 77L, false).validarRecap(ctx, Arrays.asList(detalles));
        return ctx;
    }

    /**
     * Only errors are returned, not warnings. Grouping by detail header is lost, and order follows
     * the map's iteration and then each list.
     */
    private static List<String> errores(int anio, int mes, UnidadInformacion detalle) throws ExcepcionErroresExcedidos {
        return validar(anio, mes, detalle).getErroresPorDetalle().values().stream().flatMap(List::stream)
                .map(ErrorValidacion::getMensaje).collect(Collectors.toList());
    }

    /**
     * Shorthand for the July 2017 period.
     */
    private static List<String> errores(UnidadInformacion detalle) throws ExcepcionErroresExcedidos {
        return errores(2017, 7, detalle);
    }

    /** Advertencias del campo dado. */
    private static List<String> advertencias(UnidadInformacion detalle, String campo) throws ExcepcionErroresExcedidos {
        // Filtering by field also drops the per-detail header warning (field "AdvRecaps"), so only
        // the field's own messages are counted.
        return validar(2017, 7, detalle).getListaWarningsAcumulados().stream().filter(w -> campo.equals(w.getCampo()))
                .map(WarningValidacion::getMensaje).collect(Collectors.toList());
    }

    /**
     * Requires exactly one message and that it contains the fragment; the whole list is the
     * failure text.
     */
    private static void unico(List<String> mensajes, String fragmento) {
        assertEquals(mensajes.toString(), 1, mensajes.size());
        contiene(mensajes, fragmento);
    }

    /**
     * Each fragment only needs to appear in some message, so one message could match several
     * fragments, and the count must be checked separately.
     */
    private static void contiene(List<String> mensajes, String... fragmentos) {
        for (String f : fragmentos) {
            assertTrue(mensajes + " no contiene: " + f, mensajes.stream().anyMatch(m -> m.contains(f)));
        }
    }

    @Test
    public void validarRecapAgrupaErroresYAdvertenciasPorDetalle() throws Exception {
        // The first detail is the valid base. The second has card code 09, which is invalid, and
        // IVA 12.50 against 12 % of 100.00, so only the second gets a header.
        ContextoErrores ctx = validar(2017, 7, recap(),
                recap("numeroRecap", "2", "tarjetaCredito", "09", "montoIva", "12.50"));
        assertEquals(1, ctx.getErroresPorDetalle().size());
        String encabezado = ctx.getErroresPorDetalle().keySet().iterator().next();
        // The header names establishment, identification, voucher type and RECAP number. The
        // lowercase "ó" in IDENTIFICACIóN is matched literally.
        assertTrue(encabezado, encabezado.contains("[09], IDENTIFICACIóN [1790001113001], TIPO DE COMPROBANTE [01] Y NÚMERO DE RECAP [2]"));
        unico(ctx.getErroresPorDetalle().get(encabezado).stream().map(ErrorValidacion::getMensaje).collect(Collectors.toList()),
                "El CÓDIGO DE TARJETA DE CRÉDITO [09] en Recap no es válido.");
        List<WarningValidacion> avisos = ctx.getListaWarningsAcumulados();
        // The header warning with field "AdvRecaps" comes before the field warning for montoIva,
        // and the order is asserted.
        assertEquals(2, avisos.size());
        assertEquals("AdvRecaps", avisos.get(0).getCampo());
        assertTrue(avisos.get(0).getMensaje().contains("NÚMERO DE RECAP [2] PRESENTA LAS SIGUIENTES ADVERTENCIAS"));
        assertEquals("montoIva", avisos.get(1).getCampo());
        assertTrue(avisos.get(1).getMensaje().contains("El MONTO DE IVA [12.50] con el CONSUMO GRAVADO [100.00]"));
    }

    @Test
    public void identificacionDelEstablecimientoSegunSuTipo() throws Exception {
        // Establishment type 01 yields two errors: the identification is invalid for it, and 01 is
        // invalid for transaction 5. Exactly two messages means voucher type 99 raises no error of
        // its own here.
        List<String> tipoInvalido = errores(recap("establecimientoRecap", "01", "tipoComprobante", "99"));
        assertEquals(tipoInvalido.toString(), 2, tipoInvalido.size());
        contiene(tipoInvalido, "IDENTIFICACIÓN DEL ESTABLECIMIENTO en Recap [01] no es válido",
                "campo establecimientoRecap [01] no es válido para la transacción [5]");
        // Only the identification changes against the base detail, and it is rejected for the RUC
        // type.
        unico(errores(recap("identificacionRecap", "1790001114001", "tipoComprobante", "99")),
                "LA IDENTIFICACIÓN RECAP [1790001114001] no es válido para el TIPO [RUC]");
    }

    @Test
    public void tipoDeComprobantePermitidoYVigente() throws Exception {
        // 04 is not among the voucher types allowed for RECAP.
        unico(errores(recap("tipoComprobante", "04")), "El CÓDIGO DE TIPO DE COMPROBANTE [04] en Recap no es válido.");
        // Type 47 is rejected in February 2015 with validity date 01/03/2015 and accepted in March
        // 2015, the first month of validity.
        unico(errores(2015, 2, enPeriodo(2015, 2, "tipoComprobante", "47")), "no corresponde a la FECHA DE VIGENCIA [01/03/2015]");
        assertEquals(List.of(), errores(2015, 3, enPeriodo(2015, 3, "tipoComprobante", "47")));
    }

    @Test
    public void fechasFueraDelPeriodo() throws Exception {
        // Boundaries: payment and retention emission on the first day of the period pass, and a
        // RECAP emitted months before the period passes too.
        assertEquals(List.of(), errores(recap("fechaPago", "01/07/2017", "fechaEmisionRecap", "31/12/2016", "fechaEmision", "01/07/2017")));
        // Payment after the period, RECAP emission after the period and retention emission before
        // the period each give one error. Payment must fall inside the period, RECAP emission on
        // or before it, and retention emission on or after it.
        List<String> errores = errores(recap("fechaPago", "01/08/2017", "fechaEmisionRecap", "01/08/2017", "fechaEmision", "30/06/2017"));
        assertEquals(errores.toString(), 3, errores.size());
        contiene(errores, "La FECHA DE PAGO [01/08/2017] no pertenece al PERIODO informado [2017/7]",
                "La FECHA DE EMISIÓN [01/08/2017] debe ser anterior o pertenecer al PERIODO",
                "RETENCIÓN [30/06/2017] debe pertenecer o ser posterior al PERIODO");
    }

    @Test
    public void fechasMalFormadas() throws Exception {
        // A wrong format, a day that does not exist (31 February) and a non-date each give only
        // the "no es correcta" error. The count of three shows that no period error is added for
        // them.
        List<String> errores = errores(recap("fechaPago", "2017-07-15", "fechaEmisionRecap", "31/02/2017", "fechaEmision", "x"));
        assertEquals(errores.toString(), 3, errores.size());
        contiene(errores, "La FECHA DE PAGO [2017-07-15] no es correcta.", "La FECHA DE EMISIÓN [31/02/2017] no es correcta.",
                "La FECHA DE EMISIÓN DEL COMPROBANTE DE RETENCIÓN [x] no es correcta.");
    }

    @Test
    public void compensacionesConTipoDelCatalogoYMontoValido() throws Exception {
        // Replaces the default compensation list. Type 05 is not in the catalog, 1.234 has three
        // decimals, and a null amount is also rejected, one error each.
        UnidadInformacion u = recap().conListaDatos("compensaciones",
                List.of(compensacion("05", "1.00"), compensacion("02", "1.234"), compensacion("02", null)));
        List<String> errores = errores(u);
        assertEquals(errores.toString(), 3, errores.size());
        contiene(errores, "El TIPO DE COMPENSACIÓN [05] en Recap no es válido.", "El MONTO DE LA COMPENSACIÓN [1.234]",
                "El MONTO DE LA COMPENSACIÓN [null]");
    }

    @Test
    public void leySolidaridadNoAplicaDesdeJunio2017() throws Exception {
        // Type 01 compensation is rejected for June 2017 with its amount in the message, and
        // accepted for May 2017.
        List<UnidadInformacion> solidaria = List.of(compensacion("01", "3.00"));
        unico(errores(2017, 6, enPeriodo(2017, 6).conListaDatos("compensaciones", solidaria)),
                "La Compensación de Ley de Solidaridad en zonas afectadas, no aplica para este periodo, monto: 3.00");
        assertEquals(List.of(), errores(2017, 5, enPeriodo(2017, 5).conListaDatos("compensaciones", solidaria)));
    }

    @Test
    public void totalDelConsumoToleraHastaCincoDeDiferencia() throws Exception {
        // Tolerance against consumoCero + consumoGravado = 100.00: total 95.00 differs by 5 and
        // gives only a totalConsumo warning, while 106.00 differs by 6 and gives an error.
        unico(advertencias(recap("totalConsumo", "95.00"), "totalConsumo"), "El TOTAL DEL CONSUMO [95.00] es diferente a la suma");
        unico(errores(recap("totalConsumo", "106.00")),
                "El TOTAL DEL CONSUMO [106.00] debe ser igual al CONSUMO EN CERO [0.00] sumado con el CONSUMO GRAVADO [100.00].");
    }

    @Test
    public void comisionNoPuedeSuperarElTotal() throws Exception {
        // A comision equal to the total passes; one cent more is an error.
        assertEquals(List.of(), errores(recap("comision", "100.00")));
        unico(errores(recap("comision", "100.01")), "El valor de la COMISION [100.01] es mayor al valor del TOTAL DEL CONSUMO [100.00].");
    }

    @Test
    public void periodoSinTarifaDeIvaEsError() throws Exception {
        // 2011/12 has no IVA rate. contiene is used because IVA-based checks may add further
        // errors.
        contiene(errores(2011, 12, enPeriodo(2011, 12)), "Para el PERIODO [2011/12] no existe PORCENTAJE DE IVA.");
    }

    @Test
    public void sumaDeRetencionesDeIvaNoSuperaElIva() throws Exception {
        // 11.99 + 0.01 = 12.00 equals montoIva and passes; 12.00 + 0.01 = 12.01 exceeds it.
        assertEquals(List.of(), errores(recap("valRetServ100", "11.99", "valRetBien10", "0.01")));
        unico(errores(recap("valRetServ100", "12.00", "valRetBien10", "0.01")),
                "La suma de las RETENCIONES DE IVA [12.01] supera el MONTO DE IVA [12.00].");
    }

    @Test
    public void pagoDelRecapSeReportaBajoSuTitulo() throws Exception {
        // With local payment (pagoLocExt 01), country 057 is rejected. The payment group's title
        // comes as its own first message, before the problem.
        List<String> errores = errores(recap("paisEfecPago", "057"));
        assertEquals(errores.toString(), 2, errores.size());
        assertEquals("La información de PAGO LOCAL O AL EXTERIOR del Recap tiene los siguientes problemas:", errores.get(0));
        assertTrue(errores.get(1).contains("PAÍS AL QUE SE EFECTUA EL PAGO debe tener el valor 'NA'"));
    }

    @Test
    public void conceptoDeRetencionInexistenteONoVigenteNoRevisaMontos() throws Exception {
        // 999 is unknown and 513 is not in force for July 2017. Their bases of 500.00 exceed the
        // total and their values do not match, yet no valRetAir warning appears, so amounts are
        // not checked for rejected concepts.
        UnidadInformacion u = recap().conListaDatos("air", List.of(air("999", "10", "500.00", "1.00"), air("513", "22", "500.00", "1.00")));
        List<String> errores = errores(u);
        assertEquals(errores.toString(), 2, errores.size());
        contiene(errores, "EN LA FUENTE [999] es inválido.", "EN LA FUENTE [513] no está vigente.");
        assertEquals(List.of(), advertencias(u, "valRetAir"));
    }

    @Test
    public void porcentajeDeRetencionDebeSerElDelCatalogoSalvoSiEsLibre() throws Exception {
        // 303 at 8 % against the catalog 10 % is an error. 338 at 5 % with 5.00 passes without any
        // percentage error.
        unico(errores(recap().conListaDatos("air", List.of(air("303", "8", "100.00", "10.00")))),
                "Para El CÓDIGO RETENCIÓN  [303] El PORCENTAJE DE RETENCIÓN EN LA FUENTE DE IMPUESTO A LA RENTA reportado [8]");
        assertEquals(List.of(), errores(recap().conListaDatos("air", List.of(air("338", "5", "100.00", "5.00")))));
    }

    @Test
    public void dividendos504FAdviertenFueraDelRango() throws Exception {
        // 504F at 14 % is not an error but a valRetAir warning naming the 10-13 range.
        UnidadInformacion u = recap().conListaDatos("air", List.of(air("504F", "14", "100.00", "10.00")));
        assertEquals(List.of(), errores(u));
        unico(advertencias(u, "valRetAir"), "REPORTADO [14] NO SE ENCUENTRA EN EL RANGO ESPERADO [10-13]");
    }

    @Test
    public void montoYBaseDeRetencionFueraDeRangoSonAdvertencias() throws Exception {
        // 10 % of 100.00 = 10.00. A value of 10.05 (gap 0.05) passes, 10.06 warns, and a base of
        // 150.00 above the 100.00 total warns even though 15.00 is exactly 10 % of it.
        assertEquals(List.of(), advertencias(recap().conListaDatos("air", List.of(air("303", "10", "100.00", "10.05"))), "valRetAir"));
        unico(advertencias(recap().conListaDatos("air", List.of(air("303", "10", "100.00", "10.06"))), "valRetAir"),
                "el MONTO DE RETENCIÓN DE RENTA [10.06] es diferente al producto");
        unico(advertencias(recap().conListaDatos("air", List.of(air("303", "10", "150.00", "15.00"))), "valRetAir"),
                "LA BASE IMPONIBLE [150.00] ES MAYOR AL TOTAL DE CONSUMO [100.00]");
    }

    @Test
    public void parteRelacionadaSoloParaCedulaOPasaporte() throws Exception {
        // Establishment 10 with a 10-digit identification: SI passes and null is reported as
        // missing. Type 11 with AB123 must use SI or NO. The base type 09 must not carry the field
        // in July 2017, while February 2015 raises nothing for it.
        assertEquals(List.of(), errores(recap("establecimientoRecap", "10", "identificacionRecap", "1712345675", "parteRelRec", "SI")));
        unico(errores(recap("establecimientoRecap", "10", "identificacionRecap", "1712345675", "parteRelRec", null)),
                "El Valor de [parteRelRec] debe ser ingresado.");
        unico(errores(recap("establecimientoRecap", "11", "identificacionRecap", "AB123", "parteRelRec", "X")),
                "El campo parteRelRec tiene un valor incorrecto. El valor [X] debe ser SI o NO.");
        unico(errores(recap("parteRelRec", "SI")), "debe ser ingresado solamente cuando el campo establecimientoRecap [09]");
        assertEquals(List.of(), errores(2015, 2, enPeriodo(2015, 2, "parteRelRec", "SI")));
    }

    @Test(expected = ExcepcionErroresExcedidos.class)
    public void superarElMaximoDeErroresDetieneLaValidacion() throws Exception {
        // A limit of 0 means the first error, the invalid card code, already exceeds the limit and
        // stops validation with the exception.
        new ValidacionRecap(2017, 7, 77L, false).validarRecap(new ContextoErrores(0), List.of(recap("tarjetaCredito", "09")));
    }

    @Test
    public void montoNoNumericoDetieneLaValidacionDelAnexo() throws Exception {
        // A non-numeric comision aborts the whole call with a runtime exception whose message
        // names annex 77. fail makes a silent success count as a failure.
        try {
            validar(2017, 7, recap("comision", "abc"));
            fail("Se esperaba ValidacionATSRuntimeException");
        } catch (ValidacionATSRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Error al validar los detalles de RECAP del Anexo:77"));
        }
    }
}
