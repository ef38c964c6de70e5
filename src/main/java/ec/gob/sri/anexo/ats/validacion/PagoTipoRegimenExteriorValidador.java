/*
 * Checks the international tax-regime part of a payment declaration and returns either nothing or
 * a single error. validar picks a branch from the regime code: general regime, tax haven, or
 * preferential-regime denomination. Any other code passes unchecked. Each branch first requires
 * its own field, then requires the other two regimes' fields to be blank, and only then checks the
 * destination country, so only the first failing rule is reported. Only the haven branch uses the
 * declaration date, through a date-dependent catalog lookup.
 */
package ec.gob.sri.anexo.ats.validacion;

import com.google.common.base.Optional;

import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.PaisExcluidoEnum;
import ec.gob.sri.anexo.catalogo.modelo.ParaisoFiscal;
import ec.gob.sri.anexo.texto.util.StringUtil;

import org.joda.time.LocalDate;

import static com.google.common.base.Optional.absent;
import static java.lang.String.format;

public class PagoTipoRegimenExteriorValidador {

    /**
     * An absent result means the data passed. A present result carries exactly one error message.
     */
    public Optional<AyudanteMensajes> validar(LocalDate fechaDeclaracion,
                                              FiscalidadInternacional fiscalidadInternacional,
                                              boolean esMicroEmpresa) {

        // The constant's code is the receiver, so a null regime code fails this match instead of
        // throwing. It then falls through to the other regimes, where it produces no error.
        if (TiposRegimenes.GENERAL.getCodigo().equals(fiscalidadInternacional.getTipoRegimen())) {
            return validarRegimenGeneral(fiscalidadInternacional);
        } else {
            return validarOtrosRegimenes(fechaDeclaracion, fiscalidadInternacional);
        }

    }

    private Optional<AyudanteMensajes> validarRegimenGeneral(FiscalidadInternacional fiscalidadInternacional) {
        if (StringUtil.isNullOrEmpty(fiscalidadInternacional.getPaisRegimenGeneral())) {
            return generarError("Debe seleccionar el país de residencia o establecimiento permanente a quien se" +
                    " efectúa el pago cuando es del tipo régimen general");
        }

        if (CodigosPaises.ECUADOR.getCodigo().equals(fiscalidadInternacional.getPaisRegimenGeneral())) {
            return generarError("El país de residencia o establecimiento permanente a quien se efectúa el pago " +
                    "régimen general no puede ser 593");
        }

        // Under the general regime, the haven code and the denomination must both be blank; one
        // filled field is enough to fail.
        if (!StringUtil.isNullOrEmpty(fiscalidadInternacional.getParaisoFiscal())
                || !StringUtil.isNullOrEmpty(fiscalidadInternacional.getDenominacion())) {
            return generarError("Los campos no relacionados al tipo régimen no deben ser llenados (paisEfecPagoParFis, denopagoRegFis)");
        }

        // Only a present, non-Ecuador code with both foreign-regime fields blank reaches the
        // catalog checks.
        return validarPaisRegimenGeneral(fiscalidadInternacional);
    }

    /**
     * codigoPais cannot be null or empty here, because the caller rejected those values before
     * delegating. The checks run in order: the code must be known to the country catalog, must not
     * be in the excluded list, and must equal the destination country.
     */
    private Optional<AyudanteMensajes> validarPaisRegimenGeneral(FiscalidadInternacional fiscalidadInternacional) {
        UtilCatalogos utilCatalogos = UtilCatalogos.crearInstancia();
        String codigoPais = fiscalidadInternacional.getPaisRegimenGeneral();

        if (!utilCatalogos.existePais(codigoPais)) {
            return generarError(format("El código de país %s no ha podido ser reconocido", codigoPais));
        }

        if (esPaisExcluido(codigoPais)) {
            return generarError(format("El código de país %s no puede ser reconocido", codigoPais));
        }

        // This is an exact text comparison, unlike the haven branch, so "016" and "16" differ
        // here, while in the haven branch both become 16.
        if (!codigoPais.equals(fiscalidadInternacional.getPaisDestinoPago())) {
            return generarError("El país de residencia o establecimiento permanente " +
                    "a quien se efectúa el pago debe coincidir con el país de régimen general");
        }

        return Optional.absent();
    }

    /**
     * A regime code matching neither of these two types, nor the general one tested earlier, is
     * accepted with no further checks.
     */
    private Optional<AyudanteMensajes> validarOtrosRegimenes(LocalDate fechaDeclaracion, FiscalidadInternacional fiscalidadInternacional) {
        if (TiposRegimenes.PARAISO_FISCAL.getCodigo().equals(fiscalidadInternacional.getTipoRegimen())) {
            return validarParaisoFiscal(fechaDeclaracion, fiscalidadInternacional);
        }

        if (TiposRegimenes.FISCAL_PREFERENTE_O_JURISDICCION_MENOR_IMPOSICION.getCodigo().equals(fiscalidadInternacional.getTipoRegimen())) {
            return validarDenominacion(fiscalidadInternacional);
        }

        // Unrecognised regime codes end here with no error.
        return absent();
    }

    private Optional<AyudanteMensajes> validarParaisoFiscal(LocalDate fechaDeclaracion, FiscalidadInternacional fiscalidadInternacional) {
        if (StringUtil.isNullOrEmpty(fiscalidadInternacional.getParaisoFiscal())) {
            return generarError("Debe seleccionar el país de residencia o establecimiento permanente a quien se" +
                    " efectúa el pago cuando es del tipo paraíso fiscal");
        }

        // This mirrors the general-regime rule: under a haven, the general-regime country and the
        // denomination must both be blank.
        if (!StringUtil.isNullOrEmpty(fiscalidadInternacional.getPaisRegimenGeneral())
                || !StringUtil.isNullOrEmpty(fiscalidadInternacional.getDenominacion())) {
            return generarError("Los campos no relacionados al tipo régimen no deben ser llenados (paisEfecPagoGen, denopagoRegFis)");
        }

        return validarPaisParaisoFiscal(fechaDeclaracion, fiscalidadInternacional);
    }

    /**
     * Resolves the haven code for the declaration date, then requires the destination country to
     * name that haven's own country. An unknown haven code is reported using the code as the user
     * typed it, not its numeric form.
     */
    private Optional<AyudanteMensajes> validarPaisParaisoFiscal(LocalDate fechaDeclaracion, FiscalidadInternacional fiscalidadInternacional) {
        UtilCatalogos utilCatalogos = UtilCatalogos.crearInstancia();
        // The haven lookup depends on the declaration date, so the same code can pass for one date
        // and fail for another. A code that is not a plain decimal number finds no haven.
        Optional<ParaisoFiscal> paraisoFiscalOptional = utilCatalogos.obtenerParaisoFiscalPorCodigo(fechaDeclaracion, comoNumero(fiscalidadInternacional.getParaisoFiscal()));

        if (paraisoFiscalOptional.isPresent()) {
            if (StringUtil.isNullOrEmpty(fiscalidadInternacional.getPaisDestinoPago())) {
                return generarError("Debe indicar el país de residencia o establecimiento permanente a quien se efectúa el pago");
            }

            // A non-numeric destination country matches no haven country.
            if (!paraisoFiscalOptional.get().getCodigoPais().equals(comoNumero(fiscalidadInternacional.getPaisDestinoPago()))) {
                return generarError("El país de residencia o establecimiento permanente a quien se efectúa el pago debe coincidir con el país del paraíso fiscal");
            }

            return absent();
        } else {
            return generarError(format("El código del paraíso fiscal %s no existe",
                    fiscalidadInternacional.getParaisoFiscal()));
        }
    }

    /**
     * Checks run in order: the denomination must be present, the general-regime country and the
     * haven code must be blank, and then the destination country is checked.
     */
    private Optional<AyudanteMensajes> validarDenominacion(FiscalidadInternacional fiscalidadInternacional) {
        if (StringUtil.isNullOrEmpty(fiscalidadInternacional.getDenominacion())) {
            return generarError("Debe ingresar la denominación cuando es del tipo denominación del régimen fiscal preferente o jurisdicción de menor imposición");
        }

        if (!StringUtil.isNullOrEmpty(fiscalidadInternacional.getPaisRegimenGeneral())
                || !StringUtil.isNullOrEmpty(fiscalidadInternacional.getParaisoFiscal())) {
            return generarError("Los campos no relacionados al tipo régimen no deben ser llenados (paisEfecPagoGen, paisEfecPagoParFis)");
        }

        return validarPaisDenominacion(fiscalidadInternacional);
    }

    /**
     * Unlike the other branches, the destination country here is only checked for presence and for
     * not being Ecuador. It is never looked up in a catalog.
     */
    private Optional<AyudanteMensajes> validarPaisDenominacion(FiscalidadInternacional fiscalidadInternacional) {
        if (StringUtil.isNullOrEmpty(fiscalidadInternacional.getPaisDestinoPago())) {
            return generarError("Debe seleccionar el país de residencia o establecimiento permanente a quien se" +
                    " efectúa el pago");
        }

        if (CodigosPaises.ECUADOR.getCodigo().equals(fiscalidadInternacional.getPaisDestinoPago())) {
            return generarError("El país de residencia o establecimiento permanente a quien se efectúa el pago " +
                    "no puede ser 593");
        }
        return Optional.absent();
    }

    /**
     * Each failure builds a new helper holding just that one error, so a single call yields at
     * most one message.
     */
    private Optional<AyudanteMensajes> generarError(String mensaje){
        AyudanteMensajes ayudanteMensajes = new AyudanteMensajes();
        ayudanteMensajes.error(mensaje);
        return Optional.of(ayudanteMensajes);
    }

    /**
     * The code as a number, or null when it is not a plain decimal number.
     */
    private Long comoNumero(String codigo) {
        // Long.valueOf also throws NumberFormatException on null, so a null code yields null as
        // well. For example, "593" gives 593, while " 593", "59a" or a value beyond the long range
        // all give null.
        try {
            return Long.valueOf(codigo);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A code counts as excluded whenever the enum lookup returns anything other than null.
     */
    private boolean esPaisExcluido(String codigoPaisRegimenGeneral) {
        return PaisExcluidoEnum.obtenerCodigo(codigoPaisRegimenGeneral) != null;
    }

}
