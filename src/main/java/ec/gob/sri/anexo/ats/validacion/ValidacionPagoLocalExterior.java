/*
 * Checks the local-or-foreign payment fields of one information unit and gathers the problems it
 * finds as ERROR entries in the ErrorDetalleAnexoValidacion that validar returns. validar first
 * requires a payment type that exists in the catalogue. A foreign payment then goes through checks
 * on the country, the yes/no fields and the fields that depend on the treaty, plus the foreign
 * purchase validator from the MAYO_2016 period. A local payment instead needs 'NA' in the fields
 * that only apply abroad. The private helpers return nothing and add their errors to the container
 * passed in, and the country checks read the catalogue held in utilCatalogo.
 */
package ec.gob.sri.anexo.ats.validacion;

import com.google.common.base.Optional;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.FechaAnexo;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.NormativaPeriodos;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.ValidacionesComunes;
import ec.gob.sri.anexo.validacion.modelo.ErrorDetalleAnexoValidacion;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;

import java.util.Map;

/**
 *<b>Descripción del proceso:</b>
 *Valida los datos del pago local o exterior.<br/>
 *
 */
public class ValidacionPagoLocalExterior {

    /**
     * Shared by the missing-country and unknown-country cases, so both give the same text.
     */
    private static final String PAIS_ERROR = "El PAIS DE DESTINO DEL PAGO especificado no consta en los registros del SRI.";
    /**
     * This label and the three below are put into the %s slots of the helper messages.
     */
    private static final String DC_PAIS_DESTINO_PAGO = "PAÍS AL QUE SE EFECTUA EL PAGO";
    private static final String DC_APLICA_DOBLE_TRIBUTACION = "APLICA CONVENIO DOBLE TRIBUTACIÓN EN EL PAGO";
    private static final String DC_PAGO_SUJETO_RETENCION = "PAGO AL EXTERIOR SUJETO A RETENCIÓN EN APLICACION A LA NORMA LEGAL";
    private static final String DC_PAGO_REGIMEN_FISCAL_PREFERENTE = "EL PAGO ES A UN REGIMEN FISCAL PREFERENTE O DE MENOR IMPOSICION";

    /**
     * Catálogo usado para validar los tipos de pago y los países.<br/>
     */
    public UtilCatalogos utilCatalogo = UtilCatalogos.crearInstancia();

    /**
     * Método encargado de iniciar la validación del Pago local o exterior.
     *
     * @param unidad
     * @param fechaAnexo
     * @param esMicroEmpresa
     *
     */
    public ErrorDetalleAnexoValidacion validar(UnidadInformacion unidad, FechaAnexo fechaAnexo, boolean esMicroEmpresa) {

        ErrorDetalleAnexoValidacion mensajes = new ErrorDetalleAnexoValidacion();

        String pagoLocalExterior = (String) unidad.getValorIndividual("pagoLocExt");

        if (pagoLocalExterior == null) {
            mensajes.getListaErrores().add(
                    new ErrorValidacion(
                            "* No se ha reportado la información de PAGO LOCAL O EXTERIOR.",
                            ErrorValidacion.Severidad.ERROR));
            // Returning early means no other payment field is checked when the type is missing.
            return mensajes;
        }

        // Verificar si el tipo de pago existe en el catálogo.
        if (this.utilCatalogo.existeTipoPago(pagoLocalExterior)) {
            // En el caso que el tipo de pago sea al exterior se realiza validaciones adicionales.
            if (Constantes.PAGO_EXTERIOR.equals(pagoLocalExterior)) {

                String valor = (String) unidad.getValorIndividual("paisEfecPago");

                this.validarPaisPago(mensajes, valor);

                // pagoRegFis is only checked as yes/no when fechaAnexo belongs to the MARZO_2015
                // period.
                if (fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015)) {

                    valor = (String) unidad.getValorIndividual("pagoRegFis");

                    this.validarSiNo(valor, mensajes, DC_PAGO_REGIMEN_FISCAL_PREFERENTE);
                }

                valor = (String) unidad.getValorIndividual("aplicConvDobTrib");

                this.validarSiNo(valor, mensajes, DC_APLICA_DOBLE_TRIBUTACION);

                // This reads the same key again; the raw value, null included, decides which rule
                // applies to pagExtSujRetNorLeg below.
                String aplicConvDobTrib = (String) unidad.getValorIndividual("aplicConvDobTrib");

                if (fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015)) {

                    // If the treaty flag is null, or is neither SI nor NO, pagExtSujRetNorLeg is
                    // not checked at all in this period.
                    if (aplicConvDobTrib != null) {

                        valor = (String) unidad.getValorIndividual("pagExtSujRetNorLeg");
                        if (aplicConvDobTrib.equals(Constantes.SI)) {
                            // When the treaty applies, the retention field must be NA; false
                            // selects the message wording that cites the treaty field.
                            this.validarNA(valor, mensajes, DC_PAGO_SUJETO_RETENCION, false);
                        } else if (aplicConvDobTrib.equals(Constantes.NO)) {
                            this.validarSiNo(valor, mensajes, DC_PAGO_SUJETO_RETENCION);
                        }
                    }
                } else {
                    // Outside the MARZO_2015 period the retention field is checked as yes/no,
                    // whatever the treaty flag holds.
                    valor = (String) unidad.getValorIndividual("pagExtSujRetNorLeg");
                    this.validarSiNo(valor, mensajes, DC_PAGO_SUJETO_RETENCION);
                }

                /** A partir de mayo 2016 se realiza además la validación de la compra al exterior */
                if (fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.MAYO_2016)) {
                    // Errors from the foreign purchase validator are added to the same container;
                    // an absent Optional adds nothing.
                    Optional<AyudanteMensajes> errores = new CompraExteriorValidador().validar(fechaAnexo, unidad, esMicroEmpresa);
                    if (errores.isPresent()) {
                        mensajes.getListaErrores().addAll(errores.get().getContenedorMensajes().getListaErrores());
                    }
                }
            }

            // Pago local
            else {
                // For a local payment, each foreign-only field that is reported must be NA, and
                // the regime field is only checked from the MARZO_2015 period.
                if (fechaAnexo.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015)) {
                    String valor = (String) unidad.getValorIndividual("pagoRegFis");
                    this.validarNA(valor, mensajes, DC_PAGO_REGIMEN_FISCAL_PREFERENTE, true);
                }
                String valor = (String) unidad.getValorIndividual("paisEfecPago");
                this.validarNA(valor, mensajes, DC_PAIS_DESTINO_PAGO, true);
                valor = (String) unidad.getValorIndividual("aplicConvDobTrib");
                this.validarNA(valor, mensajes, DC_APLICA_DOBLE_TRIBUTACION, true);
                valor = (String) unidad.getValorIndividual("pagExtSujRetNorLeg");
                this.validarNA(valor, mensajes, DC_PAGO_SUJETO_RETENCION, true);
            }

        }
        else {
            mensajes.getListaErrores().add(
                    new ErrorValidacion(
                            "* El campo PAGO LOCAL O EXTERIOR contiene un valor que no es válido.",
                            ErrorValidacion.Severidad.ERROR));
        }

        return mensajes;
    }

    /**
     * A null value is skipped without an error, so missing yes/no fields are not reported here.
     * ValidacionesComunes.validarSiNo signals a bad value by throwing IllegalArgumentException,
     * and that exception's message is added after the field name.
     */
    private void validarSiNo(String valor, ErrorDetalleAnexoValidacion mensajes, String nombreCampo) {

        if (valor == null) {
            return;
        }
        try {
            ValidacionesComunes.validarSiNo(valor);
        } catch (IllegalArgumentException e) {
            mensajes.getListaErrores().add(
                    new ErrorValidacion(String.format("* El campo %s tiene un valor incorrecto. %s", nombreCampo, e.getMessage()),
                            ErrorValidacion.Severidad.ERROR));
        }
    }

    /**
     * A null value passes, and any value other than NA adds exactly one error. esPagoLocal only
     * chooses the wording: true gives the local payment message, false gives the one that names
     * the double taxation field.
     */
    private void validarNA(String valor, ErrorDetalleAnexoValidacion mensajes, String nombreCampo, boolean esPagoLocal) {

        if (valor == null) {
            return;
        }

        if (!Constantes.NA.equals(valor)) {

            if (esPagoLocal) {
                mensajes.getListaErrores().add(
                        new ErrorValidacion(String.format("* El campo %s debe tener el valor 'NA' si el pago es 'PAGO LOCAL' (01).",
                                nombreCampo), ErrorValidacion.Severidad.ERROR));

            } else {
                mensajes.getListaErrores().add(
                        new ErrorValidacion(String.format(
                                "* El campo %s debe tener el valor 'NA' si el campo %s es (SI).", nombreCampo, DC_APLICA_DOBLE_TRIBUTACION),
                                ErrorValidacion.Severidad.ERROR));
            }
        }
    }

    /**
     * Unlike the yes/no fields, a missing country is always an error. A country that is present is
     * only looked up when the catalogue holds countries.
     */
    private void validarPaisPago(ErrorDetalleAnexoValidacion mensajes, String valor) {
        if (valor == null) {
            mensajes.getListaErrores().add(new ErrorValidacion(PAIS_ERROR, ErrorValidacion.Severidad.ERROR));
        } else {

            if (this.paisesEnCache()) {
                this.validarPais(mensajes, valor);
            }
        }
    }

    /**
     * Returns true only for a non-null, non-empty map; otherwise the country lookup is skipped and
     * no country error is raised.
     */
    private boolean paisesEnCache() {
        boolean existenPaises = false;

        Map<String, String> mapaPaises = this.utilCatalogo.obtenerPaises();

        if (mapaPaises != null && !mapaPaises.isEmpty()) {
            existenPaises = true;
        }

        return existenPaises;
    }

    private void validarPais(ErrorDetalleAnexoValidacion mensajes, String valor) {
        if (valor != null) {

            // Only a value not found in the catalogue reaches the tests below.
            if (!this.utilCatalogo.existePais(valor)) {

                int numero;

                try {
                    numero = Integer.parseInt(valor);
                } catch (NumberFormatException e) {
                    numero = 0;
                }

                // Thanks to short-circuit evaluation, an empty value, a non-numeric value such as
                // "AB" (parsed as 0) or "0" is reported without a second lookup. Any other value
                // is reported if the catalogue lookup fails again.
                if (valor.length() == 0 || numero == 0 || !this.utilCatalogo.existePais(valor)) {
                    mensajes.getListaErrores().add(new ErrorValidacion(PAIS_ERROR, ErrorValidacion.Severidad.ERROR));
                }
            }
        }
    }
}
