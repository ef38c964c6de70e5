/*
 * Validates the financial-return details of one annex for a fixed year, month and micro-enterprise
 * flag. validarRendFinancieros walks each detail and checks the retained party's type and id
 * against the catalog, and the related-party flag when the period falls under MARZO_2015. It then
 * checks each retention's emission date, withholding codes, deposit, percentage and computed
 * amount, and its payment information. Messages for one detail collect in an AyudanteMensajes and
 * are moved into the shared ContextoErrores under a header naming the retained type and id. A
 * fresh helper then takes over, so each detail is reported on its own.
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
import ec.gob.sri.anexo.catalogo.modelo.ItemConceptosRetencionValidacion;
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
 * Valida los rendimientos financieros.
 */
public class ValidacionRendFinancieros{

	/**
	 * Compared with the result of compareTo, where 0 means the two amounts are numerically equal.
	 */
	private static final int ZERO = 0;
	private final static Logger logger = Logger
			.getLogger(ValidacionRendFinancieros.class);
	/**
	 * Created once per instance and reused for every payment detail of every retention.
	 */
	private final ValidacionPagoLocalExterior validacionPago;
	/**
	 * Built from the same anio and mes as fechaAnexo; this copy drives the period checks and the
	 * catalog lookups.
	 */
	private final FechaAnexo fechaInicioPeriodo;
	private final int anio;
	private final int mes;

	/**
	 * Passed to TipoRetenidoRendimientoFinancieroValidador when the related party is validated.
	 */
	private final FechaAnexo fechaAnexo;

	private final long secuencialAnexo;
	/**
	 * Accepts day/month/year text such as "05/03/2015"; any other layout makes parseLocalDate
	 * throw, and validaFechaEmision reports that.
	 */
	private final static DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat
			.forPattern("dd/MM/yyyy");

	/**
	 * Changes several checks: the SI/NO flag sent to the catalog lookup, skipping the
	 * emission-before-period rule, enabling the emission-date check against the concept's
	 * validity, and the flag sent to the payment validator.
	 */
	private final boolean esMicroEmpresa;

	/**
	 *
	 * @param anio
	 *            valor de anio de la declaracion
	 * @param mes
	 *            valor de mes de la declaracion
	 * @param secuencialAnexo
	 * @param esMicroEmpresa
	 */
	public ValidacionRendFinancieros(int anio, int mes, long secuencialAnexo,
			boolean esMicroEmpresa) {
		this.anio = anio;
		this.mes = mes;
		this.fechaAnexo = new FechaAnexo(anio, mes);
		this.secuencialAnexo = secuencialAnexo;
		this.validacionPago = new ValidacionPagoLocalExterior();
		this.fechaInicioPeriodo = new FechaAnexo(anio, mes);
		this.esMicroEmpresa = esMicroEmpresa;
	}

	/**
	 * Valida los rendimientos financieros.
	 *
	 * @param ctxErrores
	 * @param detallesRendFinancieros
	 * @throws ExcepcionErroresExcedidos
	 */
	public void validarRendFinancieros(final ContextoErrores ctxErrores,
			List<UnidadInformacion> detallesRendFinancieros)
			throws ExcepcionErroresExcedidos {
		// One helper per detail; it is replaced after its messages are moved into ctxErrores.
		AyudanteMensajes resumenErr = this.getAyudante();
		try {
			// A null or empty list validates nothing and adds no message.
			if (detallesRendFinancieros != null && !detallesRendFinancieros.isEmpty()) {
				for (UnidadInformacion unidadRenFin : detallesRendFinancieros) {
					this.validarRetenido(unidadRenFin, resumenErr);
					if (this.fechaInicioPeriodo.perteneceAlPeriodo(
							NormativaPeriodos.MARZO_2015)) {
						this.validarParteRelacionadarRendimientoFinanciero(
								unidadRenFin, resumenErr, this.esMicroEmpresa);
					}
					this.validarConceptoRetencion(unidadRenFin, resumenErr);
					// Warnings get their own header and are copied into the context; the helper is
					// kept only when it also holds errors, so those errors are still reported
					// below.
					if (resumenErr.hayAdvertenciasLista()) {
						ctxErrores.addAdvertenciaLista(
								this.getWarning(unidadRenFin));
						ctxErrores.getListaWarningsAcumulados().addAll(
								resumenErr.getContenedorMensajes()
										.getListaWarningsAcumulados());
						resumenErr = resumenErr.hayErrores()
								? resumenErr
								: this.getAyudante();
					}
					// An ExcepcionErroresExcedidos raised anywhere in this loop is caught below,
					// logged with secuencialAnexo and rethrown, which stops the remaining details.
					if (resumenErr.hayErrores()) {
						ctxErrores.addErrorDetalleAnexoValidacion(
								resumenErr.getContenedorMensajes(),
								String.format(
										"--> EL DETALLE DEL RENDIMIENTO "
												+ "FINANCIERO DEL SUJETO RETENIDO TIPO [%s] "
												+ "E IDENTIFICACIóN [%s] "
												+ "PRESENTA LOS SIGUIENTES ERRORES:",
										unidadRenFin.getDatosIndividuales()
												.get("retenido"),
										unidadRenFin.getDatosIndividuales()
												.get("idRetenido")));
						// Genero un nuevo ayudante para eliminar el acumulado
						// de errores, para validar cada detalle
						resumenErr = this.getAyudante();
					}
				}
			}
			resumenErr = null;
		} catch (ExcepcionErroresExcedidos ex) {
			this.logger.error("validarRendFinancieros() --> Errores "
					+ "excedidos del anexo::" + this.secuencialAnexo, ex);
			throw ex;
		} catch (IllegalFieldValueException e) {
			// An invalid date field ends the loop; the message goes into the current helper under
			// the "FECHA INVALIDA EN COMPRAS" header, and later details are not validated.
			resumenErr.error(e.getMessage());
			ctxErrores.addErrorDetalleAnexoValidacion(
					resumenErr.getContenedorMensajes(),
					"FECHA INVALIDA EN COMPRAS");
		} catch (Exception ex) {
			// Any other failure, such as a non-numeric or missing amount reaching getBigDecimal,
			// is logged and wrapped in ValidacionATSRuntimeException, which aborts the whole
			// validation.
			this.logger.error("validarRendFinancieros() --> "
					+ "Error al validar los detalles de Rendimientos "
					+ "Financieros del anexo::" + this.secuencialAnexo, ex);
			throw new ValidacionATSRuntimeException("Error al validar los "
					+ "detalles de Rendimientos Financieros del Anexo:"
					+ this.secuencialAnexo + ", Mensage Error:"
					+ ex.getMessage(), ex);
		}
	}

	/**
	 * Valida los conceptos y montos de retencion
	 *
	 * @param unidadRenFin
	 * @param resumenErr
	 * @throws ExcepcionErroresExcedidos
	 * @throws GetObjetoException
	 * @throws ParseException
	 */
	public void validarConceptoRetencion(UnidadInformacion unidadRenFin,
			AyudanteMensajes resumenErr) throws ExcepcionErroresExcedidos,
			GetObjetoException, ParseException {
		String cod = null;

		List<UnidadInformacion> listaDetallesRete = unidadRenFin
				.getListaDatos("retenciones");

		// A detail without a "retenciones" list gets no retention checks and no error.
		if (listaDetallesRete != null) {
			// Validación archivo de Rendimientos Financieros Nivel de
			// Retenciones.
			for (UnidadInformacion detalleRetencion : listaDetallesRete) {

				// Validacion campo FechaEmiRet
				LocalDate dFecha = this.validaFechaEmision(resumenErr,
						detalleRetencion);

				// Obtenemos el nodo airRend
				List<UnidadInformacion> listaDetallesAirRend = detalleRetencion
						.getListaDatos("airRend");
				// respuesta stays false unless the code passes every catalog and period rule; only
				// then is the withheld amount checked.
				cod = null;
				boolean respuesta = false;
				// Verifico que el Código de Retención en la Tabla concepto de
				// retenciones.
				for (UnidadInformacion detalleAirRend : listaDetallesAirRend) {
					cod = (String) detalleAirRend.getDatosIndividuales()
							.get("codRetAir");
					ItemConceptosRetencionValidacion itemCR = null;
					respuesta = false;

					// These two codes are rejected without a catalog lookup; respuesta stays
					// false, but the deposit check below still runs.
					if (cod.equals(Constantes.RET_REND_DEPOSITO_CTA_AHO)
							|| cod.equals(Constantes.RET_REND_DEPOSITO_CTA_EXE)) {
						resumenErr.error("El código 323B2 y 323C no son "
								+ "sujetos de retención, solo se "
								+ "reportarán los depósitos y "
								+ "rendimientos en los campos Ahorro "
								+ "Personas Naturales y/o Cuentas Exentas.");
					} else {
						// The catalog is queried with the period's month and year as strings and
						// SI or NO for the micro-enterprise variant.
						String esMicro = (this.esMicroEmpresa) ? Constantes.SI
								: Constantes.NO;
						// se obtiene la info del concepto deretención con esta
						// primera validación se verifica que el código está
						// vigente sino
						// valida q no esta vigente.
						itemCR = UtilCatalogos.crearInstancia()
								.obtenerRetencion(cod,
										String.valueOf(
												this.fechaInicioPeriodo.getMes()),
										String.valueOf(this.fechaInicioPeriodo
												.getAnio()),
										esMicro);
						// null means the catalog has no concept for this code, period and flag.
						if (itemCR == null) {
							resumenErr.error("El CÓDIGO DE RETENCIÓN [%s] "
									+ "es inválido.", cod);
						} else {
							// Matches a numeroCampo that starts with 323, 324 or 505; for example
							// "323A" matches and "332" does not.
							String regexMarzo2015 = "^(323|324|505).*$";

							// Runs before the validity check, so one code can collect both errors.
							this.validarFechaEmisionParaMicroEmpresas(itemCR,
									cod, dFecha, resumenErr);

							// Concepts with those prefixes skip the date-range check; any other
							// concept must cover the period date, or it is reported as not in
							// force and respuesta stays false.
							if (!itemCR.getNumeroCampo().matches(regexMarzo2015)
									&& !ValidacionesComunes.fechaEnPeriodo(this.fechaInicioPeriodo.asLocalDate().toDate(),
											itemCR.getFechaInicio(),
											itemCR.getFechaFin())) {
								resumenErr.error("El CÓDIGO DE RETENCIÓN [%s] "
										+ "NO ESTÁ VIGENTE EN EL PERIODO "
										+ "DECLARADO", cod);
							} else {
								// For codes still accepted, the period-specific prefix rule in
								// validarCodigoRetencion decides whether the amount is checked.
								respuesta = this.validarCodigoRetencion(
										resumenErr, cod, itemCR, regexMarzo2015);
							}
						}
					}
					// Validación Base Imponible para la Retencion en la Fuente
					// por
					// Impuesto a la Renta.
					String baseImpAir = (String) detalleAirRend
							.getDatosIndividuales().get("baseImpAir");
					// The base is parsed and the deposit compared even when the code was rejected.
					BigDecimal bdBaseImpAir = this.validarDeposito(resumenErr,
							baseImpAir, detalleAirRend);

					if (respuesta) {
						String valRetAir = (String) detalleAirRend
								.getDatosIndividuales()
								.get("valRetAir");
						BigDecimal bdValRetAir = this.getBigDecimal(valRetAir);
						BigDecimal porcentajeAir = null;
						// A free-percentage concept takes the declared porcentajeAir as it is; any
						// other concept is compared against the catalog rate.
						if (Constantes.MARCA_PORCENTAJE_AIR_LIBRE.equalsIgnoreCase(itemCR.getMarcaPorcentajeLibre())) {
							porcentajeAir = this.getBigDecimal((String) detalleAirRend
									.getDatosIndividuales()
									.get("porcentajeAir"));
						} else {
							// Verifico que el % en la fuente sea correcto con lo que
							// informa la
							// tabla.
							porcentajeAir = this.validarPorcentajeRetencion(
									resumenErr, cod, detalleAirRend, itemCR);
						}
						// validación de cálculo del Valor de Retención
						BigDecimal bdProducto = bdBaseImpAir
								.multiply(porcentajeAir.multiply(
										Constantes.CENTESIMA))
								.setScale(
										2,
										BigDecimal.ROUND_HALF_UP);
						// The declared amount is accepted when RangosNumericos.valorEnRango finds
						// it within Constantes.CINCO of the expected product.
						if (!RangosNumericos.valorEnRango(bdValRetAir,
								bdProducto, Constantes.CINCO)) {

							resumenErr.error("Para El CÓDIGO DE RETENCIÓN "
									+ "[%s], el MONTO DE RETENCIÓN DE RENTA "
									+ "[%s] es diferente al producto de la "
									+ "multiplicacion entre la BASE "
									+ "IMPONIBLE RENTA [%s] y el "
									+ "PORCENTAJE DE RETENCIÓN EN LA FUENTE "
									+ "[%s].", cod, valRetAir, baseImpAir,
									porcentajeAir);
						}
					}
				}
				// Payment information is checked once per retention, after all of its airRend
				// rows.
				this.validarPagosExterior(unidadRenFin, resumenErr,
						detalleRetencion);
			}
		}
	}

	private void validarPagosExterior(UnidadInformacion unidadRenFin,
			AyudanteMensajes resumenErr, UnidadInformacion detalleRetencion) {
		// Payment information is only required and checked for periods under MARZO_2015.
		if (this.fechaInicioPeriodo
				.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015)) {
			List<UnidadInformacion> detallesValor = detalleRetencion
					.getListaDatos("pagoExterior");
			this.validarPagos(detallesValor,
					(String) unidadRenFin.getDatosIndividuales()
							.get("idRetenido"),
					resumenErr);
		}
	}

	private BigDecimal validarPorcentajeRetencion(AyudanteMensajes resumenErr,
			String cod, UnidadInformacion detalleAirRend,
			ItemConceptosRetencionValidacion itemCR) {
		BigDecimal porcentajeAir = null;

		// compareTo ignores scale, so a catalog rate of "2" and a declared "2.00" count as equal.
		porcentajeAir = this
				.getBigDecimal(String.valueOf(itemCR.getPorcentaje()));
		BigDecimal porcentaje = this.getBigDecimal((String) detalleAirRend
				.getDatosIndividuales().get("porcentajeAir"));

		boolean porcentajeValido = porcentaje.compareTo(porcentajeAir) == ZERO;

		if (!porcentajeValido) {
			resumenErr.error(
					"Para El CÓDIGO RETENCIÓN  [%s] El PORCENTAJE DE "
							+ "RETENCIÓN EN LA FUENTE DE IMPUESTO A LA "
							+ "RENTA reportado [%s]  no es el esperado para el "
							+ "periodo declarado [%s], [%s/%s].",
					cod, porcentaje, porcentajeAir, this.anio, this.mes);
		}

		// Returns the catalog rate even on a mismatch, so the amount check uses the expected rate
		// rather than the declared one.
		return porcentajeAir;
	}

	private BigDecimal validarDeposito(AyudanteMensajes resumenErr,
			String baseImpAir, UnidadInformacion detalleAirRend) {
		String deposito = (String) detalleAirRend.getDatosIndividuales()
				.get("deposito");
		BigDecimal bdBaseImpAir = this.getBigDecimal(baseImpAir);

		// Equality passes; a deposit of 500 against a base of 600 is reported. A missing deposit
		// fails in getBigDecimal.
		if ((this.getBigDecimal(deposito)).compareTo(bdBaseImpAir) < 0) {
			resumenErr.error(
					"El TOTAL DEPOSITO [%s] debe ser mayor o igual a la "
							+ "BASE IMPONIBLE RENTA [%s].", deposito,
					baseImpAir);
		}
		return bdBaseImpAir;
	}

	private void validarRetenido(UnidadInformacion unidadRenFin,
			AyudanteMensajes resumenErr) throws ExcepcionErroresExcedidos {
		String codigoRetenido = (String) unidadRenFin.getDatosIndividuales()
				.get("retenido");

		// Verifico que este siendo reportado anexo de Rendimientos
		// Financieros con datos válidos.
		SecuencialesTransacciones infoTransaccion = UtilCatalogos.crearInstancia()
				.obtenerInfoTransaccion(codigoRetenido, Constantes.TX_RENDIMIENTOS_FINANCIEROS);

		if (infoTransaccion == null) {
			resumenErr.error("El CÓDIGO DEL RETENIDO [%s] en Rendimientos "
					+ "Financieros no es válido, no corresponde a los "
					+ "definidos en las tablas.", codigoRetenido);

		} else {
			String idRetenido = (String) unidadRenFin.getDatosIndividuales()
					.get("idRetenido");
			// The first character of the catalog's identification code selects the id format that
			// ValidacionesGlobales checks.
			if (!ValidacionesGlobales.validaIdentificacion(
					infoTransaccion.getCodigoIdentificacion().charAt(0),
					idRetenido)) {
				resumenErr.error("El ID RETENIDO [%s] no es válido para el "
						+ "TIPO [%s].", idRetenido,
						infoTransaccion.getCodigoIdentificacion());
			}
		}
	}


	private void validarParteRelacionada(UnidadInformacion unidadRenFin,
			AyudanteMensajes resumenErr) {
		// Types 12, 13 and 14 require a non-empty parteRelFid, whose content is then checked as a
		// SI/NO value.
		if (unidadRenFin.getDatosIndividuales().get("parteRelFid") != null
				&& !((String) unidadRenFin.getDatosIndividuales()
						.get("parteRelFid")).equals("")) {
			this.validarSiNo((String) unidadRenFin.getDatosIndividuales()
					.get("parteRelFid"), resumenErr,
					"parteRelFid");
		} else {
			resumenErr.error("El Valor de [%s] debe ser ingresado.",
					"parteRelFid");
		}
	}

	/**
	 * Valida la información de pago local o al exterior de una retención.
	 *
	 * @param detallesValor
	 * @param idRetenido
	 * @param mensajes
	 */
	public void validarPagos(final List<UnidadInformacion> detallesValor,
			final String idRetenido, final AyudanteMensajes mensajes) {

		// A null list is reported as required for the period; an empty list passes without error.
		if (detallesValor == null) {
			mensajes.error("No se ha reportado la información de "
					+ "PAGO LOCAL O AL EXTERIOR, a pesar que para el "
					+ "PERIODO [%d/%d] es requerida.", this.anio, this.mes);
			return;
		}

		for (UnidadInformacion detalleValor : detallesValor) {
			// Each payment row is validated separately; its errors follow a line naming
			// idRetenido, and its warnings are not copied.
			ErrorDetalleAnexoValidacion mensajesPago = this.validacionPago
					.validar(detalleValor, this.getFechaAnexo(),
							this.esMicroEmpresa);
			if (!mensajesPago.getListaErrores().isEmpty()) {
				mensajes.error("La información de PAGO LOCAL "
						+ "O AL EXTERIOR del detalle de la RETENCIÓN [%s] "
						+ "tiene los siguientes problemas:", idRetenido);
				mensajes.errores(mensajesPago.getListaErrores());
			}
		}
	}

	private void validarSiNo(String value, final AyudanteMensajes mensajes,
			final String nombreCampo) {

		// null is accepted silently; the caller has already required a value.
		if (value == null) {
			return;
		}

		try {
			ValidacionesComunes.validarSiNo(value);
		} catch (IllegalArgumentException e) {
			// Adds the message from ValidacionesComunes with ERROR severity.
			mensajes.error(String.format(
					"* El campo %s tiene un valor incorrecto. %s",
					nombreCampo, e.getMessage()), ErrorValidacion.Severidad.ERROR);
		}
	}

	private LocalDate validaFechaEmision(AyudanteMensajes resumenErr,
			UnidadInformacion detalleRetencion) {
		String fecha = (String) detalleRetencion.getDatosIndividuales()
				.get("fechaEmiRet");
		LocalDate dFecha = null;
		try {
			dFecha = ValidacionRendFinancieros.DATE_TIME_FORMATTER
					.parseLocalDate(fecha);

			// Only non-micro-enterprises must not date the receipt before the period's date;
			// micro-enterprises are checked later against the concept's validity instead.
			if (!this.esMicroEmpresa && dFecha
					.isBefore(this.fechaInicioPeriodo.asLocalDate())) {
				resumenErr.error("La FECHA DE EMISIÓN DEL COMPROBANTE "
						+ "DE RETENCIÓN [%s] debe ser mayor o igual al "
						+ "periodo que informa.", fecha);
			}
		} catch (IllegalArgumentException e) {
			this.logger.error("La FECHA DE EMISIÓN DEL COMPROBANTE "
					+ "DE RETENCIÓN en IFIs", e);
			resumenErr.error("La FECHA DE EMISIÓN DEL COMPROBANTE DE RETENCIÓN"
					+ " [%s] es incorrecta.", fecha);
		}
		return dFecha;
	}

	private boolean validarCodigoRetencion(AyudanteMensajes resumenErr,
			String cod, ItemConceptosRetencionValidacion itemCR, String regexMarzo2015) {

		boolean respuesta = false;

		// The ranges are tried in order; a period in none of them returns false without adding an
		// error, so no amount is checked.
		if (this.fechaInicioPeriodo
				.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015)) {
			if (itemCR.getNumeroCampo().matches(regexMarzo2015)) {
				/*
				 * se puede reportar códigos de conceptos de retenciones 323,
				 * 324, 505 y mensualmente informar
				 */
				respuesta = true;
			} else {
				resumenErr.error(
						"El CÓDIGO DE RETENCIÓN [%s] es inválido "
								+ "(323, 324, 505).", cod);
			}
		} else if (this.fechaInicioPeriodo.perteneceAlPeriodo(
				NormativaPeriodos.OCTUBRE_2014_MARZO_2015)) {
			/*
			 * se puede reportar códigos de conceptos de retenciones 323 o 505
			 * y mensualmente informar
			 */
			String regexOctubre2014Febrero2015 = "^(323|505).*$";

			if (itemCR.getNumeroCampo().matches(regexOctubre2014Febrero2015)) {
				respuesta = true;
			} else {
				resumenErr.error(
						"El CÓDIGO DE RETENCIÓN [%s] es inválido "
								+ "(323, 505).", cod);
			}
		} else if (this.fechaInicioPeriodo.perteneceAlPeriodo(
				NormativaPeriodos.ENERO_2013_SEPTIEMBRE_2014)) {
			/*
			 * se puede reportar solo códigos de conceptos de retenciones 323 y
			 * mensualmente informar
			 */
			String regexEnero2013Septiembre2014 = "^(323).*$";

			if (itemCR.getNumeroCampo().matches(regexEnero2013Septiembre2014)) {
				respuesta = true;
			} else {
				resumenErr.error("El CÓDIGO DE RETENCIÓN [%s] es inválido "
						+ "(323).", cod);
			}
		}

		return respuesta;
	}

	/**
	 * A new helper starts empty, which drops the messages already reported.
	 */
	private AyudanteMensajes getAyudante() {
		return new AyudanteMensajes();
	}

	/**
	 *
	 * @param unidadRenFin
	 * @return
	 */
	private WarningValidacion getWarning(UnidadInformacion unidadRenFin) {
		// Header warning with WARN severity and the AdvRendimFinancieros category; the messages
		// copied after it follow it in the context.
		return new WarningValidacion(
				String.format("--> EL DETALLE DEL RENDIMIENTO "
						+ "FINANCIERO DEL SUJETO RETENIDO TIPO [%s] "
						+ "E IDENTIFICACIóN [%s] "
						+ "PRESENTA LAS SIGUIENTES ADVERTENCIAS:",
						unidadRenFin.getDatosIndividuales()
								.get("retenido"),
						unidadRenFin.getDatosIndividuales()
								.get("idRetenido")),
				ErrorValidacion.Severidad.WARN, "AdvRendimFinancieros");
	}

	private FechaAnexo getFechaAnexo() {
		return new FechaAnexo(this.anio, this.mes);
	}


	/**
	 * A null value throws NullPointerException and a non-numeric one throws NumberFormatException;
	 * both end up in the generic handler of validarRendFinancieros.
	 */
	private BigDecimal getBigDecimal(String valor) {
		return new BigDecimal(valor);
	}

	/**
	 * Valida la parte relacionada de un rendimiento financiero.
	 *
	 * @param unidadRenFin detalle del rendimiento financiero.
	 * @param resumenErr  ayudante de validacion.
	 * @param esMicroEmpresa indica si el informante es micro empresa.
	 */
	public void validarParteRelacionadarRendimientoFinanciero(
			final UnidadInformacion unidadRenFin,
			final AyudanteMensajes resumenErr, boolean esMicroEmpresa) {

		final String tipoIdCodigoRetenido = (String) unidadRenFin
				.getDatosIndividuales().get("retenido");

		// Only the error list of the type validator's result is merged; its warnings are not
		// copied.
		final Optional<AyudanteMensajes> errores = new TipoRetenidoRendimientoFinancieroValidador()
				.validar(this.fechaAnexo, unidadRenFin, esMicroEmpresa);
		if (errores.isPresent()) {
			resumenErr.errores(
					errores.get().getContenedorMensajes().getListaErrores());
		}

		// Types 12, 13 and 14 must report parteRelFid; any other type must leave it null, empty or
		// "NA".
		if (!"12".equals(tipoIdCodigoRetenido)
				&& !"13".equals(tipoIdCodigoRetenido)
				&& !"14".equals(tipoIdCodigoRetenido)) {
			this.validarSiExisteValor(unidadRenFin, resumenErr,
					tipoIdCodigoRetenido);
		} else {
			this.validarParteRelacionada(unidadRenFin, resumenErr);
		}
	}

	private void validarSiExisteValor(UnidadInformacion unidadRenFin,
			AyudanteMensajes resumenErr, String tipoIdCodigoRetenido) {
		// "NA" is treated like an absent value; anything else is reported as not allowed for this
		// type.
		if (unidadRenFin.getDatosIndividuales().get("parteRelFid") != null
				&& !((String) unidadRenFin.getDatosIndividuales()
						.get("parteRelFid")).equals("")
				&& !((String) unidadRenFin.getDatosIndividuales()
						.get("parteRelFid")).equals("NA")) {
			resumenErr.error("El Valor de [%s] debe ser ingresado "
					+ "solamente cuando el campo %s [%s] tenga un "
					+ "valor igual a 12, 13 o 14.", "parteRelFid",
					"retenido", tipoIdCodigoRetenido);
		}
	}

	/**
	 * Valida si la fecha de emisión del comprobante de retención es válida para el concepto de
	 * retención en micro empresas.
	 *
	 * @param itemCR        - concepto de retención.
	 * @param cod           - código del concepto de retención.
	 * @param fechaEmision  - fecha de emisión del comprobante de retención.
	 * @param resumenErr    - resumen de errores.
	 */
	private void validarFechaEmisionParaMicroEmpresas(
			ItemConceptosRetencionValidacion itemCR, String cod,
			LocalDate fechaEmision, AyudanteMensajes resumenErr) {

		// una fecha de emisión inválida ya fue reportada al validarla
		if (this.esMicroEmpresa && fechaEmision != null && !ValidacionesComunes.fechaEnPeriodo(
				fechaEmision.toDate(),
				itemCR.getFechaInicio(), itemCR.getFechaFin())) {
			resumenErr.error("El CÓDIGO DE RETENCIÓN [%s] es inválido para "
					+ "la fecha de emisión del comprobante de retención.", cod);
		}
	}

}
