/*
 * Answers catalog questions for the annex validators from eight semicolon-separated tables, read
 * from the classpath when the single shared instance is built. Most queries build row predicates
 * with columna and vigenteEn. They then take either the first matching row in file order through
 * primera or the row with the latest start date through masReciente. The row is wrapped in a
 * catalog model object, or the query returns null, absent or false when nothing matches. Rows are
 * plain maps from column name to trimmed text, so every typed value is parsed at query time.
 */
package ec.gob.sri.anexo.ats.persistencia.catalogo;

import com.google.common.base.Optional;

import ec.gob.sri.anexo.ats.validacion.util.Constantes;
import ec.gob.sri.anexo.catalogo.api.excepciones.GetObjetoException;
import ec.gob.sri.anexo.catalogo.modelo.ItemComprobantesValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemConceptosRetencionValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemRetencionDividendos;
import ec.gob.sri.anexo.catalogo.modelo.ItemSecuencialComprobanteValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ItemSecuencialSustentoValidacion;
import ec.gob.sri.anexo.catalogo.modelo.ParaisoFiscal;
import ec.gob.sri.anexo.catalogo.modelo.RigDetalleCatalogo;
import ec.gob.sri.anexo.catalogo.modelo.SecuencialesTransacciones;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.joda.time.LocalDate;

/**
 * Consultas a los cat\u00e1logos del anexo. Las tablas son archivos de texto en /catalogo (una fila por
 * l\u00ednea, columnas separadas por ';', la primera l\u00ednea nombra las columnas y las que empiezan con
 * '#' son comentarios). Se cargan una vez y se comparten; cada consulta filtra sus filas.
 * Las fechas van como yyyy-MM-dd; una fecha vac\u00eda deja abierto ese lado de la vigencia.
 */
public final class UtilCatalogos {

    /**
     * Built during class initialization, so a missing or unreadable table surfaces as an
     * ExceptionInInitializerError on first use of the class, and every caller of crearInstancia
     * shares these same row lists.
     */
    private static final UtilCatalogos INSTANCIA = new UtilCatalogos();

    /**
     * Values of the catalogo column in detalles_catalogo.csv; detalle and vigente match them
     * exactly, so a change of case in the file hides those rows.
     */
    private static final String CATALOGO_COMPROBANTE = "COMPROBANTE";
    private static final String CATALOGO_TIPO_PAGO = "TIPOPAGO";
    private static final String CATALOGO_TIPO_PROVEEDOR = "TIPOPROV";
    private static final String CATALOGO_FORMA_PAGO = "FORMAPAGO";
    private static final String CATALOGO_FIDEICOMISO = "FIDEICOMISO";
    private static final String CATALOGO_PAIS = "PAIS";

    /**
     * Each list holds one map per data row, keyed by the header names; the lists are filled in the
     * constructor and this class never changes them afterwards.
     */
    private final List<Map<String, String>> transacciones = cargar("transacciones.csv");
    private final List<Map<String, String>> sustentosComprobantes = cargar("sustentos_comprobantes.csv");
    private final List<Map<String, String>> secuencialesComprobantes = cargar("secuenciales_comprobantes.csv");
    private final List<Map<String, String>> detallesCatalogo = cargar("detalles_catalogo.csv");
    private final List<Map<String, String>> paraisosFiscales = cargar("paraisos_fiscales.csv");
    private final List<Map<String, String>> conceptosRetencion = cargar("conceptos_retencion.csv");
    private final List<Map<String, String>> retencionDividendos = cargar("retencion_dividendos.csv");
    private final List<Map<String, String>> porcentajesIva = cargar("porcentajes_iva.csv");

    private UtilCatalogos() {
    }

    public static UtilCatalogos crearInstancia() {
        return INSTANCIA;
    }

    /**
     * El tipo de identificaci\u00f3n tipoId de la transacci\u00f3n, o null.
     */
    public SecuencialesTransacciones obtenerInfoTransaccion(String tipoId, String transaccion) {
        // Matches both keys with exact string equality, so a null tipoId matches no row and yields
        // null; when several rows match, the first in the file wins.
        Map<String, String> fila = primera(transacciones, columna("tipoId", tipoId).and(columna("transaccion", transaccion)));
        return fila == null ? null : new SecuencialesTransacciones(fila.get("codigoIdentificacion"));
    }

    /**
     * La fila m\u00e1s reciente de esas claves que empieza hasta el primer d\u00eda del mes, o null. Su fecha
     * de fin la revisa quien llama.
     */
    public ItemSecuencialSustentoValidacion obtenerSustentoComprobanteEnRangoFecha(String sustento, String comprobante,
            String transaccion, String tipoId, String anio, String mes) {
        // Non-numeric text throws NumberFormatException here, and a month outside 1 to 12 makes
        // Joda-Time throw; this method catches neither.
        LocalDate primerDia = new LocalDate(Integer.parseInt(anio), Integer.parseInt(mes), 1);
        // Keeps only rows whose fechaDesde is on or before the first day, then takes the latest.
        // For example, rows starting in months 1 and 6 of a year, queried for month 4, give the
        // month-1 row.
        Map<String, String> fila = masReciente(sustentosComprobantes, columna("codigoSustento", sustento)
                .and(columna("tipoComprobante", comprobante)).and(columna("transaccion", transaccion))
                .and(columna("tipoId", tipoId)), "fechaDesde", primerDia);
        // An empty fechaHasta becomes a null Date through fecha.
        return fila == null ? null : new ItemSecuencialSustentoValidacion(fila.get("codigoSustento"),
                fila.get("tipoId"), fecha(fila.get("fechaHasta")));
    }

    public ItemSecuencialComprobanteValidacion obtenerTipoComprobante(String tipoId, String comprobante, String transaccion) {
        Map<String, String> fila = primera(secuencialesComprobantes, columna("tipoId", tipoId)
                .and(columna("tipoComprobante", comprobante)).and(columna("transaccion", transaccion)));
        // Unlike the sustento query, this one ignores dates and takes the first matching row in
        // file order.
        return fila == null ? null : new ItemSecuencialComprobanteValidacion(fecha(fila.get("fechaDesde")));
    }

    /**
     * El comprobante es permitido en COMPRAS (transacci\u00f3n 1) para ese tipo de identificaci\u00f3n.
     */
    public boolean existeComprobanteCompra(String comprobante, String tipoId) {
        // Any row for the pair counts, whatever its fechaDesde.
        return obtenerTipoComprobante(tipoId, comprobante, Constantes.TX_COMPRAS) != null;
    }

    public ItemComprobantesValidacion obtenerComprobante(String codigo) {
        Map<String, String> fila = detalle(CATALOGO_COMPROBANTE, codigo);
        return fila == null ? null : new ItemComprobantesValidacion(fecha(fila.get("fechaDesde")));
    }

    /**
     * Checks the same COMPROBANTE rows as obtenerComprobante, so the two always agree on whether a
     * code exists.
     */
    public boolean existeSecuencialComprobante(String codigo) {
        return detalle(CATALOGO_COMPROBANTE, codigo) != null;
    }

    public boolean existeFormaPago(String codigo, Date fecha) {
        // Converts the Date through its local fields and requires a row in force on that day, with
        // both ends included.
        return vigente(CATALOGO_FORMA_PAGO, codigo, LocalDate.fromDateFields(fecha)) != null;
    }

    public RigDetalleCatalogo obtenerFideicomiso(String tipo, Date fecha) {
        return comoDetalle(vigente(CATALOGO_FIDEICOMISO, tipo, LocalDate.fromDateFields(fecha)));
    }

    public Optional<ParaisoFiscal> obtenerParaisoFiscalPorCodigo(LocalDate fecha, Long codigo) {
        // Compares the code as decimal text built by String.valueOf, so a file value with a
        // leading zero, such as 07, does not match the code 7.
        Map<String, String> fila = primera(paraisosFiscales,
                columna("codigo", String.valueOf(codigo)).and(vigenteEn(fecha, "fechaDesde", "fechaHasta")));
        // Long.valueOf throws NumberFormatException when codigoPais is empty or not a number.
        return fila == null ? Optional.<ParaisoFiscal>absent()
                : Optional.of(new ParaisoFiscal(Long.valueOf(fila.get("codigoPais"))));
    }

    /**
     * La tarifa de IVA del mes como fracci\u00f3n (0.12 es el 12 %), o null si no hay ninguna vigente.
     */
    public BigDecimal obtenerPorcentajeIVA(int anio, int mes) {
        // Takes the first row in file order whose range, with both ends inclusive, contains the
        // first day of the month; overlapping rows are settled by their order in the file.
        Map<String, String> fila = primera(porcentajesIva, vigenteEn(new LocalDate(anio, mes, 1), "fechaDesde", "fechaHasta"));
        return fila == null ? null : new BigDecimal(fila.get("porcentaje"));
    }

    /**
     * El tramo de la tabla vigente en esa fecha cuyo rango [fraccionBasica, excesoHasta) contiene la
     * base, o null.
     */
    public ItemRetencionDividendos obtenerRetencionDividendosPorBaseImponible(BigDecimal base, Calendar fecha) {
        // Example: a base of 5000 matches a row with fraccionBasica 0 and excesoHasta 10000, while
        // a base of exactly 10000 skips that row because excesoHasta is exclusive; an empty
        // excesoHasta leaves the tramo open upward.
        Map<String, String> fila = primera(retencionDividendos,
                vigenteEn(LocalDate.fromCalendarFields(fecha), "fechaDesde", "fechaHasta").and(f ->
                        base.compareTo(new BigDecimal(f.get("fraccionBasica"))) >= 0
                                && (f.get("excesoHasta").isEmpty() || base.compareTo(new BigDecimal(f.get("excesoHasta"))) < 0)));
        return fila == null ? null : new ItemRetencionDividendos(new BigDecimal(fila.get("fraccionBasica")),
                new BigDecimal(fila.get("retencionSobreFraccionBasica")), new BigDecimal(fila.get("porcentaje")));
    }

    public boolean existeTipoPago(String codigo) {
        return detalle(CATALOGO_TIPO_PAGO, codigo) != null;
    }

    public boolean existeTipoProveedor(String codigo) {
        return detalle(CATALOGO_TIPO_PROVEEDOR, codigo) != null;
    }

    public boolean existePais(String codigo) {
        return detalle(CATALOGO_PAIS, codigo) != null;
    }

    /**
     * C\u00f3digo y nombre de cada pa\u00eds.
     */
    public Map<String, String> obtenerPaises() {
        // LinkedHashMap keeps file order; if a code repeats, the later description replaces the
        // earlier one, but the key keeps its first position.
        Map<String, String> paises = new LinkedHashMap<String, String>();
        for (Map<String, String> fila : detallesCatalogo) {
            if (CATALOGO_PAIS.equals(fila.get("catalogo"))) {
                paises.put(fila.get("codigo"), fila.get("descripcion"));
            }
        }
        return paises;
    }

    public RigDetalleCatalogo obtenerDetalleCatalogo(String catalogo, String codigo) {
        return comoDetalle(detalle(catalogo, codigo));
    }

    /**
     * El concepto m\u00e1s reciente que empieza hasta el primer d\u00eda del mes, para el r\u00e9gimen dado
     * (esMicro "SI" o "NO"; una fila sin r\u00e9gimen vale para ambos), o null. Cada llamada entrega un
     * objeto nuevo, que quien llama puede modificar. Su fecha de fin la revisa quien llama.
     *
     * @throws GetObjetoException cuando el mes o el a\u00f1o no son n\u00fameros
     */
    public ItemConceptosRetencionValidacion obtenerRetencion(String codigo, String mes, String anio, String esMicro)
            throws GetObjetoException {
        LocalDate primerDia;
        try {
            // Joda-Time reports a bad month such as 13 with an IllegalArgumentException subtype,
            // and NumberFormatException is one too, so both end in the GetObjetoException below.
            primerDia = new LocalDate(Integer.parseInt(anio), Integer.parseInt(mes), 1);
        } catch (IllegalArgumentException e) {
            throw new GetObjetoException(String.format(
                    "No se puede consultar el concepto de retenci\u00f3n [%s] para el periodo [%s/%s].", codigo, anio, mes), e);
        }
        // An empty microempresa cell matches both regimes; a non-empty one must equal esMicro
        // exactly, so a lower-case si matches only the rows whose cell is empty.
        Map<String, String> fila = masReciente(conceptosRetencion, columna("codigo", codigo).and(f ->
                f.get("microempresa").isEmpty() || f.get("microempresa").equals(esMicro)), "fechaInicio", primerDia);
        // Double.parseDouble throws when porcentaje is empty, and fechaFin comes back as null when
        // its cell is empty.
        return fila == null ? null : new ItemConceptosRetencionValidacion(fila.get("numeroCampo"),
                Double.parseDouble(fila.get("porcentaje")), fila.get("marcaPorcentajeLibre"),
                fecha(fila.get("fechaInicio")), fecha(fila.get("fechaFin")));
    }

    /**
     * First row of the named catalog with that code, ignoring its validity dates.
     */
    private Map<String, String> detalle(String catalogo, String codigo) {
        return primera(detallesCatalogo, columna("catalogo", catalogo).and(columna("codigo", codigo)));
    }

    /**
     * Same as detalle, but the row must also be in force on fecha.
     */
    private Map<String, String> vigente(String catalogo, String codigo, LocalDate fecha) {
        return primera(detallesCatalogo, columna("catalogo", catalogo).and(columna("codigo", codigo))
                .and(vigenteEn(fecha, "fechaDesde", "fechaHasta")));
    }

    private static RigDetalleCatalogo comoDetalle(Map<String, String> fila) {
        return fila == null ? null : new RigDetalleCatalogo(fila.get("codigo"), fila.get("descripcion"));
    }

    private static Predicate<Map<String, String>> columna(String nombre, String valor) {
        // Exact, case-sensitive comparison of the cell against valor; a null valor never matches.
        return fila -> fila.get(nombre).equals(valor);
    }

    private static Predicate<Map<String, String>> vigenteEn(LocalDate fecha, String desde, String hasta) {
        // Both ends are inclusive and an empty cell leaves that side open, so a row whose
        // fechaHasta equals fecha still matches.
        return fila -> (fila.get(desde).isEmpty() || !LocalDate.parse(fila.get(desde)).isAfter(fecha))
                && (fila.get(hasta).isEmpty() || !LocalDate.parse(fila.get(hasta)).isBefore(fecha));
    }

    private static Map<String, String> primera(List<Map<String, String>> tabla, Predicate<Map<String, String>> filtro) {
        // Returns null, not an empty Optional, when no row passes the filter.
        return tabla.stream().filter(filtro).findFirst().orElse(null);
    }

    private static Map<String, String> masReciente(List<Map<String, String>> tabla, Predicate<Map<String, String>> filtro,
            String columnaInicio, LocalDate primerDia) {
        // The start column must hold a date in every row that passes the first filter, since
        // LocalDate.parse runs on each of them; rows starting after primerDia are dropped before
        // the maximum is taken.
        return tabla.stream().filter(filtro)
                .filter(fila -> !LocalDate.parse(fila.get(columnaInicio)).isAfter(primerDia))
                .max(Comparator.comparing(fila -> LocalDate.parse(fila.get(columnaInicio)))).orElse(null);
    }

    private static Date fecha(String valor) {
        // Maps an empty cell to null and otherwise to the start of that day in the default time
        // zone.
        return valor.isEmpty() ? null : LocalDate.parse(valor).toDate();
    }

    private static List<Map<String, String>> cargar(String archivo) {
        InputStream entrada = UtilCatalogos.class.getResourceAsStream("/catalogo/" + archivo);
        if (entrada == null) {
            throw new IllegalStateException("No se encuentra el cat\u00e1logo " + archivo);
        }
        List<Map<String, String>> filas = new ArrayList<Map<String, String>>();
        try (BufferedReader lector = new BufferedReader(new InputStreamReader(entrada, StandardCharsets.UTF_8))) {
            String[] columnas = null;
            String linea;
            while ((linea = lector.readLine()) != null) {
                // Skips blank lines and lines whose very first character is #; a # after leading
                // spaces does not mark a comment.
                if (linea.trim().isEmpty() || linea.startsWith("#")) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so a line ending in ; still has its
                // last, empty column.
                String[] valores = linea.split(";", -1);
                // The first kept line becomes the header; its names are not trimmed, unlike the
                // values.
                if (columnas == null) {
                    columnas = valores;
                    continue;
                }
                Map<String, String> fila = new HashMap<String, String>();
                for (int i = 0; i < columnas.length; i++) {
                    // Short rows are padded with empty text for the missing columns, and values
                    // beyond the header's count are dropped.
                    fila.put(columnas[i], i < valores.length ? valores[i].trim() : "");
                }
                filas.add(fila);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return filas;
    }
}
