/*
 * Collects one detail's messages into a single ErrorDetalleAnexoValidacion. Errors, plain warnings
 * and list warnings go to three separate lists, and each hay method tests only its own list. The
 * container is handed out live through getContenedorMensajes, so messages added later still show
 * in it.
 */
package ec.gob.sri.anexo.ats.validacion.util;

import ec.gob.sri.anexo.validacion.modelo.ErrorDetalleAnexoValidacion;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;
import ec.gob.sri.anexo.validacion.modelo.WarningValidacion;

import java.util.List;

/**
 * Re\u00fane los mensajes de un detalle del anexo. Un mensaje se formatea con String.format solo
 * cuando se dan valores; sin ellos se guarda tal cual, aunque lleve un '%'.
 */
public class AyudanteMensajes {

    private final ErrorDetalleAnexoValidacion contenedorMensajes = new ErrorDetalleAnexoValidacion();

    public void error(String mensaje, Object... valores) {
        contenedorMensajes.getListaErrores().add(
                new ErrorValidacion(formatear(mensaje, valores), ErrorValidacion.Severidad.ERROR));
    }

    public void errores(List<ErrorValidacion> errores) {
        contenedorMensajes.getListaErrores().addAll(errores);
    }

    /**
     * Agrega una advertencia de lista para el campo dado.
     */
    public void advertenciaLista(String campo, String mensaje, Object... valores) {
        // Unlike advertencias, this goes to the accumulated list, which hayAdvertencias does not
        // look at.
        contenedorMensajes.getListaWarningsAcumulados().add(
                new WarningValidacion(formatear(mensaje, valores), ErrorValidacion.Severidad.WARN, campo));
    }

    public void advertenciasLista(List<WarningValidacion> advertencias) {
        contenedorMensajes.getListaWarningsAcumulados().addAll(advertencias);
    }

    public void advertencias(List<WarningValidacion> advertencias) {
        contenedorMensajes.getListaWarnings().addAll(advertencias);
    }

    public boolean hayErrores() {
        return !contenedorMensajes.getListaErrores().isEmpty();
    }

    public boolean hayAdvertencias() {
        return !contenedorMensajes.getListaWarnings().isEmpty();
    }

    public boolean hayAdvertenciasLista() {
        return !contenedorMensajes.getListaWarningsAcumulados().isEmpty();
    }

    /**
     * ContextoErrores.addErrorDetalleAnexoValidacion reads only the error list of this container.
     */
    public ErrorDetalleAnexoValidacion getContenedorMensajes() {
        return contenedorMensajes;
    }

    private static String formatear(String mensaje, Object... valores) {
        // With no values, "100%" stays as written; with values, a bad pattern makes String.format
        // throw IllegalFormatException.
        return valores == null || valores.length == 0 ? mensaje : String.format(mensaje, valores);
    }
}
