//classe di avvio: legge le impostazioni, scopre i dispositivi e ripete il ciclo della SalaServer
public class Avvio {

    public static void main(String[] args) throws Exception {
        Config conf = new Config();
        SalaServer sala = new SalaServer(new Ambiente(conf.get("ambiente")));
        while (true) {
            sala.eseguiLogica();
            Thread.sleep(Long.parseLong(conf.get("intervallo")));
            sala.getDd().aggiornaDispositivi();
        }
    }
}
