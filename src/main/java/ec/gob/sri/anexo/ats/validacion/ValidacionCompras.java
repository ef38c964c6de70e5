/*
 * Validates each purchase (compra) record of a tax annex and reports its errors and warnings into
 * a shared ContextoErrores. validar walks the list and gives each compra a fresh AyudanteMensajes.
 * It runs the provider, sustento, date, amount, retention, payment-form and reimbursement checks
 * in a fixed order, then flushes the helper through procesarMensajes. Parsed registration and
 * emission dates feed later checks, so a date that cannot be parsed skips the rest of that compra.
 * Rules depend on NormativaPeriodos cut-offs of the declaration date and on the esMicroEmpresa
 * flag fixed at construction.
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
import ec.gob.sri.anexo.catalogo.api.excepciones.GetObjetoException;
import ec.gob.sri.anexo.catalogo.modelo.ItemSecuencialComprobanteValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemSecuencialSustentoValidacion;
import ec.gob.sri.anexo.catalogo.modelo.SecuencialesTransacciones;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.texto.util.StringUtil;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorDetalleAnexoValidacion;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;
import ec.gob.sri.anexo.validacion.modelo.WarningValidacion;
import ec.gob.sri.anexo.validacion.reglas.ValidacionesGlobales;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ValidacionCompras {

    private static final Logger logger = Logger.getLogger(ValidacionCompras.class);
    /**
     * The two %s take the sustento code and the voucher type; validarSustento appends " [%s/%s]."
     * for year and month, so that call passes four arguments.
     */
    private static final String MSG_VIGENTE_DESDE = "vigente para COMPRAS con comprobantes de TIPO [%s], su vigencia es desde";
    private static final String MSG_SUSTENTO_NO_VIGENTE_DESDE = "El C\u00d3DIGO DE SUSTENTO TRIBUTARIO reportado [%s] no est\u00e1 " + MSG_VIGENTE_DESDE;

    private static final String SUSTENTO_TRIBUTARIO_12 = "12";
    private static final String SEC_TRANSACCION_CEDULA = "02";
    private static final String SEC_TRANSACCION_PASAPORTE = "03";
    /**
     * Catalog client shared by every lookup in this class except obtenerPorcentajeIva, which asks
     * UtilCatalogos for its own instance.
     */
    private final UtilCatalogos catalogo = UtilCatalogos.crearInstancia();

    private final ValidacionPagoLocalExterior validacionPago;
    private final ValidacionReembolsos validacionReembolso;
    private final ValidacionRetencionesCompras validacionRetenciones;

    /**
     * Only used to identify the annex in log lines and in the wrapped exception message.
     */
    private final long secuencialAnexo;
    private final BigDecimal porcentajeIVA;
    private final FechaAnexo fechaDeclaracion;
    private final FechaAnexo fechaSiguienteDeclaracion;
    private final NormativaPeriodos periodoMensual;

	/**
	 * A Joda formatter is immutable, so one static instance serves all calls. parseLocalDate
	 * throws IllegalArgumentException for text not shaped dd/MM/yyyy and
	 * IllegalFieldValueException, a subclass, for an out-of-range field.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd/MM/yyyy");
	/**
	 * With matches() the whole id must be three to thirteen zeros or three to thirteen nines:
	 * "0000000" is caught, while "0001" or "99" fall through to the catalog format check.
	 */
	private static final Pattern IDS_PROVEEDOR_INVALIDOS = Pattern.compile("0{3,13}|9{3,13}");

    private ValidadorMontosDeRetencionIVA validadorMontosRetencionIva;

    private final boolean esMicroEmpresa;
    /**
     * fechaSiguienteDeclaracion and periodoMensual are derived once from fechaDeclaracion, and the
     * helper validators are built once and reused for every compra. An instance is therefore bound
     * to one declaration date, one IVA rate and one microenterprise flag.
     */
    public ValidacionCompras(long secuencialAnexo, FechaAnexo fechaDeclaracion, BigDecimal porcentajeIVA, boolean esMicroEmpresa) {
        this.secuencialAnexo = secuencialAnexo;
        this.porcentajeIVA = porcentajeIVA;
        this.fechaDeclaracion = fechaDeclaracion;
        this.fechaSiguienteDeclaracion = fechaDeclaracion.sumarMeses(1);
        this.periodoMensual = new NormativaPeriodos(fechaDeclaracion.asLocalDate(), fechaSiguienteDeclaracion.asLocalDate());
        this.validacionPago = new ValidacionPagoLocalExterior();
        this.validacionReembolso = new ValidacionReembolsos(porcentajeIVA);
        this.validacionRetenciones = new ValidacionRetencionesCompras(fechaDeclaracion, fechaSiguienteDeclaracion,
            esMicroEmpresa);

        validadorMontosRetencionIva = new ValidadorMontosDeRetencionIVA();

        this.esMicroEmpresa = esMicroEmpresa;
    }

    /**
     * Each purchase is checked on its own, and its messages are flushed through procesarMensajes.
     * ExcepcionErroresExcedidos from the error context ends the whole loop and is rethrown. A record,
     * emission or retention date that does not parse is reported for its own purchase. Any other Joda
     * IllegalFieldValueException ends the loop, but it is turned into a single "FECHA
     * INVALIDA EN COMPRAS" entry instead of being thrown. Any other exception, such as
     * NumberFormatException from an empty amount, is wrapped in ValidacionATSRuntimeException.
     */
    public void validar(ContextoErrores ctxErrores, List<UnidadInformacion> compras) throws ExcepcionErroresExcedidos {
        try {
            String valor = null;
            Date fecha = null;

            for (final UnidadInformacion compra : compras) {
                // Reset for each compra. Before March 2015 it stays zero, and sumarBases leaves it
                // out in that case anyway.
                BigDecimal baseImponibleExentaIvaValor = BigDecimal.ZERO;

                // A new helper per compra keeps messages from leaking between records. Each path
                // that ends an iteration hands it to procesarMensajes.
                AyudanteMensajes mensajes = crearAyudanteMensajes();

                String codigoSustento = (String) compra.getValorIndividual("codSustento");
                String tipoComprobanteVenta = (String) compra.getValorIndividual("tipoComprobante");
                String codigoTipoIDProveedor = (String) compra.getValorIndividual("tpIdProv");
                String idProveedor = (String) compra.getValorIndividual("idProv");
                String valorFecha = (String) compra.getValorIndividual("fechaRegistro");

                validarTipoIdentificacionProveedor(mensajes, compra);
                validarIDTipoProveedor(codigoTipoIDProveedor, idProveedor, mensajes);

                // Null when the text does not parse. The same text is parsed again in
                // validarFechaRegistroContable, which is where the failure gets reported.
                fecha = traerTipoFecha(valorFecha);
                validarComprobanteSustento(codigoSustento, tipoComprobanteVenta, codigoTipoIDProveedor, fecha, mensajes);
                validarTipoProveedorParteRelacionada(compra, codigoTipoIDProveedor, mensajes);

                // Records which of the two parses failed, so the catch names the right field and
                // value. If registration "32/01/2024" fails it stays false and that text is shown.
                // If registration parses but emission fails it is true and the emission text is
                // shown.
                boolean pasaFechaRegistro = false;
                String secuencial = (String) compra.getValorIndividual("secuencial");
                String puntoEmision = (String) compra.getValorIndividual("puntoEmision");
				String establecimiento = (String) compra.getValorIndividual("establecimiento");
                LocalDate fechaRegistroContable;
                LocalDate fechaEmisionComprobante;

                try {
                    fechaRegistroContable = validarFechaRegistroContable(valorFecha, mensajes);
                    pasaFechaRegistro = true;

                    valor = (String) compra.getValorIndividual("fechaEmision");
                    fechaEmisionComprobante = validarFechaEmisionComprobanteVenta(valor, fechaRegistroContable, mensajes);
                } catch (ParseException | IllegalArgumentException e) {
                    logger.error("Error al procesar la fecha de REGISTRO o EMISI\u00d3N DEL COMPROBANTE. Anexo:"
                        + secuencialAnexo, e);

                    mensajes.error(
                        new StringBuilder().append(String.format("No fue posible procesar la %s.",
                            (pasaFechaRegistro) ? "FECHA DE EMISI\u00d3N DEL COMPROBANTE"
                                : "FECHA DE REGISTRO CONTABLE DEL COMPROBANTE"))
                            .append(" [").append(pasaFechaRegistro ? valor : valorFecha).append("]")
                            .toString());
                    procesarMensajes(mensajes, ctxErrores, codigoSustento, idProveedor, tipoComprobanteVenta, establecimiento, puntoEmision, secuencial);

                    // The amount, retention and reimbursement checks below need both parsed dates,
                    // so the rest of this compra is skipped after its messages are flushed.
                    continue;
                }

                // nuevoBigDecimal does no null or empty handling. A NullPointerException or
                // NumberFormatException from any amount reaches validar's generic catch and stops
                // the whole validation, not just this compra.
                valor = (String) compra.getValorIndividual("baseNoGraIva");
                BigDecimal baseNoIva = nuevoBigDecimal(valor);

                valor = (String) compra.getValorIndividual("baseImponible");
                BigDecimal baseIva0 = nuevoBigDecimal(valor);

                valor = (String) compra.getValorIndividual("baseImpGrav");
                BigDecimal baseIvaValor = nuevoBigDecimal(valor);

                // From the MARZO_2015 period (the message says 03/2015) the exempt base is
                // mandatory. When it is missing an error is recorded and zero is kept, so the sums
                // below can still be computed.
                if(fechaDeclaracion.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015)){
					valor=(String) compra.getValorIndividual("baseImpExe");

					if(valor != null && !valor.isEmpty()){
						baseImponibleExentaIvaValor = nuevoBigDecimal(valor);
					}else{
						mensajes.error("Debe registrar el campo BASE IMPONIBLE EXENTA IVA a partir del periodo [03/2015].");
					}
				}

                BigDecimal sumaBases = sumarBases(baseNoIva, baseIva0, baseIvaValor, baseImponibleExentaIvaValor);

				BigDecimal totalSumaBasesImponibles = BigDecimal.ZERO;

				// Also required from 03/2015. Before that it stays zero, which lets
				// validarReembolsos accept compras that report no reimbursement total.
				if(fechaDeclaracion.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015)){
					valor=(String) compra.getValorIndividual("totbasesImpReemb");

					if(valor != null && !valor.isEmpty()) {
						totalSumaBasesImponibles = nuevoBigDecimal(valor);
					}else {
						mensajes.error("Debe registrar el campo TOTAL BASE IMPONIBLE REEMBOLSO a partir del periodo [03/2015].");
					}
				}

                // sumaMontos is the bases plus ICE plus IVA, used for the payment-form threshold.
                // For example, bases 800, ICE 50 and IVA 96 give 946, under a limit of 1000 but
                // over 500.
                BigDecimal monto = validarMontoIce(sumaBases, mensajes, compra);

                BigDecimal sumaMontos = sumaBases.add(monto);

                valor = (String) compra.getValorIndividual("montoIva");
                BigDecimal montoIva = nuevoBigDecimal(valor);
                // Receives the raw text and parses it again; the retention check on the next line
                // gets the already parsed value.
                validarMontoIVA(valor, baseIvaValor, valorFecha, mensajes);

                sumaMontos = sumaMontos.add(montoIva);

                validarMontosRetencionesIVA(compra, montoIva, mensajes);
                validarPagoLocalExterior(compra, mensajes);

                valor = (String) compra.getValorIndividual("fechaEmiRet1");

                // Needs the emission date parsed above. A failure records one error, flushes the
                // compra and skips its remaining checks.
                try {
                    validarFechaEmisionComprobanteRetencion(valor, fechaEmisionComprobante, mensajes);
                } catch (ParseException | IllegalArgumentException e) {
                    logger.error("Error al procesar la FECHA DE EMISI\u00d3N DEL COMPROBANTE DE RETENCION. Anexo:"
                        + secuencialAnexo + " --> " + e.getMessage());

                    mensajes.error(
                        "No fue posible procesar la FECHA DE EMISI\u00d3N DEL COMPROBANTE DE RETENCI\u00d3N ["
                            + valor + "]");
                    procesarMensajes(mensajes, ctxErrores, codigoSustento, idProveedor, tipoComprobanteVenta, establecimiento, puntoEmision, secuencial);

                    continue;
                }

                // Runs only after the retention date parsed or was empty. It covers the empty-date
                // case when retention establishment or point data is present.
                validarFechaEmisionRetencion(valor, compra, mensajes);


                validarDocumentoModificado(compra, tipoComprobanteVenta, mensajes);

                List<UnidadInformacion> listaInterna = compra.getListaDatos("formasDePago");

                // Adds the same warning to every compra of a qualifying period, whatever the
                // compra holds.
                validarParaisoFiscalConveniosDobleTributacion(mensajes);

                validarFormasPago(sumaMontos, listaInterna, mensajes, tipoComprobanteVenta);

                listaInterna = compra.getListaDatos("air");

                String pagoLocalExterior = (String) compra.getValorIndividual("pagoLocExt");

                // Retentions are compared with sumaBases alone, without the ICE and IVA that
                // validarFormasPago counts.
                validacionRetenciones.validarRetenciones(listaInterna, mensajes, sumaBases,
                    tipoComprobanteVenta, fechaRegistroContable, pagoLocalExterior);

                listaInterna = compra.getListaDatos("reembolsos");
                // Joins establishment, emission point and sequential, for example
                // "001-001-000000123", for use by the reimbursement validator.
                String compVenta = establecimiento + "-" + puntoEmision + "-" + secuencial;


				validarReembolsos(tipoComprobanteVenta, codigoSustento, sumaBases, listaInterna, fechaEmisionComprobante,
						mensajes, compVenta, totalSumaBasesImponibles);
                procesarMensajes(mensajes, ctxErrores, codigoSustento, idProveedor, tipoComprobanteVenta, establecimiento, puntoEmision, secuencial);
            }
        } catch (ExcepcionErroresExcedidos e) {
            // Logged and rethrown unchanged, so the caller learns that the error limit was
            // reached.
            logger.error(String.format("validar() --> Errores excedidos al validar los detalles de COMPRAS del anexo [%d]",
                secuencialAnexo), e);
            throw e;
        } catch (IllegalFieldValueException e) {
            // A new helper is used, so messages already gathered for the compra in progress are
            // not flushed. Only this single entry reaches the context, and the remaining compras
            // are not checked.
            AyudanteMensajes mensajes = crearAyudanteMensajes();
            mensajes.error("Error: " + e.getMessage());
            ctxErrores.addErrorDetalleAnexoValidacion(mensajes.getContenedorMensajes(), "FECHA INVALIDA EN COMPRAS");

        } catch (Exception e) {
            logger.error(String.format("validar() --> Error al validar los detalles de COMPRAS del anexo [%d]",
                secuencialAnexo), e);
            // Every other failure, including catalog GetObjetoException, is wrapped with the annex
            // number. The loop stops at the first such failure.
            throw new ValidacionATSRuntimeException(String.format(
                "Error al validar los detalles de COMPRAS del anexo [%d]. Error: %s , "
                , secuencialAnexo, e.getMessage()), e);
        }
    }

    /**
     * Null when the text is not a dd/MM/yyyy date; validarFechaRegistroContable reports it.
     */
    private Date traerTipoFecha(String valorFecha) {
        // Uses the same formatter as the later checks, so a null here means the later parse of the
        // same text will throw.
        try {
            return DATE_TIME_FORMATTER.parseLocalDate(valorFecha).toDate();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private AyudanteMensajes crearAyudanteMensajes() {
        return new AyudanteMensajes();
    }
    /**
     * No trimming is done, so text with surrounding spaces also fails to parse.
     */
    private BigDecimal nuevoBigDecimal(String valor) {
        return new BigDecimal(valor);
    }

    private void validarParaisoFiscalConveniosDobleTributacion(AyudanteMensajes mensajes) {
        // With perteneceHastaPeriodo, this warning is added for every compra whose declaration
        // falls up to the DIC_2022 period. It is listed under the tipoRegi key.
        if (fechaDeclaracion.perteneceHastaPeriodo(NormativaPeriodos.DIC_2022)) {
            mensajes.advertenciaLista("tipoRegi",
                "Si el pago al exterior aplicando convenios de doble tributaci\u00f3n corresponde a un gasto deducible y " +
                    "sobrepasa las 20 fracciones b\u00e1sicas desgravadas deber\u00e1 retenerse el 22 por ciento"
            );
        }
    }

    private void validarFechaEmisionRetencion(String  valor, UnidadInformacion compra, AyudanteMensajes mensajes) {

        String estabRetencion1 = (String)compra.getValorIndividual("estabRetencion1");
        String ptoEmiRetencion1 = (String)compra.getValorIndividual("ptoEmiRetencion1");

        // Needs an empty retention date and both codes present. After trim, "001" gives 1 and
        // triggers the error, while "000" for both does not. Non-numeric text throws
        // NumberFormatException, which ends the whole validation through validar's generic catch.
        if(
			StringUtil.isNullOrEmpty(valor) &&
				estabRetencion1 != null && ptoEmiRetencion1 != null &&
				(Integer.parseInt(estabRetencion1.trim()) > 0 || Integer.parseInt(ptoEmiRetencion1.trim()) > 0)
			) {
            mensajes.error("Debe ingresar la FECHA DE EMISI\u00d3N DE RETENCI\u00d3N"+
				" cuando haya informaci\u00f3n de ESTABLECIMIENTO RETENCI\u00d3N y/o PUNTO EMISI\u00d3N RETENCION.");
        }
    }

    private BigDecimal validarMontoIce(BigDecimal sumaBases, AyudanteMensajes mensajes, UnidadInformacion compra) {
        String valor;
        valor = (String) compra.getValorIndividual("montoIce");
        BigDecimal monto = nuevoBigDecimal(valor);

        // Equality is allowed. compareTo ignores scale, so "10.00" against a sum of 10 passes.
        if (monto.compareTo(sumaBases) > 0) {
            mensajes.error("El MONTO DE ICE reportado [%s] debe ser menor o igual que la SUMATORIA DE LAS BASES IMPONIBLES [%s]",
                valor, Constantes.FORMATO_DECIMAL.format(sumaBases));
        }
        return monto;
    }

    private BigDecimal sumarBases(BigDecimal baseNoIva, BigDecimal baseIva0, BigDecimal baseIvaValor, BigDecimal baseImponibleExentaIvaValor) {

        BigDecimal sumaBases;
        // From March 2015 the exempt base is included: 10 + 20 + 30 + 5 gives 65. Earlier periods
        // give 60 from the first three bases.
        if(fechaDeclaracion.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015)) {
            sumaBases = BigDecimal.ZERO.add(baseNoIva).add(baseIva0).add(baseIvaValor).add(baseImponibleExentaIvaValor);
        }else {
            sumaBases = BigDecimal.ZERO.add(baseNoIva).add(baseIva0).add(baseIvaValor);
        }

        return sumaBases;
    }

	private void validarTipoIdentificacionProveedor(AyudanteMensajes mensajes, UnidadInformacion compra){

		// Only the delegate's errors are copied into this compra's helper; any warnings it
		// gathered are not.
		Optional<AyudanteMensajes> ayudanteMensajesOptional = new TipoIdentificacionProveedorValidador().validar(fechaDeclaracion, compra, esMicroEmpresa);

		if(ayudanteMensajesOptional.isPresent()){
			mensajes.errores(ayudanteMensajesOptional.get().getContenedorMensajes().getListaErrores());
		}
	}

    private void validarIDTipoProveedor(String codigoTipoIDProveedor, String idProveedor, AyudanteMensajes mensajes){

		// For the exterior tax id type, a non-empty id of repeated 0s or 9s gets one error and
		// returns. The catalog and format checks are then skipped.
		if(TiposIdentificacionesProveedores.COMPRA_IDENTIFICACION_TRIBUTARIA_DEL_EXTERIOR.getCodigo().equals(codigoTipoIDProveedor)
				&& !StringUtil.isNullOrEmpty(idProveedor)
				&& IDS_PROVEEDOR_INVALIDOS.matcher(idProveedor).matches()){
			mensajes.error("El ID de proveedor %s es inv\u00e1lido", idProveedor);
			return;
		}

        // The catalog maps the provider id type to compras transaction data. Null means the code
        // is not allowed, and the format check below is skipped.
        final SecuencialesTransacciones infoTransaccion = catalogo.obtenerInfoTransaccion(codigoTipoIDProveedor, Constantes.TX_COMPRAS);

        if (infoTransaccion == null) {
            mensajes.error("El c\u00f3digo del TIPO DE IDENTIFICACI\u00d3N DEL PROVEEDOR reportado [%s]"
                + " no es un valor permitido para COMPRAS.", codigoTipoIDProveedor
            );
        }

        // The first character of codigoIdentificacion selects the format rule that
        // ValidacionesGlobales applies to the id.
        if (infoTransaccion != null &&
            !ValidacionesGlobales.validaIdentificacion(
                infoTransaccion.getCodigoIdentificacion().charAt(0),
                idProveedor)) {
            mensajes.error("El n\u00famero de IDENTIFICACI\u00d3N DEL PROVEEDOR [%s] no es v\u00e1lido"
                + " para el TIPO [%s].",
                idProveedor, infoTransaccion.getCodigoIdentificacion());
        }
    }

    public void validarComprobanteSustento(String codigoSustento, String tipoComprobanteVenta, String codigoTipoIDProveedor,
        Date fechaRegistro, AyudanteMensajes mensajes) throws GetObjetoException {
            // Year and month become plain decimal text, so 2024 and 3 give "2024" and "3" with no
            // zero padding. The lookup finds the sustento row for that period.
            final String anio = String.valueOf(fechaDeclaracion.getAnio());
            final String mes = String.valueOf(fechaDeclaracion.getMes());
            final ItemSecuencialSustentoValidacion secuenSustVal = catalogo.obtenerSustentoComprobanteEnRangoFecha(codigoSustento,
                tipoComprobanteVenta, Constantes.TX_COMPRAS, codigoTipoIDProveedor, anio, mes);
            if (secuenSustVal == null) {
                mensajes.error(
                    "El C\u00d3DIGO DE SUSTENTO TRIBUTARIO reportado [%s] no es permitido para COMPRAS con comprobantes de TIPO [%s].",
                    codigoSustento, tipoComprobanteVenta);
            } else {
                // With no end date, only sustento 12 on cedula or passport transactions gets a
                // start-date check. With an end date, micro compares it with the registration
                // date, while others compare it with the declaration year and month.
                final Date fechaVigencia = secuenSustVal.getFechaHasta();
                if (fechaVigencia == null) {
                    validarSustento12(codigoSustento, tipoComprobanteVenta, codigoTipoIDProveedor, mensajes,
                        secuenSustVal);
                } else {
                    final LocalDate fechaLocalVigencia = LocalDate.fromDateFields(fechaVigencia);

                    if (esMicroEmpresa) {
                        validacionMicro(codigoSustento, tipoComprobanteVenta, mensajes, fechaVigencia, fechaRegistro);
                    } else {
                        validacionNormal(codigoSustento, tipoComprobanteVenta, mensajes, fechaLocalVigencia);
                    }
                }

            }
            // Runs whatever the sustento result was, so one compra can receive both a sustento
            // error and this voucher-type error.
            if (!catalogo.existeComprobanteCompra(tipoComprobanteVenta, codigoTipoIDProveedor)) {
                mensajes.error("El TIPO DE COMPROBANTE reportado [%s] no es permitido para proveedores de TIPO [%s].",
                        tipoComprobanteVenta, codigoTipoIDProveedor);
            }
        }

    private void validarTipoProveedorParteRelacionada(UnidadInformacion compra,
            String codigoTipoIDProveedor, AyudanteMensajes mensajes){
                // Applies only from the ENERO_2013 period and only to passport providers. tipoProv
                // must be present and known to the catalog, and parteRel must be present.
                if (fechaDeclaracion.perteneceAlPeriodo(NormativaPeriodos.ENERO_2013)) {
                    if(Constantes.COMPRA_CON_PASAPORTE.equals(codigoTipoIDProveedor)){
                        String valor;
                        valor = (String) compra.getValorIndividual("tipoProv");
                        if(StringUtil.isNullOrEmpty(valor)){
                            mensajes.error("No se ha especificado el TIPO DE PROVEEDOR de la compra, cuando el proveedor "
                                            + "es un sujeto con PASAPORTE.");
                        }else if (!catalogo.existeTipoProveedor(valor)){
                            mensajes.error("El TIPO DE PROVEEDOR de la compra reportado es incorrecto, cuando el proveedor "
                                            + "es un sujeto con PASAPORTE.");
                        }
                        valor = (String) compra.getValorIndividual("parteRel");
                        if(StringUtil.isNullOrEmpty(valor)){
                            mensajes.error("No ha especificado si el proveedor de la compra, con PASAPORTE, es sujeto"
                                            + " relacionado al informante.");
                        }
                    }
                }
    }

	private LocalDate validarFechaRegistroContable(String fecha, AyudanteMensajes mensajes) throws ParseException {
		// Bad text throws IllegalArgumentException, which validar catches together with
		// ParseException.
		final LocalDate fechaRegistroContable = DATE_TIME_FORMATTER.parseLocalDate(fecha);

				if (!esMicroEmpresa) {
					// Non-micro dates must lie inside periodoMensual. Micro dates get the
					// semestral check in validarMesesParaMicroEmpresa instead.
					if (!periodoMensual.contiene(fechaRegistroContable)) {
                        mensajes.error(
                            "La FECHA DE REGISTRO CONTABLE DEL COMPROBANTE [%s] debe pertenecer al periodo informado [%s/%s].",
                            fecha, fechaDeclaracion.getAnio(), fechaDeclaracion.getMes());
                    }
				}
        validarMesesParaMicroEmpresa(fecha, mensajes, fechaRegistroContable);
        return fechaRegistroContable;
    }

    private LocalDate validarFechaEmisionComprobanteVenta(String fecha, LocalDate fechaRegistroContable,
        AyudanteMensajes mensajes) throws ParseException {
        final LocalDate fechaEmisionComprobante = DATE_TIME_FORMATTER.parseLocalDate(fecha);

        // For a registration on 15/05/2024 this is 15/05/2023. Non-micro emissions from 15/05/2023
        // to 15/05/2024 inclusive pass, and 14/05/2023 is reported.
        final LocalDate anioAnteriorRegistroContable = fechaRegistroContable.plusYears(-1);

        if (esMicroEmpresa) {
            validarMicroEmpresa(fecha, fechaRegistroContable, mensajes, fechaEmisionComprobante, anioAnteriorRegistroContable);
        } else {
            // La emision debe estar entre un anio antes del registro contable y el propio registro
            if (fechaEmisionComprobante.compareTo(fechaRegistroContable) > 0
                || fechaEmisionComprobante.compareTo(anioAnteriorRegistroContable) < 0
            ) {
                mensajes.error(
                    "La FECHA DE EMISI\u00d3N DEL COMPROBANTE [%s] esta fuera del rango permitido, es decir,"
                        +
                        " hasta UN A\u00d1O antes de la FECHA DE REGISTRO CONTABLE [%s - %s].",
                    fecha, DATE_TIME_FORMATTER.print(anioAnteriorRegistroContable),
                    DATE_TIME_FORMATTER.print(fechaRegistroContable));
            }

            // Non-micro emissions are also reported when they come after
            // fechaSiguienteDeclaracion, even when inside the one-year window.
            if (fechaEmisionComprobante.compareTo(fechaSiguienteDeclaracion.asLocalDate()) > 0) {
                mensajes.error("La FECHA DE EMISI\u00d3N DEL COMPROBANTE [%s]"
                        + " es posterior al periodo informado [%s/%s].",
                    fecha, fechaDeclaracion.getAnio(), fechaDeclaracion.getMes());
            }
        }
        return fechaEmisionComprobante;
    }

    public void validarMontoIVA(String monto, BigDecimal baseIvaValor, String valorFecha, AyudanteMensajes mensajes) {

        // Parses the same text that validar already converted, so null or empty text has already
        // stopped the run before this point.
        final BigDecimal montoIva = nuevoBigDecimal(monto);

        if (montoIva.compareTo(baseIvaValor) > 0) {
            mensajes.error("El MONTO DE IVA reportado [%s] excede el valor de la BASE IMPONIBLE GRAVADA CON IVA DIFERENTE DE CERO [%s]",
                monto, Constantes.FORMATO_DECIMAL.format(baseIvaValor));
        } else {
            // With no IVA rate given at construction, only the amount-versus-base comparison is
            // made.
            if (porcentajeIVA == null) {
                return;
            }

            // Only a micro compra with a valid date gets a catalog rate for its registration
            // month. Otherwise the constructor rate is returned, which is non-null here. So the
            // error below arises only when the catalog has no rate for that month.
            final BigDecimal porcentajeIVAPeriodo = obtenerPorcentajeIva(valorFecha);

            if (porcentajeIVAPeriodo == null) {
                mensajes.error("La FECHA DE REGISTRO CONTABLE [%s] es incorrecta para el periodo informado [%s/%s]",
                    valorFecha,
                    fechaDeclaracion.getAnio(),
                    fechaDeclaracion.getMes());
            }
        }
    }

    public void validarMontosRetencionesIVA(UnidadInformacion compra, BigDecimal montoIva, AyudanteMensajes mensajes) {
        validadorMontosRetencionIva.validarMontosRetencionesIVA(compra, montoIva, fechaDeclaracion, mensajes);
    }

    private void validarPagoLocalExterior(UnidadInformacion compra, AyudanteMensajes mensajes) {
        // Before the ENERO_2013 period, payment location is not checked at all.
        if (!fechaDeclaracion.perteneceAlPeriodo(NormativaPeriodos.ENERO_2013)) {
            return;
        }
        ErrorDetalleAnexoValidacion mensajesPago = validacionPago.validar(compra, fechaDeclaracion, esMicroEmpresa);
        // The header error is added only when the delegate found errors, and those errors follow
        // it in order.
        if (!mensajesPago.getListaErrores().isEmpty()) {
            mensajes.error("La informaci\u00f3n de PAGO LOCAL O AL EXTERIOR de la compra tiene los siguientes problemas:");
            mensajes.errores(mensajesPago.getListaErrores());
        }
    }

    private void validarFechaEmisionComprobanteRetencion(String fcEmisionRetencion1, LocalDate fechaEmisionComprobante,
        AyudanteMensajes mensajes) throws ParseException {
        // An empty retention date is not checked here; validarFechaEmisionRetencion decides
        // whether it was required.
        if (StringUtil.isNullOrEmpty(fcEmisionRetencion1)) {
            return;
        }
        final LocalDate fechaEmisionRetencion1 = DATE_TIME_FORMATTER.parseLocalDate(fcEmisionRetencion1);

        // isBefore is strict, so a retention issued the same day as the voucher passes. Micro and
        // non-micro apply the same condition and differ only in message text.
        if (!esMicroEmpresa && fechaEmisionRetencion1.isBefore(fechaEmisionComprobante)) {
            mensajes.error(
                "La FECHA DE EMISI\u00d3N DEL COMPROBANTE DE RETENCI\u00d3N [%s]" +
                    " es anterior a la FECHA DE EMISI\u00d3N DEL COMPROBANTE DE VENTA [%s]",
                fcEmisionRetencion1, DATE_TIME_FORMATTER.print(fechaEmisionComprobante));
        }

        if (esMicroEmpresa && fechaEmisionRetencion1.isBefore(fechaEmisionComprobante)) {
            mensajes.error("La FECHA DE EMISI\u00d3N DEL COMPROBANTE DE RETENCI\u00d3N [%s]" +
                    " debe ser igual o mayor a la FECHA DE EMISI\u00d3N DEL COMPROBANTE DE VENTA [%s].",
                fcEmisionRetencion1, DATE_TIME_FORMATTER.print(fechaEmisionComprobante));

        }
    }

    private void validarDocumentoModificado(UnidadInformacion compra, String tipoComprobanteVenta,
        AyudanteMensajes mensajes) {
        // Only credit and debit notes are checked. Each of the five fields is tested on its own,
        // so one compra can collect up to five errors here, plus one for a docModificado unknown
        // to the catalog.
        if (Constantes.COMPROBANTE_NOTA_CREDITO.equals(tipoComprobanteVenta) || Constantes.COMPROBANTE_NOTA_DEBITO.equals(tipoComprobanteVenta)) {
            String valor;
            valor = (String) compra.getValorIndividual("docModificado");

            if (StringUtil.isNullOrEmpty(valor)) {
                mensajes.error("Debe especificar el TIPO DE COMPROBANTE MODIFICADO POR LA NOTA DE DEBITO O CREDITO.");
            } else {
                if (!catalogo.existeSecuencialComprobante(valor)) {
                    mensajes.error(
                        "El TIPO DE COMPROBANTE MODIFICADO POR LA NOTA DE DEBITO O CREDITO reportado [%s] no es correcto.",
                        valor);
                }
            }

            valor = (String) compra.getValorIndividual("estabModificado");

            if (StringUtil.isNullOrEmpty(valor)) {
                mensajes.error(
                    "Debe especificar el C\u00d3DIGO DEL ESTABLECIMIENTO correspondiente al documento modificado.");
            }

            valor = (String) compra.getValorIndividual("ptoEmiModificado");

            if (StringUtil.isNullOrEmpty(valor)) {
                mensajes.error("Debe especificar el C\u00d3DIGO DEL PUNTO DE EMISI\u00d3N correspondiente al documento modificado.");
            }

            valor = (String) compra.getValorIndividual("secModificado");

            if (StringUtil.isNullOrEmpty(valor)) {
                mensajes.error("Debe especificar el NUMERO SECUENCIAL correspondiente al documento modificado.");
            }

            valor = (String) compra.getValorIndividual("autModificado");

            if (StringUtil.isNullOrEmpty(valor)) {
                mensajes.error("Debe especificar el NUMERO DE AUTORIZACION correspondiente al documento modificado.");
            }
        }
    }

    private void validarFormasPago(BigDecimal sumaMontos, List<UnidadInformacion> formasPago,
        AyudanteMensajes mensajes, String tipoComprobante) {
        // Constantes.MIL by default, Constantes.QUINIENTOS from Constantes.ANIO_2024 on.
        final BigDecimal limiteFormasPago = obtenerLimiteFormasPago(fechaDeclaracion);
        // Before ENERO_2013, or at or below the limit, forms are never required. obtenerMensaje
        // may only add warnings.
        if (!fechaDeclaracion.perteneceAlPeriodo(NormativaPeriodos.ENERO_2013)
            || sumaMontos.compareTo(limiteFormasPago) <= 0) {
            obtenerMensaje(sumaMontos, formasPago, mensajes, limiteFormasPago);
            return;
        }

        // Above the limit, a COMPROBANTE_NOTA_CREDITO voucher never requires forms and only warns
        // when some were sent.
        if (Constantes.COMPROBANTE_NOTA_CREDITO.equals(tipoComprobante)) {
            if (formasPago != null && !formasPago.isEmpty()) {
                mensajes.advertenciaLista("formasDePago",
                    "Se han reportado FORMAS DE PAGO a pesar que no es necesario cuando el COMPROBANTE es" +
                        " NOTA DE CREDITO (04) o NOTA DE DEBITO (05).");
            }

            return;
        }

        if (formasPago != null && !formasPago.isEmpty()) {

            // Each form is checked against the catalog at the declaration date, and every unknown
            // one gets its own error.
            for (UnidadInformacion formaPago : formasPago) {
                final String valor = (String) formaPago.getValorIndividual("formaPago");
                if (!catalogo.existeFormaPago(valor, fechaDeclaracion.asLocalDate().toDate())) {
                    mensajes.error("La FORMA DE PAGO reportada [%s] no es un valor permitido.", valor);
                }


            }
        } else {
            // Above the limit with no forms at all, one error quotes the limit in force.
            mensajes.error(
                "No ha reportado las FORMAS DE PAGO utilizadas, aun cuando la suma de las BASES IMPONIBLES y" +
                    " los MONTOS de IVA e ICE exceden los USD. " + limiteFormasPago.toString());
        }
    }

    public void validarReembolsos(String tipoComprobanteVenta, String codigoSustento, BigDecimal sumaBases,
		List<UnidadInformacion> reembolsos, LocalDate fechaEmisionComprobante, AyudanteMensajes mensajes,
		String compVenta, BigDecimal totalSumaBasesImponibles) {

        // After the ENERO_2013 check, each compra matches exactly one of these four flags. The
        // delegate at the end is therefore reached only for a reimbursement voucher type with a
        // non-empty list.
        final boolean esPeriodoDesdeMarzo2015 = fechaDeclaracion.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015);
        final boolean esPeriodoDesdeMarzo2015ConComprobantesDeReembolso = esPeriodoDesdeMarzo2015 &&
            Constantes.COMPROBANTES_REEMBOLSO_DESDE_MARZO_2015.contains(tipoComprobanteVenta);
        final boolean esPeriodoDesdeMarzo2015SinComprobantesDeReembolso = esPeriodoDesdeMarzo2015 &&
            !Constantes.COMPROBANTES_REEMBOLSO_DESDE_MARZO_2015.contains(tipoComprobanteVenta);
        final boolean esPeriodoPrevioAMarzoYNoEsComprobanteDeReembolsos = !esPeriodoDesdeMarzo2015 && !Constantes.COMPROBANTE_VENTA_EMITIDO_REEMBOLSO.equals(tipoComprobanteVenta);
        final boolean esPeriodoPrevioAMarzoYEsComprobanteDeReembolsos = !esPeriodoDesdeMarzo2015 && Constantes.COMPROBANTE_VENTA_EMITIDO_REEMBOLSO.equals(tipoComprobanteVenta);

        // Before ENERO_2013 any non-empty reimbursement list is an error and nothing else is
        // checked.
        if (!fechaDeclaracion.perteneceAlPeriodo(NormativaPeriodos.ENERO_2013)) {
            if (reembolsos != null && !reembolsos.isEmpty()) {
                mensajes.error("Ha reportado informaci\u00f3n de REEMBOLSOS para el PERIODO [%s/%s]."
                                + " Esta informaci\u00f3n debe reportarse a partir del PERIODO [2013/01].",
                    fechaDeclaracion.getAnio(), fechaDeclaracion.getMes());
            }

            return;
        }
        if (esPeriodoPrevioAMarzoYNoEsComprobanteDeReembolsos || esPeriodoDesdeMarzo2015SinComprobantesDeReembolso) {
            // Any non-null list, even an empty one, gives this error. The reported total must also
            // be exactly zero.
            if(reembolsos !=null) {
                mensajes.error("Ha reportado informaci\u00f3n de REEMBOLSOS para un COMPROBANTE de tipo [%s]."
                    + " El COMPROBANTE debe ser de TIPO [COMPROBANTE DE VENTA EMITIDO POR REEMBOLSO - 41,47 o 48] para reportar esta informacion.", tipoComprobanteVenta);
            }
            if(totalSumaBasesImponibles.compareTo(BigDecimal.ZERO) != 0) {
                mensajes.error("No debe reportar un total de bases imponibles reembolsos mayor a cero"
                    + " cuando no tiene REEMBOLSOS", "totbasesImpReemb");
            }
            return;
        }
        if (esPeriodoPrevioAMarzoYEsComprobanteDeReembolsos || esPeriodoDesdeMarzo2015ConComprobantesDeReembolso) {
            // A missing list is only a warning for the SUSTENTO_GASTOS_VIAJE sustento and an error
            // for every other sustento. Either way the delegate is skipped.
            if(reembolsos == null || reembolsos.isEmpty()) {
                if (Constantes.SUSTENTO_GASTOS_VIAJE.equals(codigoSustento)) {
                    mensajes.advertenciaLista("tipoComprobante",
                        "No ha reportado los REEMBOLSOS efectuados, a pesar que el comprobante informado es COMPROBANTE "
                            + "DE VENTA EMITIDO POR REEMBOLSO");
                } else {
                    mensajes.error(
                        "No ha reportado los REEMBOLSOS efectuados, a pesar que el comprobante informado es COMPROBANTE "
                            + "DE VENTA EMITIDO POR REEMBOLSO.");
                }
                return;
            }
        }
        validacionReembolso.validarReembolsos(reembolsos, sumaBases, mensajes, fechaEmisionComprobante, compVenta,
			codigoSustento, totalSumaBasesImponibles, fechaDeclaracion);
    }

    private void procesarMensajes(
		AyudanteMensajes mensajes,
		ContextoErrores ctxErrores,
		String codigoSustento,
		String idProveedor,
		String tipoComprobante,
		String establecimiento,
		String puntoEmision,
		String secuencial
	)
            throws ExcepcionErroresExcedidos {

		// Errors become one detail entry whose header names the compra by sustento, provider, type
		// and number.
		if(mensajes.hayErrores()){
			ctxErrores.addErrorDetalleAnexoValidacion(
				mensajes.getContenedorMensajes(),
				String.format(
					"%n--> EL DETALLE DE COMPRA CON SUSTENTO TRIBUTARIO [%s], AL PROVEEDOR [%s],"
					+ " CON COMPROBANTE TIPO [%s], ESTABLECIMIENTO [%s], PUNTO EMISION [%s], NUM. COMPROBANTE DE VENTA [%s] PRESENTA LOS SIGUIENTES ERRORES:",
					codigoSustento, idProveedor, tipoComprobante, establecimiento, puntoEmision, secuencial
				)
			);
		}

		// Warnings are added independently of errors: a header WarningValidacion, then the
		// compra's own accumulated warnings appended to the context list.
		if (mensajes.hayAdvertenciasLista()) {
			ctxErrores.addAdvertenciaLista(
				new WarningValidacion(
					String.format(
						"%n--> EL DETALLE DE COMPRA CON SUSTENTO TRIBUTARIO [%s], AL PROVEEDOR [%s],"
								+ " CON COMPROBANTE TIPO [%s], ESTABLECIMIENTO [%s], PUNTO EMISION [%s], NUM. COMPROBANTE DE VENTA [%s] PRESENTA LAS SIGUIENTES ADVERTENCIAS:",
						codigoSustento, idProveedor, tipoComprobante, establecimiento, puntoEmision, secuencial
					),
					ErrorValidacion.Severidad.WARN,
					"AdvCompras"
				)
			);
			ctxErrores.getListaWarningsAcumulados().addAll(mensajes.getContenedorMensajes().getListaWarningsAcumulados());
        }
    }

    private void validacionNormal(String codigoSustento, String tipoComprobanteVenta, AyudanteMensajes mensajes, LocalDate fechaLocalVigencia) {
        // End 31/03/2020 with declaration 2020/05 is the same year with 3 < 5, so an error. End in
        // 2019 with declaration 2020 gets the year message. End 2020/05 or later passes.
        if (fechaLocalVigencia.getYear() == fechaDeclaracion.getAnio()
            && fechaLocalVigencia.getMonthOfYear() < fechaDeclaracion.getMes()) {
            mensajes.error("El C\u00d3DIGO DE SUSTENTO TRIBUTARIO reportado [%s] no est\u00e1 vigente para COMPRAS con comprobantes de TIPO [%s], su vigencia es hasta"
                + " [%s/%s].", codigoSustento, tipoComprobanteVenta,
                fechaLocalVigencia.getYear(), fechaLocalVigencia.getMonthOfYear());
        } else if (fechaLocalVigencia.getYear() < fechaDeclaracion.getAnio()) {
            mensajes.error("El C\u00d3DIGO DE SUSTENTO TRIBUTARIO reportado [%s] no est\u00e1 vigente para COMPRAS con comprobantes de TIPO [%s], su vigencia es hasta"
                + " el a\u00f1o [%s].", codigoSustento, tipoComprobanteVenta,
                fechaLocalVigencia.getYear());
        }
    }

    private void validacionMicro(String codigoSustento, String tipoComprobanteVenta, AyudanteMensajes mensajes, Date fechaVigencia, Date fechaRegistroContable) {
        final LocalDate fechaLocalVigencia = LocalDate.fromDateFields(fechaVigencia);
		// Without a readable record date only the year is checked.
		int comparacion = fechaRegistroContable == null ? 1 : fechaVigencia.compareTo(fechaRegistroContable);
        // An end date on or before the registration date is an error. End 31/12/2023 with
        // registration 15/01/2024 gives a negative compareTo and an error.
        if (comparacion <= 0) {
            mensajes.error("El C\u00d3DIGO DE SUSTENTO TRIBUTARIO reportado [%s] no est\u00e1 vigente para COMPRAS con comprobantes de TIPO [%s], su vigencia es hasta"
                + " [%s/%s].", codigoSustento, tipoComprobanteVenta,
                fechaLocalVigencia.getYear(), fechaLocalVigencia.getMonthOfYear());
        } else if (fechaLocalVigencia.getYear() < fechaDeclaracion.getAnio()) {
            mensajes.error("El C\u00d3DIGO DE SUSTENTO TRIBUTARIO reportado [%s] no est\u00e1 vigente para COMPRAS con comprobantes de TIPO [%s], su vigencia es hasta"
                + " el a\u00f1o [%s].", codigoSustento, tipoComprobanteVenta,
                fechaLocalVigencia.getYear());
        }
    }

    private void validarMesesParaMicroEmpresa(String fecha, AyudanteMensajes mensajes, LocalDate fechaRegistroContable) {
        // Only applies to microenterprises; non-micro compras were already checked against
        // periodoMensual.
        if (esMicroEmpresa && validarFechaAnioMes(fechaRegistroContable)) {
            mensajes.error("La FECHA DE REGISTRO CONTABLE DEL COMPROBANTE [%s] debe pertenecer" +
                    " al periodo informado [%s/%s] para regimen de microempresas.",
                fecha, fechaDeclaracion.getAnio(), fechaDeclaracion.getMes());
        }
    }

    private void validarMicroEmpresa(String fecha, LocalDate fechaRegistroContable, AyudanteMensajes mensajes,
                                     LocalDate fechaEmisionComprobante, LocalDate anioAnteriorRegistroContable) {
		// For micro, this only reports an emission later than the registration date.
		if (fechaEmisionComprobante.compareTo(fechaRegistroContable) > 0) {
    		mensajes.error("La FECHA DE EMISI\u00d3N DEL COMPROBANTE [%s] esta fuera del rango permitido, es decir, hasta UN A\u00d1O"
                            + " antes de la FECHA DE REGISTRO CONTABLE [%s - %s].", fecha,
                    DATE_TIME_FORMATTER.print(anioAnteriorRegistroContable),
                    DATE_TIME_FORMATTER.print(fechaRegistroContable));
        }

		// Emission 20/07/2024 becomes 01/07/2024 before being compared with
		// fechaDeclaracion.asLocalDate(), so the day of the month does not matter here.
		LocalDate fechaEmisionComprobanteAjustada = fechaEmisionComprobante.withDayOfMonth(1);
		if (fechaEmisionComprobanteAjustada.compareTo(fechaDeclaracion.asLocalDate()) > 0) {
            mensajes.error("La FECHA DE EMISI\u00d3N DEL COMPROBANTE [%s] es posterior al periodo informado [%s/%s]", fecha,
                    fechaDeclaracion.getAnio(),
                    fechaDeclaracion.getMes());
        }
    }

    // Semestral: el anexo de junio cubre enero-junio y el de diciembre cubre julio-diciembre del mismo anio
    private boolean validarFechaAnioMes(LocalDate fechaRegistroContable) {
        // With annex month 6, a registration in August of the same year is an error. With month
        // 12, one in March is an error. Any other year is an error. For any other annex month only
        // the year is tested.
        boolean esError = false;
        final int mesAnexo = fechaDeclaracion.getMes();
        final int mesContable = fechaRegistroContable.getMonthOfYear();

        if (fechaRegistroContable.getYear() == fechaDeclaracion.getAnio()) {
            if(mesAnexo == 6 && mesContable > 6) {
                esError = true;
            }
            if(mesAnexo == 12 && mesContable <= 6) {
                esError = true;
            }
        } else {
            esError = true;
        }
        return esError;
    }

	private BigDecimal obtenerPorcentajeIva(String valorFecha) {

		BigDecimal porcentajeIVAPeriodo;
		// fechaValida guards the Joda parse below. When reached from validar, this text already
		// passed Joda in validarFechaRegistroContable.
		if (esMicroEmpresa && fechaValida(valorFecha)) {
			final LocalDate fechaRegistroContable = DATE_TIME_FORMATTER.parseLocalDate(valorFecha);
			porcentajeIVAPeriodo = UtilCatalogos.crearInstancia().obtenerPorcentajeIVA(fechaRegistroContable.getYear(),
				fechaRegistroContable.getMonthOfYear());
		} else {
			porcentajeIVAPeriodo = porcentajeIVA;
		}
		return porcentajeIVAPeriodo;
	}

    private boolean fechaValida(String valorFecha) {
        boolean esValida;
        try {
            // SimpleDateFormat is not thread-safe, hence one per call. Non-lenient mode rejects
            // values such as 31/02/2024 instead of rolling them over.
            final SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy");
            formatoFecha.setLenient(false);
            formatoFecha.parse(valorFecha);
            esValida = true;
        } catch (ParseException e) {
            esValida = false;
        }
        return esValida;
    }

	private void validarSustento12(
		String codigoSustento,
		String tipoComprobanteVenta,
		String codigoTipoIDProveedor,
		AyudanteMensajes mensajes,
		ItemSecuencialSustentoValidacion secuenSustVal
	){
		// Only rows for cedula or passport transactions with sustento code 12 get a start-date
		// check; any other code passes without one.
		if (validarTipoIdentificacion(secuenSustVal)) {
			if (SUSTENTO_TRIBUTARIO_12.equalsIgnoreCase(secuenSustVal.getCodigoSustentoTributario())) {
				final ItemSecuencialComprobanteValidacion comprobante = catalogo.obtenerTipoComprobante(
					codigoTipoIDProveedor, tipoComprobanteVenta, Constantes.TX_COMPRAS);

				// The start date comes from the voucher type's fechaDesde, not from the sustento
				// row.
				final LocalDate fechaVigencia = LocalDate.fromDateFields(comprobante.getFechaDesde());

				validarSustento(codigoSustento, tipoComprobanteVenta, mensajes, fechaVigencia);
            }
        }

    }

    private boolean validarTipoIdentificacion(ItemSecuencialSustentoValidacion secuenSustVal) {
        return SEC_TRANSACCION_CEDULA.equalsIgnoreCase(secuenSustVal.getCodigoSecuencialTransaccion())
            || SEC_TRANSACCION_PASAPORTE.equalsIgnoreCase(secuenSustVal.getCodigoSecuencialTransaccion());
    }

    private void validarSustento(String codigoSustento, String tipoComprobanteVenta, AyudanteMensajes mensajes,
        LocalDate fechaLocalVigencia) {
        // Start 2016/06 with declaration 2016/04 is the same year with 4 < 6, so an error. Any
        // declaration in another year passes this check.
        if (fechaLocalVigencia.getYear() == fechaDeclaracion.getAnio()
            && fechaDeclaracion.getMes() < fechaLocalVigencia.getMonthOfYear()) {
            mensajes.error(MSG_SUSTENTO_NO_VIGENTE_DESDE +
                    " [%s/%s].",
                codigoSustento,
                tipoComprobanteVenta,
                fechaLocalVigencia.getYear(),
                fechaLocalVigencia.getMonthOfYear());
        }
    }
    private BigDecimal obtenerLimiteFormasPago(FechaAnexo pFechaDeclaracion) {
        BigDecimal valor = Constantes.MIL;

        if (pFechaDeclaracion.getAnio() >= Constantes.ANIO_2024) {
            valor = Constantes.QUINIENTOS;
        }

        return valor;
    }
    private void obtenerMensaje(BigDecimal sumaMontos, List<UnidadInformacion> formasPago, AyudanteMensajes mensajes, BigDecimal limiteFormasPago) {
        // When forms were reported, exactly one of the two warnings is added, chosen by
        // esValidoValorFechaFP. A null or empty list adds none.
        if (formasPago != null && !formasPago.isEmpty()
            && esValidoValorFechaFP(fechaDeclaracion, sumaMontos, limiteFormasPago)
        ) {
            mensajes.advertenciaLista("formasDePago",
                "Se han reportado FORMAS DE PAGO a pesar que el PERIODO reportado [%s/%s] es anterior"
                    + " a 2013/01 y/o la SUMA DE BASES IMPONIBLES [%s] es menor o igual a " + limiteFormasPago.toString(),
                fechaDeclaracion.getAnio(), fechaDeclaracion.getMes(), Constantes.FORMATO_DECIMAL.format(sumaMontos));
        }
        if (formasPago != null && !formasPago.isEmpty()
            && !esValidoValorFechaFP(fechaDeclaracion, sumaMontos, limiteFormasPago)
        ) {
            mensajes.advertenciaLista("formasDePago",
                "Se han reportado FORMAS DE PAGO que no que corresponde al PERIODO reportado [%s/%s], por la SUMA DE BASES IMPONIBLES [%s] no corresponde al valor de Formas de Pago de [%s] ",
                fechaDeclaracion.getAnio(), fechaDeclaracion.getMes(), Constantes.FORMATO_DECIMAL.format(sumaMontos), limiteFormasPago.toString());
        }
    }
    private boolean esValidoValorFechaFP(FechaAnexo pFechaDeclaracion, BigDecimal sumaMontos, BigDecimal limiteFormasPago) {
        boolean esValido = false;

        // All three must hold: a year of at least ANIO_2024, a sum at or above the limit, and a
        // limit equal to Constantes.MIL.
        if ((pFechaDeclaracion.getAnio() >= Constantes.ANIO_2024) && sumaMontos.compareTo(limiteFormasPago) >= 0
            && limiteFormasPago.compareTo(Constantes.MIL) == 0) {
            esValido = true;
        }
        return esValido;
    }


}
