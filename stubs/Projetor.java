// Projetor de mentira (stand-in): um projetor Android e um aparelho, que nao se refaz aqui. Este
// arquivo so faz o lado do aparelho do ADB por rede que o instalador usa, a partir do proprio estado.
// Uso: java stubs/Projetor.java ENDERECO [--modelo M] [--fabricante F] [--android V] [--sdk N]
//      [--pacote NOME]... [--espaco BYTES] [--recusar]     (ENDERECO: 127.0.0.2 a 127.0.0.254)

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public class Projetor {

    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f;
    static final int OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    static final byte[] SHA1_PREFIX = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };
    static final String APP = "com.ralvilia.projetor";
    static final Pattern INSTALAR = Pattern.compile("cmd package install -r -S (\\d+)");
    static final Pattern ABRIR = Pattern.compile("am start -n ([\\w.]+)/([\\w.]+)");

    final Map<String, String> props = new HashMap<>();
    final Set<String> pacotes = new TreeSet<>(List.of("android", "com.android.settings", "com.android.launcher3"));
    final List<PublicKey> chaves = new ArrayList<>();
    final Set<Socket> conexoes = ConcurrentHashMap.newKeySet();
    final SecureRandom aleatorio = new SecureRandom();
    long espaco = 2_000_000_000L;
    boolean recusar;
    String home = "com.android.launcher3/.Launcher";
    InetAddress endereco;
    ServerSocket adb;
    ServerSocket app;

    public static void main(String[] args) throws Exception {
        Projetor p = new Projetor();
        p.endereco = InetAddress.getByName(args[0]);
        p.props.put("ro.product.model", "Projetor X1");
        p.props.put("ro.product.manufacturer", "Genérico");
        p.props.put("ro.build.version.release", "11");
        p.props.put("ro.build.version.sdk", "30");
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--modelo" -> p.props.put("ro.product.model", args[++i]);
                case "--fabricante" -> p.props.put("ro.product.manufacturer", args[++i]);
                case "--android" -> p.props.put("ro.build.version.release", args[++i]);
                case "--sdk" -> p.props.put("ro.build.version.sdk", args[++i]);
                case "--pacote" -> p.pacotes.add(args[++i]);
                case "--espaco" -> p.espaco = Long.parseLong(args[++i]);
                case "--recusar" -> p.recusar = true;
                default -> throw new IllegalArgumentException("opção desconhecida: " + args[i]);
            }
        }
        p.adb = new ServerSocket(5555, 50, p.endereco);
        System.out.println("projetor ouvindo em " + args[0] + ":5555");
        while (true) {
            Socket s;
            try {
                s = p.adb.accept();
            } catch (IOException fechado) {
                return;
            }
            new Thread(() -> p.atender(s)).start();
        }
    }

    void atender(Socket s) {
        conexoes.add(s);
        Map<Integer, ByteArrayOutputStream> recebendo = new HashMap<>();
        Map<Integer, Integer> tamanhos = new HashMap<>();
        int proximoId = 1;
        byte[] token = null;
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                ByteBuffer h = ByteBuffer.wrap(in.readNBytes(24)).order(ByteOrder.LITTLE_ENDIAN);
                if (h.remaining() < 24) return;
                int cmd = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt();
                byte[] data = new byte[h.getInt()];
                in.readFully(data);
                if (cmd == CNXN) {
                    System.out.println("pedido de conexão de " + s.getInetAddress().getHostAddress());
                    token = novoToken(out);
                } else if (cmd == AUTH && arg0 == 2 && assinaturaValida(token, data)) {
                    aceitar(out, "assinatura de uma chave já aceita");
                } else if (cmd == AUTH && arg0 == 2) {
                    System.out.println("assinatura de uma chave desconhecida");
                    token = novoToken(out);
                } else if (cmd == AUTH && arg0 == 3) {
                    String[] partes = new String(data, StandardCharsets.UTF_8).replace("\0", "").split(" ", 2);
                    System.out.println("pedido na tela: aceitar a chave de \"" + partes[1] + "\"?");
                    if (recusar) {
                        System.out.println("o usuário recusou");
                        token = novoToken(out);
                    } else {
                        synchronized (this) {
                            chaves.add(lerChave(partes[0]));
                        }
                        aceitar(out, "o usuário aceitou a chave");
                    }
                } else if (cmd == OPEN) {
                    String destino = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    System.out.println("comando: " + destino);
                    int id = proximoId++;
                    enviar(out, OKAY, id, arg0, new byte[0]);
                    String comando = destino.substring(destino.indexOf(':') + 1);
                    Matcher instalar = INSTALAR.matcher(comando);
                    if (instalar.matches()) {
                        recebendo.put(id, new ByteArrayOutputStream());
                        tamanhos.put(id, Integer.parseInt(instalar.group(1)));
                    } else {
                        responder(out, id, arg0, executar(comando));
                    }
                } else if (cmd == WRTE && recebendo.containsKey(arg1)) {
                    enviar(out, OKAY, arg1, arg0, new byte[0]);
                    ByteArrayOutputStream apk = recebendo.get(arg1);
                    apk.write(data);
                    if (apk.size() >= tamanhos.get(arg1)) {
                        recebendo.remove(arg1);
                        responder(out, arg1, arg0, instalar(apk.toByteArray()));
                    }
                }
                if (adb.isClosed()) {
                    for (Socket c : conexoes) c.close();
                }
            }
        } catch (IOException fim) {
            // conexao encerrada pelo celular ou pelo desligamento do ADB
        } finally {
            conexoes.remove(s);
        }
    }

    byte[] novoToken(OutputStream out) throws IOException {
        byte[] token = new byte[20];
        aleatorio.nextBytes(token);
        enviar(out, AUTH, 1, 0, token);
        return token;
    }

    void aceitar(OutputStream out, String motivo) throws IOException {
        System.out.println("conectado: " + motivo);
        String banner = "device::ro.product.model=" + props.get("ro.product.model") + ";";
        enviar(out, CNXN, 0x01000000, 256 * 1024, banner.getBytes(StandardCharsets.UTF_8));
    }

    synchronized boolean assinaturaValida(byte[] token, byte[] assinatura) {
        for (PublicKey chave : chaves) {
            try {
                Signature v = Signature.getInstance("NONEwithRSA");
                v.initVerify(chave);
                v.update(SHA1_PREFIX);
                v.update(token);
                if (v.verify(assinatura)) return true;
            } catch (Exception invalida) {
                // tenta a proxima chave
            }
        }
        return false;
    }

    /** Le a struct legada do ADB (64 palavras do modulo, little-endian) de volta para uma chave RSA. */
    static PublicKey lerChave(String base64) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
        byte[] modulo = new byte[256];
        for (int i = 0; i < 256; i++) modulo[255 - i] = b.get(8 + i);
        try {
            return KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, modulo), BigInteger.valueOf(b.getInt(520))));
        } catch (Exception e) {
            throw new IOException("chave pública inválida", e);
        }
    }

    /**
     * Answers only getprop, pm list packages, am start, resolve-activity and the adb_enabled
     * setting, from in-memory state; any other command gets a not-found line, whereas a real
     * device shell runs it.
     */
    synchronized String executar(String comando) throws IOException {
        Matcher abrir = ABRIR.matcher(comando);
        String componente = abrir.matches() ? abrir.group(1) + "/" + abrir.group(2) : "";
        if (comando.startsWith("getprop ")) {
            return props.getOrDefault(comando.substring(8), "") + "\n";
        } else if (comando.startsWith("pm list packages")) {
            String filtro = comando.substring(16).trim();
            StringBuilder saida = new StringBuilder();
            for (String pacote : pacotes) {
                if (pacote.contains(filtro)) saida.append("package:").append(pacote).append("\n");
            }
            return saida.toString();
        } else if (!componente.isEmpty()) {
            if (!pacotes.contains(abrir.group(1))) {
                return "Error type 3\nError: Activity class {" + componente + "} does not exist.\n";
            }
            if (abrir.group(1).equals(APP) && app == null) {
                // Starting the projector app here also makes it the home activity that
                // resolve-activity reports, which a plain am start does not do on Android.
                home = componente;
                app = new ServerSocket(8080, 50, endereco);
                System.out.println("app do projetor aberto: tela inicial " + home + ", porta 8080 aberta");
                new Thread(this::servirApp).start();
            }
            return "Starting: Intent { cmp=" + componente + " }\n";
        } else if (comando.startsWith("cmd package resolve-activity --brief")) {
            return "priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true\n" + home + "\n";
        } else if (comando.equals("settings put global adb_enabled 0")) {
            adb.close();
            System.out.println("depuração por rede desligada: porta 5555 fechada");
            return "";
        }
        return "/system/bin/sh: " + comando.split(" ")[0] + ": inaccessible or not found\n";
    }

    /**
     * Only checks that the bytes open as a zip and fit in espaco before counting the app as
     * installed; Android's package manager also parses the manifest and verifies the signature.
     */
    synchronized String instalar(byte[] apk) throws IOException {
        File arquivo = File.createTempFile("base", ".apk");
        try {
            Files.write(arquivo.toPath(), apk);
            new ZipFile(arquivo).close();
        } catch (IOException naoZip) {
            System.out.println("instalação recusada: não é um APK");
            return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse base.apk]\n";
        } finally {
            arquivo.delete();
        }
        if (apk.length > espaco) {
            System.out.println("instalação recusada: sem espaço (" + espaco + " bytes livres)");
            return "Failure [INSTALL_FAILED_INSUFFICIENT_STORAGE]\n";
        }
        espaco -= apk.length;
        pacotes.add(APP);
        System.out.println("instalado " + APP + " (" + apk.length + " bytes)");
        return "Success\n";
    }

    void servirApp() {
        while (true) {
            try (Socket s = app.accept()) {
                System.out.println("conexão na porta 8080");
            } catch (IOException fechado) {
                return;
            }
        }
    }

    static void responder(OutputStream out, int id, int remoto, String saida) throws IOException {
        if (!saida.isEmpty()) enviar(out, WRTE, id, remoto, saida.getBytes(StandardCharsets.UTF_8));
        enviar(out, CLSE, id, remoto, new byte[0]);
    }

    static void enviar(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        int soma = 0;
        for (byte b : data) soma += b & 0xff;
        ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(soma).putInt(~cmd);
        out.write(h.array());
        out.write(data);
        out.flush();
    }
}
