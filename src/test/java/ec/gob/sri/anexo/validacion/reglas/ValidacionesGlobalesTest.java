/*
 * Checks validaIdentificacion per type letter: 'C' ten-digit cédulas, 'R' thirteen-digit RUCs, 'P'
 * passports, with near-miss inputs that change one digit or the length so each rejection traces to
 * a single rule.
 */
package ec.gob.sri.anexo.validacion.reglas;

import static ec.gob.sri.anexo.validacion.reglas.ValidacionesGlobales.validaIdentificacion;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidacionesGlobalesTest {

    @Test
    public void cedulaRequiereProvinciaTercerDigitoYVerificador() {
        assertTrue(validaIdentificacion('C', "1712345675"));
        assertTrue(validaIdentificacion('C', "0908765431"));
        // Same number as the first case with only the last digit changed, so only the check digit
        // explains the rejection.
        assertFalse("verificador", validaIdentificacion('C', "1712345670"));
        assertFalse("provincia 25", validaIdentificacion('C', "2512345675"));
        assertFalse("tercer digito 6", validaIdentificacion('C', "1762345675"));
        assertFalse("nueve digitos", validaIdentificacion('C', "171234567"));
    }

    @Test
    public void rucDePersonaNaturalSociedadPrivadaYPublica() {
        assertTrue(validaIdentificacion('R', "1712345675001"));
        assertFalse("cedula invalida", validaIdentificacion('R', "1712345670001"));
        // A valid cédula prefix is not enough: a trailing 000 establishment must fail.
        assertFalse("establecimiento 000", validaIdentificacion('R', "1712345675000"));
        assertTrue(validaIdentificacion('R', "1790001113001"));
        assertFalse("verificador modulo 11", validaIdentificacion('R', "1790001114001"));
        assertTrue(validaIdentificacion('R', "1760001200001"));
        // Differs from the public-entity case above only in the ninth digit.
        assertFalse("verificador de sociedad publica", validaIdentificacion('R', "1760001210001"));
        assertFalse("tercer digito 7", validaIdentificacion('R', "1770001113001"));
        assertFalse("una cedula no es RUC", validaIdentificacion('R', "1712345675"));
    }

    @Test
    public void pasaporteTipoDesconocidoYVacio() {
        assertTrue(validaIdentificacion('P', "AB123456"));
        assertFalse(validaIdentificacion('P', "AB-123"));
        assertFalse(validaIdentificacion('X', "1712345675"));
        // Empty and null input must return false rather than throw.
        assertFalse(validaIdentificacion('C', ""));
        assertFalse(validaIdentificacion('R', null));
    }
}
