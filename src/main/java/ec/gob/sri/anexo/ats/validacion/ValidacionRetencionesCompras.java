package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.FechaAnexo;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.NormativaPeriodos;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.RangosNumericos;
import ec.gob.sri.anexo.catalogo.api.excepciones.GetObjetoException;
import ec.gob.sri.anexo.catalogo.modelo.ItemConceptosRetencionValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemRetencionDividendos;
import ec.gob.sri.anexo.texto.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Esta clase contiene el tratamiento para realizar las validaciones para los
 * datos relacionados a las retenciones.
 * 
 */

public class ValidacionRetencionesCompras {

    private static final String RETENCION_340 = "340";
    private static final String RETENCION_338 = "338";
    private static final Logger logger = Logger.getLogger(ValidacionRetencionesCompras.class);
    public static final String KEY_VALOR_RETENIDO = "valorRetenido";
    public static final String KEY_PORCENTAJE_RETENIDO = "porcentajeRetenido";
   
    public UtilCatalogos catalogo = UtilCatalogos.crearInstancia();

    /**
     * The pattern is day/month/four-digit year, used for every dividend payment date parsed in
     * this class.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd/MM/yyyy");
    
   
    private final FechaAnexo fechaAnexo;
    private final FechaAnexo fechaSiguienteAnexo;
    private boolean esAnexoDesdeEnero2020;
    private final boolean esMicroEmpresa;
    private final String esMicro;
    public ValidacionRetencionesCompras(final FechaAnexo fechaDeclaracion, final FechaAnexo fechaSiguienteDeclaracion,
            final boolean esMicroEmpresa) {
        this.fechaAnexo = fechaDeclaracion;
        this.fechaSiguienteAnexo = fechaSiguienteDeclaracion;
        this.esMicroEmpresa = esMicroEmpresa;
        // The catalog lookups receive the micro-enterprise flag as the text "SI" or "NO".
        this.esMicro = esMicroEmpresa ? Constantes.SI : Constantes.NO;
    }

    
    /**
     * Valida los campos relacionados a las retenciones de un registro de
     * unidades de informacion.
     * 
     * @param retenciones
     *            la lista de retenciones con la informacion a validar
     * @param mensajes
     *            informacion de mensajes procesados
     * @param sumaBases
     *            suma de las bases imponibles
     * @param fechaRegistroTransaccion
     *            fecha de registro de la transaccion
     * @throws GetObjetoException
     */
    public void validarRetenciones(List<UnidadInformacion> retenciones,
            AyudanteMensajes mensajes, BigDecimal sumaBases, String tipoComprobanteVenta, LocalDate fechaRegistroTransaccion,String pagoLocalOdelExterior) throws GetObjetoException {

        // This is decided by the transaction's registration date, not by the annex period held in
        // fechaAnexo.
        boolean esAnexoPrevioAMarzo2015 = fechaRegistroTransaccion.isBefore(Constantes.LOCAL_DATE_2015_03_01);

        // This is true only when the transaction date is on or after 2015-03-01, the voucher type
        // is 41, 47 or 48, and the payment field equals "01".
        boolean esAnexoDesdeMarzoConReembolsosYPagoAResidente = !esAnexoPrevioAMarzo2015
                && Constantes.COMPROBANTES_REEMBOLSO_DESDE_MARZO_2015.contains(tipoComprobanteVenta)
                && "01".equals(pagoLocalOdelExterior);

        // Transactions registered before 2015-03-01 with voucher type 04 or 41 must carry no
        // retentions, and neither must the types flagged just above. Returning here also skips the
        // base-total check at the end.
        if ((esAnexoPrevioAMarzo2015
                && (Constantes.COMPROBANTE_NOTA_CREDITO.equals(tipoComprobanteVenta)
                        || Constantes.COMPROBANTE_VENTA_EMITIDO_REEMBOLSO.equals(tipoComprobanteVenta))
                || esAnexoDesdeMarzoConReembolsosYPagoAResidente)) {
            if (retenciones != null && !retenciones.isEmpty()) {
                mensajes.error("No se debe reportar RETENCIONES para el TIPO DE COMPROBANTE reportado [%s].",
                        tipoComprobanteVenta);
            }
            return;
        }
        
        // A null or empty list skips every check, including the comparison of sumaBases with the
        // retention bases.
        if (retenciones != null && !retenciones.isEmpty()) {

	            // Para la validacion de retenciones
	            String codigoRetencion;
	            String valor;
	            BigDecimal baseImponibleRetencion;
	            BigDecimal porcentajeReportado;
	            BigDecimal totalSumaBasesImponiblesRetenciones;
	            ItemConceptosRetencionValidacion infoRetencion;
	            ItemRetencionDividendos retencionDividendos;
	            boolean esFechaDeRegistroDeTransaccionDesdeEnero2013;
	            boolean esAnexoDesdeEnero2013;
	            boolean esAnexoDesdeMarzo2015;
	            boolean esRetencionDividendosPersonasNaturalesResidentes;
	            GregorianCalendar fechaAnexoCalendar;
	
	            boolean esPorcentajeValido = false;
	            
	            esAnexoDesdeEnero2013 = this.fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.ENERO_2013_ENERO_2015);
	            esAnexoDesdeMarzo2015 = this.fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015);
	            // This is stored in the instance field because calcularValorRetencionCajasBanano
	            // reads it. Calling that public method directly before this one sees the default
	            // false.
	            esAnexoDesdeEnero2020 = this.fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.ENERO_2020);
	            
	            esFechaDeRegistroDeTransaccionDesdeEnero2013 = NormativaPeriodos.ENERO_2013
	                        .contiene(fechaRegistroTransaccion);
	
	            // These locals are declared outside the loop and keep their values from one row to
	            // the next unless a branch reassigns them. retencionDividendos is cleared only
	            // after the generic amount check.
	            retencionDividendos = null;
	            esRetencionDividendosPersonasNaturalesResidentes = false;
	            infoRetencion = null;
	            ItemRetencionDividendos retencionDividendoPersonaNatural = null;
	            totalSumaBasesImponiblesRetenciones = BigDecimal.ZERO;
	            // This is the first day of the annex month, not the transaction date. Calendar
	            // months are zero-based, so annex 2015/03 becomes (2015, 2, 1).
	            fechaAnexoCalendar = new GregorianCalendar(this.fechaAnexo.getAnio(),
	                        this.fechaAnexo.getMes() - 1, 1);
	
	                for (UnidadInformacion retencion : retenciones) {
	
	                    codigoRetencion = (String) retencion
	                                .getValorIndividual("codRetAir");
	
	                    esRetencionDividendosPersonasNaturalesResidentes = (Constantes.AIR_DIVIDENDOS_P_NAT_RESIDENTES
	                                .equals(codigoRetencion)
	                                || Constantes.AIR_DIVIDENDOS_P_NAT_RESIDENTES_345A
	                                            .equals(codigoRetencion));
	
	                    // new BigDecimal throws NullPointerException when baseImpAir is absent and
	                    // NumberFormatException when it is not numeric. Neither is caught in this
	                    // method.
	                    baseImponibleRetencion = devolverBigDecimal((String) retencion.getValorIndividual("baseImpAir"));
	                    totalSumaBasesImponiblesRetenciones = totalSumaBasesImponiblesRetenciones
	                                .add(baseImponibleRetencion);
	
	                    /**
	                     * Verificamos que la retencion sea valida tomando en
	                     * cuenta la fecha del anexo 
	                     */
	                    try {
	                        
	                            // Micro-enterprises are first looked up by the transaction's month
	                            // and year, then by the annex period if that finds nothing. Others
	                            // use only the annex period. Months are passed without padding,
	                            // for example "3".
	                            if(esMicroEmpresa){
	                           
	                                infoRetencion = this.catalogo.obtenerRetencion(codigoRetencion,
	                                    String.valueOf(fechaRegistroTransaccion.getMonthOfYear()),
	                                    String.valueOf(fechaRegistroTransaccion.getYear()), esMicro);
	                                if (infoRetencion == null) {
	                                    infoRetencion = this.catalogo.obtenerRetencion(codigoRetencion,
	                                        String.valueOf(this.fechaAnexo.getMes()),
	                                        String.valueOf(this.fechaAnexo.getAnio()),esMicro);
	                                }
	                          
	                        } else {
	                            infoRetencion = this.catalogo.obtenerRetencion(codigoRetencion,
	                                            String.valueOf(this.fechaAnexo.getMes()),
	                                            String.valueOf(this.fechaAnexo.getAnio()),esMicro);
	                        }
	                    } catch (GetObjetoException e) {
	                        logger.error("Se ha producido un error determinar el CONCEPTO DE RETENCION EN LA FUENTE DE IMPUESTO A LA RENTA.",
	                                    e);
	                        infoRetencion = null;
	                    }
	                    if (infoRetencion == null) {
	                        mensajes.error(
	                                    "El CONCEPTO DE RETENCIÓN EN LA FUENTE DE IMPUESTO A LA RENTA reportado [%s] no es válido.",
	                                    codigoRetencion);
	                    }
	
	                    // Codes 345 and 345A take their percentage from the dividend bracket for
	                    // the base. The bracket replaces the catalog percentage and is marked
	                    // fixed ("N"), so the reported percentage must match it exactly.
	                    if (esAnexoDesdeEnero2013 && esFechaDeRegistroDeTransaccionDesdeEnero2013
	                                && esRetencionDividendosPersonasNaturalesResidentes) {
	                        // Obtenemos la informacion de la retencion segun su fecha
	                        retencionDividendoPersonaNatural = this.catalogo
	                                    .obtenerRetencionDividendosPorBaseImponible(baseImponibleRetencion,
	                                                fechaAnexoCalendar);
	                        if (retencionDividendoPersonaNatural == null) {
	                            /**
	                             * Se desechas los datos de la informacion del concepto
	                             * de retencion ya que se esperaba que en esta tabla de
	                             * dividendos si existieran los datos. Esta privacion
	                             * evita que se validen campos el titulo del area
	                             * (retencion) se excluya de la validacion.
	                             */
	                            infoRetencion = null;
	                            mensajes.error(
	                                        "El CONCEPTO DE RETENCIÓN EN LA FUENTE PARA DIVIDENDOS DE PERSONAS NATURALES RESIDENTES NO TIENE VALORES PARA LA FECHA DE REGISTRO DEL COMPROBANTE.",
	                                        codigoRetencion);
	                        } else {
	                            if (infoRetencion != null) {
	                                infoRetencion.setMarcaPorcentajeLibre("N");
	                                infoRetencion
	                                            .setPorcentaje(retencionDividendoPersonaNatural.getPorcentajeDeRetencion()
	                                                        .doubleValue());
	                            }
	                        }
	                    }
	                    // If infoRetencion is null, the call to getMarcaPorcentajeLibre throws.
	                    // The catch then reports the concept as invalid, as it does when
	                    // porcentajeAir is missing or not numeric.
	                    if (esAnexoDesdeEnero2020 && existeCodigoRetencionEnLista2020(codigoRetencion)) {
	                        // Obtenemos la informacion de la retencion segun su fecha
	
	                        try {
	                        valor = (String) retencion.getValorIndividual("porcentajeAir");
	                        BigDecimal porcentajeReportado2 = devolverBigDecimal(valor);
	                        esPorcentajeValido = validarRangoPorcentaje(valor, porcentajeReportado2,
	                                    infoRetencion.getMarcaPorcentajeLibre(), mensajes, codigoRetencion);
	                        
	                        }catch(Exception e) {
	                            
	                            mensajes.error(
	                                    "El CONCEPTO DE RETENCIÓN EN LA FUENTE DE IMPUESTO A LA RENTA reportado [%s] no es válido.",
	                                    codigoRetencion);
	                            logger.error("Se ha producido un error, RETENCION:" + codigoRetencion + " inactiva.",e);
	                           
	                        }
	                }
	
	                    // Valor de retencion para enero 2015 a febrero 2015
	
	                    if (Constantes.ANEXO_ENERO_2015_FEBRERO_2015
	                                .equals(validarPeriodoParaDividendos2015())) {
	
	                        if (validarEnListaCodigosRetencion2015(codigoRetencion,
	                                    Constantes.codigosRetencionDividendosEnero2015Febrero2015)) {
	
	                            retencionDividendos = this.catalogo
	                                        .obtenerRetencionDividendosPorBaseImponible(baseImponibleRetencion,
	                                                    fechaAnexoCalendar);
	
	                            if (retencionDividendos == null) {
	                                /**
	                                 * Se desechas los datos de la informacion del
	                                 * concepto de retencion ya que se esperaba que en
	                                 * esta tabla de dividendos si existieran los
	                                 * datos. Esta privacion evita que se validen
	                                 * campos el titulo del area (retencion) se
	                                 * excluya de la validacion.
	                                 */
	                                infoRetencion = null;
	                                mensajes.error(
	                                            "El CONCEPTO DE RETENCIÓN EN LA FUENTE PARA DIVIDENDOS  NO TIENE VALORES PARA LA FECHA DE REGISTRO DEL COMPROBANTE.",
	                                            codigoRetencion);
	                            } else {
	                                if (infoRetencion != null) {
	                                    infoRetencion.setMarcaPorcentajeLibre("N");
	                                    infoRetencion.setPorcentaje(
	                                                retencionDividendos.getPorcentajeDeRetencion().doubleValue());
	                                }
	                            }
	
	                        }
	                    }
	
	                    if (Constantes.ANEXO_MARZO_2015_JULIO_2015
	                                .equals(validarPeriodoParaDividendos2015())) {
	
	                        if (validarEnListaCodigosRetencion2015(codigoRetencion,
	                                    Constantes.codigosRetencionDividendosMarzo2015Julio2015)) {
	
	                            retencionDividendos = this.catalogo
	                                        .obtenerRetencionDividendosPorBaseImponible(baseImponibleRetencion,
	                                                    fechaAnexoCalendar);
	
	                            if (retencionDividendos == null) {
	                                /**
	                                 * Se desechas los datos de la informacion del
	                                 * concepto de retencion ya que se esperaba que en
	                                 * esta tabla de dividendos si existieran los
	                                 * datos. Esta privacion evita que se validen
	                                 * campos el titulo del area (retencion) se
	                                 * excluya de la validacion.
	                                 */
	                                infoRetencion = null;
	                                mensajes.error(
	                                            "El CONCEPTO DE RETENCIÓN EN LA FUENTE PARA DIVIDENDOS NO TIENE VALORES PARA LA FECHA DE REGISTRO DEL COMPROBANTE.",
	                                            codigoRetencion);
	                            } else {
	                                if (infoRetencion != null) {
	                                    infoRetencion.setMarcaPorcentajeLibre("N");
	                                    infoRetencion.setPorcentaje(
	                                                retencionDividendos.getPorcentajeDeRetencion().doubleValue());
	                                }
	                            }
	
	                        }
	                    }
	
	                    // This stays zero unless the August 2015 branch finds a bracket. A zero
	                    // here selects the smaller amount tolerance further down.
	                    BigDecimal porcentajeLibreDesdeAgosto2015 = BigDecimal.ZERO;
	                    if (Constantes.ANEXO_AGOSTO_2015
	                                .equals(validarPeriodoParaDividendos2015())) {
	
	                        if (validarEnListaCodigosRetencion2015(codigoRetencion,
	                                    Constantes.codigosRetencionDividendosAgosto2015)) {
	
	                            String msjCodigoRetencionNoPermitido = "El CONCEPTO DE RETENCIÓN EN LA FUENTE NO ES PERMITIDO PARA EL PERIODO [%s]/[%s] DE REGISTRO DEL COMPROBANTE [%s]";
	
	                            retencionDividendos = this.catalogo
	                                        .obtenerRetencionDividendosPorBaseImponible(baseImponibleRetencion,
	                                                    fechaAnexoCalendar);
	
	                            // A dividend code with no catalog entry for the annex period is
	                            // reported as not permitted. No bracket-based handling is done for
	                            // it.
	                            if (infoRetencion == null)
	                                mensajes.error(msjCodigoRetencionNoPermitido, String.valueOf(this.fechaAnexo.getAnio()),
	                                            String.valueOf(this.fechaAnexo.getMes()), codigoRetencion);
	                            else {
	                                if (retencionDividendos == null) {
	                                    /**
	                                     * Se desechas los datos de la informacion del
	                                     * concepto de retencion ya que se esperaba que
	                                     * en esta tabla de dividendos si existieran
	                                     * los datos. Esta privacion evita que se
	                                     * validen campos el titulo del area (retencion)
	                                     * se excluya de la validacion.
	                                     */
	                                    infoRetencion = null;
	                                    mensajes.error(
	                                                "El CONCEPTO DE RETENCIÓN EN LA FUENTE PARA DIVIDENDOS NO TIENE VALORES PARA LA FECHA DE REGISTRO DEL COMPROBANTE.",
	                                                codigoRetencion);
	                                } else {
	                                    // From August 2015 the reported porcentajeAir becomes the
	                                    // concept's percentage. The row's own value is then the
	                                    // reference for the amount check.
	                                    porcentajeLibreDesdeAgosto2015 = new BigDecimal(
	                                                (String) retencion.getValorIndividual("porcentajeAir"));
	                                    infoRetencion.setPorcentaje(porcentajeLibreDesdeAgosto2015.doubleValue());
	                                }
	
	                                // Se marca el porcentaje como libre para el concepto de dividendos
	                                if (infoRetencion != null) {
	                                    infoRetencion.setMarcaPorcentajeLibre(Constantes.MARCA_PORCENTAJE_AIR_LIBRE);
	                                    infoRetencion.setPorcentaje(porcentajeLibreDesdeAgosto2015.doubleValue());
	                                }
	                            }
	
	                        }
	                    }
	
	                    // Validamos el porcentaje de acuerdo a la tabla obtenida
	                    // segun la fecha del comprobante y concepto de
	                    // retencion, se realiza antes para usar el porcentaje en las validaciones de los montos.
	                    valor = (String) retencion.getValorIndividual("porcentajeAir");
	                    porcentajeReportado = devolverBigDecimal(valor);
	                    // The percentage is validated before any amount check because the returned
	                    // flag decides whether the amount is compared at all.
	                    esPorcentajeValido = validarPorcentajeAIR(valor, porcentajeReportado, infoRetencion, mensajes,
	                                codigoRetencion, retencionDividendos);
	                    valor = (String) retencion.getValorIndividual("valRetAir");
	
	                    // 345/345A rows go to the bracket formula. Other non-banana codes are
	                    // checked only when the annex is in the MARZO_2015 period.
	                    if (esAnexoDesdeEnero2013 && esFechaDeRegistroDeTransaccionDesdeEnero2013
	                                && esRetencionDividendosPersonasNaturalesResidentes && esPorcentajeValido) {
	                        // Se valida solamente si el porcentaje es valido
	                        validarMontoRetencionDividendosPersonasNaturales(baseImponibleRetencion, valor,
	                                    retencionDividendoPersonaNatural, mensajes);
	                    } else if (!existeCodigoRetencionEnListasBanano2015(codigoRetencion, mensajes) && this.fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015)) {
	                            
	                                // The tolerance is CINCO unless a free August 2015 percentage
	                                // was set. A reported 0 there also counts as "not set".
	                                BigDecimal toleranciaError = porcentajeLibreDesdeAgosto2015.compareTo(BigDecimal.ZERO) == 0 ?
	                                                              Constantes.CINCO : Constantes.TREINTA;
	                            validarMontoRetencionRenta(valor, esPorcentajeValido, baseImponibleRetencion,
	                                        porcentajeReportado, mensajes, retencionDividendos,toleranciaError,codigoRetencion);
	                            // Clearing this keeps a bracket found for this row from feeding
	                            // the amount check of the next row.
	                            retencionDividendos = null;    
	                    }
	                            // Banana codes need both the box count and the price per box. The
	                            // reported valRetAir is passed in the position of the parameter
	                            // named baseImponibleRetencion.
	                            if ( existeCodigoRetencionEnListasBanano2015(codigoRetencion, mensajes) && this.fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015)) {
	                            
	                                /***
	                                 * Se obtiene el numero de cajas de banano
	                                 * y depende del codigo de retención se
	                                 * realiza el cálculo
	                                 */
	                                valor = (String) retencion.getValorIndividual("numCajBan");
	                                String precioCajaBanano = (String) retencion.getValorIndividual("precCajBan");
	                                if ((valor != null) && (precioCajaBanano != null)) {
	                                BigDecimal numeroCajasBanano = devolverBigDecimal(valor);
	                                BigDecimal bPrecioBanano = devolverBigDecimal(precioCajaBanano);
	                                BigDecimal bdValRetAir = devolverBigDecimal(
	                                            (String) retencion.getValorIndividual("valRetAir"));
	                                calcularValorRetencionCajasBanano(codigoRetencion, numeroCajasBanano, bPrecioBanano, bdValRetAir,
	                                            porcentajeReportado, mensajes);
	                                } else {
	                                    mensajes.error("Debe existir un numero de cajas de banano y su respectivo precio");
	                                }

	                            } else {
	                                /**
	                                 * Se debe validar "<fechaPagoDiv>" solo para los "<campoAIR>" tipo: "345", "345A", "346"
	                                 */
	                                if (esAnexoDesdeEnero2013 && (esRetencionDividendosPersonasNaturalesResidentes
	                                            || Constantes.AIR_DIVIDENDOS_SOC_PARAISO_FISCAL
	                                                        .equals(codigoRetencion))) {
	
	                                    valor = (String) retencion.getValorIndividual("fechaPagoDiv");
	                                    String fcRegistro = DATE_TIME_FORMATTER.print(fechaRegistroTransaccion);
	                                    validarFechaPagoDividendo(valor, codigoRetencion, fcRegistro, mensajes);
	                                    valor = (String) retencion.getValorIndividual("imRentaSoc");
	                                    validarIRPagadoSociedadDividendo(valor, codigoRetencion, baseImponibleRetencion,
	                                                mensajes);
	                                    valor = (String) retencion.getValorIndividual("anioUtDiv");
	                                    validarAnioGeneracionUtilidadesDividendo(valor, mensajes, codigoRetencion);
	                                }
	                                /**
	                                 * Se debe validar "<fechaPagoDiv>" para los "<campoAIR>" de la lista de codigos de retencion 2015
	                                 */
	                                if (esAnexoDesdeMarzo2015
	                                            && existeCodigoRetencionEnListas2015(codigoRetencion, mensajes)) {
	                                    valor = (String) retencion.getValorIndividual("fechaPagoDiv");
	                                    String fcRegistro = DATE_TIME_FORMATTER.print(fechaRegistroTransaccion);
	                                    validarFechaPagoDividendo(valor, codigoRetencion, fcRegistro, mensajes);
	                                    valor = (String) retencion.getValorIndividual("imRentaSoc");
	                                    validarIRPagadoSociedadDividendo(valor, codigoRetencion, baseImponibleRetencion,
	                                                mensajes);
	                                    valor = (String) retencion.getValorIndividual("anioUtDiv");
	                                    validarAnioGeneracionUtilidadesDividendo(valor, mensajes, codigoRetencion);
	                                }
	                            }
	
	                    // Code 515 in the MAYO_2024 period accepts 0 to 25 inclusive, or exactly
	                    // 37. For example, 25.01 is rejected and 37.00 is accepted.
	                    if (Constantes.AIR_PAGO_A_NO_RESIDENTES_ARTISTAS_ESPECTACULOS_CULTURALES.equals(codigoRetencion)
	                                && estaPorcentajeFueraDeRango(porcentajeReportado)
	                                && this.fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.MAYO_2024)) {
	                    
	                        mensajes.error(
	                                    "Pago a no residentes - Artistas y relacionados a organización, producción y "
	                                                + "espectáculos artísticos y culturales en Ecuador no se encuentra dentro "
	                                                + "del rango (0-25) o (37)");
	
	                    }
	                }
	
	            // A mismatch between the two totals is only a warning. compareTo ignores scale, so
	            // 100.0 and 100.00 count as equal.
	            validarTotalSumaBasesImponibles(sumaBases, totalSumaBasesImponiblesRetenciones, mensajes);
			
			}
    }

    /**
     * Especifica si un porcentaje indicado para una retencion esta fuera del rango permitido.
     * @param porcentaje
     * @return
     */
    private boolean estaPorcentajeFueraDeRango(BigDecimal porcentaje) {
        boolean fueraDeRango = true;
        BigDecimal porcentaje37 = new BigDecimal(37);
        BigDecimal porcentaje25 = new BigDecimal(25);
        // && binds tighter than ||, so this reads (0 <= p <= 25) or p == 37. Negative values count
        // as out of range.
        if (porcentaje.compareTo(BigDecimal.ZERO) >= 0 &&
                porcentaje.compareTo(porcentaje25) <= 0 || porcentaje.compareTo(porcentaje37) == 0) {
            fueraDeRango = false;
        }
        return fueraDeRango;
    }

	
    /**
     * Realiza el calculo y validacion de las retenciones por cajas de banano.
     * 
     * @param codigoRetencion
     *            el valor para el campo de codigo de retencion
     * @param numeroCajas
     *            el numero de cajas de banano
     * @param precioCajaBanano
     *            el precio por caja de banano
     * @param baseImponibleRetencion
     *            el valor de la base imponible de la retencion
     * @param porcentajeReportado
     *            el valor para el porcentaje de retencion
     * @param mensajes
     *            mensajes procesados
     */

    public void calcularValorRetencionCajasBanano(final String codigoRetencion, final BigDecimal numeroCajas,
            final BigDecimal precioCajaBanano, final BigDecimal baseImponibleRetencion,
            final BigDecimal porcentajeReportado, final AyudanteMensajes mensajes) {
    	
    	BigDecimal dosPorcentaje = new BigDecimal("2.00");
    	
    	// This matches any code that begins with 342, such as "342" or "342A". Those codes use the
    	// exporter table, as does 341.
    	String regexUnicoExportacionBananoProducidoTerceros = "^(342).*$";
    	
        if (codigoRetencion.matches(regexUnicoExportacionBananoProducidoTerceros) || "341".equals(codigoRetencion)) {
            
        		Map<String, BigDecimal> valoresCalculadosRetencionExportador = calcularImpuestoBananoExportador(numeroCajas,
                            precioCajaBanano, numeroCajas.multiply(precioCajaBanano));
            
        		verificarCalculoRetencionConPorcentajeRetencionEditable(
                    baseImponibleRetencion, porcentajeReportado, mensajes, dosPorcentaje, valoresCalculadosRetencionExportador);
        
        } else if(RETENCION_338.equals(codigoRetencion) || RETENCION_340.equals(codigoRetencion)) {
    	
        	// From the January 2020 period on, codes 338 and 340 get no box-based check in this
        	// method.
        	if(!esAnexoDesdeEnero2020) {
    		
    			Map<String, BigDecimal> valoresCalculadosRetencionProductor = calcularImpuestoBananoProductor(
                    precioCajaBanano, numeroCajas, numeroCajas.multiply(precioCajaBanano));
    		
    			verificarCalculoRetencionConPorcentajeRetencionEditable(
                    baseImponibleRetencion, porcentajeReportado, mensajes, dosPorcentaje, valoresCalculadosRetencionProductor);
    		}
        } else {
            
        		Map<String, BigDecimal> valoresCalculadosRetencionProductor = calcularImpuestoBananoProductor(
                        precioCajaBanano, numeroCajas, numeroCajas.multiply(precioCajaBanano));
    		
    			BigDecimal porcentajeComparacion = valoresCalculadosRetencionProductor.get(KEY_PORCENTAJE_RETENIDO);
                // Half-up to two decimals, so 1.5312 becomes 1.53. Unlike the exporter and 338/340
                // codes, these codes need an exact percentage match and report errors rather than
                // warnings.
                porcentajeComparacion = porcentajeComparacion.setScale(2, BigDecimal.ROUND_HALF_UP);
                if (porcentajeComparacion.compareTo(porcentajeReportado) != 0) {
                    mensajes.error(
                            "EL VALOR DEL PORCENTAJE DE RETENCIÓN EN EL DIVIDENDO PARA BANANOS REPORTADO [%s] NO CORRESPONDE AL CALCULADO[%s]",
                            porcentajeReportado, Constantes.FORMATO_DECIMAL.format(porcentajeComparacion));
                }
            
                BigDecimal valorRetenido = valoresCalculadosRetencionProductor.get(KEY_VALOR_RETENIDO);
                
                // The computed amount is compared with the reported valRetAir, received here as
                // baseImponibleRetencion, using the CINCO tolerance.
                if(!RangosNumericos.valorEnRango(valorRetenido,baseImponibleRetencion,Constantes.CINCO)) {
            		mensajes.error("EL VALOR DE LA RETENCIÓN EN EL DIVIDENDO PARA BANANOS REPORTADO [%s] NO CORRESPONDE AL CALCULADO[%s]",baseImponibleRetencion,
                                    Constantes.FORMATO_DECIMAL.format(valorRetenido));
                }
        }
    }

	/**
     * Verifica que el porcentaje reportado este entre el porcentaje calculado y
     * el dos por ciento, y que el valor reportado corresponda al calculado.
     * 
     * @param baseImponibleRetencion
     * @param porcentajeReportado
     * @param mensajes
     * @param dosPorcentaje
     * @param valoresCalculadosRetencion
     */
    private void verificarCalculoRetencionConPorcentajeRetencionEditable(final BigDecimal baseImponibleRetencion,
            BigDecimal porcentajeReportado, final AyudanteMensajes mensajes, final BigDecimal dosPorcentaje,
            final Map<String, BigDecimal> valoresCalculadosRetencion) {
        BigDecimal porcentajeComparacion;
        BigDecimal valorRetenido;
        porcentajeComparacion = valoresCalculadosRetencion.get(KEY_PORCENTAJE_RETENIDO);
        porcentajeComparacion = porcentajeComparacion.setScale(2, BigDecimal.ROUND_HALF_UP);
        // The reported percentage must lie between the computed rate (rounded half-up to two
        // decimals) and 2.00, inclusive. Both checks in this method only produce warnings.
        if (porcentajeReportado.compareTo(porcentajeComparacion) < 0
                || porcentajeReportado.compareTo(dosPorcentaje) >0) {
            mensajes.advertenciaLista("valRetAir",
                    "EL VALOR DEL PORCENTAJE DE RETENCIÓN EN EL DIVIDENDO PARA BANANOS REPORTADO [%s] NO SE ENCUENTRA EN EL RANGO ESPERADO [%s-%s]",
                    porcentajeReportado, porcentajeComparacion, dosPorcentaje);
                    
        }
        
        porcentajeReportado = porcentajeReportado.divide(Constantes.CIEN);
        valorRetenido = valoresCalculadosRetencion.get(KEY_VALOR_RETENIDO);
        // The computed amount is compared with the reported one using a tolerance argument of
        // zero.
        if (!RangosNumericos.valorEnRango(valorRetenido, baseImponibleRetencion, BigDecimal.ZERO)) {
           
            
            mensajes.advertenciaLista("valRetAir",
                    "EL VALOR DE LA RETENCIÓN EN EL DIVIDENDO PARA BANANOS REPORTADO [%s] NO CORRESPONDE AL CALCULADO[%s]",
                    baseImponibleRetencion, Constantes.FORMATO_DECIMAL.format(valorRetenido));
        }
    }
	
    /**
     * C&aacute;lculo que deber&aacute; realizar el <b>Exportador u otro
     * separador</b> por concepto de retenci&oacute;n en la fuente.
    *
    * @param numeroCajas la cantidad de cajas de banano
    * @param precioCajaBanano precio de la caja de banano
    * @param valorFacturadoRecibido valor facturado
    * @return
    *       Un objeto de tipo Map en donde se hallan los parametros calculados 
    *          - porcentaje de retencion
    *          - valor de la retencion
    */
    public Map<String, BigDecimal> calcularImpuestoBananoExportador(final BigDecimal numeroCajas,
            final BigDecimal precioCajaBanano, final BigDecimal valorFacturadoRecibido) {

        Map<String, BigDecimal> valoresCalculados = new Hashtable<String, BigDecimal>();
        String valor50Mil = "50000.00";
        BigDecimal porcentajeRetencionFila1 = new BigDecimal("0.0125");
        // Rates are fractions, so 0.0125 is 1.25%. They are multiplied by 100 only when stored
        // under KEY_PORCENTAJE_RETENIDO.
        BigDecimal porcentajeRetencionFila2 = new BigDecimal("0.0150");

        BigDecimal limite = BigDecimal.ZERO;
        BigDecimal residuo = BigDecimal.ZERO;
        BigDecimal numeroCajasCalculo = numeroCajas;
        // Only the flat-rate branch uses this floored value for the amount. The tiered branches
        // build the amount from box count times price and use this value only as the divisor for
        // the percentage.
        BigDecimal valorFacturado = valorFacturadoRecibido.setScale(6, BigDecimal.ROUND_FLOOR);

        // Exporter tiers are the first 50,000 boxes at 1.25% and the rest at 1.5%. For example,
        // 60000 boxes at 6.00 give 3750 + 900 = 4650 on 360000. That is 0.012916 (six decimals,
        // rounded down) x 100 = 1.291600, which callers round to 1.29.
        limite = numeroCajasCalculo.subtract(devolverBigDecimal(valor50Mil));
        // longValue() truncates, so 50000.5 boxes (limite 0.5) still take the flat 1.25% branch.
        // In the tiered branch a zero price makes the divide below throw ArithmeticException.
        if (limite.longValue() <= 0) {

            valoresCalculados.put(KEY_PORCENTAJE_RETENIDO,
                    porcentajeRetencionFila1.multiply(Constantes.CIEN));
            valoresCalculados.put(KEY_VALOR_RETENIDO, porcentajeRetencionFila1.multiply(valorFacturado));
        } else {
            residuo = limite;
            BigDecimal valorFila1 = devolverBigDecimal(valor50Mil).multiply(porcentajeRetencionFila1)
                    .multiply(precioCajaBanano);
            BigDecimal valorFila2 = residuo.multiply(porcentajeRetencionFila2).multiply(precioCajaBanano);

            BigDecimal acumuladoValorRetenido = valorFila1.add(valorFila2);
            valoresCalculados.put(KEY_PORCENTAJE_RETENIDO,
                    acumuladoValorRetenido.divide(valorFacturado, 6, BigDecimal.ROUND_DOWN)
                            .multiply(Constantes.CIEN));
            valoresCalculados.put(KEY_VALOR_RETENIDO, acumuladoValorRetenido);
        }
        return valoresCalculados;
    }

	    
	
	private Map<String,BigDecimal> calcularImpuestoBananoProductor(BigDecimal precioCajaBanano,
			BigDecimal numeroCajas, BigDecimal valorFacturadoRecibido) {
	
	
		Map<String,BigDecimal> valoresCalculados= new Hashtable<String,BigDecimal>();
		
		BigDecimal valorFacturado = valorFacturadoRecibido.setScale(6, BigDecimal.ROUND_FLOOR);
		
		/***
		 * Logica referente para la obtencion del porcentaje segun las cantidades ingresadas
		 */
		
		BigDecimal limite = BigDecimal.ZERO;
		BigDecimal residuo = BigDecimal.ZERO;
		
	
		BigDecimal porcentajeRetencionFila1 = new BigDecimal("0.01");
		BigDecimal porcentajeRetencionFila2 = new BigDecimal("0.0125");
		BigDecimal porcentajeRetencionFila3 = new BigDecimal("0.0150");
		BigDecimal porcentajeRetencionFila4 = new BigDecimal("0.02");
		/***
		 * Se obtiene el numero de cajas limite de cada rango para realizar
		 * el calculo de la formula por cada fila
		 */
		BigDecimal numeroCajasCalculo = numeroCajas;
		// limite and numeroCajasCalculo take turns holding the boxes left after each threshold:
		// n-500, then n-1000, then n-3000. longValue() truncates, so 500.9 boxes still fall in the
		// 1% tier.
		limite = numeroCajasCalculo.subtract(Constantes.QUINIENTOS);
		if (limite.longValue() <= 0) {
	
			valoresCalculados.put(KEY_PORCENTAJE_RETENIDO, porcentajeRetencionFila1.multiply(Constantes.CIEN));
			
			valoresCalculados.put(KEY_VALOR_RETENIDO, porcentajeRetencionFila1.multiply(valorFacturado));
			
		} else {
			numeroCajasCalculo = limite.subtract(Constantes.QUINIENTOS);
			if (numeroCajasCalculo.longValue() <= 0) {
	
				residuo = limite;
				
				BigDecimal valorFila1 = Constantes.QUINIENTOS.multiply(porcentajeRetencionFila1)
						.multiply(precioCajaBanano);
	
				BigDecimal valorFila2 = residuo.multiply(porcentajeRetencionFila2).multiply(precioCajaBanano);

				BigDecimal acumuladoValorRetenido = valorFila1.add(valorFila2);
				
				valoresCalculados.put(KEY_PORCENTAJE_RETENIDO, acumuladoValorRetenido.divide(valorFacturado,6,BigDecimal.ROUND_DOWN).multiply(Constantes.CIEN));
				
				valoresCalculados.put(KEY_VALOR_RETENIDO, acumuladoValorRetenido);
				
				
			} else {

				limite = numeroCajasCalculo.subtract(new BigDecimal("2000.00"));
				if (limite.longValue() <= 0) {
	
					residuo = numeroCajasCalculo;
					BigDecimal valorFila1 = Constantes.QUINIENTOS.multiply(porcentajeRetencionFila1)
							.multiply(precioCajaBanano);
	
					BigDecimal valorFila2 = Constantes.QUINIENTOS.multiply(porcentajeRetencionFila2)
							.multiply(precioCajaBanano);
					
					BigDecimal valorFila3 = residuo.multiply(porcentajeRetencionFila3).multiply(precioCajaBanano);
	
					BigDecimal acumuladoValorRetenido = valorFila1.add(valorFila2).add(valorFila3);
					
					valoresCalculados.put(KEY_PORCENTAJE_RETENIDO, acumuladoValorRetenido.divide(valorFacturado,6,BigDecimal.ROUND_DOWN).multiply(Constantes.CIEN));
					
					valoresCalculados.put(KEY_VALOR_RETENIDO, acumuladoValorRetenido);
				} else {
					
					residuo = limite;
					BigDecimal valorFila1 = Constantes.QUINIENTOS.multiply(porcentajeRetencionFila1)
							.multiply(precioCajaBanano);
	
					BigDecimal valorFila2 = Constantes.QUINIENTOS.multiply(porcentajeRetencionFila2)
							.multiply(precioCajaBanano);
					
					BigDecimal valorFila3 = new BigDecimal("2000.00").multiply(porcentajeRetencionFila3)
							.multiply(precioCajaBanano);
					
					BigDecimal valorFila4 = residuo.multiply(porcentajeRetencionFila4).multiply(precioCajaBanano);
	
					BigDecimal acumuladoValorRetenido = valorFila1.add(valorFila2).add(valorFila3).add(valorFila4);

					valoresCalculados.put(KEY_PORCENTAJE_RETENIDO, acumuladoValorRetenido.divide(valorFacturado,6,BigDecimal.ROUND_DOWN).multiply(Constantes.CIEN));
					
					valoresCalculados.put(KEY_VALOR_RETENIDO, acumuladoValorRetenido);
				}
			}
		}

		return valoresCalculados;
		
	}


    /**
     * Indica si el codigo de retencion esta dentro de una lista de valores
     * validos.
     * 
     * @param codigoRetencion
     *            la informacion del codigo de retencion a revisar
     * @return <code>true</code> si se encontro el codigo dentro de la lista;
     *         <code>false</code> en otro caso
     */

    private boolean existeCodigoRetencionEnListas2015(String codigoRetencion, final AyudanteMensajes mensajes) {

        boolean existeCodigo = false;

        // compareTo == 0 is an exact, case-sensitive string match. A null codigoRetencion throws
        // NullPointerException.
        for (String codigoRetencion2015 : Constantes.codigosRetencion2015) {

            if (codigoRetencion2015.compareTo(codigoRetencion) == 0) {
                existeCodigo = true;
                break;
            }
        }
        return existeCodigo;
    }
	
	/***
     * Indica si el codigo de retencion esta dentro de una lista de valores validos.
     * 
     * @param codigoRetencion la informacion del codigo de retencion a revisar 
     * @return <code>true</code> si se encontro el codigo dentro de la lista; <code>false</code> en otro caso 
     */
    private boolean existeCodigoRetencionEnLista2020(String codigoRetencion) {

        boolean existeCodigo = false;

        for (String codigoRetencion2020 : Constantes.codigosRetencion2020) {

            if (codigoRetencion2020.compareTo(codigoRetencion) == 0) {
                existeCodigo = true;
                break;
            }
        }
        return existeCodigo;
    }

	private boolean existeCodigoRetencionEnListasBanano2015(String codigoRetencion, final AyudanteMensajes mensajes) {

        boolean existeCodigo = false;

        for (String codigoRetencion2015 : Constantes.codigosRetencion2015Banano) {

            if (codigoRetencion2015.compareTo(codigoRetencion) == 0) {
                existeCodigo = true;
                break;
            }
        }
        return existeCodigo;
    }

  /**
     * Valida el monto de la retencion para los dividendos a personas naturales
     * residentes. Se toma en cuenta la fecha del registro del comprobante y la
     * fecha del rango de aplicacion de la tabla de validacion de dividendos.
     * 
     * @param baseImponibleRetencion
     *            el valor para la base imponible de la retencion
     * @param valorRetencionReportado
     *            el valor del monto de la retencion reportado
     * @param retencionDividendoPersonaNatural
     *            el objeto con los valores para el calculo y validacion de la
     *            retencion
     * @param mensajes
     *            mensajes procesados
     */
    private void validarMontoRetencionDividendosPersonasNaturales(final BigDecimal baseImponibleRetencion,
            final String valorRetencionReportado,
            final ItemRetencionDividendos retencionDividendoPersonaNatural, final AyudanteMensajes mensajes) {
        BigDecimal valorReportado;

        valorReportado = devolverBigDecimal(valorRetencionReportado);
        /**
         * Validamos que el valor del monto de renta de AIR no supere la base
         * imponible de renta indicada
         */
        if (valorReportado.compareTo(baseImponibleRetencion) > 0) {
            mensajes.error(
                    "El MONTO DE RETENCIÓN DE RENTA [%s] excede el valor reportado como BASE IMPONIBLE DE RENTA [%s]",
                    valorRetencionReportado, Constantes.FORMATO_DECIMAL.format(baseImponibleRetencion));
            return;
        }

        // The retention is the tax on the basic fraction plus the bracket percentage applied to
        // the excess over that fraction. For example, 5000 + (120000 - 100000) x 10/100 = 7000.00.
        // Dividing by 100 always terminates, so no MathContext is needed.
        BigDecimal retencionCalculada = retencionDividendoPersonaNatural.getRetencionSobreFraccionBasica()
                .add(baseImponibleRetencion.subtract(retencionDividendoPersonaNatural.getFraccionBasica()).multiply(
                        retencionDividendoPersonaNatural.getPorcentajeDeRetencion().divide(new BigDecimal("100"))));

        retencionCalculada = retencionCalculada.setScale(2, BigDecimal.ROUND_HALF_EVEN);
        // After half-even rounding to cents the match must be exact, with no tolerance. An amount
        // above the base stops the method before this comparison.
        if (valorReportado.subtract(retencionCalculada).compareTo(BigDecimal.ZERO) != 0) {
            mensajes.error(
                    "EL VALOR DE LA RETENCIÓN EN EL DIVIDENDO PARA PERSONAS NATURALES RESIDENTES REPORTADO [%s] NO CORRESPONDE AL CALCULADO[%s]",
                    valorRetencionReportado, Constantes.FORMATO_DECIMAL.format(retencionCalculada));

        }
    }

	/**
     * Verifica si el porcentaje indicado esta correcto de acuerdo a la
     * retencion. El codigo de retencion debe ser un valor existente.
     * 
     * @param sPorcentaje
     *            el texto del porcentaje reportado
     * @param porcentaje
     *            el valor para el porcentaje reportado
     * @param infoRetencion
     *            el objeto con los valores para el calculo y la verificacion de
     *            la retencion
     * @param mensajes
     *            mensajes procesados
     * @param codigoRetencion
     *            el codigo de la retencion
     * @param retencionDividendo
     *            
     * @return <code>true</code> si el valor entregado es el esperado; <code>false</code> en caso contrario
     */
    public boolean validarPorcentajeAIR(final String sPorcentaje, final BigDecimal porcentaje,
            final ItemConceptosRetencionValidacion infoRetencion, final AyudanteMensajes mensajes,
            final String codigoRetencion,ItemRetencionDividendos retencionDividendo) {
        boolean porcentajeValido;
        BigDecimal porcentajeEsperado;

        // No message is issued here because the caller already reported the unknown concept.
        if (infoRetencion == null) {
            // El codigo de retencion no se encontro por lo que sera no valido
            return (false);
        }
        /***
         * Verificamos si el concepto tiene un porcentaje libre
         * 
         */
        if (Constantes.MARCA_PORCENTAJE_AIR_LIBRE.equals(infoRetencion.getMarcaPorcentajeLibre())) {

            // A free percentage ("S") is always accepted. Only during the August 2015 window, when
            // a dividend bracket exists, does a value above 35 produce a warning.
            porcentajeValido = true;
            boolean porcentajeSuperior35 = porcentaje.compareTo(Constantes.TREINTA_CINCO) > 0;
            /**
             * Desde agosto del 2015 el porcentaje de las retenciones de
             * dividendos puede ser editable, sin embargo no debe superar el 35%.
             */
            if (Constantes.ANEXO_AGOSTO_2015.equals(validarPeriodoParaDividendos2015())
                    && porcentajeSuperior35 && retencionDividendo != null) {

                String mensajeDividendo = "Para el CÓDIGO RETENCIÓN  [%s] El PORCENTAJE DE RETENCIÓN EN LA FUENTE DE IMPUESTO A LA RENTA reportado [%s] "
                        + " no debe superar el 35%% para el periodo declarado  [%s/%s].";
                mensajes.advertenciaLista("air",mensajeDividendo,codigoRetencion, sPorcentaje,
                        String.valueOf(this.fechaAnexo.getAnio()), String.valueOf(this.fechaAnexo.getMes()));
            }
        } else {

            // The expected value goes through FORMATO_DECIMAL and back to BigDecimal, and
            // compareTo ignores scale, so 2 and 2.00 are equal.
            porcentajeEsperado = new BigDecimal(Constantes.FORMATO_DECIMAL.format(infoRetencion.getPorcentaje()));

            porcentajeValido = porcentaje.compareTo(porcentajeEsperado) == 0;

            // For 504F and 504H a mismatch produces only a warning outside 10 to 13. The returned
            // flag is still false whenever the value differs, which skips the amount check without
            // an error.
            if ("504F".equals(codigoRetencion)
                    || "504H"
                            .equals(codigoRetencion)) {
                BigDecimal diez = new BigDecimal(10);
                BigDecimal trece = new BigDecimal(13);

                if (porcentaje.compareTo(diez) < 0 || porcentaje.compareTo(trece) > 0) {
                    mensajes.advertenciaLista("valRetAir",
                            "EL VALOR DEL PORCENTAJE DE RETENCIÓN EN EL DIVIDENDO REPORTADO [%s] NO SE ENCUENTRA EN EL RANGO ESPERADO [%s-%s]",
                            sPorcentaje, "10", "13");
                }
            } else if (!porcentajeValido) {
                // El porcentaje reportado no es el esperado
                mensajes.error(
                        "Para el CÓDIGO RETENCIÓN  [%s] El PORCENTAJE DE RETENCIÓN EN LA FUENTE DE IMPUESTO A LA RENTA reportado [%s]  no es el esperado para el periodo declarado [%s], [%s/%s].",
                        codigoRetencion, sPorcentaje, Constantes.FORMATO_DECIMAL.format(porcentajeEsperado),
                        String.valueOf(fechaAnexo.getAnio()), String.valueOf(fechaAnexo.getMes()));
            }
        }
        return porcentajeValido;
    }
    /**
     * Verifica si el porcentaje reportado esta dentro del rango permitido
     * cuando el concepto tiene un porcentaje libre.
     * 
     * @param sPorcentaje
     *            el texto del porcentaje reportado
     * @param porcentaje
     *            el valor para el porcentaje reportado
     * @param marcaPorcentajeLibre
     *            la marca de porcentaje libre del concepto de retencion
     * @param mensajes
     *            mensajes procesados
     * @param codigoRetencion
     *            el codigo de la retencion
     *            
     * @return <code>true</code> si el valor entregado es el esperado; <code>false</code> en caso contrario
     */

    public boolean validarRangoPorcentaje(final String sPorcentaje, final BigDecimal porcentaje,

            final String marcaPorcentajeLibre,
            final AyudanteMensajes mensajes,final String codigoRetencion) {


       
        boolean porcentajeValido = false;
        

        
        // Only "S" concepts can be valid here, and only 338 is held to 1 to 2 inclusive. Any other
        // "S" code returns true.
        if (Constantes.MARCA_PORCENTAJE_AIR_LIBRE.equals(marcaPorcentajeLibre)) {

            porcentajeValido = true;
        String mensaje = "Para el CÓDIGO de RETENCIÓN [%s] reportado con el valor [%s]" + 
             " no se encuentra dentro del rango permitido [%s a %s] para el periodo declarado  [%s/%s].";
          
           
            
                            
              if( RETENCION_338.equals(codigoRetencion) && (porcentaje.compareTo( Constantes.UNO ) <0 || porcentaje.compareTo(Constantes.DOS)>0)) 
            	  
                 {
                
                        mensajes.error(mensaje,codigoRetencion, sPorcentaje ,Constantes.UNO,Constantes.DOS, String.valueOf(this.fechaAnexo.getAnio()), String.valueOf(this.fechaAnexo.getMes()));
                        porcentajeValido = false;
                 }

             
    
        }
        return porcentajeValido;
    }
	
	/**
    * Valida el monto de la retencion de renta.
    * 
    * @param valor
    *           el valor para el monto de la retencion
    * @param porcentajeValido
    *           indicador de que el porcentaje es valido
    * @param baseImponible
    *           el valor de la base imponible de la retencion
    * @param porcentaje
    *           el porcentaje de calculo
    * @param mensajes
    *           mensajes procesados
	 * @param codigoRetencion 
    */
    private void validarMontoRetencionRenta(final String valor, final boolean porcentajeValido, 
    		final BigDecimal baseImponible, final BigDecimal porcentaje, final AyudanteMensajes mensajes, 
    		final ItemRetencionDividendos retencionDividendos,final BigDecimal valorRangoTolerancia, final String codigoRetencion) {

        // Validamos el valor de la retencion AIR
        BigDecimal retencionCalculada = BigDecimal.ZERO;
        // Even when the amount exceeds the base, the method goes on to compare it with the
        // computed value.
        BigDecimal valorRetencion = devolverBigDecimal(valor);

        /**
         * Validamos que el valor del monto de renta de AIR no supere la base
         * imponible de renta indicada
         */
        if (valorRetencion.compareTo(baseImponible) > 0) {
            mensajes.error("El MONTO DE RETENCIÓN DE RENTA [%s] excede el valor reportado como BASE IMPONIBLE DE RENTA [%s]",
                    valor, Constantes.FORMATO_DECIMAL.format(baseImponible));
        }

        // Validamos que el valor de la retencion calculada sea el mismo esperado
        if (porcentajeValido) {
            // Bracket tables apply only when a bracket was found and the annex is outside
            // AGOSTO_2015. Otherwise the amount is base times percentage over 100, for example
            // 1000.00 x 2/100 = 20.00.
            if (retencionDividendos != null && !this.fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.AGOSTO_2015)) {
                //valida contra las tablas que se tienen de los periodos
                retencionCalculada = retencionDividendos.getRetencionSobreFraccionBasica()
                        .add(baseImponible.subtract(retencionDividendos.getFraccionBasica())
                                .multiply(retencionDividendos.getPorcentajeDeRetencion().divide(new BigDecimal("100"))));
                    
                
            } else {
                /**
                 * Se usa el calculo de la base imponible por el porcentaje de
                 * retencion, redondeado a 2 decimales.
                 */
                retencionCalculada = baseImponible.multiply(porcentaje.divide(Constantes.CIEN)).setScale(2,RoundingMode.HALF_EVEN);
            }

            retencionCalculada = retencionCalculada.setScale(2, BigDecimal.ROUND_HALF_EVEN);
            int comparacion = valorRetencion.compareTo(retencionCalculada);
            
            if (comparacion != 0) {
                
               // A difference within tolerance is a warning. Beyond it, August 2015 dividend codes
               // still get only a warning, and every other code is an error.
               if(RangosNumericos.valorEnRango(valorRetencion, retencionCalculada, valorRangoTolerancia)) {
               
                       mensajes.advertenciaLista("valRetAir", "El MONTO DE RETENCIÓN DE RENTA reportado [%s] es diferente al esperado [%s].",
                               valor, Constantes.FORMATO_DECIMAL.format(retencionCalculada));
                   
               }else if (Constantes.codigosRetencionDividendosAgosto2015.contains(codigoRetencion)) {
                       mensajes.advertenciaLista("valRetAir", "El MONTO DE RETENCIÓN DE RENTA reportado [%s] no coincide con el esperado [%s]",
                        valor, Constantes.FORMATO_DECIMAL.format( retencionCalculada));                             
                   
               }else {
               mensajes.error("El MONTO DE RETENCIÓN DE RENTA reportado [%s] no coincide con el esperado [%s]", valor,
                       Constantes.FORMATO_DECIMAL.format(retencionCalculada));}
              
            }
        }
    }
    
    /**
     * Valida la fecha del pago del dividendo. Esta fecha debe ser menor a la
     * fecha del anexo siguiente.
     * 
     * @param fechaPago
     *            el valor reportado para la fecha del pago del dividendo
     * @param codigoRetencion
     *            el valor del codigo de la retencion
     * @param mensajes
     *            mensajes procesados
     */
    private void validarFechaPagoDividendo(final String fechaPago, final String codigoRetencion, String fcRegistro, 
            final AyudanteMensajes mensajes) {

        if (StringUtil.isNullOrEmpty(fechaPago)) {
            mensajes.error("Debe reportar la FECHA DE PAGO DEL DIVIDENDO para una retención con codigo "
                    + codigoRetencion);
        } else {
            try {
                // El formato esperado para la fecha es dd/mm/yyyy
                LocalDate fechaPagoDividendo;
                                
                // Joda formatters are immutable, so the shared static instance can be used here. A
                // malformed date throws IllegalArgumentException, which the catch below reports.
                fechaPagoDividendo = DATE_TIME_FORMATTER.parseLocalDate(fechaPago);

                // The payment date must be strictly before fechaSiguienteAnexo. A date equal to it
                // is reported as after the period.
                if (!fechaPagoDividendo.isBefore(this.fechaSiguienteAnexo.asLocalDate())) {
                    mensajes.error("La FECHA DE PAGO DEL DIVIDENDO reportada para una retención con codigo [%s] y fecha [%s], es posterior al periodo reportado [%s/%s].",
                            codigoRetencion, fechaPago, String.valueOf(fechaAnexo.getAnio()), String.valueOf(fechaAnexo.getMes()));
                } 
                
        LocalDate fechaRegistro = DATE_TIME_FORMATTER.parseLocalDate(fcRegistro);
                
                if(this.esMicroEmpresa  && fechaPagoDividendo.isAfter(fechaRegistro)) {
                    mensajes.error("La FECHA DE PAGO DEL DIVIDENDO reportada para una retención con codigo [%s]" 
                    + " y fecha [%s], debe ser igual o menor a la fecha del registro contable[%s].",
                            codigoRetencion, fechaPago,fcRegistro);
                }
            } catch (IllegalArgumentException e) {
                logger.error("Error al procesar la FECHA DE PAGO DEL DIVIDENDO --> " + e.getMessage());
                mensajes.error("No fue posible procesar la FECHA DE PAGO DEL DIVIDENDO [" + fechaPago + "]");
            }
        }
    }
       
    /**
     * Valida el monto de IR pagado por la sociedad para el respectivo dividendo. El monto
     * debe ser menor o igual a la base imponible de la retencion.
     * @param montoIR
     *            el valor del monto reportado
     * @param codigoConceptoRetencion
     *            el valor del codigo de la retencion
     * @param baseImponible
     *            el valor de la base imponible de la retencion
     * @param mensajes
     *            mensajes procesados
     */
    private void validarIRPagadoSociedadDividendo(final String montoIR, final String codigoConceptoRetencion,
            final BigDecimal baseImponible, final AyudanteMensajes mensajes) {
        BigDecimal montoIRDividendo;
        if (StringUtil.isNullOrEmpty(montoIR)) {
            mensajes.error("Debe reportar el MONTO DE IR PAGADO POR LA SOCIEDAD CORRESPONDIENTE AL DIVIDENDO para una retención con codigo "
                    + codigoConceptoRetencion);
        } else {
            montoIRDividendo = devolverBigDecimal(montoIR);

            // A value above the base is only a warning. A value that is not numeric throws
            // NumberFormatException, which is not caught here.
            if (montoIRDividendo.compareTo(baseImponible) > 0) {
                mensajes.advertenciaLista("air",
                        "El MONTO DE IR PAGADO POR LA SOCIEDAD CORRESPONDIENTE AL DIVIDENDO [%s]"
                                + " excede el monto de BASE IMPONIBLE DE RENTA [%s]"
                                + " para una retención con codigo " + codigoConceptoRetencion,
                        montoIR, Constantes.FORMATO_DECIMAL.format(baseImponible));
            }
            // Rounding happens before the zero test, so 0.004 and 0.005 both become 0.00 under
            // half-even and are warned about, while 0.015 becomes 0.02.
            montoIRDividendo = montoIRDividendo.setScale(2, BigDecimal.ROUND_HALF_EVEN);

            if (montoIRDividendo.compareTo(BigDecimal.ZERO) == 0) {
                mensajes.advertenciaLista("air",
                        "El MONTO DE IR PAGADO POR LA SOCIEDAD CORRESPONDIENTE AL DIVIDENDO [%s] debe ser diferente a 0 del codigo:[%s]"
                                + " .",
                        Constantes.FORMATO_DECIMAL.format(montoIRDividendo), codigoConceptoRetencion);

            }
        }
    }

    /**
     * Valida que el valor del anio en el que se generaron utilidades asociadas
     * al dividendo, sea menor o igual al anio del anexo.
     * @param anio
     *            el valor del anio en el que se generaron las utilidades
     * @param mensajes
     *            mensajes procesados
     * @param codigoRetencion
     *            el valor del codigo de la retencion
     */
    private void validarAnioGeneracionUtilidadesDividendo(final String anio, final AyudanteMensajes mensajes,
            final String codigoRetencion) {
        int anioDividendo;
        if (StringUtil.isNullOrEmpty(anio)) {
            mensajes
                    .error("Debe reportar el AÑO EN QUE SE GENERARON UTILIDADES ATRIBUIBLES AL DIVIDENDO para una RETENCIÓN con codigo [%s].",
                            codigoRetencion);
        } else {

            // parseInt throws NumberFormatException on text that is not numeric. A year equal to
            // the annex year is accepted.
            anioDividendo = Integer.parseInt(anio);
            if (anioDividendo > this.fechaAnexo.getAnio()) {
                mensajes.error(
                        "El AÑO [%s] EN QUE SE GENERARON UTILIDADES ATRIBUIBLES AL DIVIDENDO reportado para una RETENCIÓN con codigo [%s]"
                                + ", es posterior al periodo reportado [%s/%s]",
                        anio, codigoRetencion, String.valueOf(fechaAnexo.getAnio()), String.valueOf(fechaAnexo.getMes()));

            }
        }
    }
        
    /**
     * Valida que la suma de las bases imponibles sea igual a la suma de bases
     * imponibles de las retenciones de AIR.
     * 
     * @param sumaBases
     *            la suma de las bases imponibles
     * @param sumaBasesAIR
     *            la suma de los valores de bases imponibles de los datos AIR
     * @param mensajes
     *            mensajes procesados
     */
    private void validarTotalSumaBasesImponibles(final BigDecimal sumaBases, final BigDecimal sumaBasesAIR,
            final AyudanteMensajes mensajes) {
        if (sumaBases.compareTo(sumaBasesAIR) != 0) {
            mensajes.advertenciaLista("air",
                    "La sumatoria de los campos de BASES IMPONIBLES TARIFA IVA 0, TARIFA IVA DIFERENTE 0 y NO OBJETO DE IVA [%s]"
                            + " es diferente a la suma de BASES IMPONIBLES DE RETENCIONES EN LA FUENTE DE IMPUESTO A LA RENTA [%s].",
                    Constantes.FORMATO_DECIMAL.format(sumaBases), Constantes.FORMATO_DECIMAL.format(sumaBasesAIR));
        }
    }
    
    /***
     * Metodo que permite establecer la validacion por el periodo del anexo
     * para los conceptos de retencion dividendos de personas naturales para el 2015
     * @return
     */
    public String validarPeriodoParaDividendos2015(){
        
        // The first matching period wins, so the two narrower 2015 windows are tested before
        // MARZO_2015. Callers compare the result with the same Constantes labels.
        if(this.fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.ENERO_2015_MARZO_2015 )){
            return Constantes.ANEXO_ENERO_2015_FEBRERO_2015;           
        } else if(this.fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015_AGOSTO_2015 )){
            return Constantes.ANEXO_MARZO_2015_JULIO_2015; 
        
        } else if(this.fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015 )){
                return Constantes.ANEXO_AGOSTO_2015; 
            
            }
        
        return null;
        
    }
    
	
	/***
     * metodo que permite verificar si existe el codigo de la retencion en los valores de los codigos de dividendos
     * para el periodo determinado
     * @param codigoRetencionAir
     * @param codigosRetencionDividendos
     * @return
     */
    public boolean validarEnListaCodigosRetencion2015(String codigoRetencionAir, List<String> codigosRetencionDividendos){
        // This returns on the first exact match. A null list, or a null code inside it, throws
        // NullPointerException.
        for (String codigoRetencionDividendos : codigosRetencionDividendos) {
            if (codigoRetencionDividendos.compareTo(codigoRetencionAir) == 0) {

                return true;

            }
        }
        return false;
    }

    /**
     * The text is not trimmed, so " 1.00" throws NumberFormatException and null throws
     * NullPointerException. Exponent forms such as "1E+2" are accepted.
     */
    private BigDecimal devolverBigDecimal(String valor) {
        return  new BigDecimal(valor);
    }

}
