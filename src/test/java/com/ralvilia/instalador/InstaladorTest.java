/*
 * Robolectric tests that run MainActivity against stub projector processes listening on loopback
 * addresses, with the phone's Wi-Fi address faked as 127.0.0.1. Each test starts the stubs it
 * needs with options that shape the fake device, opens the activity, and waits for its worker
 * thread. It then taps the first projector button and checks the text the activity shows or the
 * stub's log. abrir and tocar are static so the Inicio runner reuses them with an echo stream.
 * Stub processes are killed after every test.
 */
package com.ralvilia.instalador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class InstaladorTest {

    /**
     * Killed in desligarProjetores so each loopback address is free again for the next test.
     */
    private final List<Process> projetores = new ArrayList<>();

    @After
    public void desligarProjetores() throws Exception {
        for (Process p : projetores) p.destroyForcibly().waitFor();
    }

    @Test
    public void listaOsProjetoresNaOrdemDaBusca() throws Exception {
        // Opened before any stub runs, so the search finds nothing.
        assertTrue(abrir("127.0.0.1", null).status.getText().toString().contains("Nenhum projetor encontrado"));
        projetor("127.0.0.10");
        projetor("127.0.0.9");
        MainActivity tela = abrir("127.0.0.1", null);
        // Child 0 is the status text, so 3 means two buttons; .9 precedes .10 although plain
        // string sorting would put .10 first.
        assertEquals(3, tela.conteudo.getChildCount());
        assertEquals("127.0.0.9", ((Button) tela.conteudo.getChildAt(1)).getText().toString());
        assertEquals("127.0.0.10", ((Button) tela.conteudo.getChildAt(2)).getText().toString());
    }

    @Test
    public void pedeOAceiteSoNaPrimeiraConexao() throws Exception {
        // Ten free bytes make every install fail; the second tap reuses the stored key, so the
        // prompt appears once in the cumulative text while the failure appears twice.
        projetor("127.0.0.6", "--espaco", "10");
        MainActivity tela = abrir("127.0.0.1", null);
        assertTrue(tocar(tela, null).contains("Aceite a permissão"));
        String texto = tocar(tela, null);
        // The -1 limit keeps trailing empty pieces, so the piece count minus one equals the match
        // count even when a match ends the text.
        assertEquals(1, texto.split("Aceite a permissão", -1).length - 1);
        assertEquals(2, texto.split("A instalação falhou \\(ERR_105_SPACE\\): O projetor está sem espaço", -1).length - 1);
    }

    @Test
    public void chaveRecusadaNoProjetor() throws Exception {
        projetor("127.0.0.7", "--recusar");
        assertTrue(tocar(abrir("127.0.0.1", null), null).endsWith("A permissão foi recusada no projetor.\n"));
    }

    @Test
    public void instalaAbreOAppEDesligaADepuracao() throws Exception {
        projetor("127.0.0.5", "--modelo", "Sala 2", "--pacote", "com.ralvilia.projetor.antigo");
        String texto = tocar(abrir("127.0.0.1", null), null);
        assertTrue(texto, texto.contains("Sala 2 (Genérico, Android 11): o app do projetor ainda não está instalado."));
        assertTrue(texto, texto.contains("App do projetor instalado.\nO app do projetor é a tela inicial.\n"
                + "Depuração por rede desligada.\n"));
    }

    @Test
    public void androidAntigoNaoTentaInstalar() throws Exception {
        // Listing Instalacao.PKG as a package makes the app look already installed; the stub logs
        // every command it receives, so the log must lack any install.
        File log = projetor("127.0.0.8", "--android", "8.1", "--sdk", "27", "--pacote", Instalacao.PKG);
        String texto = tocar(abrir("127.0.0.1", null), null);
        assertTrue(texto, texto.contains("(Genérico, Android 8.1): o app do projetor já está instalado."));
        assertTrue(texto, texto.contains("O Android 8.1 deste projetor é antigo demais"));
        assertFalse(Files.readString(log.toPath()).contains("package install"));
    }

    @Test
    public void arquivoQueNaoEApkDaErroDeManifesto() throws Exception {
        projetor("127.0.0.4");
        AdbKey chave = AdbKey.loadOrCreate(new File(RuntimeEnvironment.getApplication().getFilesDir(), "adbkey"));
        try (AdbClient cliente = AdbClient.connect("127.0.0.4", chave, null, 5000)) {
            // Calls Instalacao directly with bytes that are not a zip, skipping the screen; no
            // listener is needed because the key was accepted earlier.
            Instalacao.Saida saida = Instalacao.instalar(cliente, Instalacao.info(cliente), "texto".getBytes());
            assertEquals(Instalacao.Resultado.ERRO_MANIFESTO, saida.resultado);
            assertEquals("ERR_101_MANIFEST", saida.codigoErro);
        }
    }

    private File projetor(String ip, String... opcoes) throws Exception {
        File log = new File("target/projetor-" + ip + ".log");
        List<String> comando = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "stubs/Projetor.java", ip));
        comando.addAll(List.of(opcoes));
        projetores.add(new ProcessBuilder(comando).redirectErrorStream(true).redirectOutput(log).start());
        // Waits for the stub's "ouvindo" line for up to 200 × 50 ms, about 10 s, then returns
        // anyway.
        for (int i = 0; i < 200 && !Files.readString(log.toPath()).contains("ouvindo"); i++) Thread.sleep(50);
        return log;
    }

    /** Abre o app com o Wi-Fi do celular neste endereco e espera a busca terminar. */
    static MainActivity abrir(String meuIp, PrintStream eco) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(meuIp));
        shadowOf(wifi).setConnectionInfo(info);
        // setup runs onCreate, which starts the search thread that esperar then waits for.
        MainActivity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperar(tela, 0, eco);
        return tela;
    }

    /** Toca no primeiro projetor da lista e espera o fim; devolve tudo que a tela mostrou. */
    static String tocar(MainActivity tela, PrintStream eco) throws Exception {
        // Counts the lines already shown so only new ones are echoed.
        int desde = tela.status.getText().toString().split("\n").length;
        // Child 1 is the first projector button; the click replaces tela.tarefa with a new thread.
        tela.conteudo.getChildAt(1).performClick();
        return esperar(tela, desde, eco);
    }

    private static String esperar(MainActivity tela, int desde, PrintStream eco) throws Exception {
        boolean rodando;
        do {
            // Sampled before the join so one more pass runs after the thread ends, letting idle
            // deliver the messages it posted last; the paused main looper runs runOnUiThread work
            // only when idled.
            rodando = tela.tarefa.isAlive();
            tela.tarefa.join(100);
            shadowOf(Looper.getMainLooper()).idle();
            String[] linhas = tela.status.getText().toString().split("\n");
            // With no echo stream the loop still advances desde.
            for (; desde < linhas.length; desde++) if (eco != null) eco.println(linhas[desde]);
        } while (rodando);
        return tela.status.getText().toString();
    }
}
