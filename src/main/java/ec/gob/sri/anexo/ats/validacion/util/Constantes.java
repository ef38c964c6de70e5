/*
 * Gathers the shared constants for validating an annex: cutoff dates held as Calendar objects,
 * code strings for transaction, voucher and withholding types, regular expressions, BigDecimal
 * amounts with a rounding setting, and a date format and a decimal format. Every field is public
 * static, set either where it is declared or in the static initializer, which runs once when the
 * class is first loaded, so each field is ready before any caller reads it. The Calendar,
 * SimpleDateFormat, DecimalFormat and ArrayList objects are mutable and shared by all callers, so
 * changing one through its setters or add methods changes it for every user.
 */
package ec.gob.sri.anexo.ats.validacion.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.joda.time.LocalDate;

public class Constantes {

    /**
     * The Calendar fields have no initializer here; the static block assigns each one, and because
     * they are final, each must be assigned there exactly once.
     */
    public static final Calendar FECHA_2013_01_01;
    public static final Calendar FECHA_2014_09_01;
    public static final Calendar FECHA_2014_10_01;
    public static final Calendar FECHA_2014_12_31;
    public static final Calendar FECHA_2015_01_01;
    public static final Calendar FECHA_2015_03_01;
    public static final Calendar FECHA_2015_02_01;
    public static final Calendar FECHA_2015_06_01;
    public static final Calendar FECHA_2015_07_31;
    public static final Calendar FECHA_2015_08_01;
    public static final Calendar FECHA_2016_05_01;
    public static final Calendar FECHA_2016_01_01;
    /**
     * Joda LocalDate months start at 1, so 3 is March; the matching Calendar, FECHA_2015_03_01, is
     * built with month 2.
     */
    public static final LocalDate LOCAL_DATE_2015_03_01 = new LocalDate(2015, 3, 1);
    /**
     * Unlike the other Calendar cutoffs, which are set to midnight, this one is set to 23:59:59.
     */
    public static final Calendar FECHA_CAMBIO_NUM_SENAE_2012_09_30;
    public static final String MARCA_PORCENTAJE_AIR_LIBRE = "S";
    public static final String SI = "SI";
    public static final String NO = "NO";
    public static final String NA = "NA";
    public static final String REGEX_NUMEROS= "\\d+";
    /**
     * When matched against the whole input, this accepts up to 12 integer digits and an optional
     * point with up to two decimals, so "1234.56" matches and "1234.567" does not.
     */
    public static final String REGEX_MONTO_12_2="\\d{0,12}(?:\\.\\d{0,2}){0,1}";
    public static final String PAGO_EXTERIOR = "02";
    public static final String EXPORTACION_CON_REFRENDO = "01";
    public static final String COMPRA_CON_PASAPORTE = "03";
    public static final String COMPROBANTE_NOTA_CREDITO = "04";
    /**
     * COMPROBANTE_NOTA_DEBITO and SUSTENTO_GASTOS_VIAJE both hold "05", so a value alone cannot
     * tell them apart; compare each code only against the field it is meant for.
     */
    public static final String COMPROBANTE_NOTA_DEBITO = "05";
    public static final String SUSTENTO_GASTOS_VIAJE = "05";
    public static final String COMPROBANTE_VENTA_EMITIDO_REEMBOLSO = "41";
    /**
     * Arrays.asList gives a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List<String> COMPROBANTES_REEMBOLSO_DESDE_MARZO_2015 = Arrays.asList("41","47","48");    
    public static final String AIR_DIVIDENDOS_P_NAT_RESIDENTES = "345";
    public static final String AIR_DIVIDENDOS_P_NAT_RESIDENTES_345A = "345A";    
    public static final String AIR_DIVIDENDOS_SOC_PARAISO_FISCAL = "346";
    public static final String AIR_PAGO_A_NO_RESIDENTES_ARTISTAS_ESPECTACULOS_CULTURALES = "515";
    public static final String AIR_PAGO_A_NO_RESIDENTES_ARTISTAS = "513";
    public static final String TIPO_CLIENTE_EXP_CON_PASAPORTE = "21";
    public static final String TX_COMPRAS = "1";
    public static final String TX_VENTAS = "2";
    public static final String TX_EXPORTACIONES = "4";
    public static final String TX_RECAP = "5";
    public static final String TX_RENDIMIENTOS_FINANCIEROS = "6";
    public static final String TX_FIDEICOMISOS = "7";
    public static final String TXID_EXPORTACION_TODAS = "09";
    public static final String RET_PREFIJO_RENDIMIENTOS = "323";
    public static final String RET_PREFIJO_RENDIMIENTOS_324 = "324";
    public static final String RET_REND_DEPOSITO_CTA_AHO = "323B2";
    public static final String RET_REND_DEPOSITO_CTA_EXE = "323C";
    /**
     * The scale written in each BigDecimal counts for equals: "500.00" is not equal to new
     * BigDecimal("500"), but compareTo returns 0 for the two.
     */
    public static final BigDecimal QUINIENTOS = new BigDecimal("500.00");    
    public static final int ANIO_2024 = 2024;
    public static final BigDecimal CERO_DIEZ = new BigDecimal("0.10");
    public static final BigDecimal CERO_VEINTE = new BigDecimal("0.20");
    public static final BigDecimal CERO_CINCUENTA = new BigDecimal("0.50");
    public static final BigDecimal CERO_TREINTA = new BigDecimal("0.30");
    public static final BigDecimal CERO_SETENTA = new BigDecimal("0.70");
    /**
     * CERO has scale 1, so equals is false against a zero of any other scale; use compareTo to
     * test for zero.
     */
    public static final BigDecimal CERO = new BigDecimal("0.0");    
    public static final BigDecimal UNO = new BigDecimal("1.0");
    public static final BigDecimal UNO_TREINTA = new BigDecimal("1.3");  
    public static final BigDecimal DOS = new BigDecimal("2.0");
    public static final BigDecimal UNO_OCHENTA = new BigDecimal("1.80");
    public static final BigDecimal CINCO_CENTESIMAS = new BigDecimal("0.05");
    public static final BigDecimal CINCO = new BigDecimal("5");
    public static final BigDecimal TREINTA_CINCO = new BigDecimal("35");
    public static final BigDecimal TREINTA = new BigDecimal("30");
    public static final BigDecimal CIEN = new BigDecimal("100.00");
    public static final BigDecimal MIL = new BigDecimal("1000.00");    
    public static final BigDecimal CENTESIMA = new BigDecimal("0.01");
    public static final int PRECISION_DOS_DECIMALES = 2;
    /**
     * MathContext precision counts significant digits, not decimal places: 0.12345 rounds to 0.12,
     * but 1234.567 rounds HALF_UP to 1.2E+3.
     */
    public static final MathContext REDONDEO_CON_2_DECIMALES = new MathContext(PRECISION_DOS_DECIMALES, RoundingMode.HALF_UP);
    public static final SimpleDateFormat FORMATO_FECHA;
    public static final DecimalFormat FORMATO_DECIMAL;
    /**
     * These lists start empty and are filled in the static block below; being ArrayLists, they
     * stay open to additions.
     */
    public static final List<String> codigosRetencion2015 = new ArrayList<String>();
    public static final List<String> codigosRetencion2015Banano = new ArrayList<String>();
    public static final List<String> codigosRetencion2020 = new ArrayList<String>();    
    public static final List<String> codigosRetencionDividendosEnero2015Febrero2015 = new ArrayList<String>();
    public static final List<String> codigosRetencionDividendosMarzo2015Julio2015 = new ArrayList<String>();
    public static final List<String> codigosRetencionDividendosAgosto2015 = new ArrayList<String>();
    public static final String ANEXO_ENERO_2015_FEBRERO_2015 = "esAnexoDesdeEnero2015Febrero2015";
    public static final String ANEXO_MARZO_2015_JULIO_2015 = "esAnexoDesdeMarzo2015Julio2015";    
    public static final String ANEXO_AGOSTO_2015 = "esAnexoDesdeAgosto2015";    
    public static final String MD5 = "MD5";

    static {
        // The pattern reads and writes day/month/four-digit year; setLenient(false) makes parse
        // throw ParseException for "31/02/2015" instead of rolling it over to 3 March.
        FORMATO_FECHA = new SimpleDateFormat();
        FORMATO_FECHA.applyPattern("dd/MM/yyyy");
        FORMATO_FECHA.setLenient(false);

        FECHA_2013_01_01 = GregorianCalendar.getInstance();
        // getInstance returns the current time, and set with six arguments leaves MILLISECOND
        // untouched, so clear() is needed to zero every field; without it, each cutoff would keep
        // the milliseconds of load time and comparisons would drift.
        FECHA_2013_01_01.clear();
        // Calendar months start at 0, so 0 is January.
        FECHA_2013_01_01.set(2013, 0, 1, 0, 0, 0);

        FECHA_2014_09_01 = GregorianCalendar.getInstance();
        FECHA_2014_09_01.clear();
        // Month 8 is September.
        FECHA_2014_09_01.set(2014, 8, 1, 0, 0, 0);
        
        FECHA_2014_10_01 = GregorianCalendar.getInstance();
        FECHA_2014_10_01.clear();
        FECHA_2014_10_01.set(2014, 9, 1, 0, 0, 0);
        
        FECHA_2014_12_31 = GregorianCalendar.getInstance();
        FECHA_2014_12_31.clear();
        // Month 11 is December.
        FECHA_2014_12_31.set(2014, 11, 31, 0, 0, 0);
        
        FECHA_2015_01_01 = GregorianCalendar.getInstance();
        FECHA_2015_01_01.clear();
        FECHA_2015_01_01.set(2015, 0, 1, 0, 0, 0);
        
        FECHA_2015_02_01 = GregorianCalendar.getInstance();
        FECHA_2015_02_01.clear();
        FECHA_2015_02_01.set(2015, 1, 1, 0, 0, 0);
        
        FECHA_2015_03_01 = GregorianCalendar.getInstance();
        FECHA_2015_03_01.clear();
        FECHA_2015_03_01.set(2015, 2, 1, 0, 0, 0);
        
        FECHA_2015_06_01 = GregorianCalendar.getInstance();
        FECHA_2015_06_01.clear();
        FECHA_2015_06_01.set(2015, 5, 1, 0, 0, 0);
        
        FECHA_2015_07_31 = GregorianCalendar.getInstance();
        FECHA_2015_07_31.clear();
        // Month 6 is July, so this is 31 July.
        FECHA_2015_07_31.set(2015, 6, 31, 0, 0, 0);
        
        FECHA_2015_08_01 = GregorianCalendar.getInstance();
        FECHA_2015_08_01.clear();
        FECHA_2015_08_01.set(2015, 7, 1, 0, 0, 0);
        
        FECHA_2016_05_01 = GregorianCalendar.getInstance();
        FECHA_2016_05_01.clear();
        // Month 4 is May.
        FECHA_2016_05_01.set(2016, 4, 1, 0, 0, 0);
        
        FECHA_2016_01_01 = GregorianCalendar.getInstance();
        FECHA_2016_01_01.clear();
        FECHA_2016_01_01.set(2016, 0, 1, 0, 0, 0);
        
        FECHA_CAMBIO_NUM_SENAE_2012_09_30 = GregorianCalendar.getInstance();
        FECHA_CAMBIO_NUM_SENAE_2012_09_30.clear();
        // Month 8 is September. With milliseconds cleared, this is 23:59:59.000 on 30 September,
        // so a Calendar for any earlier time that day compares before it.
        FECHA_CAMBIO_NUM_SENAE_2012_09_30.set(2012, 8, 30, 23, 59, 59);

        // Fixing the symbols keeps '.' as the decimal mark whatever the default locale is; with
        // the pattern "0.00", 1234.5 formats as "1234.50", and the grouping separator never shows
        // because the pattern has no grouping.
        DecimalFormatSymbols simbolosDecimales = new DecimalFormatSymbols();
        simbolosDecimales.setDecimalSeparator('.');
        simbolosDecimales.setGroupingSeparator(',');
        FORMATO_DECIMAL = new DecimalFormat("0.00", simbolosDecimales);
        
        // codigosRetencion2015 and the two dividend lists for March to July and from August 2015
        // get the same four codes, but each is a separate list, so adding to one leaves the others
        // unchanged.
        codigosRetencion2015.addAll(Arrays.asList("327", "330", "504A", "504D"));
        codigosRetencion2015Banano.addAll(Arrays.asList("338", "340", "341", "342", "342A", "342B"));
        codigosRetencion2020.addAll(Arrays.asList("338", "348", "349")); 
        // This list is built from the 345 and 345A constants, so changing those fields changes its
        // contents too.
        codigosRetencionDividendosEnero2015Febrero2015.addAll(Arrays.asList(AIR_DIVIDENDOS_P_NAT_RESIDENTES,AIR_DIVIDENDOS_P_NAT_RESIDENTES_345A));
        codigosRetencionDividendosMarzo2015Julio2015.addAll(Arrays.asList("327", "330", "504A", "504D"));
        codigosRetencionDividendosAgosto2015.addAll(Arrays.asList("327", "330", "504A", "504D"));
    }

}
