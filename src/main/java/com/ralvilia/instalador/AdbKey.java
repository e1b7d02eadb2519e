package com.ralvilia.instalador;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Chave RSA do "ADB" deste aparelho. A chave privada e salva em PKCS#8 DER.
 */
final class AdbKey {

    /** DER do DigestInfo do SHA-1, prefixo exigido pelo ADB. */
    private static final byte[] SHA1_PREFIX = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };

    private final RSAPrivateCrtKey priv;
    private final RSAPublicKey pub;

    private AdbKey(RSAPrivateCrtKey priv, RSAPublicKey pub) {
        this.priv = priv;
        this.pub = pub;
    }

    static AdbKey loadOrCreate(File keyFile) throws IOException, GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        if (keyFile.isFile()) {
            byte[] der = readAll(keyFile);
            RSAPrivateCrtKey priv = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(der));
            RSAPublicKey pub = (RSAPublicKey) factory.generatePublic(
                    new RSAPublicKeySpec(priv.getModulus(), priv.getPublicExponent()));
            return new AdbKey(priv, pub);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        File tmp = new File(keyFile.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(pair.getPrivate().getEncoded());
        }
        if (!tmp.renameTo(keyFile)) throw new IOException("nao foi possivel salvar a chave");
        return new AdbKey((RSAPrivateCrtKey) pair.getPrivate(), (RSAPublicKey) pair.getPublic());
    }

    /** Assina o desafio do projetor (PKCS#1 v1.5 com o prefixo do SHA-1). */
    byte[] sign(byte[] challenge) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, priv);
        cipher.update(SHA1_PREFIX);
        return cipher.doFinal(challenge);
    }

    /** Payload A_RSAPUBLICKEY: struct legada do ADB em base64 + identificacao. */
    byte[] publicKeyPayload(String name) {
        BigInteger n = pub.getModulus();
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        int n0inv = r32.subtract(n.mod(r32).modInverse(r32)).mod(r32).intValue();
        BigInteger rr = BigInteger.ONE.shiftLeft(4096).mod(n);

        ByteBuffer key = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        key.putInt(64);            // numero de palavras
        key.putInt(n0inv);         // n0inv
        putWords(key, n);          // modulo
        putWords(key, rr);         // rr = 2^4096 mod n
        key.putInt(pub.getPublicExponent().intValue());
        String encoded = Base64.getEncoder().encodeToString(key.array());
        return (encoded + " " + name + "\u0000").getBytes(StandardCharsets.UTF_8);
    }

    private static void putWords(ByteBuffer buffer, BigInteger value) {
        BigInteger mask = BigInteger.ONE.shiftLeft(32).subtract(BigInteger.ONE);
        for (int i = 0; i < 64; i++) {
            buffer.putInt(value.shiftRight(32 * i).and(mask).intValue());
        }
    }

    private static byte[] readAll(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
