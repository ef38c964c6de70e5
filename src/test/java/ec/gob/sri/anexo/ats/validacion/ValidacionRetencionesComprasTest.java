/*
 * Checks ValidacionRetencionesCompras, the income-tax withholding (AIR) rules of a purchase, by
 * calling validarRetenciones and calcularValorRetencionCajasBanano directly and reading errors and
 * warnings from an AyudanteMensajes. retener sums the rows' bases, builds the annex month and the
 * following one, dates the purchase on the 15th and turns exceptions into assertion failures.
 * banano runs only the banana-box calculation for July 2016. The texto, unidad and contiene
 * helpers come from ValidacionComprasTest; the expected strings show one line per message ending
 * in "\n", with warnings prefixed by their field.
 */
package ec.gob.sri.anexo.ats.validacion;

import static ec.gob.sri.anexo.ats.validacion.ValidacionComprasTest.contiene;
import static ec.gob.sri.anexo.ats.validacion.ValidacionComprasTest.texto;
import static ec.gob.sri.anexo.ats.validacion.ValidacionComprasTest.unidad;
import static org.junit.Assert.assertEquals;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.FechaAnexo;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;

import java.math.BigDecimal;
import java.util.Arrays;

import org.joda.time.LocalDate;
import org.junit.Test;

public class ValidacionRetencionesComprasTest {

    @Test
    public void validarRetencionesRevisaCadaConceptoYLaSumaDeBases() throws Exception {
        AyudanteMensajes m = new AyudanteMensajes();
        // The base total passed is 200.00 while the rows add up to 150.00, which gives the
        // base-sum warning. The second row, 10 % of 50.00 = 5.00 against 20.00, is the only error.
        new ValidacionRetencionesCompras(new FechaAnexo(2016, 7), new FechaAnexo(2016, 8), false).validarRetenciones(
                Arrays.asList(air("303", "100.00", "10", "10.00"), air("303", "50.00", "10", "20.00")), m,
                new BigDecimal("200.00"), "01", new LocalDate(2016, 7, 15), "01");
        assertEquals("El MONTO DE RETENCIÓN DE RENTA reportado [20.00] no coincide con el esperado [5.00]\n", errores(m));
        contiene(avisos(m), "air: La sumatoria de los campos de BASES IMPONIBLES",
                "[200.00] es diferente a la suma de BASES IMPONIBLES DE RETENCIONES EN LA FUENTE DE IMPUESTO A LA RENTA [150.00]");
    }

    @Test
    public void comprobantesQueNoAdmitenRetenciones() {
        String prohibido = "No se debe reportar RETENCIONES para el TIPO DE COMPROBANTE reportado ";
        // Types 41 (2015/2) and 47 (2016/7) with payment 01 must not carry withholdings, while
        // type 41 with payment 02 passes.
        assertEquals(prohibido + "[41].\n", errores(retener(2015, 2, "41", "01", air("303", "100.00", "10", "10.00"))));
        assertEquals(prohibido + "[47].\n", errores(retener(2016, 7, "47", "01", air("303", "100.00", "10", "10.00"))));
        assertEquals("", errores(retener(2016, 7, "41", "02", air("303", "100.00", "10", "10.00"))));
    }

    @Test
    public void conceptoDesconocidoOPorcentajeNoEsperado() {
        // 999 is unknown. 303 at 8 % against 10.00 is an error whose amount is not checked, 504F
        // at 9 % warns outside 10-13, and 504F at 12 % raises nothing.
        AyudanteMensajes m = retener(2016, 7, "01", "01", air("999", "100.00", "10", "10.00"),
                air("303", "100.00", "8", "8.00"), air("504F", "100.00", "9", "9.00"), air("504F", "100.00", "12", "12.00"));
        // Con porcentaje no esperado el monto no se revisa.
        assertEquals("El CONCEPTO DE RETENCIÓN EN LA FUENTE DE IMPUESTO A LA RENTA reportado [999] no es válido.\n"
                + "Para el CÓDIGO RETENCIÓN  [303] El PORCENTAJE DE RETENCIÓN EN LA FUENTE DE IMPUESTO A LA RENTA reportado"
                + " [8]  no es el esperado para el periodo declarado [10.00], [2016/7].\n", errores(m));
        assertEquals("valRetAir: EL VALOR DEL PORCENTAJE DE RETENCIÓN EN EL DIVIDENDO REPORTADO [9] NO SE ENCUENTRA EN EL"
                + " RANGO ESPERADO [10-13]\n", avisos(m));
        // 515 desde 05/2024: porcentaje de 0 a 25 o 37.
        assertEquals("Pago a no residentes - Artistas y relacionados a organización, producción y espectáculos artísticos"
                + " y culturales en Ecuador no se encuentra dentro del rango (0-25) o (37)\n",
                errores(retener(2024, 6, "01", "01", air("515", "100.00", "30", "30.00"), air("515", "100.00", "37", "37.00"))));
    }

    @Test
    public void montoDeRentaSobreLaBaseODentroDeLaTolerancia() {
        // 303 at 10 % of 100.00 expects 10.00. A value of 12.00 gives only a valRetAir warning,
        // while 101.00 exceeds the base and mismatches, both errors. In 2014/6 even 50.00 is not
        // checked.
        AyudanteMensajes m = retener(2016, 7, "01", "01", air("303", "100.00", "10", "12.00"),
                air("303", "100.00", "10", "101.00"));
        assertEquals("valRetAir: El MONTO DE RETENCIÓN DE RENTA reportado [12.00] es diferente al esperado [10.00].\n",
                avisos(m));
        contiene(errores(m), "MONTO DE RETENCIÓN DE RENTA [101.00] excede el valor reportado como BASE IMPONIBLE DE RENTA [100.00]",
                "reportado [101.00] no coincide con el esperado [10.00]");
        // Antes de 03/2015 el monto no se revisa.
        assertEquals("", errores(retener(2014, 6, "01", "01", air("303", "100.00", "10", "50.00"))));
    }

    @Test
    public void dividendoDesdeAgosto2015FueraDeToleranciaEsAdvertenciaDeValRetAir() {
        // For dividend code 327 in 2016/7, 200.00 and 120.00 against the expected 100.00 are both
        // valRetAir warnings, with different wording. 504A at 40 % warns for exceeding 35 %, and
        // no errors arise.
        AyudanteMensajes m = retener(2016, 7, "01", "01", dividendo("327", "1000.00", "10", "200.00", "10/07/2016"),
                dividendo("327", "1000.00", "10", "120.00", "10/07/2016"),
                dividendo("504A", "1000.00", "40", "400.00", "10/07/2016"));
        assertEquals("", errores(m));
        assertEquals("valRetAir: El MONTO DE RETENCIÓN DE RENTA reportado [200.00] no coincide con el esperado [100.00]\n"
                + "valRetAir: El MONTO DE RETENCIÓN DE RENTA reportado [120.00] es diferente al esperado [100.00].\n"
                + "air: Para el CÓDIGO RETENCIÓN  [504A] El PORCENTAJE DE RETENCIÓN EN LA FUENTE DE IMPUESTO A LA RENTA"
                + " reportado [40]  no debe superar el 35% para el periodo declarado  [2016/7].\n", avisos(m));
    }

    @Test
    public void datosDelDividendoObligatoriosYDentroDelPeriodo() {
        // 327 without dividend data gives three "Debe reportar" errors. A 330 row paid 01/08/2016
        // falls after 2016/7, and its year 2017 and IR of 2000.00 are flagged. A date "2016-07-10"
        // cannot be parsed, and 0.004 shows as 0.00 in the non-zero warning.
        AyudanteMensajes m = retener(2016, 7, "01", "01", air("327", "1000.00", "10", "100.00"),
                dividendo("330", "1000.00", "0", "0.00", "01/08/2016").conValorIndividual("imRentaSoc", "2000.00")
                        .conValorIndividual("anioUtDiv", "2017"),
                dividendo("330", "1000.00", "0", "0.00", "2016-07-10").conValorIndividual("imRentaSoc", "0.004"));
        contiene(errores(m), "Debe reportar la FECHA DE PAGO DEL DIVIDENDO para una retención con codigo 327",
                "Debe reportar el MONTO DE IR PAGADO POR LA SOCIEDAD", "Debe reportar el AÑO EN QUE SE GENERARON UTILIDADES",
                "codigo [330] y fecha [01/08/2016], es posterior al periodo reportado [2016/7]",
                "El AÑO [2017] EN QUE SE GENERARON UTILIDADES", "No fue posible procesar la FECHA DE PAGO DEL DIVIDENDO [2016-07-10]");
        contiene(avisos(m), "air: El MONTO DE IR PAGADO POR LA SOCIEDAD CORRESPONDIENTE AL DIVIDENDO [2000.00] excede",
                "air: El MONTO DE IR PAGADO POR LA SOCIEDAD CORRESPONDIENTE AL DIVIDENDO [0.00] debe ser diferente a 0");
    }

    @Test
    public void microempresaPagaElDividendoHastaLaFechaDeRegistro() {
        // With the flag true and the purchase dated 15/06/2016, payment on 10/06 passes and
        // payment on 20/06 is after the record date.
        assertEquals("", errores(retener(true, 2016, 6, "01", "01", dividendo("330", "1000.00", "0", "0.00", "10/06/2016"))));
        assertEquals("La FECHA DE PAGO DEL DIVIDENDO reportada para una retención con codigo [330] y fecha [20/06/2016],"
                + " debe ser igual o menor a la fecha del registro contable[15/06/2016].\n",
                errores(retener(true, 2016, 6, "01", "01", dividendo("330", "1000.00", "0", "0.00", "20/06/2016"))));
    }

    @Test
    public void dividendo345De2014UsaElTramoDeSuBase() {
        // Tramo 100000-200000 de 2014: 5000 + 10 % del excedente; 120000 da 7000.00.
        AyudanteMensajes m = retener(2014, 6, "01", "01", dividendo("345", "120000.00", "10", "7000.00", "10/06/2014"),
                dividendo("345", "120000.00", "10", "6999.00", "10/06/2014"),
                dividendo("345", "50000.00", "10", "5000.00", "10/06/2014"));
        assertEquals(2, m.getContenedorMensajes().getListaErrores().size());
        contiene(errores(m), "PERSONAS NATURALES RESIDENTES REPORTADO [6999.00] NO CORRESPONDE AL CALCULADO[7000.00]",
                "[345] El PORCENTAJE DE RETENCIÓN EN LA FUENTE DE IMPUESTO A LA RENTA reportado [10]  no es el esperado"
                        + " para el periodo declarado [5.00]");
    }

    @Test
    public void bananoDeExportadorPorTramosDeCajas() {
        // 60000 cajas a 6.00: 50000 al 1.25 % y 10000 al 1.5 % = 4650.00, es decir 1.29 %.
        assertEquals("", avisos(banano("341", "60000", "6.00", "4650.00", "1.29")));
        // 1000 boxes at 6.00 = 6000.00, and 75.00 is 1.25 %, the first bracket's rate.
        assertEquals("", avisos(banano("342A", "1000", "6.00", "75.00", "1.25")));
        // The same 60000 boxes with 4000.00 and 2.50 % warn twice: the percentage is outside
        // 1.29-2.00 and the value differs from 4650.00.
        assertEquals("valRetAir: EL VALOR DEL PORCENTAJE DE RETENCIÓN EN EL DIVIDENDO PARA BANANOS REPORTADO [2.50] NO SE"
                + " ENCUENTRA EN EL RANGO ESPERADO [1.29-2.00]\nvalRetAir: EL VALOR DE LA RETENCIÓN EN EL DIVIDENDO PARA"
                + " BANANOS REPORTADO [4000.00] NO CORRESPONDE AL CALCULADO[4650.00]\n",
                avisos(banano("341", "60000", "6.00", "4000.00", "2.50")));
    }

    @Test
    public void bananoDeProductorPorTramosSalvoDesde2020() {
        // 4000 cajas a 5.00: 500 al 1 %, 500 al 1.25 %, 2000 al 1.5 % y 1000 al 2 % = 306.25, es decir 1.53 %.
        assertEquals("", avisos(banano("338", "4000", "5.00", "306.25", "1.53")));
        // Through validarRetenciones in 2016/7, 338 with 300.00 against 306.25 is a valRetAir
        // warning. In 2020/1 the same row gives no warning, and 2.5 % is an error against the 1.0
        // to 2.0 range, so from then on only the range is checked.
        String calculado = "EL VALOR DE LA RETENCIÓN EN EL DIVIDENDO PARA BANANOS REPORTADO [300.00] NO CORRESPONDE AL CALCULADO[306.25]\n";
        UnidadInformacion fila = air("338", "20000.00", "1.53", "300.00").conValorIndividual("numCajBan", "4000")
                .conValorIndividual("precCajBan", "5.00");
        assertEquals("valRetAir: " + calculado, avisos(retener(2016, 7, "01", "01", fila)));
        AyudanteMensajes m = retener(2020, 1, "01", "01", fila, air("338", "20000.00", "2.5", "500.00")
                .conValorIndividual("numCajBan", "4000").conValorIndividual("precCajBan", "5.00"));
        assertEquals("", avisos(m));
        assertEquals("Para el CÓDIGO de RETENCIÓN [338] reportado con el valor [2.5] no se encuentra dentro del rango"
                + " permitido [1.0 a 2.0] para el periodo declarado  [2020/1].\n", errores(m));
        // Boxes without a price give an error before any calculation.
        assertEquals("Debe existir un numero de cajas de banano y su respectivo precio\n",
                errores(retener(2016, 7, "01", "01", air("338", "20000.00", "1.53", "306.25").conValorIndividual("numCajBan", "4000"))));
        // Otros códigos: porcentaje exacto y monto con tolerancia de 5, como errores.
        assertEquals("EL VALOR DEL PORCENTAJE DE RETENCIÓN EN EL DIVIDENDO PARA BANANOS REPORTADO [1.50] NO CORRESPONDE AL"
                + " CALCULADO[1.53]\n" + calculado, errores(banano("339", "4000", "5.00", "300.00", "1.50")));
    }

    // --- Ayudantes ---

    private static UnidadInformacion air(String codigo, String base, String porcentaje, String valor) {
        // Amounts stay strings, as validarRetenciones reads them.
        return unidad("codRetAir", codigo, "baseImpAir", base, "porcentajeAir", porcentaje, "valRetAir", valor);
    }

    /**
     * Default dividend fields that pass: IR paid 50.00, profit year 2013, and the given payment
     * date.
     */
    private static UnidadInformacion dividendo(String codigo, String base, String porcentaje, String valor, String fechaPago) {
        return air(codigo, base, porcentaje, valor).conValorIndividual("fechaPagoDiv", fechaPago)
                .conValorIndividual("imRentaSoc", "50.00").conValorIndividual("anioUtDiv", "2013");
    }

    /** Retenciones de una compra registrada el 15 del mes del anexo, con la suma de bases de sus filas. */
    private static AyudanteMensajes retener(int anio, int mes, String tipo, String pago, UnidadInformacion... filas) {
        return retener(false, anio, mes, tipo, pago, filas);
    }

    /**
     * The base total passed equals the rows' sum, so the base-sum warning never fires here. Every
     * row needs a numeric string baseImpAir because it is cast and parsed. The second period is
     * the annex month plus one, and the purchase date is the 15th. Exceptions become
     * AssertionError so tests need no throws clause.
     */
    private static AyudanteMensajes retener(boolean micro, int anio, int mes, String tipo, String pago,
            UnidadInformacion... filas) {
        AyudanteMensajes m = new AyudanteMensajes();
        BigDecimal suma = BigDecimal.ZERO;
        for (UnidadInformacion f : filas) {
            suma = suma.add(new BigDecimal((String) f.getValorIndividual("baseImpAir")));
        }
        FechaAnexo fecha = new FechaAnexo(anio, mes);
        try {
            new ValidacionRetencionesCompras(fecha, fecha.sumarMeses(1), micro).validarRetenciones(Arrays.asList(filas), m,
                    suma, tipo, new LocalDate(anio, mes, 15), pago);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return m;
    }

    /**
     * Fixed period July 2016. Every argument is parsed with new BigDecimal, so boxes, price, value
     * and percentage must be numeric strings.
     */
    private static AyudanteMensajes banano(String codigo, String cajas, String precio, String valor, String porcentaje) {
        AyudanteMensajes m = new AyudanteMensajes();
        new ValidacionRetencionesCompras(new FechaAnexo(2016, 7), new FechaAnexo(2016, 8), false)
                .calcularValorRetencionCajasBanano(codigo, new BigDecimal(cajas), new BigDecimal(precio),
                        new BigDecimal(valor), new BigDecimal(porcentaje), m);
        return m;
    }

    /**
     * Error lines in insertion order, "" when none.
     */
    private static String errores(AyudanteMensajes m) {
        return texto(m.getContenedorMensajes().getListaErrores());
    }

    /**
     * Accumulated warnings, each prefixed with its field.
     */
    private static String avisos(AyudanteMensajes m) {
        return texto(m.getContenedorMensajes().getListaWarningsAcumulados());
    }
}
