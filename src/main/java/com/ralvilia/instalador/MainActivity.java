/*
 * Finds the phone's Wi-Fi IPv4 address, scans the network from a background thread with
 * Busca.procurar, and adds one button per address found under the status text. Tapping a button
 * runs instalar on another thread. It connects with a key stored in the app's files directory,
 * reads the projector info, sends the APK asset chosen for it, reports the result and turns
 * network debugging off. Every message goes through mostrar, which appends to the status text on
 * the UI thread, so worker threads never touch views directly.
 */
package com.ralvilia.instalador;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/** Tela do instalador: acha os projetores da rede e instala o app no escolhido. */
public class MainActivity extends Activity implements AdbClient.AuthListener {

    /**
     * Like Runnable but allowed to throw checked exceptions; rodar catches whatever it throws and
     * shows the message.
     */
    private interface Etapa {
        void rodar() throws Exception;
    }

    LinearLayout conteudo;
    TextView status;
    /**
     * Holds only the most recently started worker thread; each call to rodar overwrites it, and
     * the tests join on it to know when work has ended.
     */
    Thread tarefa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conteudo = new LinearLayout(this);
        conteudo.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        conteudo.addView(status);
        ScrollView rolagem = new ScrollView(this);
        rolagem.addView(conteudo);
        setContentView(rolagem);

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        String meuIp = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
        mostrar("Procurando projetores na rede (" + meuIp + ")…");
        rodar(() -> {
            List<String> projetores = Busca.procurar(meuIp);
            // Views may only be changed on the UI thread; with an empty list only the message is
            // shown and no buttons are added.
            runOnUiThread(() -> {
                if (projetores.isEmpty()) {
                    mostrar("Nenhum projetor encontrado. Confira se a depuração por rede está ligada no projetor.");
                }
                for (String projetor : projetores) {
                    Button botao = new Button(this);
                    botao.setText(projetor);
                    // Every tap starts a fresh thread, so the same projector can be tried again
                    // after a failure.
                    botao.setOnClickListener(v -> rodar(() -> instalar(projetor)));
                    conteudo.addView(botao);
                }
            });
        });
    }

    @Override
    public void waitingForUser() {
        mostrar("Aceite a permissão \"projetor-instalador@celular\" na tela do projetor.");
    }

    private void instalar(String ip) throws Exception {
        mostrar("Conectando a " + ip + "…");
        AdbKey chave = AdbKey.loadOrCreate(new File(getFilesDir(), "adbkey"));
        AdbClient cliente = AdbClient.connect(ip, chave, this, 60_000);
        try {
            Instalacao.Info info = Instalacao.info(cliente);
            mostrar(info.nome() + (info.installed
                    ? ": o app do projetor já está instalado."
                    : ": o app do projetor ainda não está instalado."));
            // ANDROID_ANTIGO is checked before the generic failure so an old system gets its own
            // message; both early returns skip desligarAdb, leaving network debugging on.
            Instalacao.Saida saida = Instalacao.instalar(cliente, info, lerAsset(Instalacao.escolherApk(info)));
            if (saida.resultado == Instalacao.Resultado.ANDROID_ANTIGO) {
                mostrar("O Android " + info.android + " deste projetor é antigo demais: o app precisa do Android 9 ou mais novo.");
                return;
            }
            if (saida.resultado != Instalacao.Resultado.OK) {
                mostrar("A instalação falhou (" + saida.codigoErro + "): " + saida.detalhe);
                return;
            }
            mostrar("App do projetor instalado.");
            mostrar(saida.telaInicial
                    ? "O app do projetor é a tela inicial."
                    : "O app do projetor não virou a tela inicial.");
            mostrar(Instalacao.desligarAdb(cliente)
                    ? "Depuração por rede desligada."
                    : "Não foi possível confirmar que a depuração por rede foi desligada.");
        } finally {
            // Runs on every path, including exceptions, which then reach rodar and are shown as
            // text.
            cliente.close();
        }
    }

    private byte[] lerAsset(String nome) throws Exception {
        try (InputStream in = getAssets().open(nome)) {
            return AdbKey.readAll(in);
        }
    }

    private void rodar(Etapa etapa) {
        tarefa = new Thread(() -> {
            try {
                etapa.rodar();
            } catch (Exception e) {
                // A null message is appended as the text "null".
                mostrar(e.getMessage());
            }
        });
        tarefa.start();
    }

    private void mostrar(String texto) {
        runOnUiThread(() -> status.append(texto + "\n"));
    }
}
