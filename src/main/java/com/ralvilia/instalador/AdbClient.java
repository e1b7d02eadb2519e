package com.ralvilia.instalador;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Cliente minimo do protocolo ADB pela rede (TCP). Autentica por chave RSA
 * (pede uma vez pro usuario aceitar no projetor) e roda comandos no shell,
 * incluindo a instalacao de APK.
 */
final class AdbClient implements Closeable {

    interface AuthListener {
        /** Chamado quando o projetor pede para o usuario aceitar a chave. */
        void waitingForUser();
    }

    static final int PORT = 5555;

    private static final int A_CNXN = 0x4e584e43; // "CNXN"
    private static final int A_AUTH = 0x48545541; // "AUTH"
    private static final int A_OPEN = 0x4e45504f; // "OPEN"
    private static final int A_OKAY = 0x59414b4f; // "OKAY"
    private static final int A_CLSE = 0x45534c43; // "CLSE"
    private static final int A_WRTE = 0x45545257; // "WRTE"
    private static final int A_STLS = 0x534c5453; // "STLS"

    private static final int AUTH_TOKEN = 1;
    private static final int AUTH_SIGNATURE = 2;
    private static final int AUTH_RSAPUBLICKEY = 3;

    private static final int VERSION = 0x01000000;
    private static final int MAX_PAYLOAD = 256 * 1024;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final String host;
    private int maxPayload = 4096;
    private int nextLocalId = 1;
    String banner = "";

    private AdbClient(Socket socket, String host) throws IOException {
        this.socket = socket;
        this.host = host;
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    String getHost() {
        return host;
    }

    static AdbClient connect(String host, AdbKey key, AuthListener listener, int userAcceptTimeoutMs)
            throws IOException, GeneralSecurityException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, PORT), 4000);
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(10_000);
        AdbClient client = new AdbClient(socket, host);
        try {
            client.handshake(key, listener, userAcceptTimeoutMs);
            return client;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            client.close();
            throw e;
        }
    }

    private void handshake(AdbKey key, AuthListener listener, int userAcceptTimeoutMs)
            throws IOException, GeneralSecurityException {
        send(A_CNXN, VERSION, MAX_PAYLOAD, "host::\u0000".getBytes(StandardCharsets.UTF_8));

        boolean sentPublicKey = false;
        boolean askedUser = false;
        while (true) {
            Msg m;
            try {
                m = read();
            } catch (SocketTimeoutException e) {
                throw new IOException(askedUser
                        ? "A permissão não foi aceita no projetor."
                        : "O projetor não respondeu.");
            }
            if (m.cmd == A_CNXN) {
                maxPayload = Math.max(4096, Math.min(m.arg1, MAX_PAYLOAD));
                this.banner = new String(m.data, StandardCharsets.UTF_8);
                socket.setSoTimeout(30_000);
                return;
            }
            if (m.cmd == A_STLS) {
                throw new IOException("Este aparelho usa a depuração por Wi\u2011Fi com pareamento, "
                        + "que o instalador ainda não suporta.");
            }
            if (m.cmd != A_AUTH || m.arg0 != AUTH_TOKEN) {
                throw new IOException("Resposta inesperada do projetor.");
            }
            if (!sentPublicKey) {
                // Primeiro desafio: tenta a assinatura com a chave ja conhecida.
                sentPublicKey = true;
                send(A_AUTH, AUTH_SIGNATURE, 0, key.sign(m.data));
            } else if (!askedUser) {
                askedUser = true;
                send(A_AUTH, AUTH_RSAPUBLICKEY, 0, key.publicKeyPayload("projetor-instalador@celular"));
                if (listener != null) listener.waitingForUser();
                // Aguarda o usuario aceitar na tela do projetor.
                socket.setSoTimeout(userAcceptTimeoutMs);
            } else {
                throw new IOException("A permissão foi recusada no projetor.");
            }
        }
    }

    /** Roda um comando no shell e devolve a resposta. */
    String shell(String command) throws IOException {
        return exec("shell:" + command, null).trim();
    }

    String host() {
        return socket.getInetAddress().getHostAddress();
    }

    /** Roda um comando de servico; se houver input, envia como dados. */
    String exec(String destination, byte[] input) throws IOException {
        int localId = nextLocalId++;
        send(A_OPEN, localId, 0,
                (destination + "\u0000").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int remoteId = 0;
        boolean closed = false;
        while (true) {
            Msg m = read();
            if (m.arg1 != localId) continue;
            if (m.cmd == A_OKAY) {
                remoteId = m.arg0;
                break;
            }
            if (m.cmd == A_CLSE) {
                throw new IOException("O projetor recusou o comando.");
            }
        }
        if (input != null) {
            int offset = 0;
            while (offset < input.length && !closed) {
                int len = Math.min(maxPayload, input.length - offset);
                byte[] chunk = new byte[len];
                System.arraycopy(input, offset, chunk, 0, len);
                send(A_WRTE, localId, remoteId, chunk);
                offset += len;
                // Espera o OKAY do projetor para este bloco, guardando a
                // saida que chegar nesse meio tempo.
                while (true) {
                    Msg m = read();
                    if (m.arg1 != localId) continue;
                    if (m.cmd == A_OKAY) break;
                    if (m.cmd == A_WRTE) {
                        result.write(m.data);
                        send(A_OKAY, localId, remoteId, new byte[0]);
                    } else if (m.cmd == A_CLSE) {
                        closed = true;
                        break;
                    }
                }
            }
        }
        while (!closed) {
            Msg m = read();
            if (m.arg1 != localId) continue;
            if (m.cmd == A_WRTE) {
                result.write(m.data);
                send(A_OKAY, localId, remoteId, new byte[0]);
            } else if (m.cmd == A_CLSE) {
                closed = true;
            }
        }
        send(A_CLSE, localId, remoteId, new byte[0]);
        return new String(result.toByteArray(), StandardCharsets.UTF_8);
    }

    private void send(int cmd, int arg0, int arg1, byte[] data) throws IOException {
        int checksum = 0;
        for (byte b : data) checksum += b & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(cmd).putInt(arg0).putInt(arg1)
                .putInt(data.length).putInt(checksum).putInt(~cmd);
        out.write(header.array());
        out.write(data);
        out.flush();
    }

    private Msg read() throws IOException {
        byte[] header = new byte[24];
        readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Msg m = new Msg();
        m.cmd = b.getInt();
        m.arg0 = b.getInt();
        m.arg1 = b.getInt();
        int length = b.getInt();
        b.getInt(); // checksum (nao verificado)
        int magic = b.getInt();
        if (magic != ~m.cmd || length < 0 || length > 1024 * 1024) {
            throw new IOException("Conexão com o projetor corrompida.");
        }
        m.data = new byte[length];
        readFully(m.data);
        return m;
    }

    private void readFully(byte[] buf) throws IOException {
        int offset = 0;
        while (offset < buf.length) {
            int read = in.read(buf, offset, buf.length - offset);
            if (read < 0) throw new EOFException("O projetor fechou a conexão.");
            offset += read;
        }
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }

    private static final class Msg {
        int cmd;
        int arg0;
        int arg1;
        byte[] data;
    }
}
