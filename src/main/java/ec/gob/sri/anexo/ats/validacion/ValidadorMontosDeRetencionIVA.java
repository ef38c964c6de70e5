/*
 * Checks the IVA retention amounts of one record against its IVA amount and reports each excess
 * through AyudanteMensajes. A fixed table pairs each retention field with a rate. Each present
 * field is capped at the IVA times its rate, rounded to two decimals, and all present fields
 * together are capped at the IVA itself. Errors are only collected, never thrown, so the caller
 * decides what follows.
 */
package ec.gob.sri.anexo.ats.validacion;

import ec.gob.sri.anexo.ats.persistencia.api.analisis.UnidadInformacion;
import ec.gob.sri.anexo.ats.persistencia.api.modelo.FechaAnexo;
import ec.gob.sri.anexo.ats.validacion.util.AyudanteMensajes;
import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.texto.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Valida los montos de IVA retenido de un registro: cada uno no puede superar el IVA por su
 * porcentaje de retenci\u00f3n, y juntos no pueden superar el IVA. Un campo ausente no se reporta.
 */
public class ValidadorMontosDeRetencionIVA {

    /**
     * LinkedHashMap keeps insertion order, so fields are checked, and their errors reported, in
     * the order they are put below.
     */
    private static final Map<String, BigDecimal> PORCENTAJES_POR_CAMPO = new LinkedHashMap<String, BigDecimal>();

    static {
        PORCENTAJES_POR_CAMPO.put("valRetBien10", Constantes.CERO_DIEZ);
        PORCENTAJES_POR_CAMPO.put("valRetServ20", Constantes.CERO_VEINTE);
        PORCENTAJES_POR_CAMPO.put("valorRetBienes", Constantes.CERO_TREINTA);
        PORCENTAJES_POR_CAMPO.put("valRetServ50", Constantes.CERO_CINCUENTA);
        PORCENTAJES_POR_CAMPO.put("valorRetServicios", Constantes.CERO_SETENTA);
        PORCENTAJES_POR_CAMPO.put("valRetServ100", Constantes.UNO);
    }

    public void validarMontosRetencionesIVA(UnidadInformacion unidad, BigDecimal montoIva, FechaAnexo fechaAnexo,
            AyudanteMensajes mensajes) {
        BigDecimal totalRetenido = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> porcentajeCampo : PORCENTAJES_POR_CAMPO.entrySet()) {
            String valor = (String) unidad.getValorIndividual(porcentajeCampo.getKey());
            if (StringUtil.isNullOrEmpty(valor)) {
                continue;
            }
            // Text that is not a number makes this throw NumberFormatException, which ends the
            // whole check for the record.
            BigDecimal retenido = new BigDecimal(valor);
            // For example, a rate of 0.30 on an IVA of 14.00 gives 4.20; a retention of 4.21 then
            // fails while 4.20 passes.
            BigDecimal maximo = montoIva.multiply(porcentajeCampo.getValue()).setScale(2, RoundingMode.HALF_UP);
            if (retenido.compareTo(maximo) > 0) {
                mensajes.error("El valor de RETENCI\u00d3N DE IVA del campo %s [%s] supera el m\u00e1ximo [%s] que permite el MONTO DE IVA [%s].",
                        porcentajeCampo.getKey(), valor, Constantes.FORMATO_DECIMAL.format(maximo),
                        Constantes.FORMATO_DECIMAL.format(montoIva));
            }
            // Added even when it exceeded its own cap, so one oversized field can raise both
            // errors.
            totalRetenido = totalRetenido.add(retenido);
        }
        // Compared with the unrounded IVA; compareTo ignores scale, so 14.0 and 14.00 count as
        // equal.
        if (totalRetenido.compareTo(montoIva) > 0) {
            mensajes.error("La suma de las RETENCIONES DE IVA [%s] supera el MONTO DE IVA [%s].",
                    Constantes.FORMATO_DECIMAL.format(totalRetenido), Constantes.FORMATO_DECIMAL.format(montoIva));
        }
    }
}
