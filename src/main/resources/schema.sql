-- storico dei dispositivi: una riga per ogni cambiamento letto dal gateway
CREATE TABLE IF NOT EXISTS zigbee_dati (
    id INT AUTO_INCREMENT PRIMARY KEY,
    data_ora TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    device_type VARCHAR(20),
    iot_type VARCHAR(20),
    device_name VARCHAR(100),
    device_id VARCHAR(20),
    device_data VARCHAR(500)
);

-- configurazione: a quale ambiente appartiene ogni dispositivo, dove si trova, stato e stato manuale
-- (stato_mauale: 'true' o 'false' per accendere o spegnere a mano, NULL per la regolazione automatica)
CREATE TABLE IF NOT EXISTS zigbee_configurazioneDispositivo (
    id_dispositivo INT NOT NULL,
    tipo_dispositivo VARCHAR(20) NOT NULL,
    tipo_iot VARCHAR(20) NOT NULL,
    nome VARCHAR(100) NOT NULL,
    ambiente VARCHAR(100),
    posizione VARCHAR(200),
    stato TINYINT,
    stato_mauale VARCHAR(5),
    info VARCHAR(100),
    PRIMARY KEY (id_dispositivo, tipo_dispositivo)
);
