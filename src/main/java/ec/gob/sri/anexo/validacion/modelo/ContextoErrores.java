package ec.gob.sri.anexo.validacion.modelo;

import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Recoge los errores de cada detalle bajo el encabezado que da el validador, y las advertencias de
 * lista. Cuando llegan m\u00e1s errores que el m\u00e1ximo con que se cre\u00f3, lanza
 * ExcepcionErroresExcedidos para que la validaci\u00f3n se detenga.
 */
public class ContextoErrores {

    private final int maximoErrores;
    private int numeroErrores;
    private final Map<String, List<ErrorValidacion>> erroresPorDetalle = new LinkedHashMap<String, List<ErrorValidacion>>();
    private final List<WarningValidacion> listaWarningsAcumulados = new ArrayList<WarningValidacion>();

    public ContextoErrores(int maximoErrores) {
        this.maximoErrores = maximoErrores;
    }

    public void addErrorDetalleAnexoValidacion(ErrorDetalleAnexoValidacion detalle, String encabezado)
            throws ExcepcionErroresExcedidos {
        List<ErrorValidacion> errores = erroresPorDetalle.get(encabezado);
        if (errores == null) {
            errores = new ArrayList<ErrorValidacion>();
            erroresPorDetalle.put(encabezado, errores);
        }
        errores.addAll(detalle.getListaErrores());
        numeroErrores += detalle.getListaErrores().size();
        if (numeroErrores > maximoErrores) {
            throw new ExcepcionErroresExcedidos(String.format(
                    "Se ha excedido el n\u00famero m\u00e1ximo de errores [%d].", maximoErrores));
        }
    }

    /**
     * La advertencia va a la misma lista que getListaWarningsAcumulados, antes de las que se
     * agreguen luego.
     */
    public void addAdvertenciaLista(WarningValidacion advertencia) {
        listaWarningsAcumulados.add(advertencia);
    }

    public List<WarningValidacion> getListaWarningsAcumulados() {
        return listaWarningsAcumulados;
    }

    /**
     * Los errores recogidos, en orden de llegada, bajo el encabezado de su detalle.
     */
    public Map<String, List<ErrorValidacion>> getErroresPorDetalle() {
        return erroresPorDetalle;
    }
}
