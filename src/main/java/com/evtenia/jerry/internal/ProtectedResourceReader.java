/*
 * Validates and decrypts one protected container held entirely in memory: a 36-byte header, then
 * the ciphertext plus a 16-byte GCM tag, with nothing after. The header carries magic, version,
 * kind, a storage flag, a reserved byte, the declared plaintext and ciphertext lengths, an 8-byte
 * key thumbprint and a 12-byte nonce. The whole header plus the resource id is authenticated data
 * for AES-GCM. The result is a ResourceContents stream that inflates the plaintext when needed and
 * enforces its declared length, and it wipes the plaintext on close.
 */
package com.evtenia.jerry.internal;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ProtectedResourceReader {
    public static final int MAGIC = 1245795890;
    public static final int VERSION = 2;
    public static final int HEADER = 36;
    public static final int LIMIT = 64 * 1024 * 1024;

    private ProtectedResourceReader() {
    }

    public static InputStream open(InputStream source, String id, int kind, byte[] key) throws IOException {
        if (source == null)
            throw new IOException("Missing protected resource: " + id);
        byte[] payload = null;
        byte[] plaintext = null;
        try (var input = new DataInputStream(source)) {
            byte[] prefix = input.readNBytes(HEADER);
            if (prefix.length != HEADER)
                throw new IOException("Truncated resource header");
            var header = ByteBuffer.wrap(prefix);
            if (header.getInt() != MAGIC || header.get() != VERSION || header.get() != kind)
                throw new IOException("Unsupported resource container");
            // Storage 0 means the plaintext is stored as is and 1 means deflate-compressed; the
            // reserved byte after it must be 0.
            int storage = header.get() & 255;
            if (storage > 1 || header.get() != 0)
                throw new IOException("Invalid resource flags");
            int length = header.getInt();
            int ciphertext = header.getInt();
            // Textures, meshes and cinematics are allowed to be larger than other resources.
            int limit = kind == 1 ? 32 * 1024 * 1024 : kind == 4 || kind == 7 ? LIMIT : 8 * 1024 * 1024;
            // For example, for kind 5 the length must be 1..8,388,608; ciphertext may differ from
            // length (up to limit + 65,536) only when compressed, because uncompressed data must
            // match exactly.
            if (length < 1 || length > limit || ciphertext < 1 || ciphertext > limit + 65536 || storage == 0 && ciphertext != length)
                throw new IOException("Invalid resource size");
            byte[] thumbprint = new byte[8];
            byte[] nonce = new byte[12];
            header.get(thumbprint).get(nonce);
            // The first 8 bytes of SHA-256 of the key must match the thumbprint, so a wrong key is
            // reported separately from a tampered file, before any decryption.
            if (key.length != 32 || !MessageDigest.isEqual(thumbprint,
                    java.util.Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 8)))
                throw new IOException("Resource key does not match this build");
            // Reads exactly the ciphertext plus the 16-byte tag and then requires end of stream,
            // so appended bytes are rejected.
            payload = input.readNBytes(ciphertext + 16);
            if (payload.length != ciphertext + 16 || input.read() != -1)
                throw new IOException("Truncated or oversized resource");
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            // Authenticating the raw header binds the lengths, flags, kind and nonce to the
            // ciphertext, and adding the id binds the container to its path.
            cipher.updateAAD(prefix);
            cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
            // doFinal checks the tag before returning any plaintext; a mismatch throws a
            // GeneralSecurityException, which is reported below as an authentication failure.
            plaintext = cipher.doFinal(payload);
            return new ResourceContents(plaintext, length, storage == 1);
        } catch (GeneralSecurityException failure) {
            if (plaintext != null) {
                Arrays.fill(plaintext, (byte) 0);
            }
            throw new IOException("Resource authentication failed: " + id, failure);
        } finally {
            if (payload != null) {
                Arrays.fill(payload, (byte) 0);
            }
        }
    }

    /**
     * Owns the decrypted array, serves it directly or through an Inflater, and counts down the
     * declared plaintext length.
     */
    private static final class ResourceContents extends InputStream {
        private final byte[] bytes;
        private final Inflater inflater;
        private final ByteArrayInputStream raw;
        private final InputStream input;
        private int remaining;
        private boolean closed;
        private boolean ended;

        ResourceContents(byte[] bytes, int length, boolean compressed) {
            this.bytes = bytes;
            remaining = length;
            inflater = compressed ? new Inflater() : null;
            raw = new ByteArrayInputStream(bytes);
            input = compressed ? new InflaterInputStream(raw, inflater, 65536) : raw;
        }

        @Override
        public int read() throws IOException {
            var value = new byte[1];
            // Single-byte reads go through the bulk path so the same closed, end and length checks
            // apply.
            return read(value, 0, 1) == -1 ? -1 : value[0] & 255;
        }

        @Override
        public int read(byte[] destination, int offset, int length) throws IOException {
            Objects.checkFromIndexSize(offset, length, destination.length);
            if (closed)
                throw new IOException("Resource stream is closed");
            if (length == 0)
                return 0;
            if (ended)
                return -1;
            // Reads are clamped to the remaining declared length but to at least one byte: with
            // remaining at 0 one byte is still requested, and receiving it means the data is
            // longer than declared.
            int count = input.read(destination, offset, Math.min(length, Math.max(remaining, 1)));
            if (count == -1) {
                // At end of data the declared length must be used up exactly, and compressed
                // content must have a finished deflate stream with no unread input, so bytes
                // trailing the compressed stream are rejected.
                if (remaining != 0 || inflater != null && (!inflater.finished() || inflater.getRemaining() != 0 || raw.available() != 0))
                    throw new IOException("Resource length or compression is invalid");
                ended = true;
                return -1;
            }
            remaining -= count;
            if (remaining < 0)
                throw new IOException("Resource exceeds its declared size");
            return count;
        }

        @Override
        public void close() throws IOException {
            if (closed)
                return;
            closed = true;
            try {
                input.close();
            } finally {
                if (inflater != null)
                    inflater.end();
                // The plaintext is zeroed even if closing the inner stream throws, and the closed
                // flag makes repeated closes do nothing.
                Arrays.fill(bytes, (byte) 0);
            }
        }
    }
}
