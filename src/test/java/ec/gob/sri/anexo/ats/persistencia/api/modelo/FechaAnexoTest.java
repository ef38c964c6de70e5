/*
 * Pins how FechaAnexo matches periods. A range period excludes its last month, and a single-month
 * period matches only that month. perteneceHastaPeriodo includes the period's month and stops
 * after it, and sumarMeses rolls December into January of the next year.
 */
package ec.gob.sri.anexo.ats.persistencia.api.modelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FechaAnexoTest {

    @Test
    public void periodosSemiabiertosYHastaElPrimerMes() {
        assertTrue(new FechaAnexo(2015, 2).perteneceAlPeriodo(NormativaPeriodos.ENERO_2015_MARZO_2015));
        // March 2015 ends the range yet is rejected, so the end is exclusive.
        assertFalse(new FechaAnexo(2015, 3).perteneceAlPeriodo(NormativaPeriodos.ENERO_2015_MARZO_2015));
        assertTrue(new FechaAnexo(2015, 3).perteneceAlPeriodo(NormativaPeriodos.MARZO_2015));
        assertFalse(new FechaAnexo(2015, 2).perteneceAlPeriodo(NormativaPeriodos.MARZO_2015));
        assertTrue(new FechaAnexo(2022, 12).perteneceHastaPeriodo(NormativaPeriodos.DIC_2022));
        assertFalse(new FechaAnexo(2023, 1).perteneceHastaPeriodo(NormativaPeriodos.DIC_2022));
    }

    @Test
    public void sumarMesesCambiaDeAnio() {
        FechaAnexo siguiente = new FechaAnexo(2016, 12).sumarMeses(1);
        assertEquals(2017, siguiente.getAnio());
        assertEquals(1, siguiente.getMes());
    }
}
