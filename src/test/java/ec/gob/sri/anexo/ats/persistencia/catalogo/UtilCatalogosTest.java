/*
 * Queries a real UtilCatalogos instance with fixed codes and dates to check which catalog rows are
 * in force for a given month, and that each lookup returns a fresh object. JUnit 4 makes a new
 * test instance per method, so each test gets its own catalog.
 */
package ec.gob.sri.anexo.ats.persistencia.catalogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ec.gob.sri.anexo.catalogo.api.excepciones.GetObjetoException;
import ec.gob.sri.anexo.catalogo.modelo.ItemConceptosRetencionValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemRetencionDividendos;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import org.joda.time.LocalDate;
import org.junit.Test;

public class UtilCatalogosTest {

    private final UtilCatalogos catalogo = UtilCatalogos.crearInstancia();

    @Test
    public void retencionVigenteAlMesYObjetoNuevoEnCadaConsulta() throws GetObjetoException {
        assertNull("327 empieza en 2015", catalogo.obtenerRetencion("327", "12", "2014", "NO"));
        ItemConceptosRetencionValidacion concepto = catalogo.obtenerRetencion("327", "1", "2015", "NO");
        assertEquals(10.0, concepto.getPorcentaje(), 0);
        // Changing the returned concept must not show in the next query, as it would if the
        // catalog handed out a shared object.
        concepto.setPorcentaje(1);
        concepto.setMarcaPorcentajeLibre("S");
        ItemConceptosRetencionValidacion otraConsulta = catalogo.obtenerRetencion("327", "1", "2015", "SI");
        assertEquals(10.0, otraConsulta.getPorcentaje(), 0);
        // Holds even though the setter above set "S" and this query passed "SI".
        assertEquals("N", otraConsulta.getMarcaPorcentajeLibre());
    }

    @Test(expected = GetObjetoException.class)
    public void retencionConMesQueNoEsNumero() throws GetObjetoException {
        // Month text that is not a number must come out as GetObjetoException rather than a parse
        // error.
        catalogo.obtenerRetencion("303", "marzo", "2015", "NO");
    }

    @Test
    public void sustentoMasRecienteQueEmpiezaHastaElMes() {
        assertNull(catalogo.obtenerSustentoComprobanteEnRangoFecha("01", "47", "1", "01", "2015", "2"));
        assertEquals("01", catalogo.obtenerSustentoComprobanteEnRangoFecha("01", "47", "1", "01", "2015", "3")
                .getCodigoSustentoTributario());
        // The returned row ended on 10 March 2016, before the queried April, so this lookup keeps
        // rows whose fechaHasta has passed.
        assertEquals(new LocalDate(2016, 3, 10).toDate(),
                catalogo.obtenerSustentoComprobanteEnRangoFecha("06", "01", "1", "01", "2016", "4").getFechaHasta());
    }

    @Test
    public void porcentajeIvaDelMes() {
        // BigDecimal equality also compares scale, so the catalog must return exactly two
        // decimals; "0.120" would not match.
        assertEquals(new BigDecimal("0.12"), catalogo.obtenerPorcentajeIVA(2016, 5));
        assertEquals(new BigDecimal("0.14"), catalogo.obtenerPorcentajeIVA(2016, 6));
        assertEquals(new BigDecimal("0.12"), catalogo.obtenerPorcentajeIVA(2017, 6));
        assertEquals(new BigDecimal("0.15"), catalogo.obtenerPorcentajeIVA(2024, 4));
        assertNull(catalogo.obtenerPorcentajeIVA(2011, 12));
    }

    @Test
    public void tramoDeDividendosPorBaseYFecha() {
        // GregorianCalendar counts months from 0, so (2014, 5, 1) is 1 June 2014, (2015, 7, 1) is
        // 1 August 2015 and (2012, 11, 1) is 1 December 2012.
        ItemRetencionDividendos tramo = catalogo.obtenerRetencionDividendosPorBaseImponible(
                new BigDecimal("100000"), new GregorianCalendar(2014, 5, 1));
        assertEquals(new BigDecimal("5000"), tramo.getRetencionSobreFraccionBasica());
        tramo = catalogo.obtenerRetencionDividendosPorBaseImponible(new BigDecimal("99999.99"), new GregorianCalendar(2015, 7, 1));
        assertEquals(new BigDecimal("1"), tramo.getPorcentajeDeRetencion());
        assertNull(catalogo.obtenerRetencionDividendosPorBaseImponible(BigDecimal.TEN, new GregorianCalendar(2012, 11, 1)));
    }

    @Test
    public void codigosVigentesALaFecha() {
        assertTrue(catalogo.existeFormaPago("02", new LocalDate(2016, 5, 31).toDate()));
        // Payment form 02 is in force on 31 May 2016 but not the next day, so it is checked at the
        // level of whole days.
        assertFalse(catalogo.existeFormaPago("02", new LocalDate(2016, 6, 1).toDate()));
        assertFalse(catalogo.existeFormaPago("19", new LocalDate(2016, 5, 1).toDate()));
        assertNull(catalogo.obtenerFideicomiso("3", new LocalDate(2015, 1, 1).toDate()));
        // get() would throw NoSuchElementException if the lookup came back empty, ending the test
        // with that error.
        assertEquals(Long.valueOf(242), catalogo.obtenerParaisoFiscalPorCodigo(new LocalDate(2016, 5, 1), 1L).get().getCodigoPais());
        assertFalse(catalogo.obtenerParaisoFiscalPorCodigo(new LocalDate(2016, 5, 1), 2L).isPresent());
    }
}
