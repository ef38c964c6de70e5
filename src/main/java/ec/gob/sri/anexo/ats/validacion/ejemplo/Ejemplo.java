/*
 * Builds two purchase records that differ only in sequence number, supplier id, retained IVA and
 * retained income tax. It runs both through ValidacionCompras in one call and prints what the
 * ContextoErrores collected: errors grouped under each detail's header first, then the accumulated
 * list warnings.
 */
package ec.gob.sri.anexo.ats.validacion.ejemplo;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.FechaAnexo;
import ec.gob.sri.anexo.ats.validacion.ValidacionCompras;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Ejemplo: valida dos compras del anexo de 07/2016, una correcta y otra con errores, e imprime los
 * errores y advertencias encontrados.
 */
public class Ejemplo {

    public static void main(String[] args) throws ExcepcionErroresExcedidos {
        // Both records declare a taxed base of 100.00 and an IVA of 14.00, which is 100.00 times
        // the 0.14 passed to the validator below. This one retains 4.20 of IVA and 10.00 of income
        // tax, which is 10 percent of the 100.00 base.
        UnidadInformacion correcta = compra("000000123", "1790001113001", "4.20", "10.00");
        // Differs from the first only in its identifiers and in retaining 9.00 of IVA and 3.00 of
        // income tax.
        UnidadInformacion conErrores = compra("000000124", "1790001114001", "9.00", "3.00");

        // More than 100 accumulated errors make addErrorDetalleAnexoValidacion throw
        // ExcepcionErroresExcedidos, which main lets propagate.
        ContextoErrores contexto = new ContextoErrores(100);
        new ValidacionCompras(1L, new FechaAnexo(2016, 7), new BigDecimal("0.14"), false)
                .validar(contexto, Arrays.asList(correcta, conErrores));

        for (Map.Entry<String, List<ErrorValidacion>> detalle : contexto.getErroresPorDetalle().entrySet()) {
            // Header keys are trimmed before printing; the map keeps them in the order each was
            // first added.
            System.out.println(detalle.getKey().trim());
            for (ErrorValidacion error : detalle.getValue()) {
                System.out.println("  " + error.getSeveridad() + ": " + error.getMensaje());
            }
        }
        for (ErrorValidacion advertencia : contexto.getListaWarningsAcumulados()) {
            // Warnings are printed after all errors, not beside the detail that raised them.
            System.out.println(advertencia.getSeveridad() + ": " + advertencia.getMensaje().trim());
        }
    }

    private static UnidadInformacion compra(String secuencial, String idProveedor, String ivaRetenido, String rentaRetenida) {
        // Nested record for one income tax retention line, attached to the purchase below as the
        // single element of the "air" list.
        UnidadInformacion retencion = new UnidadInformacion()
                .conValorIndividual("codRetAir", "303")
                .conValorIndividual("baseImpAir", "100.00")
                .conValorIndividual("porcentajeAir", "10")
                .conValorIndividual("valRetAir", rentaRetenida);
        return new UnidadInformacion()
                .conValorIndividual("codSustento", "01")
                .conValorIndividual("tpIdProv", "01")
                .conValorIndividual("idProv", idProveedor)
                .conValorIndividual("tipoComprobante", "01")
                .conValorIndividual("fechaRegistro", "15/07/2016")
                .conValorIndividual("establecimiento", "001")
                .conValorIndividual("puntoEmision", "001")
                .conValorIndividual("secuencial", secuencial)
                .conValorIndividual("fechaEmision", "14/07/2016")
                .conValorIndividual("baseNoGraIva", "0.00")
                .conValorIndividual("baseImponible", "0.00")
                .conValorIndividual("baseImpGrav", "100.00")
                .conValorIndividual("baseImpExe", "0.00")
                .conValorIndividual("totbasesImpReemb", "0.00")
                .conValorIndividual("montoIce", "0.00")
                .conValorIndividual("montoIva", "14.00")
                .conValorIndividual("valorRetBienes", ivaRetenido)
                .conValorIndividual("pagoLocExt", "01")
                .conValorIndividual("fechaEmiRet1", "15/07/2016")
                .conValorIndividual("estabRetencion1", "001")
                .conValorIndividual("ptoEmiRetencion1", "001")
                .conListaDatos("air", Arrays.asList(retencion));
    }
}
