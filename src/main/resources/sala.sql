-- i dispositivi dell'ambiente SalaServer (gli stessi di stubs/dispositivi.json)
DELETE FROM zigbee_configurazioneDispositivo WHERE ambiente = 'SalaServer';
INSERT INTO zigbee_configurazioneDispositivo (id_dispositivo, tipo_dispositivo, tipo_iot, nome, ambiente, posizione) VALUES
    (1, 'lights', 'luce', 'Luce Sala', 'SalaServer', 'soffitto della sala server'),
    (2, 'lights', 'interruttore', 'Condizionatore', 'SalaServer', 'presa del condizionatore'),
    (3, 'lights', 'sirena', 'Sirena', 'SalaServer', 'sopra la porta'),
    (1, 'sensors', 'temperatura', 'Temperatura Sala', 'SalaServer', 'rack centrale'),
    (2, 'sensors', 'umidita', 'Umidita dell''armadio', 'SalaServer', 'rack centrale'),
    (3, 'sensors', 'contatto', 'Porta Sala', 'SalaServer', 'porta d''ingresso');
