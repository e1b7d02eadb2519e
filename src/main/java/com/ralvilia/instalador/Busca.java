/*
 * Finds hosts on the same /24 network as meuIp that accept a TCP connection on the ADB port,
 * probing them in parallel and returning them sorted by last octet.
 */
package com.ralvilia.instalador;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Acha projetores Android na rede local pela porta 5555 do ADB por rede. */
final class Busca {

    private Busca() {
    }

    static List<String> procurar(String meuIp) throws InterruptedException {
        String[] partes = meuIp.split("\\.");
        String prefixo = partes[0] + "." + partes[1] + "." + partes[2] + ".";
        // Synchronized because pool threads add to it concurrently.
        List<String> encontrados = Collections.synchronizedList(new ArrayList<>());
        ExecutorService executor = Executors.newFixedThreadPool(48);
        for (int host = 1; host <= 254; host++) {
            String ip = prefixo + host;
            if (ip.equals(meuIp)) continue;
            executor.execute(() -> {
                try (Socket socket = new Socket()) {
                    // Only a connect finishing within 600 ms counts; refusals and timeouts are
                    // silently dropped.
                    socket.connect(new InetSocketAddress(ip, AdbClient.PORT), 600);
                    encontrados.add(ip);
                } catch (Exception ignored) {
                }
            });
        }
        executor.shutdown();
        // Waits at most 30 seconds, then copies whatever was found so far.
        executor.awaitTermination(30, TimeUnit.SECONDS);
        List<String> ordenados = new ArrayList<>(encontrados);
        // Numeric comparison puts .9 before .10, unlike string order.
        Collections.sort(ordenados, (a, b) -> Integer.compare(
                Integer.parseInt(a.substring(a.lastIndexOf('.') + 1)),
                Integer.parseInt(b.substring(b.lastIndexOf('.') + 1))));
        return ordenados;
    }
}
