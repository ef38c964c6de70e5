package ec.gob.sri.anexo.catalogo.modelo;

/**
 * Un para\u00edso fiscal y el pa\u00eds al que pertenece.
 */
public class ParaisoFiscal {

    private final Long codigoPais;

    public ParaisoFiscal(Long codigoPais) {
        this.codigoPais = codigoPais;
    }

    public Long getCodigoPais() {
        return codigoPais;
    }
}
