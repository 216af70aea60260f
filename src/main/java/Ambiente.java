//classe che rappresenta un ambiente (stanza) sorvegliato da una logica
public class Ambiente {

    private String nome;
    private Logica logica;

    public Ambiente(String nome) {
        this.nome = nome;
    }

    public String getNome() {
        return nome;
    }

    public Logica getLogica() {
        return logica;
    }

    public void setLogica(Logica logica) {
        this.logica = logica;
    }
}
