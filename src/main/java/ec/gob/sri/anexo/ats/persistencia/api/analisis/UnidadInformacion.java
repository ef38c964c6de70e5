package ec.gob.sri.anexo.ats.persistencia.api.analisis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Un registro del anexo: valores individuales por nombre (texto) y listas de registros hijos
 * por nombre (por ejemplo "air", "reembolsos" o "formasDePago").
 */
public class UnidadInformacion {

    private final Map<String, Object> datosIndividuales = new HashMap<String, Object>();
    private final Map<String, List<UnidadInformacion>> listasDatos = new HashMap<String, List<UnidadInformacion>>();

    public UnidadInformacion conValorIndividual(String nombre, String valor) {
        datosIndividuales.put(nombre, valor);
        return this;
    }

    public UnidadInformacion conListaDatos(String nombre, List<UnidadInformacion> lista) {
        listasDatos.put(nombre, lista);
        return this;
    }

    public Object getValorIndividual(String nombre) {
        return datosIndividuales.get(nombre);
    }

    public boolean hayValorIndividual(String nombre) {
        return datosIndividuales.get(nombre) != null;
    }

    public Map<String, Object> getDatosIndividuales() {
        return datosIndividuales;
    }

    /**
     * Devuelve null cuando el registro no tiene una lista con ese nombre.
     */
    public List<UnidadInformacion> getListaDatos(String nombre) {
        return listasDatos.get(nombre);
    }
}
