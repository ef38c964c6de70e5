/*
 * Validates the trust and fund detail units of one annex for a given period. For each unit it
 * checks the beneficiary type and identification against the catalogue, and the trust's RUC when
 * the catalogue code starts with "R". It then checks every value entry's type, amounts, retention
 * and dividend data. Payment checks start with periods from 2013-01 and related-party checks with
 * periods from 2015-03. Each unit's errors are gathered in their own AyudanteMensajes and added to
 * the ContextoErrores under a heading naming the trust and beneficiary.
 */
package ec.gob.sri.anexo.ats.validacion;

import com.google.common.base.Optional;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.FechaAnexo;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.excepciones.ValidacionATSRuntimeException;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.RangosNumericos;
import ec.gob.sri.anexo.ats.validacion.util.UtilFechas;
import ec.gob.sri.anexo.ats.validacion.util.ValidacionesComunes;
import ec.gob.sri.anexo.catalogo.modelo.RigDetalleCatalogo;
import ec.gob.sri.anexo.catalogo.modelo.SecuencialesTransacciones;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorDetalleAnexoValidacion;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;
import ec.gob.sri.anexo.validacion.reglas.ValidacionesGlobales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.IllegalFieldValueException;

public class ValidacionFideicomisos 
{
	/**
	 * Compared with the first character of the catalogue identification code; only that code
	 * triggers the trust RUC check.
	 */
	private static final String RUC = "R";
	/**
	 * Types 15, 16 and "17" are the only beneficiary types for which parteRelExp must be reported
	 * and checked as yes/no.
	 */
	private static final String TIPO_BENEFICIARIO_16 = "16";
	private static final String TIPO_BENEFICIARIO_15 = "15";
	private static final Logger logger = Logger.getLogger(ValidacionFideicomisos.class);
  
  private static final String TX_FIDEICOMISOS_PASAPORTE_O_ID_TRIBUTARIA_DEL_EXTERIOR = "17";
  private static final int CERO = 0;
  /**
   * One static formatter is shared by all instances; it parses fechaPagoDiv and formats the period
   * start for the error message.
   */
  private static ThreadSafeSimpleDateFormat THREAD_SAFE_SIMPLE_DF = new ThreadSafeSimpleDateFormat();
  private final UtilCatalogos catalogos = UtilCatalogos.crearInstancia();

  /**
   * Built once per validator by the four-argument constructor and reused for every value entry of
   * every unit.
   */
  private final ValidacionPagoLocalExterior validacionPago;
  private final long secuencialAnexo;
	/**
	 * Period start from UtilFechas; compared with the 2013-01-01 and 2015-03-01 thresholds to
	 * switch rule sets on.
	 */
	private final Date fechaInicioPeriodo;
	private final int anioPeriodo;
  private final int mesPeriodo;
	/**
	 * The same period key is passed to the payment validator, the beneficiary-type validator and
	 * the trust-type catalogue lookup.
	 */
	private final FechaAnexo fechaDeclaracion;
  private final boolean esMicroEmpresa;

  public ValidacionFideicomisos() {
    // Deja el validador sin periodo ni validador de pagos;
    // para validar utilizar el otro constructor.
    anioPeriodo = CERO;
    secuencialAnexo = CERO;
    mesPeriodo = CERO;
    fechaInicioPeriodo = null;
    validacionPago = null;
    fechaDeclaracion = null;
    esMicroEmpresa = false;
  }

	/**
	 * Derives all period state from the year and month once, so the validation methods only read
	 * fields.
	 */
	public ValidacionFideicomisos(long secuencialAnexo, int anioPeriodo, int mesPeriodo, final boolean esMicroEmpresa) 
  {
		super();
		this.secuencialAnexo = secuencialAnexo;
    this.validacionPago = new ValidacionPagoLocalExterior();
		this.anioPeriodo = anioPeriodo;
		this.mesPeriodo = mesPeriodo;
    this.fechaDeclaracion = new FechaAnexo(anioPeriodo, mesPeriodo);
		Calendar calendario = UtilFechas.obtenerCalendario(anioPeriodo, mesPeriodo);
		this.fechaInicioPeriodo = calendario.getTime();
    this.esMicroEmpresa = esMicroEmpresa;
	}

	/**
	 * The loop runs inside the try block, so any exception ends validation of the remaining units.
	 * The two catches that do not rethrow leave already recorded errors in place.
	 */
	public void validar(ContextoErrores ctxErrores, List<UnidadInformacion> fideicomisos) 
	    throws ExcepcionErroresExcedidos 
  {
		try 
    {
			// Declared outside the loop and reassigned for each unit; the error heading reads them
			// after all checks of that unit.
			String beneficiario = null;
			String rucFideicomiso = null;
			SecuencialesTransacciones infoTransaccion;
			for(UnidadInformacion fideicomiso : fideicomisos) 
      {
				// A fresh helper per unit keeps each unit's errors under its own heading.
				AyudanteMensajes mensajes = crearAyudanteMensajes();
        
				String tipoBeneficiario = (String) fideicomiso.getValorIndividual("tipoBeneficiario");
				// A null result means the beneficiary type has no catalogue entry;
				// validarBeneficiario reports that and returns null.
				infoTransaccion = catalogos.obtenerInfoTransaccion(tipoBeneficiario, Constantes.TX_FIDEICOMISOS);
				beneficiario = validarBeneficiario(infoTransaccion, tipoBeneficiario, fideicomiso, mensajes);
				char tipo;
        rucFideicomiso = (String) fideicomiso.getValorIndividual("rucFideicomiso");
				// Defaults keep tipoCadena null when the catalogue has no entry, so the RUC check
				// below is skipped.
				tipo = '0';
        String tipoCadena = null;
				if (infoTransaccion != null) 
        {
					tipo = infoTransaccion.getCodigoIdentificacion().charAt(CERO);
					tipoCadena = String.valueOf(tipo);
				} 
				if(RUC.equals(tipoCadena)) 
        {
					// rucInvalido is true when the RUC fails identification for the catalogue type.
					boolean rucInvalido = !ValidacionesGlobales.validaIdentificacion(tipo, rucFideicomiso);
          // Adds one error when the RUC fails identification (rucInvalido true) and is not null.
          validarRucAutogenerado(rucInvalido, rucFideicomiso, mensajes);
				}
				// Value checks run only when at least one fValor entry exists, but the payment
				// check below receives the same list regardless.
				List<UnidadInformacion> valores = fideicomiso.getListaDatos("fValor");
				if (!valores.isEmpty()) 
        {
					validarValoresFideicomiso(mensajes, valores, rucFideicomiso, beneficiario);
				}
				// "Not before" includes the threshold day: a period starting 2013-01-01 validates
				// payments, while 2012-12 does not.
				if (!fechaInicioPeriodo.before(Constantes.FECHA_2013_01_01.getTime())) 
        {
					validarPagos(valores, rucFideicomiso, beneficiario, mensajes);
				}
        if (!fechaInicioPeriodo.before(Constantes.FECHA_2015_03_01.getTime())) 
        {
          validarParteRelacionadaFideicomisos(fideicomiso, mensajes);
        }
				// Units without errors add nothing to the context.
				if (mensajes.hayErrores()) 
        {
					ctxErrores.addErrorDetalleAnexoValidacion(
              mensajes.getContenedorMensajes(),
              String.format("%n--> EL DETALLE DE ADMINISTRADOR DE FONDOS Y FIDEICOMISOS CON IDENTIFICACIÓN [%s] PARA EL BENEFICIARIO [%s] PRESENTA LOS SIGUIENTES ERRORES:" ,
			        rucFideicomiso, beneficiario)
          );
        }
			}
    }
    catch (ExcepcionErroresExcedidos e) 
    {
      logger.error(String.format(
            "validar() --> Errores excedidos al validar los detalles de FIDEICOMISOS del anexo [%d]",
            secuencialAnexo
            ), e);
      // Rethrown so the caller stops processing when the error limit is reached.
      throw e;
		}
    catch (IllegalFieldValueException e)
    {
      AyudanteMensajes mensajes = new AyudanteMensajes();
      mensajes.error(e.getMessage());
      ctxErrores.addErrorDetalleAnexoValidacion(
          mensajes.getContenedorMensajes(), "FECHA INVALIDA EN COMPRAS");
    }
    catch (Exception e) 
    {
			logger.error(String.format(
            "validar() --> Error al validar los detalles de FIDEICOMISOS del anexo [%d]",
            secuencialAnexo
            ), e);
			throw new ValidacionATSRuntimeException(
          String.format(
            "Error al validar los detalles de FIDEICOMISOS del anexo [%d]. Error: %s",
            this.secuencialAnexo,
            e.getMessage()),
          e
          );
		}
	}

  /**
   * A null RUC never adds an error, even when identification failed.
   */
  private void validarRucAutogenerado(final boolean rucInvalido,
      final String rucFideicomiso, final AyudanteMensajes mensajes) 
  {
    if (rucInvalido && rucFideicomiso != null) 
    {
      mensajes.error("El RUC DEL FIDEICOMISO [%s] no es válido.", rucFideicomiso);
    }
  }

	/**
	 * First merges any errors from TipoBeneficiarioFondoFideicomisoValidador, then applies the
	 * parteRelExp rule. For types other than 15, 16 and 17 it must be absent, empty or "NA": type
	 * "01" with "SI" is an error. For those three types it must be non-empty and pass validarSiNo:
	 * type "16" with "" reports that the value must be entered.
	 */
	public void validarParteRelacionadaFideicomisos(UnidadInformacion unidadFideicomiso, final AyudanteMensajes resumenErr){
		
		String tipoBeneficiario = (String)unidadFideicomiso.getDatosIndividuales().get("tipoBeneficiario");
		Optional<AyudanteMensajes> errores = new TipoBeneficiarioFondoFideicomisoValidador().validar(
        fechaDeclaracion, unidadFideicomiso, esMicroEmpresa
        );
    if(errores.isPresent())
			resumenErr.errores(errores.get().getContenedorMensajes().getListaErrores());
		if(!TIPO_BENEFICIARIO_15.equals(tipoBeneficiario) && !TIPO_BENEFICIARIO_16.equals(tipoBeneficiario) && !TX_FIDEICOMISOS_PASAPORTE_O_ID_TRIBUTARIA_DEL_EXTERIOR.equals(tipoBeneficiario)){
			if(unidadFideicomiso.getDatosIndividuales().get("parteRelExp")!= null && !((String)unidadFideicomiso.getDatosIndividuales().get("parteRelExp")).equals("") && !((String)unidadFideicomiso.getDatosIndividuales().get("parteRelExp")).equals("NA")){
        resumenErr.error("El Valor de [%s] debe ser ingresado solamente cuando el campo %s [%s] tenga un valor igual a 15, 16 o 17.","parteRelExp","tipoBeneficiario",tipoBeneficiario);
			}
		}else{
			if(unidadFideicomiso.getDatosIndividuales().get("parteRelExp") != null && !((String)unidadFideicomiso.getDatosIndividuales().get("parteRelExp")).equals("")){
				validarSiNo((String)unidadFideicomiso.getDatosIndividuales().get("parteRelExp"), resumenErr, "parteRelExp");
			}else{
				resumenErr.error("El Valor de [%s] debe ser ingresado.", "parteRelExp");
			}
		}		
	}
	
	/**
	 * Returns null when the type is unknown. Otherwise it returns idBeneficiario even if invalid,
	 * so the error heading still shows the reported identifier.
	 */
	private String validarBeneficiario(SecuencialesTransacciones infoTransaccion,
			String tipoBeneficiario, UnidadInformacion fideicomiso,
			AyudanteMensajes mensajes) {	
		String beneficiario = null;
		if(infoTransaccion == null) {
			mensajes.error("El TIPO DE BENEFICIARIO reportado [%s] no es válido.", tipoBeneficiario);
		} else {
			beneficiario = (String) fideicomiso.getValorIndividual("idBeneficiario");
			if (!ValidacionesGlobales.validaIdentificacion(infoTransaccion.getCodigoIdentificacion().charAt(CERO), beneficiario)) {
				mensajes.error("El valor reportado como NUMERO DE IDENTIFICACIÓN DEL BENEFICIARIO [%s] no es válido.", beneficiario);
			}
		}
		return beneficiario;
	}

	/**
	 * A null list produces one error naming the period. Otherwise each entry goes to
	 * ValidacionPagoLocalExterior, and every entry with problems adds an introductory error
	 * followed by its own errors.
	 */
	public void validarPagos(
      final List<UnidadInformacion> detallesValor,
      final String rucFideicomiso,
      final String beneficiario,
			final AyudanteMensajes mensajes) 
  {
		if(detallesValor == null)  
    {
			mensajes.error("No se ha reportado la información de PAGO LOCAL O AL EXTERIOR, a pesar que para el PERIODO [%d/%d] es requerida.", anioPeriodo, mesPeriodo);
			return;
		}
		for (UnidadInformacion detalleValor : detallesValor) 
    {
      ErrorDetalleAnexoValidacion mensajesPago = validacionPago.validar(
          detalleValor, fechaDeclaracion, esMicroEmpresa
          );
			if(!mensajesPago.getListaErrores().isEmpty()) 
      {
        mensajes.error("La información de PAGO LOCAL O AL EXTERIOR del detalle del FIDEICOMISO [%s] para el BENEFICIARIO [%s] tiene los siguientes problemas:",
                          rucFideicomiso, beneficiario);
				mensajes.errores(mensajesPago.getListaErrores());
			}
		}
	}
	
  /**
   * Checks each value entry in turn. A failed catalogue lookup is reported but does not stop the
   * amount, retention and dividend checks for that entry.
   */
  public void validarValoresFideicomiso(
      AyudanteMensajes mensajes,
      List<UnidadInformacion> valores,
      String rucFideicomiso,
      String beneficiario) throws ParseException
  {
		String valor = null;
		String tipoFideicomiso = null;
    BigDecimal beneficioIndividual = BigDecimal.ZERO;
    BigDecimal beneficioTotal = BigDecimal.ZERO;
		for (UnidadInformacion valorFideicomiso : valores)
    {
			tipoFideicomiso = (String) valorFideicomiso.getValorIndividual("tipoFideicomiso");
      // Round-trips the type through int so "05" becomes "5" before the catalogue lookup; a
      // non-numeric type throws NumberFormatException out of this method.
      int tipoFideicomisoEntero = Integer.parseInt(tipoFideicomiso);
      tipoFideicomiso = String.valueOf(tipoFideicomisoEntero);
			RigDetalleCatalogo infoFideicomiso =
        catalogos.obtenerFideicomiso(tipoFideicomiso, fechaDeclaracion.asLocalDate().toDate());
			if (infoFideicomiso == null) 
      {
				mensajes.error("El TIPO DE FIDEICOMISO especificado [%s] para el FIDEICOMISO [%s] y el BENEFICIARIO [%s] no tiene un valor válido.",
							tipoFideicomiso, rucFideicomiso, beneficiario);
			}
			valor = (String) valorFideicomiso.getValorIndividual("totalF");
      beneficioTotal = crearBigDecimal(valor);
			valor = (String) valorFideicomiso.getValorIndividual("individualF");
			beneficioIndividual = crearBigDecimal(valor);
			// Here valor still holds the individualF text, so the message shows the individual
			// amount as reported.
			if (beneficioIndividual.compareTo(beneficioTotal) > 0) 
      {
				mensajes.error("En el detalle del FIDEICOMISO [%s] de TIPO [%s] para el BENEFICIARIO [%s], el MONTO DEL BENEFICIO INDIVIDUAL [%s] supera al MONTO DEL BENEFICIO TOTAL [%s].",
						rucFideicomiso, tipoFideicomiso, beneficiario, valor, Constantes.FORMATO_DECIMAL.format(beneficioTotal));
			}
      validarMontoRetencion(
          mensajes, rucFideicomiso, beneficiario, tipoFideicomiso,
          beneficioIndividual, beneficioTotal, valorFideicomiso);
			validarFechaPagoDividendo(mensajes, valorFideicomiso);
		}
	}
  
  /**
   * A null value is ignored. A rejection message from ValidacionesComunes is appended to the field
   * name and recorded with severity ERROR.
   */
  private void validarSiNo(String valor, AyudanteMensajes mensajes, String nombreCampo) 
  {
    if (valor == null) return;
    try 
    {
      ValidacionesComunes.validarSiNo(valor);
    }
    catch (IllegalArgumentException e)
    {
      mensajes.error(
          String.format("* El campo %s tiene un valor incorrecto. %s", nombreCampo, e.getMessage()),
          ErrorValidacion.Severidad.ERROR
      );
    }
  }
  
  private Integer crearInteger(String valor)
  {
    return new Integer(valor);
  }

  private BigDecimal crearBigDecimal(String valor)
  {
    return new BigDecimal(valor);
  }
  
  private AyudanteMensajes crearAyudanteMensajes()
  {
    return new AyudanteMensajes();
  }

  /**
   * Retention may exceed neither the total nor the individual benefit. It must also match
   * beneficioIndividual × porRetF / Constantes.CIEN, rounded to two decimals half-even, within the
   * tolerance that RangosNumericos.valorEnRango applies with Constantes.CINCO.
   */
  private void validarMontoRetencion(
      AyudanteMensajes mensajes,
      String rucFideicomiso,
      String beneficiario,
      String tipoFideicomiso,
      BigDecimal beneficioIndividual,
      BigDecimal beneficioTotal,
      UnidadInformacion valorFideicomiso)
  {
    // porRetF and valorRetF are parsed without a null check, so a missing or non-numeric value
    // throws out of the validation.
    String valor = (String) valorFideicomiso.getValorIndividual("porRetF");
    BigDecimal montoPorRetF = crearBigDecimal(valor);
    valor = (String) valorFideicomiso.getValorIndividual("valorRetF");
    BigDecimal montoRetencionRenta = crearBigDecimal(valor);
    if (montoRetencionRenta.compareTo(beneficioTotal) > 0) 
    {
      mensajes.error("En el detalle del FIDEICOMISO [%s] de TIPO [%s] para el BENEFICIARIO [%s], el MONTO DE RETENCIÓN DE RENTA [%s] supera al MONTO DE BENEFICIO TOTAL [%s].",
            rucFideicomiso, tipoFideicomiso, beneficiario, valor, Constantes.FORMATO_DECIMAL.format(beneficioTotal)
          ); 
    }
    if (montoRetencionRenta.compareTo(beneficioIndividual) > 0) 
    {
      mensajes.error("En el detalle del FIDEICOMISO [%s] de TIPO [%s] para el BENEFICIARIO [%s], el MONTO DE RETENCIÓN DE RENTA [%s] supera al MONTO DEL BENEFICIO INDIVIDUAL [%s]",
              rucFideicomiso, tipoFideicomiso, beneficiario, valor, Constantes.FORMATO_DECIMAL.format(beneficioIndividual)
            );
    }
    // Rounding happens only after the multiplication. With CIEN at one hundred, an individual
    // benefit of 1000.00 at porRetF 10 expects 100.00.
    BigDecimal monto = beneficioIndividual.multiply(montoPorRetF.divide(Constantes.CIEN)).setScale(2, RoundingMode.HALF_EVEN);
    if (!RangosNumericos.valorEnRango(monto, montoRetencionRenta, Constantes.CINCO)) 
    {
      mensajes.error("El MONTO DE RETENCIÓN DE RENTA [%s] del detalle del FIDEICOMISO [%s] de TIPO [%s] para el BENEFICIARIO [%s], no es el esperado [%s]",
          valor, rucFideicomiso, tipoFideicomiso, beneficiario, Constantes.FORMATO_DECIMAL.format(monto)
          );
    }
  }

  /**
   * Used only for periods before 2015-03; each of fechaPagoDiv, anioUtDiv and imRentaSoc that is
   * present adds its own error.
   */
  private void validarGeneracionUtilidades(
      AyudanteMensajes mensajes,
      String valor,
      UnidadInformacion valorFideicomiso)
  {
    if(valorFideicomiso.hayValorIndividual("fechaPagoDiv")) 
    {
      mensajes.error("El AÑO DE GENERACIÓN DE UTILIDADES atribuibles al dividendo debe ser reportado solo a partir de [03/2015].", valor, anioPeriodo);
    }
    if(valorFideicomiso.hayValorIndividual("anioUtDiv")) 
    {
      mensajes.error("El AÑO DE GENERACIÓN DE UTILIDADES atribuibles al dividendo debe ser reportado solo a partir de [03/2015].", valor);
    }
    if(valorFideicomiso.hayValorIndividual("imRentaSoc")) 
    {
      mensajes.error("El IMPUESTO A LA RENTA PAGADO por la sociedad atribuibles al dividendo debe ser reportado solo a partir de [03/2015].", valor);
    }
  }

  /**
   * Before 2015-03 the dividend fields are rejected outright. From 2015-03 onward the payment date
   * must not fall after the period start, and the profit year must not exceed the period year.
   */
  private void validarFechaPagoDividendo(
      AyudanteMensajes mensajes,
      UnidadInformacion valorFideicomiso) throws ParseException
  {
		String valor = null;
    if (fechaInicioPeriodo.before(Constantes.FECHA_2015_03_01.getTime())) 
    {
      this.validarGeneracionUtilidades(mensajes, valor, valorFideicomiso);
    } 
    else 
    {
			valor = (String) valorFideicomiso.getValorIndividual("fechaPagoDiv");
			if (valor != null) 
      {
        // A date that the shared formatter cannot parse throws ParseException, which validar wraps
        // as a runtime error.
        Calendar fechaDiaPrimero = UtilFechas.fechaComoCalendario(THREAD_SAFE_SIMPLE_DF.parse(valor));
        // Setting the day to 1 makes any date inside the period month compare equal to its first
        // day. A payment dated in the month after the period then compares after
        // fechaInicioPeriodo and is reported.
        fechaDiaPrimero.set(Calendar.DATE, 1);
        if (fechaDiaPrimero.getTime().after(fechaInicioPeriodo)) 
        {
          mensajes.error("La FECHA DE DE PAGO DEL DIVIDENDO [%s] debe ser igual o menor a la fecha del periodo informado [%s].",
              valor, THREAD_SAFE_SIMPLE_DF.format(fechaInicioPeriodo));
        }
			}
			valor = (String) valorFideicomiso.getValorIndividual("anioUtDiv");
      // Compared by year only: for a 2015 period, anioUtDiv 2016 is an error and 2015 is accepted;
      // non-numeric text throws NumberFormatException.
      if (valor != null && crearInteger(valor).intValue() > anioPeriodo) 
      {
        mensajes.error("El AÑO DE GENERACIÓN DE UTILIDADES atribuibles al dividendo [%s] debe ser igual o menor al añio del periodo informado [%s].",
            valor, anioPeriodo);
      }
		}
	}
}
