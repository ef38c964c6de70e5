/*
 * Plain holder of three lists that AyudanteMensajes fills and ContextoErrores reads. The lists are
 * created here, never replaced and returned live, so callers add to them directly.
 */
package ec.gob.sri.anexo.validacion.modelo;

import java.util.ArrayList;
import java.util.List;

/**
 * Los errores, advertencias y advertencias de lista (acumuladas) de un detalle del anexo.
 */
public class ErrorDetalleAnexoValidacion {

    private final List<ErrorValidacion> listaErrores = new ArrayList<ErrorValidacion>();
    private final List<WarningValidacion> listaWarnings = new ArrayList<WarningValidacion>();
    /**
     * Kept apart from listaWarnings; AyudanteMensajes fills each one through its own methods.
     */
    private final List<WarningValidacion> listaWarningsAcumulados = new ArrayList<WarningValidacion>();

    public List<ErrorValidacion> getListaErrores() {
        return listaErrores;
    }

    public List<WarningValidacion> getListaWarnings() {
        return listaWarnings;
    }

    public List<WarningValidacion> getListaWarningsAcumulados() {
        return listaWarningsAcumulados;
    }
}
