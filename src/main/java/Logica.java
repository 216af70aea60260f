import java.io.IOException;

import javax.mail.MessagingException;

//Superclasse delle logiche che regolano un ambiente con i dispositivi del gateway
public abstract class Logica {

    protected Ambiente ambiente;
    private DeviceDiscover dd;

    public Logica(Ambiente ambiente, DeviceDiscover dd) {
        this.ambiente = ambiente;
        this.dd = dd;
        ambiente.setLogica(this);
    }

    public DeviceDiscover getDd() {
        return dd;
    }

    //carica dal database la configurazione dell'ambiente
    public abstract void refreshConf();

    //esegue un ciclo della logica sull'ambiente
    public abstract void eseguiLogica() throws IOException, MessagingException;
}
