/*
 * Checks the reimbursements of one purchase voucher and writes errors and warnings into the
 * caller's AyudanteMensajes instead of returning them. Each reimbursement goes through a supplier
 * check against the COMPRAS catalog and an issue-date check against the voucher's date. When a VAT
 * rate was given, it also gets a VAT check with a tolerance, while its four bases are added up.
 * After the loop, that total is compared with one of two purchase totals, chosen by the declared
 * month.
 */
package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.FechaAnexo;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.NormativaPeriodos;
import ec.gob.sri.anexo.ats.persistencia.catalogo.UtilCatalogos;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.ats.validacion.util.RangosNumericos;
import ec.gob.sri.anexo.catalogo.modelo.SecuencialesTransacciones;
import ec.gob.sri.anexo.texto.util.StringUtil;
import ec.gob.sri.anexo.validacion.reglas.ValidacionesGlobales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Valida los reembolsos de una compra: el proveedor de cada uno, su fecha de emisi\u00f3n y su IVA,
 * y que la suma de sus bases imponibles cuadre con la de la compra.
 */
public class ValidacionReembolsos {

    /**
     * Used both to parse reimbursement dates and to print the voucher date in messages; Joda-Time
     * rejects text that does not fit the pattern.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("dd/MM/yyyy");

    private final UtilCatalogos catalogo = UtilCatalogos.crearInstancia();

    /**
     * La tarifa de IVA como fracci\u00f3n (0.12 es el 12 %); con null no se revisa el IVA.
     */
    private final BigDecimal porcentajeIVA;

    /**
     * A null rate turns the VAT check off for every reimbursement.
     */
    public ValidacionReembolsos(BigDecimal porcentajeIVA) {
        this.porcentajeIVA = porcentajeIVA;
    }

    /**
     * Desde 03/2015 la suma de las bases de los reembolsos debe ser igual a totalSumaBasesImponibles,
     * y antes a sumaBases. Con sustento de gastos de viaje la diferencia es solo una advertencia.
     */
    public void validarReembolsos(List<UnidadInformacion> reembolsos, BigDecimal sumaBases, AyudanteMensajes mensajes,
            LocalDate fechaEmisionComprobante, String compVenta, String codigoSustento,
            BigDecimal totalSumaBasesImponibles, FechaAnexo fechaDeclaracion) {
        // Sum of all four bases of every reimbursement; fields that are missing or empty count as
        // zero through monto.
        BigDecimal sumaBasesReembolsos = BigDecimal.ZERO;
        for (UnidadInformacion reembolso : reembolsos) {
            validarProveedor(reembolso, compVenta, mensajes);
            validarFechaEmision(reembolso, fechaEmisionComprobante, compVenta, mensajes);

            // Kept apart because the expected VAT is computed on this base only.
            BigDecimal baseImpGrav = monto(reembolso, "baseImpGravReemb");
            sumaBasesReembolsos = sumaBasesReembolsos.add(monto(reembolso, "baseNoGraIvaReemb"))
                    .add(monto(reembolso, "baseImponibleReemb")).add(baseImpGrav)
                    .add(monto(reembolso, "baseImpExeReemb"));

            if (porcentajeIVA != null) {
                // Example: a taxed base of 10.05 at a rate of 0.12 gives 1.206, rounded half up to
                // 1.21. A reported VAT outside the Constantes.CINCO_CENTESIMAS tolerance around
                // that value only warns, under the key montoIvaReemb.
                BigDecimal ivaEsperado = baseImpGrav.multiply(porcentajeIVA).setScale(2, RoundingMode.HALF_UP);
                BigDecimal montoIva = monto(reembolso, "montoIvaReemb");
                if (!RangosNumericos.valorEnRango(montoIva, ivaEsperado, Constantes.CINCO_CENTESIMAS)) {
                    mensajes.advertenciaLista("montoIvaReemb",
                            "El MONTO DE IVA [%s] del REEMBOLSO del comprobante [%s] es diferente al esperado [%s].",
                            Constantes.FORMATO_DECIMAL.format(montoIva), compVenta,
                            Constantes.FORMATO_DECIMAL.format(ivaEsperado));
                }
            }
        }

        // True when the declared month is on or after the start of the open MARZO_2015 period.
        final boolean esDesdeMarzo2015 = fechaDeclaracion.perteneceAlPeriodo(NormativaPeriodos.MARZO_2015);
        final BigDecimal basesCompra = esDesdeMarzo2015 ? totalSumaBasesImponibles : sumaBases;
        // compareTo ignores scale, so 100.0 and 100.00 are equal, but there is no tolerance:
        // reimbursements summing to 99.99 against 100.00 are reported.
        if (sumaBasesReembolsos.compareTo(basesCompra) != 0) {
            String mensaje = "La suma de las BASES IMPONIBLES de los REEMBOLSOS [%s] del comprobante [%s] es diferente"
                    + " al " + (esDesdeMarzo2015 ? "TOTAL BASE IMPONIBLE REEMBOLSO" : "TOTAL DE BASES IMPONIBLES") + " [%s].";
            String sumaReembolsos = Constantes.FORMATO_DECIMAL.format(sumaBasesReembolsos);
            String sumaCompra = Constantes.FORMATO_DECIMAL.format(basesCompra);
            // The Constantes.SUSTENTO_GASTOS_VIAJE sustento turns the mismatch into a warning; any
            // other code, including null, makes it an error.
            if (Constantes.SUSTENTO_GASTOS_VIAJE.equals(codigoSustento)) {
                mensajes.advertenciaLista("reembolsos", mensaje, sumaReembolsos, compVenta, sumaCompra);
            } else {
                mensajes.error(mensaje, sumaReembolsos, compVenta, sumaCompra);
            }
        }
    }

    private void validarProveedor(UnidadInformacion reembolso, String compVenta, AyudanteMensajes mensajes) {
        String tipoIdProveedor = (String) reembolso.getValorIndividual("tpIdProvReemb");
        String idProveedor = (String) reembolso.getValorIndividual("idProvReemb");
        // A null or unknown type finds no row and gives the first error, which skips the
        // identification check.
        SecuencialesTransacciones infoTransaccion = catalogo.obtenerInfoTransaccion(tipoIdProveedor, Constantes.TX_COMPRAS);
        if (infoTransaccion == null) {
            mensajes.error("El TIPO DE IDENTIFICACI\u00d3N DEL PROVEEDOR del REEMBOLSO [%s] del comprobante [%s]"
                    + " no es un valor permitido para COMPRAS.", tipoIdProveedor, compVenta);
        } else if (!ValidacionesGlobales.validaIdentificacion(infoTransaccion.getCodigoIdentificacion().charAt(0),
                idProveedor)) {
            mensajes.error("La IDENTIFICACI\u00d3N DEL PROVEEDOR del REEMBOLSO [%s] del comprobante [%s] no es v\u00e1lida"
                    + " para el TIPO [%s].", idProveedor, compVenta, infoTransaccion.getCodigoIdentificacion());
        }
    }

    private void validarFechaEmision(UnidadInformacion reembolso, LocalDate fechaEmisionComprobante, String compVenta,
            AyudanteMensajes mensajes) {
        String valor = (String) reembolso.getValorIndividual("fechaEmisionReemb");
        LocalDate fechaEmision = null;
        // Missing, empty and unparseable dates all end in the same error, and the return below
        // skips the comparison for them.
        if (!StringUtil.isNullOrEmpty(valor)) {
            try {
                fechaEmision = DATE_TIME_FORMATTER.parseLocalDate(valor);
            } catch (IllegalArgumentException e) {
                // Se reporta abajo, como una fecha ausente.
            }
        }
        if (fechaEmision == null) {
            mensajes.error("La FECHA DE EMISI\u00d3N del REEMBOLSO [%s] del comprobante [%s] no es correcta.", valor, compVenta);
            return;
        }
        // A reimbursement dated the same day as the voucher is accepted; only a later date is an
        // error.
        if (fechaEmision.isAfter(fechaEmisionComprobante)) {
            mensajes.error("La FECHA DE EMISI\u00d3N del REEMBOLSO [%s] es posterior a la FECHA DE EMISI\u00d3N DEL"
                    + " COMPROBANTE [%s] [%s].", valor, compVenta, DATE_TIME_FORMATTER.print(fechaEmisionComprobante));
        }
    }

    private static BigDecimal monto(UnidadInformacion reembolso, String campo) {
        String valor = (String) reembolso.getValorIndividual(campo);
        // Non-numeric text makes new BigDecimal throw NumberFormatException, which is not caught
        // here and leaves validarReembolsos.
        return StringUtil.isNullOrEmpty(valor) ? BigDecimal.ZERO : new BigDecimal(valor);
    }
}
