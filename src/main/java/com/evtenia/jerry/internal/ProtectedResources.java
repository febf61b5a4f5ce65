/*
 * Maps a resource path to a container kind, opens the matching encrypted container from the
 * classpath through ProtectedResourceReader, and returns a decrypted stream. Kind 1 (texture)
 * paths get their own file name and key: HMAC-SHA256 over the master key, a domain string and the
 * "jerry:"-prefixed id yields both a hex file name under pixels/ and a per-texture key. The
 * returned texture stream is also checked for a plausible image header. catalog() reads the list
 * of stored paths, gzip() caps how far a stream may expand, and every copy of key material is
 * zeroed once the reader has returned.
 */
package com.evtenia.jerry.internal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ProtectedResources {
    private ProtectedResources() {
    }

    // Container kind codes; they must match the kind byte in each resource header.
    public static int kind(String path) {
        // Order matters because cinematics/ is tested first, so a cinematic ending in .gz or .mesh
        // stays kind 7; for example "textures/a.png" gives 1, "textures/a.gz" gives 4 and
        // "textures/a.json" falls through to 5.
        if (path.startsWith("cinematics/")) return 7;
        if (path.startsWith("textures/") && path.endsWith(".png")) return 1;
        if (path.startsWith("geo/")) return 2;
        if (path.startsWith("animations/")) return 3;
        if (path.endsWith(".gz") || path.endsWith(".mesh")) return 4;
        return 5;
    }

    public static InputStream resource(String path) throws IOException {
        // Strips the 14-character "/assets/jerry/" prefix, so "/assets/jerry/geo/x.json" becomes
        // "geo/x.json"; the check below then rejects anything still absolute or containing "..",
        // which keeps the id inside the store directory.
        if (path.startsWith("/assets/jerry/")) path = path.substring(14);
        if (!path.matches("[a-z0-9_./-]+") || path.contains("..") || path.startsWith("/"))
            throw new IOException("Invalid resource identity");
        // The id bound into the container's authenticated data is "jerry:" plus the stripped path,
        // so a container copied to a different path fails authentication.
        InputStream stream = open("jerry:" + path, "/assets/jerry/private/store/" + path + ".bin", kind(path));
        if (kind(path) != 1) return stream;
        // A 24-byte pushback buffer lets the first 24 bytes be inspected and then returned, so the
        // caller still reads the image from its first byte.
        var input = new PushbackInputStream(stream, 24);
        try {
            byte[] header = input.readNBytes(24);
            // The first 8 bytes must equal a fixed long and bytes 12..15 must be IHDR; width and
            // height are then big-endian ints at offsets 16 and 20.
            if (header.length != 24
                    || ByteBuffer.wrap(header).getLong() != -8552249625308161526L
                    || ByteBuffer.wrap(header).getInt(12) != 0x49484452 /* IHDR */)
                throw new IOException("Invalid image header");
            int width = ByteBuffer.wrap(header).getInt(16);
            int height = ByteBuffer.wrap(header).getInt(20);
            // Each side is capped at 8192 and the pixel count at 16,777,216; for example 8192×4096
            // passes the side check but its 33,554,432 pixels are rejected.
            if (width < 1 || height < 1 || width > 8192 || height > 8192 || (long) width * height > 16_777_216L)
                throw new IOException("Image dimensions exceed the resource limit");
            input.unread(header);
            return input;
        } catch (IOException | RuntimeException failure) {
            // The caller never receives the stream on failure, so it is closed here, which also
            // zeroes the decrypted buffer underneath.
            input.close();
            throw failure;
        }
    }

    public static Set<String> catalog() throws IOException {
        try (InputStream stream = open("jerry:catalog", "/assets/jerry/private/catalog.bin", 6)) {
            String text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            Set<String> paths = new LinkedHashSet<>();
            // One path per line; blank lines are skipped, while a single malformed or repeated
            // path rejects the whole catalog.
            for (String path : text.split("\n")) {
                if (path.isEmpty()) continue;
                if (!path.matches("[a-z0-9_./-]+") || path.contains("..") || path.startsWith("/") || !paths.add(path))
                    throw new IOException("Invalid resource catalog");
            }
            // The file's line order is kept, and callers cannot modify the set.
            return Collections.unmodifiableSet(paths);
        }
    }

    /**
     * A fresh master key is fetched on every call; for textures the given physical path is
     * discarded and replaced by the 64-character hex form of a 32-byte HMAC.
     */
    private static InputStream open(String id, String physicalPath, int kind) throws IOException {
        byte[] master = ResourceKeys.key();
        byte[] key = null;
        try {
            if (kind == 1) {
                byte[] path = derive(master, "Jerry texture path v1\0", id);
                try {
                    physicalPath = "/assets/jerry/private/pixels/" + HexFormat.of().formatHex(path) + ".bin";
                } finally {
                    Arrays.fill(path, (byte) 0);
                }
                key = derive(master, "Jerry texture key v1\0", id);
            }
            // Non-texture containers are decrypted with the master key itself and textures with
            // their derived key; a missing classpath entry arrives as null and is reported by the
            // reader.
            return ProtectedResourceReader.open(ProtectedResources.class.getResourceAsStream(physicalPath), id, kind, key == null ? master : key);
        } finally {
            // Wiping here works because ProtectedResourceReader.open reads and decrypts the whole
            // container before returning, so it no longer needs the key.
            Arrays.fill(master, (byte) 0);
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
        }
    }

    /**
     * Computes HMAC-SHA256 over the domain string followed by the id; the two domain strings give
     * unrelated 32-byte outputs for the same id, one for the file name and one for the key.
     */
    private static byte[] derive(byte[] master, String domain, String id) throws IOException {
        try {
            var mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(master, "HmacSHA256"));
            mac.update(domain.getBytes(StandardCharsets.UTF_8));
            return mac.doFinal(id.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to derive the texture resource", e);
        }
    }

    /**
     * If the GZIP header cannot be read, the source is closed before the exception is rethrown,
     * because the caller gets no stream to close.
     */
    public static InputStream gzip(InputStream input) throws IOException {
        GZIPInputStream gzip;
        try {
            gzip = new GZIPInputStream(input, 65_536);
        } catch (IOException e) {
            input.close();
            throw e;
        }
        return new FilterInputStream(gzip) {
            // Counts down from ProtectedResourceReader.LIMIT (64 MiB) of expanded output.
            private int remaining = ProtectedResourceReader.LIMIT;

            @Override
            public int read() throws IOException {
                int value = in.read();
                if (value != -1 && --remaining < 0) throw new IOException("Expanded mesh exceeds the size limit");
                return value;
            }

            @Override
            public int read(byte[] bytes, int off, int len) throws IOException {
                // Requests are clamped to the remaining allowance but to at least one byte, so a
                // stream exactly at the limit can still report its end, while one extra byte
                // drives remaining negative and throws.
                int count = in.read(bytes, off, Math.min(len, Math.max(remaining, 1)));
                if (count > 0 && (remaining -= count) < 0)
                    throw new IOException("Expanded mesh exceeds the size limit");
                return count;
            }

            @Override
            public long skip(long count) throws IOException {
                long skipped = 0;
                long wanted = Math.max(count, 0);
                byte[] bytes = new byte[(int) Math.min(wanted, 8192)];
                while (skipped < wanted) {
                    int read = read(bytes, 0, (int) Math.min(bytes.length, wanted - skipped));
                    if (read == -1) break;
                    skipped += read;
                }
                return skipped;
            }
        };
    }
}
