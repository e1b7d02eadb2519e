package com.ralvilia.instalador;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * Etapas da instalacao (ler o aparelho, instalar, abrir e desligar o ADB por
 * rede) usando um cliente ja conectado.
 */
final class Instalacao {

    static final String PKG = "com.ralvilia.projetor";
    static final String HOME = PKG + "/.HomeActivity";

    /** Info simples do aparelho lida pelo getprop. */
    static final class Info {
        String model;
        String manufacturer;
        String android;
        int sdk;
        boolean installed;

        String nome() {
            // An empty model falls back to a generic name. A missing manufacturer is dropped
            // together with its comma.
            String m = (model == null || model.isEmpty()) ? "Projetor Android" : model;
            String i = (manufacturer == null || manufacturer.isEmpty()) ? "" : manufacturer + ", ";
            return m + " (" + i + "Android " + android + ")";
        }
    }

    enum Resultado {
        OK,
        INCOMPATIVEL,
        ANDROID_ANTIGO,
        OUTRA_VERSAO,
        VERSAO_MAIS_NOVA,
        SEM_ESPACO,
        ERRO_MANIFESTO,
        ERRO
    }

    static final class Saida {
        Resultado resultado;
        String detalhe = "";
        String codigoErro = "";
        boolean telaInicial;
    }

    private Instalacao() {
    }

    static Info info(AdbClient client) throws IOException {
        Info info = new Info();
        info.model = client.shell("getprop ro.product.model");
        info.manufacturer = client.shell("getprop ro.product.manufacturer");
        info.android = client.shell("getprop ro.build.version.release");
        try {
            // A non-numeric reply leaves sdk at 0, which instalar treats as unknown rather than
            // old.
            info.sdk = Integer.parseInt(client.shell("getprop ro.build.version.sdk"));
        } catch (NumberFormatException e) {
            info.sdk = 0;
        }
        // "package:com.ralvilia.projetor" exato (pm filtra por substring).
        info.installed = false;
        for (String linha : client.shell("pm list packages " + PKG).split("\n")) {
            if (linha.trim().equals("package:" + PKG)) info.installed = true;
        }
        return info;
    }

    /** Nome do APK a instalar. */
    static String escolherApk(Info info) {
        return "Projetor-shared.apk";
    }

    /**
     * Instala o APK (enviado por stdin), abre o projetor e confere a tela
     * inicial. O resultado da instalacao e devolvido no Saida.
     */
    static Saida instalar(AdbClient client, Info info, byte[] apk) throws IOException {
        Saida saida = new Saida();
        // An sdk of 0 is not rejected, so the install is still attempted.
        if (info.sdk > 0 && info.sdk < 28) {
            saida.resultado = Resultado.ANDROID_ANTIGO;
            return saida;
        }
        // O APK vai pelo stdin do comando, com o tamanho informado em -S.
        String response = client.exec("exec:cmd package install -r -S " + apk.length, apk).trim();
        saida.detalhe = response;
        // Any output without "Success" counts as a failure. The uppercase checks below run in
        // order, and the first match decides the code.
        if (!response.contains("Success")) {
            String up = response.toUpperCase(Locale.ROOT);
            if (up.contains("SHARED_USER_INCOMPATIBLE")) {
                saida.resultado = Resultado.INCOMPATIVEL;
                saida.codigoErro = "ERR_102_SHARED_USER";
            } else if (up.contains("MANIFEST_MALFORMED") || up.contains("PARSE_FAILED")) {
                saida.resultado = Resultado.ERRO_MANIFESTO;
                saida.codigoErro = "ERR_101_MANIFEST";
                saida.detalhe = "Erro de compatibilidade do sistema (Android 12+). O instalador tentará uma versão universal.";
            } else if (up.contains("UPDATE_INCOMPATIBLE")) {
                saida.resultado = Resultado.OUTRA_VERSAO;
                saida.codigoErro = "ERR_103_UPDATE";
            } else if (up.contains("VERSION_DOWNGRADE")) {
                saida.resultado = Resultado.VERSAO_MAIS_NOVA;
                saida.codigoErro = "ERR_104_DOWNGRADE";
            } else if (up.contains("INSUFFICIENT_STORAGE") || up.contains("NOT_ENOUGH_SPACE")) {
                saida.resultado = Resultado.SEM_ESPACO;
                saida.codigoErro = "ERR_105_SPACE";
                saida.detalhe = "O projetor está sem espaço interno suficiente para instalar o app. "
                        + "Apague alguns aplicativos ou arquivos no projetor (Ajustes → Armazenamento) "
                        + "e tente novamente.";
            } else {
                saida.resultado = Resultado.ERRO;
                saida.codigoErro = "ERR_999_UNKNOWN";
            }
            return saida;
        }
        saida.resultado = Resultado.OK;
        // Abre a tela inicial do app e espera ela virar a Home padrao.
        client.shell("am start -n " + HOME);
        // Polls up to 8 times, one second apart, for about 8 s in total. It stops as soon as the
        // Home resolves to this package.
        for (int i = 0; i < 8 && !saida.telaInicial; i++) {
            sleep(1000);
            saida.telaInicial = telaInicialAtual(client).startsWith(PKG + "/");
        }
        return saida;
    }

    /** Qual app e a tela inicial (Home) padrao agora. */
    static String telaInicialAtual(AdbClient client) throws IOException {
        String[] linhas = client.shell(
                "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME")
                .split("\n");
        // Only the last line is kept. Empty output yields an empty string, which never starts with
        // PKG.
        return linhas.length == 0 ? "" : linhas[linhas.length - 1].trim();
    }

    /**
     * Desliga a depuracao por rede e confirma: 5555 fechada + 8080 aberta.
     * Fecha este cliente antes de checar.
     */
    static boolean desligarAdb(AdbClient client) {
        // The address is read before the client is closed, so the port checks still have it.
        String host = client.host();
        try {
            client.shell("settings put global adb_enabled 0");
        } catch (IOException ignored) {
            // A checagem das portas abaixo decide.
        }
        client.close();
        // Gives the device 3 s to stop listening on 5555 before probing.
        sleep(3000);
        // Success needs both conditions: 5555 refusing and 8080 accepting, each within 2 s.
        return !portaAberta(host, AdbClient.PORT) && portaAberta(host, 8080);
    }

    static boolean portaAberta(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (IOException ignore) {
            return false;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignore) {
            // Restores the interrupt flag. The sleep just ends early and the caller carries on.
            Thread.currentThread().interrupt();
        }
    }
}
