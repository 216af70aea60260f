import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Properties;

//classe che legge le impostazioni dal file config.properties della cartella di avvio
public class Config {

    private Properties impostazioni = new Properties();

    public Config() {
        try (FileReader file = new FileReader("config.properties", StandardCharsets.UTF_8)) {
            impostazioni.load(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String get(String chiave) {
        return impostazioni.getProperty(chiave);
    }

    //ora attuale del giorno (0-23)
    public int getOrarioAttuale() {
        return LocalTime.now().getHour();
    }
}
