/*
 * Tests ValidacionCompras and ValidadorMontosDeRetencionIVA by building purchase records as
 * UnidadInformacion field maps, validating them for a chosen annex month, VAT rate and
 * microenterprise flag, and checking the messages collected. The compra helper starts from one
 * valid July 2016 purchase and applies name/value overrides, so each test breaks only the fields
 * it cares about. Whole-purchase validation fills a ContextoErrores keyed by a per-purchase
 * header. Single methods such as validarReembolsos report into an AyudanteMensajes instead. The
 * errores, avisos and texto helpers flatten either one into newline-separated text, which contiene
 * searches for expected fragments.
 */
package ec.gob.sri.anexo.ats.validacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.FechaAnexo;
import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;
import ec.gob.sri.anexo.validacion.modelo.WarningValidacion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;

public class ValidacionComprasTest {

    /**
     * VAT rate given to every validator; with baseImpGrav 100.00 it matches the default montoIva
     * 14.00, whose expected 30 % cap of 4.20 is exactly the default valorRetBienes.
     */
    private static final BigDecimal IVA = new BigDecimal("0.14");
    /**
     * Voucher number passed to validarReembolsos and expected inside every reimbursement message;
     * it matches the default establecimiento, puntoEmision and secuencial joined with dashes.
     */
    private static final String COMP = "001-001-000000123";

    @Test
    public void validarReportaBajoSuEncabezadoSoloLaCompraConErrores() throws Exception {
        // A limit of 100 is far above the few errors produced, so validar cannot throw
        // ExcepcionErroresExcedidos here.
        ContextoErrores ctx = new ContextoErrores(100);
        // Three faults in one purchase: a provider RUC the validator rejects, a goods retention of
        // 9.00 over the 4.20 cap, and an income-tax retention of 3.00 where 10 % of the 100.00
        // base gives 10.00.
        UnidadInformacion mala = compra("secuencial", "000000124", "idProv", "1790001114001", "valorRetBienes", "9.00")
                .conListaDatos("air", Arrays.asList(air("3.00")));
        // The valid purchase goes first, so the single header asserted below also proves that it
        // adds no error entry.
        new ValidacionCompras(1L, new FechaAnexo(2016, 7), IVA, false).validar(ctx, Arrays.asList(compra(), mala));

        assertEquals(1, ctx.getErroresPorDetalle().size());
        // The header identifies the purchase by provider id and voucher secuencial, which is how a
        // maintainer tells the failing records apart.
        String encabezado = ctx.getErroresPorDetalle().keySet().iterator().next();
        contiene(encabezado, "AL PROVEEDOR [1790001114001]", "NUM. COMPROBANTE DE VENTA [000000124]");
        assertEquals(3, ctx.getErroresPorDetalle().get(encabezado).size());
        contiene(errores(ctx), "IDENTIFICACIÓN DEL PROVEEDOR [1790001114001] no es válido para el TIPO [RUC]",
                "campo valorRetBienes [9.00] supera el máximo [4.20] que permite el MONTO DE IVA [14.00]",
                "reportado [3.00] no coincide con el esperado [10.00]");
        // Warnings are collected even for the error-free purchase; the expected texts include the
        // header of secuencial 000000123 and advisories tied to fields such as tipoRegi.
        assertEquals(4, ctx.getListaWarningsAcumulados().size());
        contiene(texto(ctx.getListaWarningsAcumulados()), "AdvCompras: ", "[000000123] PRESENTA LAS SIGUIENTES ADVERTENCIAS",
                "tipoRegi: Si el pago al exterior aplicando convenios de doble tributación");
    }

    @Test
    public void superarElMaximoDeErroresDetieneLaValidacion() {
        // A limit of 2 with three purchases carrying two errors each lets the test find the exact
        // point where validation stops.
        ContextoErrores ctx = new ContextoErrores(2);
        List<UnidadInformacion> compras = new ArrayList<UnidadInformacion>();
        for (String secuencial : new String[] {"1", "2", "3"}) {
            compras.add(compra("secuencial", secuencial, "idProv", "1790001114001", "montoIce", "200.00"));
        }
        ExcepcionErroresExcedidos e = assertThrows(ExcepcionErroresExcedidos.class,
                () -> new ValidacionCompras(1L, new FechaAnexo(2016, 7), IVA, false).validar(ctx, compras));
        // The exception message carries the configured limit in brackets.
        contiene(e.getMessage(), "[2]");
        // La primera compra (2 errores) llega al máximo sin superarlo; la segunda lo supera y la tercera no se revisa.
        assertEquals(2, ctx.getErroresPorDetalle().size());
    }

    @Test
    public void vigenciaDelSustentoSegunRegimenYFechaDeRegistro() {
        // Regresión: la FECHA DE REGISTRO se lee dd/MM/yyyy; 05/03/2016 es anterior al fin 10/03/2016 del sustento 06.
        assertEquals("", validar(2016, 3, true, compra("codSustento", "06", "fecha", "05/03/2016")));
        // The end of validity appears as 2016/3 while registration on the tenth itself is already
        // rejected, so the end day counts as expired.
        String vencido = "reportado [06] no está vigente para COMPRAS con comprobantes de TIPO [01], su vigencia es hasta [2016/3]";
        contiene(validar(2016, 3, true, compra("codSustento", "06", "fecha", "10/03/2016")), vencido);
        // Outside the microenterprise regime the April 2016 registration falls after the end of
        // sustento 06 as well.
        contiene(validar(2016, 4, false, compra("codSustento", "06", "fecha", "15/04/2016")), vencido);
        // Sustento 12 with comprobante 03 and a cédula provider (tpIdProv 02) only starts in
        // 2016/6, so a May purchase is too early.
        contiene(validar(2016, 5, false, compra("codSustento", "12", "tipoComprobante", "03", "tpIdProv", "02",
                "idProv", "1712345675", "fecha", "15/05/2016")), "TIPO [03], su vigencia es desde [2016/6]");
    }

    @Test
    public void proveedorSustentoYComprobanteDebenSerPermitidos() {
        // One bad provider type produces three separate errors: against the transaction, against
        // the COMPRAS catalogue and against the voucher type.
        contiene(validar(2016, 7, false, compra("tpIdProv", "07")),
                "campo tpIdProv [07] no es válido para la transacción [1]",
                "PROVEEDOR reportado [07] no es un valor permitido para COMPRAS",
                "no es permitido para proveedores de TIPO [07]");
        contiene(validar(2016, 7, false, compra("codSustento", "05", "tipoComprobante", "03")),
                "SUSTENTO TRIBUTARIO reportado [05] no es permitido para COMPRAS con comprobantes de TIPO [03]",
                "El TIPO DE COMPROBANTE reportado [03] no es permitido para proveedores de TIPO [01]");
        // Passport provider (03) with id 000 and neither tipoProv nor parteRel set, which yields
        // the id error and both missing-field errors.
        String pasaporte = validar(2016, 7, false, compra("tpIdProv", "03", "idProv", "000"));
        contiene(pasaporte, "El ID de proveedor 000 es inválido", "No se ha especificado el TIPO DE PROVEEDOR",
                "con PASAPORTE, es sujeto relacionado");
        // A passport provider with tipoProv 09 is rejected even though parteRel is present.
        contiene(validar(2016, 7, false, compra("tpIdProv", "03", "idProv", "AB12", "tipoProv", "09", "parteRel", "SI")),
                "El TIPO DE PROVEEDOR de la compra reportado es incorrecto");
    }

    @Test
    public void fechasDeRegistroEmisionYRetencionEnSuRango() {
        // Registration in August, emission a year before the period, and no retention date while
        // the default retention values remain.
        String e = validar(2016, 7, false, compra("fechaRegistro", "01/08/2016", "fechaEmision", "14/07/2015",
                "fechaEmiRet1", null));
        contiene(e, "REGISTRO CONTABLE DEL COMPROBANTE [01/08/2016] debe pertenecer al periodo informado [2016/7]",
                "COMPROBANTE [14/07/2015] esta fuera del rango permitido", "Debe ingresar la FECHA DE EMISIÓN DE RETENCIÓN");
        // Retention dated one day before the default emission date of 14/07/2016.
        contiene(validar(2016, 7, false, compra("fechaEmiRet1", "13/07/2016")),
                "RETENCIÓN [13/07/2016] es anterior a la FECHA DE EMISIÓN DEL COMPROBANTE DE VENTA [14/07/2016]");
        // Microempresa: el registro debe caer en el semestre del anexo y la emisión no pasar del mes informado.
        contiene(validar(2016, 6, true, compra("fecha", "15/07/2016")),
                "[15/07/2016] debe pertenecer al periodo informado [2016/6] para regimen de microempresas",
                "COMPROBANTE [15/07/2016] es posterior al periodo informado [2016/6]");
    }

    @Test
    public void fechaIlegibleSeReportaEnSuCompraYMontoVacioDetieneLaValidacion() throws Exception {
        ContextoErrores ctx = new ContextoErrores(100);
        ValidacionCompras v = new ValidacionCompras(1L, new FechaAnexo(2016, 7), IVA, false);
        // Each purchase has a different secuencial and one unreadable date; 31/06 does not exist,
        // and the ISO form does not match the dd/MM/yyyy layout the other dates use.
        v.validar(ctx, Arrays.asList(compra("fechaRegistro", "31/06/2016"), compra("secuencial", "2", "fechaEmision", "2016-07-14"),
                compra("secuencial", "3", "fechaEmiRet1", "2016-07-15")));
        // One header per purchase shows that an unreadable date is reported for its own record and
        // validation goes on to the next one.
        assertEquals(3, ctx.getErroresPorDetalle().size());
        contiene(errores(ctx), "No fue posible procesar la FECHA DE REGISTRO CONTABLE DEL COMPROBANTE. [31/06/2016]",
                "No fue posible procesar la FECHA DE EMISIÓN DEL COMPROBANTE. [2016-07-14]",
                "No fue posible procesar la FECHA DE EMISIÓN DEL COMPROBANTE DE RETENCIÓN [2016-07-15]");
        // Microempresa con un sustento que vence: la fecha de registro ilegible también se reporta.
        contiene(validar(2016, 3, true, compra("codSustento", "06", "fecha", "05/03/2016", "fechaRegistro", "2016-03-05")),
                "REGISTRO CONTABLE DEL COMPROBANTE. [2016-03-05]");
        // An empty amount is not recorded as a validation error; the test expects validar to abort
        // with ValidacionATSRuntimeException.
        assertThrows(ValidacionATSRuntimeException.class,
                () -> v.validar(new ContextoErrores(100), Arrays.asList(compra("montoIce", ""))));
    }

    @Test
    public void montosDeIceEIvaYBasesObligatoriasDesdeMarzo2015() {
        // Dropping baseImpExe and totbasesImpReemb in a 2016 period shows that both are required;
        // ICE 200.00 is compared with the 100.00 sum of bases.
        contiene(validar(2016, 7, false, compra("montoIce", "200.00", "montoIva", "150.00", "baseImpExe", null,
                "totbasesImpReemb", null)),
                "MONTO DE ICE reportado [200.00] debe ser menor o igual que la SUMATORIA DE LAS BASES IMPONIBLES [100.00]",
                "MONTO DE IVA reportado [150.00] excede el valor de la BASE IMPONIBLE GRAVADA",
                "Debe registrar el campo BASE IMPONIBLE EXENTA IVA",
                "Debe registrar el campo TOTAL BASE IMPONIBLE REEMBOLSO");
    }

    @Test
    public void retencionesDeIvaNoSuperanSuPorcentajeNiElIva() {
        // Each field is 0.01 over its cap on a VAT of 10.00: 10 % gives 1.00, 20 % 2.00, 30 %
        // 3.00, 50 % 5.00, 70 % 7.00 and 100 % 10.00; together they add up to 28.06.
        String e = retenerIva("valRetBien10", "1.01", "valRetServ20", "2.01", "valorRetBienes", "3.01",
                "valRetServ50", "5.01", "valorRetServicios", "7.01", "valRetServ100", "10.01");
        contiene(e, "valRetBien10 [1.01] supera el máximo [1.00]", "valRetServ20 [2.01] supera el máximo [2.00]",
                "valorRetBienes [3.01] supera el máximo [3.00]", "valRetServ50 [5.01] supera el máximo [5.00]",
                "valorRetServicios [7.01] supera el máximo [7.00]", "valRetServ100 [10.01] supera el máximo [10.00]",
                "La suma de las RETENCIONES DE IVA [28.06] supera el MONTO DE IVA [10.00]");
        // 1.00 plus 5.00 stays within both their caps and the 10.00 VAT.
        assertEquals("", retenerIva("valRetBien10", "1.00", "valRetServ50", "5.00"));
        // Each value is within its own cap, yet 5.00 plus 6.00 is 11.00, so the sum check is the
        // only error.
        assertEquals("La suma de las RETENCIONES DE IVA [11.00] supera el MONTO DE IVA [10.00].\n",
                retenerIva("valRetServ50", "5.00", "valRetServ100", "6.00"));
    }

    @Test
    public void maximoDeRetencionDeIvaSeRedondeaAlCentavo() {
        // 30 % of 12.05 is 3.615 and 70 % is 8.435; accepting 3.62 and 8.44 shows that the cap
        // rounds half up to the cent.
        assertEquals("", retenerIvaSobre("12.05", "valorRetBienes", "3.62"));
        assertEquals("", retenerIvaSobre("12.05", "valorRetServicios", "8.44"));
        // One cent above the rounded cap is rejected.
        contiene(retenerIvaSobre("12.05", "valorRetBienes", "3.63"),
                "valorRetBienes [3.63] supera el máximo [3.62] que permite el MONTO DE IVA [12.05]");
    }

    @Test
    public void formasDePagoSobreElLimiteDelPeriodo() {
        // In 2016 the payment-forms limit appears as USD 1000.00, and a purchase with no
        // formasDePago at that size triggers the error.
        contiene(validar(2016, 7, false, compra("baseImpGrav", "1000.00")),
                "No ha reportado las FORMAS DE PAGO utilizadas, aun cuando", "exceden los USD. 1000.00");
        // A 2024 purchase (all three dates moved) shows a lower limit of 500.00, so 600.00 of base
        // already needs payment forms.
        contiene(validar(2024, 7, false, compra("baseImpGrav", "600.00", "fecha", "15/07/2024")), "exceden los USD. 500.00");
        // Of the two forms, 20 is accepted and 02 is not; the assertEquals below checks that the
        // rejected code is the only message.
        String e = validar(2016, 7, false, compra("baseImpGrav", "1000.00")
                .conListaDatos("formasDePago", Arrays.asList(unidad("formaPago", "02"), unidad("formaPago", "20"))));
        assertEquals("La FORMA DE PAGO reportada [02] no es un valor permitido.\n", e);
        ContextoErrores ctx = new ContextoErrores(100);
        // With the default 100.00 base, payment forms below the limit give a warning and no error.
        validar(ctx, 2016, 7, false, compra().conListaDatos("formasDePago", Arrays.asList(unidad("formaPago", "20"))));
        contiene(texto(ctx.getListaWarningsAcumulados()), "formasDePago: Se han reportado FORMAS DE PAGO");
    }

    @Test
    public void notaDeCreditoExigeElDocumentoModificado() {
        // A credit note (tipoComprobante 04) with a wrong modified-document type and none of the
        // modified document's establishment, emission point, secuencial or authorization.
        contiene(validar(2016, 7, false, compra("tipoComprobante", "04", "docModificado", "99")),
                "MODIFICADO POR LA NOTA DE DEBITO O CREDITO reportado [99] no es correcto",
                "ESTABLECIMIENTO correspondiente al documento modificado", "PUNTO DE EMISIÓN correspondiente",
                "NUMERO SECUENCIAL correspondiente", "NUMERO DE AUTORIZACION correspondiente");
    }

    @Test
    public void validarReembolsosRevisaCadaReembolsoDelComprobante() {
        // Two reimbursements whose bases add up to the 100.00 total and whose VAT is exactly 14 %,
        // so only the second provider's RUC can fail.
        AyudanteMensajes m = reembolsos(2016, "41", "01", "100.00",
                reembolso("1790001113001", "10/07/2016", "60.00", "8.40"),
                reembolso("1790001114001", "10/07/2016", "40.00", "5.60"));
        // The exact text proves that there is one error, for the second reimbursement only, and
        // that the message ends with a period and the newline added by texto.
        assertEquals("La IDENTIFICACIÓN DEL PROVEEDOR del REEMBOLSO [1790001114001] del comprobante [" + COMP
                + "] no es válida para el TIPO [RUC].\n", texto(m.getContenedorMensajes().getListaErrores()));
        assertFalse(m.hayAdvertenciasLista());
    }

    @Test
    public void reembolsosSoloDesde2013YEnComprobantesDeReembolso() {
        // In 2012 reimbursements are rejected because they may only be reported from 2013/01.
        contiene(errores(reembolsos(2012, "41", "01", "0", reembolso("1790001113001", "10/07/2012", "100.00", "14.00"))),
                "Esta información debe reportarse a partir del PERIODO [2013/01]");
        // Voucher type 01 must carry no reimbursements and no positive reimbursement total.
        contiene(errores(reembolsos(2016, "01", "01", "50.00")), "REEMBOLSOS para un COMPROBANTE de tipo [01]",
                "No debe reportar un total de bases imponibles reembolsos mayor a cero");
        contiene(errores(reembolsos(2014, "47", "01", "0")), "REEMBOLSOS para un COMPROBANTE de tipo [47]");
        // Voucher 41 with sustento 01 and an empty list is an error.
        AyudanteMensajes m = reembolsos(2016, "41", "01", "0");
        contiene(errores(m), "No ha reportado los REEMBOLSOS efectuados");
        // The same empty list with sustento 05 only gives a warning on the tipoComprobante field.
        m = reembolsos(2016, "41", "05", "0");
        assertFalse(m.hayErrores());
        contiene(avisos(m), "tipoComprobante: No ha reportado los REEMBOLSOS efectuados");
    }

    @Test
    public void sumaDeBasesDeReembolsosContraElTotalQueCorresponde() {
        UnidadInformacion r = reembolso("1790001113001", "10/07/2016", "100.00", "14.00");
        // Bases of 100.00 against a declared reimbursement total of 90.00.
        String difiere = "REEMBOLSOS [100.00] del comprobante [" + COMP + "] es diferente al TOTAL BASE IMPONIBLE REEMBOLSO [90.00]";
        contiene(errores(reembolsos(2016, "41", "01", "90.00", r)), difiere);
        // As before, sustento 05 turns the mismatch into a warning, here on the reembolsos field.
        AyudanteMensajes m = reembolsos(2016, "41", "05", "90.00", r);
        assertFalse(m.hayErrores());
        contiene(avisos(m), "reembolsos: La suma de las BASES IMPONIBLES de los " + difiere);
        // Antes de 03/2015 se compara con la suma de bases de la compra (100.00).
        contiene(errores(reembolsos(2014, "41", "01", "0", reembolso("1790001113001", "10/07/2014", "90.00", "12.60"))),
                "REEMBOLSOS [90.00] del comprobante [" + COMP + "] es diferente al TOTAL DE BASES IMPONIBLES [100.00]");
    }

    @Test
    public void cadaReembolsoRevisaTipoDeIdFechaEIva() {
        // Four reimbursements of 25.00 each add up to the 100.00 total, so any error comes from a
        // single reimbursement: provider type 07, a date after emission, an ISO date, and a VAT of
        // 3.56 where 14 % of 25.00 is 3.50.
        UnidadInformacion tipo = reembolso("1790001113001", "10/07/2016", "25.00", "3.50").conValorIndividual("tpIdProvReemb", "07");
        AyudanteMensajes m = reembolsos(2016, "41", "01", "100.00", tipo,
                reembolso("1790001113001", "15/07/2016", "25.00", "3.55"),
                reembolso("1712345675001", "2016-07-10", "25.00", "3.50"),
                reembolso("1760001200001", "14/07/2016", "25.00", "3.56"));
        // Exactly three errors; the VAT difference is only a warning, as the assertEquals on
        // avisos shows.
        assertEquals(3, m.getContenedorMensajes().getListaErrores().size());
        contiene(errores(m), "PROVEEDOR del REEMBOLSO [07] del comprobante [" + COMP + "] no es un valor permitido",
                "REEMBOLSO [15/07/2016] es posterior a la FECHA DE EMISIÓN DEL COMPROBANTE [" + COMP + "] [14/07/2016]",
                "REEMBOLSO [2016-07-10] del comprobante [" + COMP + "] no es correcta");
        assertEquals("montoIvaReemb: El MONTO DE IVA [3.56] del REEMBOLSO del comprobante [" + COMP
                + "] es diferente al esperado [3.50].\n", avisos(m));
    }

    // --- Ayudantes ---

    /** Compra correcta de 07/2016 como la del ejemplo; los pares cambian campos ("fecha" cambia las tres fechas). */
    private static UnidadInformacion compra(String... cambios) {
        // Default purchase: RUC provider, invoice 01, base 100.00 taxed at 14 % (14.00), a 30 %
        // goods retention of 4.20, local payment, and one income-tax retention of 10 % of 100.00.
        UnidadInformacion c = unidad("codSustento", "01", "tpIdProv", "01", "idProv", "1790001113001",
                "tipoComprobante", "01", "establecimiento", "001", "puntoEmision", "001", "secuencial", "000000123",
                "fechaRegistro", "15/07/2016", "fechaEmision", "14/07/2016", "fechaEmiRet1", "15/07/2016",
                "baseNoGraIva", "0.00", "baseImponible", "0.00", "baseImpGrav", "100.00", "baseImpExe", "0.00",
                "totbasesImpReemb", "0.00", "montoIce", "0.00", "montoIva", "14.00", "valorRetBienes", "4.20",
                "pagoLocExt", "01", "estabRetencion1", "001", "ptoEmiRetencion1", "001")
                .conListaDatos("air", Arrays.asList(air("10.00")));
        // Overrides are read as name/value pairs in order, so a later pair for the same field
        // wins; an odd number of arguments would run past the array end. Tests pass null as a
        // value where a field must be missing.
        for (int i = 0; i < cambios.length; i += 2) {
            if ("fecha".equals(cambios[i])) {
                c.conValorIndividual("fechaRegistro", cambios[i + 1]).conValorIndividual("fechaEmision", cambios[i + 1])
                        .conValorIndividual("fechaEmiRet1", cambios[i + 1]);
            } else {
                c.conValorIndividual(cambios[i], cambios[i + 1]);
            }
        }
        return c;
    }

    /**
     * Income-tax retention of code 303 at 10 % over a 100.00 base, so 10.00 is the value the
     * validator expects.
     */
    private static UnidadInformacion air(String valor) {
        return unidad("codRetAir", "303", "baseImpAir", "100.00", "porcentajeAir", "10", "valRetAir", valor);
    }

    /**
     * Reimbursement with provider type 01 and zero for every base except the taxed base and its
     * VAT.
     */
    private static UnidadInformacion reembolso(String id, String fecha, String base, String iva) {
        return unidad("tpIdProvReemb", "01", "idProvReemb", id, "fechaEmisionReemb", fecha, "baseNoGraIvaReemb", "0.00",
                "baseImponibleReemb", "0.00", "baseImpGravReemb", base, "baseImpExeReemb", "0.00", "montoIvaReemb", iva);
    }

    /**
     * Package-private and static so that it can build any record from alternating field names and
     * values.
     */
    static UnidadInformacion unidad(String... pares) {
        UnidadInformacion u = new UnidadInformacion();
        for (int i = 0; i < pares.length; i += 2) {
            u.conValorIndividual(pares[i], pares[i + 1]);
        }
        return u;
    }

    /** Reembolsos de un comprobante emitido el 14/07 del año, con suma de bases de la compra 100.00. */
    private static AyudanteMensajes reembolsos(int anio, String tipo, String sustento, String total,
            UnidadInformacion... lista) {
        AyudanteMensajes m = new AyudanteMensajes();
        // Calls validarReembolsos directly with a purchase base sum of 100.00, emission on 14 July
        // of the given year and the total parsed from text; "0" means no declared reimbursement
        // total.
        new ValidacionCompras(1L, new FechaAnexo(anio, 7), IVA, false).validarReembolsos(tipo, sustento,
                new BigDecimal("100.00"), Arrays.asList(lista), new LocalDate(anio, 7, 14), m,
                COMP, new BigDecimal(total));
        return m;
    }

    private static String retenerIva(String... pares) {
        // A VAT of 10.00 makes every retention cap a round percentage of ten.
        return retenerIvaSobre("10.00", pares);
    }

    private static String retenerIvaSobre(String montoIva, String... pares) {
        AyudanteMensajes m = new AyudanteMensajes();
        // The retention check runs for a fixed 2016/7 period and returns only errors; warnings are
        // not inspected.
        new ValidadorMontosDeRetencionIVA().validarMontosRetencionesIVA(unidad(pares), new BigDecimal(montoIva),
                new FechaAnexo(2016, 7), m);
        return errores(m);
    }

    private static String validar(int anio, int mes, boolean micro, UnidadInformacion compra) {
        // Only errors are returned; tests that check warnings use the overload that hands back the
        // context.
        return errores(validar(new ContextoErrores(100), anio, mes, micro, compra));
    }

    private static ContextoErrores validar(ContextoErrores ctx, int anio, int mes, boolean micro, UnidadInformacion compra) {
        try {
            // The list holds a single purchase, so with a limit of 100 an
            // ExcepcionErroresExcedidos should not occur.
            new ValidacionCompras(1L, new FechaAnexo(anio, mes), IVA, micro).validar(ctx, Arrays.asList(compra));
        } catch (ExcepcionErroresExcedidos e) {
            // The checked exception becomes an AssertionError that keeps the cause, so helper
            // callers need no throws clause and an unexpected overflow still fails the test.
            throw new AssertionError(e);
        }
        return ctx;
    }

    private static String errores(ContextoErrores ctx) {
        StringBuilder sb = new StringBuilder();
        // Headers are dropped; only the messages are concatenated, in the map's iteration order.
        for (List<ErrorValidacion> lista : ctx.getErroresPorDetalle().values()) {
            sb.append(texto(lista));
        }
        return sb.toString();
    }

    private static String errores(AyudanteMensajes m) {
        return texto(m.getContenedorMensajes().getListaErrores());
    }

    private static String avisos(AyudanteMensajes m) {
        return texto(m.getContenedorMensajes().getListaWarningsAcumulados());
    }

    /** Un mensaje por línea; las advertencias van precedidas de su campo. */
    static String texto(List<? extends ErrorValidacion> mensajes) {
        StringBuilder sb = new StringBuilder();
        for (ErrorValidacion m : mensajes) {
            // Warnings are ErrorValidacion subtypes that also carry a field name, so a single loop
            // prints both kinds.
            sb.append(m instanceof WarningValidacion ? ((WarningValidacion) m).getCampo() + ": " : "")
                    .append(m.getMensaje()).append('\n');
        }
        return sb.toString();
    }

    static void contiene(String texto, String... fragmentos) {
        for (String f : fragmentos) {
            // On failure the message names the missing fragment and prints the whole text that was
            // searched.
            assertTrue("Falta [" + f + "] en:\n" + texto, texto.contains(f));
        }
    }
}
