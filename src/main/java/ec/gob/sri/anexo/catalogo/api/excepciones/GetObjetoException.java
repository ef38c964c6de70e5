package ec.gob.sri.anexo.catalogo.api.excepciones;

/**
 * Se lanza cuando no se puede obtener un objeto del cat\u00e1logo con los datos dados.
 */
public class GetObjetoException extends Exception {

    private static final long serialVersionUID = 1L;

    public GetObjetoException(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }
}
