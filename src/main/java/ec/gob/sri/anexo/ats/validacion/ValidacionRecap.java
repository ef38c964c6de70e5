/*
 * Validates the recap details of one annex period and records findings in a shared error context.
 * The constructor fixes the annex month, the following month, the sequence number and the
 * micro-enterprise flag, and every check reads them. For each detail, validarRecap runs a fixed
 * series of checks into one message helper. These cover establishment identification and voucher
 * type, dates, card code, compensations, consumption amounts, VAT retentions, payment location,
 * income retention concepts, and period-dependent related-party and solidarity rules. It then
 * copies warnings and errors to the context under per-detail headers and starts a fresh helper.
 * Catalog data comes from UtilCatalogos, and exceptions are logged, reported or wrapped according
 * to their type.
 */
package ec.gob.sri.anexo.ats.validacion;

import com.google.common.base.Optional;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.FechaAnexo;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.NormativaPeriodos;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.RangosNumericos;
import ec.gob.sri.anexo.ats.validacion.util.ValidacionesComunes;
import ec.gob.sri.anexo.catalogo.api.excepciones.GetObjetoException;
import ec.gob.sri.anexo.catalogo.modelo.ItemComprobantesValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemConceptosRetencionValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemSecuencialComprobanteValidacion;
import ec.gob.sri.anexo.catalogo.modelo.RigDetalleCatalogo;
import ec.gob.sri.anexo.catalogo.modelo.SecuencialesTransacciones;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorDetalleAnexoValidacion;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;
import ec.gob.sri.anexo.validacion.modelo.WarningValidacion;
import ec.gob.sri.anexo.validacion.reglas.ValidacionesGlobales;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Instance fields are set once in the constructor and never reassigned; each validarRecap call
 * keeps its messages in a local helper.
 */
public class ValidacionRecap {

    /**
     * Compared with the tipoCompe of the first compensation entry in
     * validarLeyDeSolidaridadPorPeriodo.
     */
    private static final String LEY_SOLIDARIDAD = "01";

    private static final Logger logger = Logger.getLogger(ValidacionRecap.class);

    /**
     * Establishment type that, together with "10", makes parteRelRec mandatory in
     * validarParteRelacionadarRecap.
     */
    public static final String TX_TC_PASAPORTE_O_ID_TRIBUTARIA_DEL_EXTERIOR = "11";    

    /**
     * Used only to print a voucher type's validity date inside the error message of
     * validarTipoComprobante.
     */
    private static ThreadSafeSimpleDateFormat THREAD_SAFE_SIMPLE_DF = new ThreadSafeSimpleDateFormat();

    /**
     * Annex month built from the constructor's year and month; lower bound for the payment date
     * and the retention voucher emission date, and the date checked against retention concept
     * validity.
     */
    private final FechaAnexo fechaAnexo;

    /**
     * The month after the annex, from sumarMeses(1); its date is the exclusive upper limit for
     * recap emission dates and the cut-off for voucher type validity.
     */
    private final FechaAnexo fechaSiguienteAnexo;

    /**
     * Used only to identify the annex in log lines and wrapped exception messages.
     */
    private final long secuencialAnexo;

    private final ValidacionPagoLocalExterior validacionPago;

    /**
     * Day/month/year text such as "05/03/2015"; text that cannot be parsed makes parseLocalDate
     * throw IllegalArgumentException, which validarFechas turns into an error message.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern(
            "dd/MM/yyyy");

    private final ValidadorMontosDeRetencionIVA validadorMontosDeRetencionIVA;

    /**
     * Passed to the compensation, payment and establishment-card validators, and turned into SI/NO
     * when looking up retention concepts.
     */
    private final boolean esMicroEmpresa;

    public ValidacionRecap(final int anio, final int mes, final long secuencialAnexo, final boolean esMicroEmpresa) {
        this.secuencialAnexo = secuencialAnexo;
        this.fechaAnexo = new FechaAnexo(anio, mes);
        this.fechaSiguienteAnexo = fechaAnexo.sumarMeses(1);
        this.validacionPago = new ValidacionPagoLocalExterior();
        this.validadorMontosDeRetencionIVA = new ValidadorMontosDeRetencionIVA();
        this.esMicroEmpresa = esMicroEmpresa;
    }

    /**
     * A null or empty list reports nothing. Each detail's messages are reported before the next
     * detail starts, so headers always match the detail that produced them.
     */
    public void validarRecap(final ContextoErrores ctxErrores, final List<UnidadInformacion> detallesRecap) throws ExcepcionErroresExcedidos {
        try {
        	// One helper is reused across iterations and replaced whenever its content has been
        	// reported.
        	AyudanteMensajes resumenErr = new AyudanteMensajes();
            if (detallesRecap != null && !detallesRecap.isEmpty()) {
	            for (final UnidadInformacion unidadRecap : detallesRecap) {
	
	                // Runs first; when the establishment identification is invalid, the voucher
	                // type is not checked at all.
	                validarTipoComprobante(unidadRecap, resumenErr);
	                validarFechas(unidadRecap, resumenErr);
	                validarTarjetaCredito(unidadRecap, resumenErr);
	                // A new compensation validator is built per detail; its errors, warnings and
	                // list warnings are all merged by agregarResultados.
	                final Optional<AyudanteMensajes> resultadoValidacionCompensaciones = new CompensacionRecapValidador()
	                        .validar(fechaAnexo, unidadRecap, esMicroEmpresa);
	                agregarResultados(resumenErr, resultadoValidacionCompensaciones);
	                validarMontosConsumos(unidadRecap, resumenErr);
	                // Text that is not numeric throws NumberFormatException, which reaches the
	                // generic catch and stops validation of all remaining details.
	                final BigDecimal montoIva = new BigDecimal((String) unidadRecap.getDatosIndividuales().get("montoIva"));
	                validadorMontosDeRetencionIVA.validarMontosRetencionesIVA(unidadRecap, montoIva, fechaAnexo, resumenErr);
	                validarPagoExterior(unidadRecap, resumenErr);
	                validarConceptoRetencion(unidadRecap, resumenErr);
	
	                // The related-party rules apply only to annexes whose period belongs to the
	                // MARZO_2015 normativa.
	                if (fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015)) {
	                    validarParteRelacionadarRecap(unidadRecap, resumenErr);
	                }
	
	                validarLeyDeSolidaridadPorPeriodo(fechaAnexo, unidadRecap, resumenErr);
	
	                // List warnings are announced by a header warning, and then the helper's
	                // accumulated warnings are appended to the context.
	                if (resumenErr.hayAdvertenciasLista()) {                	
	                	ctxErrores.addAdvertenciaLista(new WarningValidacion(String
	                                    .format("--> EL DETALLE DEL RECAP CON TIPO DE IDENTIFICACIóN DEL ESTABLECIMIENTO [%s], IDENTIFICACIóN [%s], TIPO DE COMPROBANTE [%s] Y NÚMERO DE RECAP [%s] PRESENTA LAS SIGUIENTES ADVERTENCIAS:",
	                                            unidadRecap.getDatosIndividuales().get("establecimientoRecap"),
	                                            unidadRecap.getDatosIndividuales().get("identificacionRecap"),
	                                            unidadRecap.getDatosIndividuales().get("tipoComprobante"),
	                                            unidadRecap.getDatosIndividuales().get("numeroRecap")),
	                                    ErrorValidacion.Severidad.WARN, "AdvRecaps"));
	                	// After copying, the helper is kept only if it also holds errors, so those
	                	// errors are still reported below; otherwise it is replaced so the
	                	// warnings are not copied again for the next detail.
	                	ctxErrores.getListaWarningsAcumulados().addAll(resumenErr.getContenedorMensajes().getListaWarningsAcumulados());
	                	// Se conservan los mensajes solo si aún quedan errores por reportar
	                	resumenErr = resumenErr.hayErrores() ? resumenErr : new AyudanteMensajes();
	                }
	                
	                // Errors go to the context with a header naming the establishment type,
	                // identification, voucher type and recap number.
	                if (resumenErr.hayErrores()) {
	                	ctxErrores.addErrorDetalleAnexoValidacion(resumenErr.getContenedorMensajes(), String
	                            .format("--> EL DETALLE DEL RECAP CON TIPO DE IDENTIFICACIÓN DEL ESTABLECIMIENTO [%s], IDENTIFICACIóN [%s], TIPO DE COMPROBANTE [%s] Y NÚMERO DE RECAP [%s] PRESENTA LOS SIGUIENTES ERRORES:",
	                		    unidadRecap.getDatosIndividuales().get("establecimientoRecap"),
	                            unidadRecap.getDatosIndividuales().get("identificacionRecap"),
	                            unidadRecap.getDatosIndividuales().get("tipoComprobante"),
	                            unidadRecap.getDatosIndividuales().get("numeroRecap")));
	                	// A fresh helper keeps this detail's errors out of the next detail's
	                	// report.
	                	resumenErr = new AyudanteMensajes();
	                }                
	            }             
            }
        } catch (final ExcepcionErroresExcedidos ex) {
            // Rethrown unchanged so the caller learns the error limit was reached.
            logger.error("validarRecap() --> Errores excedidos del anexo::" + secuencialAnexo, ex);
            throw ex;
        } catch (final IllegalFieldValueException e) {
            // An invalid date field stops the loop; one error headed "FECHA INVALIDA EN COMPRAS"
            // is recorded and the remaining details are not validated.
            final AyudanteMensajes mensajes = new AyudanteMensajes();
            mensajes.error(e.getMessage());
            ctxErrores.addErrorDetalleAnexoValidacion(mensajes.getContenedorMensajes(), "FECHA INVALIDA EN COMPRAS");
        } catch (final Exception ex) {
            // Any other failure is logged and wrapped with the annex sequence number, ending
            // validation of the whole list.
            logger.error("validarRecap() --> Error al validar los detalles de RECAP del anexo::" + secuencialAnexo, ex);
            throw new ValidacionATSRuntimeException("Error al validar los detalles de RECAP del Anexo:" + secuencialAnexo
                    + ", Mensage Error:" + ex.getMessage(), ex);
        }
    }

    /**
     * Applies only from the ENERO_2013 normativa onward; when the payment validator returns
     * errors, an introductory error is added first and then each of its errors.
     */
    private void validarPagoExterior(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr)
            throws ExcepcionErroresExcedidos, ParseException {
        if (fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.ENERO_2013)) {
            final ErrorDetalleAnexoValidacion mensajesPago = validacionPago.validar(unidadRecap, fechaAnexo, esMicroEmpresa);

            if (!mensajesPago.getListaErrores().isEmpty()) {
                resumenErr.error(
                        "La información de PAGO LOCAL O AL EXTERIOR del Recap tiene los siguientes problemas:");
                resumenErr.errores(mensajesPago.getListaErrores());
            }
        }
    }

    /**
     * Performs three independent checks, and each one adds its own message. The total must match
     * zero-rated plus taxed consumption, the VAT must match taxed consumption times the period's
     * VAT percentage, and the commission must not exceed the total.
     */
    public void validarMontosConsumos(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr)
            throws ExcepcionErroresExcedidos {
        final String totalConsumo = (String) unidadRecap.getDatosIndividuales().get("totalConsumo");
        final String consumoCero = (String) unidadRecap.getDatosIndividuales().get("consumoCero");
        final String consumoGravado = (String) unidadRecap.getDatosIndividuales().get("consumoGravado");
        final String montoIva = (String) unidadRecap.getDatosIndividuales().get("montoIva");

        final BigDecimal consumoGravadoBD = new BigDecimal(consumoGravado);
        final BigDecimal montoIvaBD = new BigDecimal(montoIva);
        // Sum of zero-rated and taxed consumption, compared with the declared total.
        final BigDecimal bdSumatoria = new BigDecimal(consumoCero).add(consumoGravadoBD);
        final BigDecimal bdTotalConsumo = new BigDecimal(totalConsumo);
        if (bdTotalConsumo.compareTo(bdSumatoria) != 0) {
            final BigDecimal bdDiferenciaTotalCons = bdSumatoria.subtract(bdTotalConsumo);
            // longValue truncates the difference, so anything strictly between -6 and 6 is
            // tolerated as a warning. Example: total 100.00, zero-rated 40.00, taxed 65.90 gives a
            // difference of 5.90, which truncates to 5 and yields a warning; a difference of 6.00
            // is an error.
            if ((bdDiferenciaTotalCons.longValue() > 5) || (bdDiferenciaTotalCons.longValue() < -5)) {
                resumenErr.error(
                        "El TOTAL DEL CONSUMO [%s] debe ser igual al CONSUMO EN CERO [%s] sumado con el CONSUMO GRAVADO [%s].",
                        totalConsumo, consumoCero, consumoGravado);
            } else {
                resumenErr.advertenciaLista("totalConsumo",
                        "El TOTAL DEL CONSUMO [%s] es diferente a la suma entre el CONSUMO EN CERO [%s] y el CONSUMO GRAVADO [%s].",
                        totalConsumo, consumoCero, consumoGravado);
            }
        }

        // The VAT percentage is looked up for the annex year and month; with no catalog entry the
        // VAT check is replaced by an error.
        final BigDecimal porcentajeIVA = UtilCatalogos.crearInstancia().obtenerPorcentajeIVA(fechaAnexo.getAnio(),
                fechaAnexo.getMes());
        if (porcentajeIVA == null) {
            resumenErr.error("Para el PERIODO [%d/%d] no existe PORCENTAJE DE IVA.", fechaAnexo.getAnio(),
                    fechaAnexo.getMes());
        } else {
            // The expected VAT is taxed consumption times the catalog percentage, rounded half up
            // to two decimals; any difference, however small, is only a list warning.
            final BigDecimal productoBD = consumoGravadoBD.multiply(porcentajeIVA).setScale(2, BigDecimal.ROUND_HALF_UP);
            if (productoBD.compareTo(montoIvaBD) != 0) {
                resumenErr.advertenciaLista("montoIva",
                        "El MONTO DE IVA [%s] con el CONSUMO GRAVADO [%s] multiplicado con el PORCENTAJE IVA [%s] del PERIODO [%d/%d] son diferentes.",
                        montoIva, consumoGravado, Constantes.FORMATO_DECIMAL.format(porcentajeIVA),
                        fechaAnexo.getAnio(), fechaAnexo.getMes());
            }
        }

        final String comision = (String) unidadRecap.getDatosIndividuales().get("comision");
        final BigDecimal comisionBD = new BigDecimal(comision);
        // compareTo returns 1 only when the commission is strictly greater, so a commission equal
        // to the total passes.
        if (comisionBD.compareTo(bdTotalConsumo) == 1) {
            resumenErr.error("El valor de la COMISION [%s] es mayor al valor del TOTAL DEL CONSUMO [%s].", comision,
                    totalConsumo);
        }
    }

    /**
     * Each of the three dates is parsed and checked on its own, so one bad date does not hide
     * problems in the others.
     */
    private void validarFechas(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr)
            throws ExcepcionErroresExcedidos, ParseException {
        final String fechaPago = (String) unidadRecap.getDatosIndividuales().get("fechaPago");
        final String fechaEmisionRecap = (String) unidadRecap.getDatosIndividuales().get("fechaEmisionRecap");
        try {
            final LocalDate fecha = DATE_TIME_FORMATTER.parseLocalDate(fechaPago);
            // The payment date must lie within the range given by the annex month and the
            // following month, as decided by ValidacionesComunes.fechaEnPeriodo.
            if (!ValidacionesComunes.fechaEnPeriodo(fecha, fechaAnexo, fechaSiguienteAnexo)) {
                resumenErr.error("La FECHA DE PAGO [%s] no pertenece al PERIODO informado [%d/%d].", fechaPago,
                        fechaAnexo.getAnio(), fechaAnexo.getMes());
            }
        } catch (final IllegalArgumentException e) {
            resumenErr.error("La FECHA DE PAGO [%s] no es correcta.", fechaPago);
        }

        try {
            final LocalDate fecha = DATE_TIME_FORMATTER.parseLocalDate(fechaEmisionRecap);
            // The recap emission date may be any date before the following month's date, including
            // dates in earlier periods.
            if (!fecha.isBefore(fechaSiguienteAnexo.asLocalDate())) {
                resumenErr.error(
                        "La FECHA DE EMISIÓN [%s] debe ser anterior o pertenecer al PERIODO informado [%d/%d].",
                        fechaEmisionRecap, fechaAnexo.getAnio(), fechaAnexo.getMes());
            }
        } catch (final IllegalArgumentException e) {
            resumenErr.error("La FECHA DE EMISIÓN [%s] no es correcta.", fechaEmisionRecap);
        }

        final String fechaEmision = (String) unidadRecap.getDatosIndividuales().get("fechaEmision");
        try {
            final LocalDate fecha = DATE_TIME_FORMATTER.parseLocalDate(fechaEmision);
            // The retention voucher emission date may be in the annex month or any later date, but
            // not earlier.
            if (fecha.isBefore(fechaAnexo.asLocalDate())) {
                resumenErr.error(
                        "La FECHA DE EMISIÓN DEL COMPROBANTE DE RETENCIÓN [%s] debe pertenecer o ser posterior al PERIODO informado [%d/%d].",
                        fechaEmision, fechaAnexo.getAnio(), fechaAnexo.getMes());
            }
        } catch (final IllegalArgumentException e) {
            resumenErr.error("La FECHA DE EMISIÓN DEL COMPROBANTE DE RETENCIÓN [%s] no es correcta.", fechaEmision);
        }
    }

    /**
     * The card code must exist in the TARJCRED catalog; the lookup result itself is not used
     * further.
     */
    private void validarTarjetaCredito(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr)
            throws ExcepcionErroresExcedidos {
        final String idTarjCredito = (String) unidadRecap.getDatosIndividuales().get("tarjetaCredito");
        final RigDetalleCatalogo objetoCatalogo = UtilCatalogos.crearInstancia().obtenerDetalleCatalogo("TARJCRED",
                idTarjCredito);
        if (objetoCatalogo == null) {
            resumenErr.error("El CÓDIGO DE TARJETA DE CRÉDITO [%s] en Recap no es válido.", idTarjCredito);
        }
    }

    /**
     * Returns true only when the establishment type exists for recap transactions and the
     * identification passes validaIdentificacion for that type. The catalog identification code's
     * first character selects the identification rule. Either failure adds exactly one error and
     * returns false.
     */
    private boolean validarTipoIdEstablec(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr) {
        final String establecimientoRecap = (String) unidadRecap.getDatosIndividuales().get("establecimientoRecap");
        boolean respuesta = false;
        final SecuencialesTransacciones infoTransaccion = UtilCatalogos.crearInstancia()
                .obtenerInfoTransaccion(establecimientoRecap, Constantes.TX_RECAP);
        if (infoTransaccion == null) {
            resumenErr.error(
                    "El TIPO DE IDENTIFICACIÓN DEL ESTABLECIMIENTO en Recap [%s] no es válido, no corresponde a los definidos en las tablas.",
                    establecimientoRecap);
        } else {
            final String identificacionRecap = (String) unidadRecap.getDatosIndividuales().get("identificacionRecap");
            if (ValidacionesGlobales.validaIdentificacion(infoTransaccion.getCodigoIdentificacion().charAt(0),
                    identificacionRecap)) {
                respuesta = true;
            } else {
                resumenErr.error("LA IDENTIFICACIÓN RECAP [%s] no es válido para el TIPO [%s].", identificacionRecap,
                        infoTransaccion.getCodigoIdentificacion());
            }
        }
        return respuesta;
    }

    /**
     * Voucher checks run only after the establishment identification passes. The voucher type must
     * be listed for that establishment type in recap transactions.
     */
    private void validarTipoComprobante(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr)
            throws ExcepcionErroresExcedidos {
        if (validarTipoIdEstablec(unidadRecap, resumenErr)) {
            final String tipoComprobante = (String) unidadRecap.getDatosIndividuales().get("tipoComprobante");
            final String establecimientoRecap = (String) unidadRecap.getDatosIndividuales().get("establecimientoRecap");
            final ItemSecuencialComprobanteValidacion itemSCV = UtilCatalogos.crearInstancia()
                    .obtenerTipoComprobante(establecimientoRecap, tipoComprobante, Constantes.TX_RECAP);
            if (itemSCV == null) {
                resumenErr.error("El CÓDIGO DE TIPO DE COMPROBANTE [%s] en Recap no es válido.",
                        tipoComprobante);
            } else {
                final ItemComprobantesValidacion itemCV = UtilCatalogos.crearInstancia()
                        .obtenerComprobante(tipoComprobante);
                // A voucher whose validity date is on or after the following month's date is
                // rejected. A null validity date skips this check.
                if (itemCV.getFechaValidez() != null && !LocalDate.fromDateFields(itemCV.getFechaValidez())
                        .isBefore(fechaSiguienteAnexo.asLocalDate())) {
                    resumenErr.error(
                            "El PERIODO informado para El CÓDIGO DE TIPO DE COMPROBANTE en Recap [%s] no corresponde a la FECHA DE VIGENCIA [%s].",
                            tipoComprobante, THREAD_SAFE_SIMPLE_DF.format(itemCV.getFechaValidez()));
                }
            }
        }
    }

    /**
     * A detail with no "air" list is skipped. Each retention entry is checked for existence and
     * validity in the annex period. Only when that passes are its percentage, its withheld amount
     * and its base compared with the consumption total.
     */
    private void validarConceptoRetencion(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr)
            throws ExcepcionErroresExcedidos, GetObjetoException, ParseException {
        final List<UnidadInformacion> listaDetallesAir = unidadRecap.getListaDatos("air");
        if (listaDetallesAir == null) {
            return;
        }
        boolean respuesta = false;
        final BigDecimal totalConsumo = new BigDecimal((String) unidadRecap.getDatosIndividuales().get("totalConsumo"));
        for (final UnidadInformacion detalleAir : listaDetallesAir) {
            final String codRetAir = (String) detalleAir.getDatosIndividuales().get("codRetAir");
            final String valorRetencion = (String) detalleAir.getDatosIndividuales().get("porcentajeAir");

            // Reset for each entry so that a valid concept in an earlier entry does not enable the
            // amount checks for an invalid one.
            respuesta = false;
            final String esMicro = esMicroEmpresa ? Constantes.SI : Constantes.NO;
            // The lookup is keyed by code, annex month, annex year and the SI/NO micro-enterprise
            // flag; null means the combination is unknown.
            final ItemConceptosRetencionValidacion itemCR = UtilCatalogos.crearInstancia().obtenerRetencion(codRetAir,
                    String.valueOf(fechaAnexo.getMes()), String.valueOf(fechaAnexo.getAnio()), esMicro);

            if (itemCR == null) {
                resumenErr.error("El CÓDIGO DE CONCEPTO DE RETENCIÓN EN LA FUENTE [%s] es inválido.",
                        codRetAir);
            } else {
                LocalDate fechaFin = null;
                if (itemCR.getFechaFin() != null) {
                    fechaFin = LocalDate.fromDateFields(itemCR.getFechaFin());
                }
                // A null end date leaves the concept's validity open-ended; the annex date is
                // tested against the start and end dates.
                respuesta = ValidacionesComunes.fechaEnPeriodo(fechaAnexo.asLocalDate(),
                        LocalDate.fromDateFields(itemCR.getFechaInicio()), fechaFin);
                if (!respuesta) {
                    resumenErr.error("El CÓDIGO DE CONCEPTO DE RETENCIÓN EN LA FUENTE [%s] no está vigente.",
                            codRetAir);
                }
            }

            final String baseImpAir = (String) detalleAir.getDatosIndividuales().get("baseImpAir");
            // The base is parsed even when the concept is invalid, so a non-numeric base still
            // throws.
            final BigDecimal baseImpAirBD = new BigDecimal(baseImpAir);
            if (respuesta) {
                final String valRetAir = (String) detalleAir.getDatosIndividuales().get("valRetAir");
                final BigDecimal bdValRetAir = new BigDecimal(valRetAir);
                BigDecimal porcentajeAir;
                // For free-percentage concepts the expected percentage is the reported one, so the
                // equality check below always succeeds for them; otherwise the catalog percentage
                // is used.
                if (Constantes.MARCA_PORCENTAJE_AIR_LIBRE.equalsIgnoreCase(itemCR.getMarcaPorcentajeLibre())) {
                    porcentajeAir = new BigDecimal((String) detalleAir.getDatosIndividuales().get("porcentajeAir"));
                } else {
                    porcentajeAir = new BigDecimal(String.valueOf(itemCR.getPorcentaje()));
                }

                final BigDecimal porcentaje = new BigDecimal(valorRetencion);
                final boolean porcentajeValido = porcentaje.compareTo(porcentajeAir) == 0;
                // Validacion para [504F y 504H]
                if ("504F".equals(codRetAir) || "504H".equals(codRetAir)) {
                    if ((porcentaje.compareTo(new BigDecimal(10)) < 0)
                            || (porcentaje.compareTo(new BigDecimal(13)) > 0)) {
                        resumenErr.advertenciaLista("valRetAir",
                                "EL VALOR DEL PORCENTAJE DE RETENCIÓN EN EL DIVIDENDO REPORTADO [%s] NO SE ENCUENTRA EN EL RANGO ESPERADO [%s-%s]",
                                porcentaje, "10", "13");
                    }
                } else if (!porcentajeValido) {
                    resumenErr.error(
                            "Para El CÓDIGO RETENCIÓN  [%s] El PORCENTAJE DE RETENCIÓN EN LA FUENTE DE IMPUESTO A LA RENTA reportado [%s]  no es el esperado para el periodo declarado [%s], [%s/%s].",
                            codRetAir, porcentaje, porcentajeAir, fechaAnexo.getAnio(), fechaAnexo.getMes());
                }
                // The expected retention is the base times the percentage scaled by
                // Constantes.CENTESIMA, rounded half up to two decimals. The declared amount may
                // differ by up to CINCO_CENTESIMAS, as judged by valorEnRango.
                final BigDecimal bdProducto = baseImpAirBD.multiply(porcentajeAir.multiply(Constantes.CENTESIMA))
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
                if (!RangosNumericos.valorEnRango(bdValRetAir, bdProducto, Constantes.CINCO_CENTESIMAS)) {
                    resumenErr.advertenciaLista("valRetAir",
                            "Para El CÓDIGO DE RETENCIÓN [%s], el MONTO DE RETENCIÓN DE RENTA [%s] es diferente al producto de la multiplicacion de la BASE IMPONIBLE RENTA [%s] y el PORCENTAJE DE RETENCIÓN EN LA FUENTE [%s].",
                            codRetAir, valRetAir, baseImpAir, porcentajeAir);
                }
                // A base strictly greater than the recap's total consumption is only a list
                // warning.
                if (baseImpAirBD.compareTo(totalConsumo) > 0) {
                    resumenErr.advertenciaLista("valRetAir",
                            "PARA EL CÓDIGO DE RETENCIÓN [%s], LA BASE IMPONIBLE [%s] ES MAYOR AL TOTAL DE CONSUMO [%s].",
                            codRetAir, baseImpAir, totalConsumo);
                }
            }
        }
    }

    /**
     * Validador parte relacionada del recap
     *
     * @param unidadRecap
     * @param resumenErr
     */
    public void validarParteRelacionadarRecap(final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr) {

        final String establecimientoRecap = (String) unidadRecap.getDatosIndividuales().get("establecimientoRecap");

        // Only errors from the establishment-card validator are merged; its warnings are not
        // copied.
        final Optional<AyudanteMensajes> errores = new TipoEstablecimientoTarjetaValidador().validar(this.fechaAnexo,
                unidadRecap, this.esMicroEmpresa);
        if (errores.isPresent()) {
            resumenErr.errores(errores.get().getContenedorMensajes().getListaErrores());
        }

        // For types "10" and 11, parteRelRec is mandatory and must be a valid yes/no value. For
        // any other type it must be absent, empty or "NA".
        if ("10".equals(establecimientoRecap) || TX_TC_PASAPORTE_O_ID_TRIBUTARIA_DEL_EXTERIOR.equals(establecimientoRecap)) {
            if ((unidadRecap.getDatosIndividuales().get("parteRelRec") != null)
                    && !((String) unidadRecap.getDatosIndividuales().get("parteRelRec")).equals("")) {

                validarSiNo((String) unidadRecap.getDatosIndividuales().get("parteRelRec"), resumenErr,
                        "parteRelRec");

            } else {
                resumenErr.error("El Valor de [%s] debe ser ingresado.", "parteRelRec");
            }
        } else {
            if ((unidadRecap.getDatosIndividuales().get("parteRelRec") != null)
                    && !((String) unidadRecap.getDatosIndividuales().get("parteRelRec")).equals("")
                    && !((String) unidadRecap.getDatosIndividuales().get("parteRelRec")).equals("NA")) {

                resumenErr.error(
                        "El Valor de [%s] debe ser ingresado solamente cuando el campo %s [%s] tenga un valor igual a 10 U 11.",
                        "parteRelRec", "establecimientoRecap", establecimientoRecap);

            }
        }
    }

    /**
     * A null value is ignored. An invalid value makes the shared yes/no check throw
     * IllegalArgumentException, and its message is appended to a field-specific error.
     */
    private void validarSiNo(final String valor, final AyudanteMensajes mensajes, final String nombreCampo) {
        if (valor == null) {
            return;
        }

        try {
            ValidacionesComunes.validarSiNo(valor);
        } catch (final IllegalArgumentException e) {
            mensajes.error(String.format("* El campo %s tiene un valor incorrecto. %s", nombreCampo, e.getMessage()),
                    ErrorValidacion.Severidad.ERROR);
        }
    }

    /**
     * An absent result adds nothing. A present one has its list warnings, plain warnings and
     * errors copied into the given helper, each kind only when it is non-empty.
     */
    private void agregarResultados(final AyudanteMensajes mensajes,
            final Optional<AyudanteMensajes> resultadoValidacion) {
        if (resultadoValidacion.isPresent()) {
            final AyudanteMensajes ayudanteMensajes = resultadoValidacion.get();
            if (ayudanteMensajes.hayAdvertenciasLista()) {
                mensajes.advertenciasLista(ayudanteMensajes.getContenedorMensajes().getListaWarningsAcumulados());
            }
            if (ayudanteMensajes.hayAdvertencias()) {
                mensajes.advertencias(ayudanteMensajes.getContenedorMensajes().getListaWarnings());
            }
            if (ayudanteMensajes.hayErrores()) {
                mensajes.errores(ayudanteMensajes.getContenedorMensajes().getListaErrores());
            }

        }
    }

    /**
     * Restringe el uso de la compensación de Ley de Solidaridad en zonas afectadas
     * para los períodos de la normativa de junio de 2017.
     *
     * @param fechaDeclaracion
     * @param unidadRecap
     * @param resumenErr1
     */
    private void validarLeyDeSolidaridadPorPeriodo(final FechaAnexo fechaDeclaracion,
            final UnidadInformacion unidadRecap, final AyudanteMensajes resumenErr1) {
        String montoCompensacion;
        AyudanteMensajes resumenErr = null;
        // With a null helper the error goes into a local helper that is then dropped, so nothing
        // is reported.
        if (resumenErr1 == null) {
            resumenErr = new AyudanteMensajes();
        } else {
            resumenErr = resumenErr1;
        }
        final boolean existePeriodo = fechaDeclaracion.perteneceAlPeriodo(NormativaPeriodos.JUNIO_2017);
        // Only the first compensation entry is examined, and only for periods of the JUNIO_2017
        // normativa.
        if (existePeriodo && (unidadRecap.getListaDatos("compensaciones") != null)) {
            final String tipoCompensacion = (String) unidadRecap.getListaDatos("compensaciones").get(0)
                    .getDatosIndividuales().get("tipoCompe");
            montoCompensacion = (String) unidadRecap.getListaDatos("compensaciones").get(0).getDatosIndividuales()
                    .get("monto");
            // Solidarity-law compensation with any non-null amount is an error in these periods,
            // whatever the amount's value.
            if (LEY_SOLIDARIDAD.equals(tipoCompensacion) && (montoCompensacion != null)) {
                resumenErr.error(
                        "La Compensación de Ley de Solidaridad en zonas afectadas, no aplica para este periodo, monto: %s",
                        montoCompensacion);
            }
        }
    }
}
