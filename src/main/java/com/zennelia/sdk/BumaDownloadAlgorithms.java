/*
 * Checks a downloaded file and throws VerifierException when a check fails. verifyDownloadedFile
 * first requires the file length to equal the expected download length. If a non-blank name x is
 * given, it takes the text after the last '/' of filePath as the expected tag. It then hashes the
 * file with xxHash64 (seed 0) through calcFileXXH64 and passes the name, length and hash to
 * calcHName, which SHA-1 digests them and base32-encodes the digest. The tag must equal that
 * string, ignoring case. The remaining helpers do xxHash64 rounds, little-endian reads and
 * big-endian encoding, and nothing is kept between calls.
 */
package com.zennelia.sdk;

import com.calvalio.lib.downloader.VerifierException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class BumaDownloadAlgorithms {

    private static final String TAG = "BUMA_Verify";
    private static String u64Hex(long v) {
        char[] h = "0123456789abcdef".toCharArray();
        char[] out = new char[16];
        for (int i = 0; i < 16; i++) {
            int b = (int) ((v >>> ((15 - i) * 4)) & 0xF);
            out[i] = h[b];
        }
        return new String(out);
    }


    private BumaDownloadAlgorithms() {
    }

    /**
     * Returns normally when the size matches and the name check passes or is skipped; the name
     * check is skipped when x is blank or filePath has nothing after its last '/'.
     */
    public static void verifyDownloadedFile(File target, long downloadLength, String filePath, String x)
            throws VerifierException {
        // tp is built before the null check so that the error message can show "(null)" instead of
        // failing.
        String tp = (target != null ? target.getAbsolutePath() : "(null)");
        if (target == null || !target.isFile() || !target.exists()) {
            throw new VerifierException("校验目标不是有效文件: " + tp);
        }

        // (1) 文件大小校验
        long fileLen = target.length();
        // The size is compared before any hashing, so a truncated file fails without reading its
        // contents.
        if (fileLen != downloadLength) {
            throw new VerifierException(
                    "文件大小不匹配: fileLen=" + fileLen + ", downloadLength=" + downloadLength + ", path=" + tp);
        }

        // A null or blank x turns off the name check, leaving only the size check.
        if (x == null || x.trim().isEmpty()) return;
        // The trimmed x is what gets hashed, so surrounding whitespace never changes the tag.
        x = x.trim();

        // 2.1 filePath -> baseName（按 / 截取）
        if (filePath == null || filePath.isEmpty()) {
            filePath = "";
        } else {
            // For example, "a/b/ABC" becomes "ABC", "ABC" with no slash stays whole, and "dir/"
            // becomes empty.
            int k = filePath.lastIndexOf("/");
            if (k >= 0) filePath = filePath.substring(k + 1);
        }
        if (filePath.isEmpty()) return;

        // 2.2 计算 c（文件的 xxh64，种子为 0）
        long c = calcFileXXH64(target);

        // 2.3 计算 h_name
        String expectedHName = calcHName(x, fileLen, c);

        // 2.4 比对
        if (!expectedHName.equalsIgnoreCase(filePath)) {
            // c is printed as an unsigned decimal because the 64-bit hash is held in a signed
            // long.
            throw new VerifierException(
                    "h校验失败: path=" + tp
                            + ", n=" + x
                            + ", l=" + fileLen
                            + ", c=" + Long.toUnsignedString(c)
                            + ", h文件=" + filePath
                            + ", h计算=" + expectedHName
            );
        }
    }

    // ----------------------------
    // SHA-1(big-endian hash, big-endian size, UTF-8 name) as base32 without padding
    // ----------------------------
    public static String calcHName(String fileName, long fileSize, long xxHash64Value) throws VerifierException {
        // The input order is the 8 hash bytes, then the 8 size bytes, then the name bytes.
        // Changing the order or the byte order gives a different tag.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");

            md.update(longToBigEndianBytes(xxHash64Value));

            md.update(longToBigEndianBytes(fileSize));

            byte[] nameUtf8 = fileName.getBytes(StandardCharsets.UTF_8);
            md.update(nameUtf8);

            // A SHA-1 digest is 20 bytes, or 160 bits, which is exactly 32 base32 characters with
            // no leftover bits.
            byte[] res = md.digest();
            return base32NoPadding(res);
        } catch (Exception e) {
            // A missing SHA-1 provider or a null fileName ends up here and is rethrown with only
            // its message.
            throw new VerifierException("calcHName failed: " + e.getMessage());
        }
    }

    /**
     * Upper-case letters followed by the digits 2 to 7, indexed by 5-bit values 0 to 31 (the RFC
     * 4648 base32 alphabet).
     */
    private static final char[] BASE32 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

    private static String base32NoPadding(byte[] data) {
        // The capacity is the rounded-up character count; for example, 20 bytes give (160+4)/5 =
        // 32.
        StringBuilder out = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;

        for (byte by : data) {
            // Only the low `bits` bits of buffer are ever read (fewer than 13), so high bits that
            // shift out of the int do no harm.
            buffer = (buffer << 8) | (by & 0xFF);
            bits += 8;
            while (bits >= 5) {
                // Takes the oldest 5 pending bits, most significant first.
                int idx = (buffer >> (bits - 5)) & 0x1F;
                bits -= 5;
                out.append(BASE32[idx]);
            }
        }
        // 1 to 4 leftover bits are padded with zeros on the right, and no '=' is appended. For
        // example, a single byte gives 8 bits: one character from the top 5 bits, then one from
        // the remaining 3 bits shifted left by 2.
        if (bits > 0) {
            int idx = (buffer << (5 - bits)) & 0x1F;
            out.append(BASE32[idx]);
        }
        return out.toString();
    }

    /**
     * Streams the file through xxh64 with seed 0. try-with-resources closes the stream, and any
     * open or read error becomes a VerifierException.
     */
    public static long calcFileXXH64(File target)
            throws VerifierException {
        final long[] counter = {-1};
        long hash64 = 0L;
        try (FileInputStream fis = new FileInputStream(target)) {
            hash64 =  xxh64(fis, /*seed*/0L, counter);
        } catch (Exception e) {
            throw new VerifierException("calcFileXXH64 failed: " + e.getMessage());
        }
        return hash64;

    }

// =========================
// xxHash64 over a stream, read in 32-byte stripes until EOF.
// If outTotalLen is not null, outTotalLen[0] receives the total number of bytes read.
// =========================

    private static long xxh64(InputStream in, long seed, long[] outTotalLen)
            throws IOException {
        // primes
        final long P1 = 0x9E3779B185EBCA87L;   // 11400714785074694791
        // Java long addition and multiplication wrap modulo 2^64, so these signed constants give
        // the same bit patterns as the unsigned primes in the comments beside them.
        final long P2 = 0xC2B2AE3D27D4EB4FL;   // 14029467366897019727
        final long P3 = 0x165667B19E3779F9L;   // 1609587929392839161
        final long P4 = 0x85EBCA77C2B2AE63L;   // 9650029242287828579
        final long P5 = 0x27D4EB2F165667C5L;   // 2870177450012600261

        // buf holds one 32-byte stripe. fill counts how many of its bytes have arrived, because
        // read may return fewer bytes than requested.
        byte[] buf = new byte[32];

        // init v1..v4
        long v1 = seed + P1 + P2;
        // Four lane accumulators start from the seed. With seed 0, v3 starts at 0 and v4 at -P1.
        long v2 = seed + P2;
        long v3 = seed + 0;
        long v4 = seed - P1;

        // total counts every byte read. It decides between the four-lane and short-input paths and
        // is added into the hash.
        long total = 0;
        int fill = 0;

        // ---- read stripes ----
        for (; ; ) {
            // Reads only into the unfilled part of the stripe, so several short reads can together
            // complete one stripe.
            int n = in.read(buf, fill, 32 - fill);
            if (n < 0) break; // EOF
            fill += n;
            total += n;

            // A full stripe gives 8 little-endian bytes to each lane, then fill resets to start
            // the next stripe.
            if (fill == 32) {
                v1 = xxhRound(v1, readLE64(buf, 0));
                v2 = xxhRound(v2, readLE64(buf, 8));
                v3 = xxhRound(v3, readLE64(buf, 16));
                v4 = xxhRound(v4, readLE64(buf, 24));
                fill = 0;
            }
        }

        // outTotalLen is optional; a null or empty array is left alone.
        if (outTotalLen != null && outTotalLen.length > 0) outTotalLen[0] = total;

        long h64;

        // ---- base assignment ----
        if (total >= 32) {
            // ---- merge ----
            h64 = Long.rotateLeft(v1, 1) + Long.rotateLeft(v2, 7) + Long.rotateLeft(v3, 12) + Long.rotateLeft(v4, 18);
            // The four lanes are rotated and summed, then each lane is folded in again in the
            // order v1 to v4. Swapping lanes changes the result.
            h64 = xxhMergeRound(h64, v1);
            h64 = xxhMergeRound(h64, v2);
            h64 = xxhMergeRound(h64, v3);
            h64 = xxhMergeRound(h64, v4);
        } else {
            // Inputs shorter than 32 bytes never reached the lanes, so the hash starts from seed +
            // P5. For example, a 10-byte file starts at P5 and then adds 10.
            h64 = seed + P5;
        }

        // total length
        h64 += total;

        // ---- mixing of the remaining bytes ----
        int k = 0;

        // while (k + 8 <= fill)
        while (k + 8 <= fill) {
            // After EOF, buf[0..fill) holds the fewer-than-32 tail bytes that never formed a full
            // stripe. They are taken in 8-byte, then 4-byte, then 1-byte pieces. Stale bytes at
            // fill and beyond are never read. For example, fill=13 uses one 8-byte step, one
            // 4-byte step and one single-byte step.
            long k1 = readLE64(buf, k);      // 注意：从 k 读，而不是 fill-8
            k1 *= P2;
            k1 = Long.rotateLeft(k1, 31);
            k1 *= P1;
            h64 ^= k1;
            h64 = Long.rotateLeft(h64, 27) * P1 + P4;
            k += 8;
        }

        // if (k + 4 <= fill)
        if (k + 4 <= fill) {
            // readLE32 zero-extends the value, so only the 32 unsigned bits are multiplied by P1.
            long k2 = readLE32(buf, k);
            h64 ^= k2 * P1;
            h64 = Long.rotateLeft(h64, 23) * P2 + P3;
            k += 4;
        }

        // while (k < fill)
        while (k < fill) {
            // Masking with 0xFFL makes the byte unsigned before the multiply, so 0xFF counts as
            // 255, not -1.
            h64 ^= ((buf[k] & 0xFFL) * P5);
            h64 = Long.rotateLeft(h64, 11) * P1;
            k += 1;
        }

        // ---- avalanche ----
        h64 ^= (h64 >>> 33);
        // These final xor-shift and multiply steps spread each bit of h64 across the result.
        h64 *= P2;
        h64 ^= (h64 >>> 29);
        h64 *= P3;
        h64 ^= (h64 >>> 32);

        return h64;
    }

    // ---- readAllBytes compat (API<33) ----
    private static byte[] readAllBytesCompat(FileInputStream fis) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        int n;
        while ((n = fis.read(tmp)) >= 0) bos.write(tmp, 0, n);
        return bos.toByteArray();
    }

// ---- xxh64 over a whole byte array ----

    private static long xxh64(byte[] buf, long seed) {
        final long P1 = 0x9E3779B185EBCA87L;
        final long P2 = 0xC2B2AE3D27D4EB4FL;
        final long P3 = 0x165667B19E3779F9L;
        final long P4 = 0x85EBCA77C2B2AE63L;
        final long P5 = 0x27D4EB2F165667C5L;

        int idx = 0;
        int len = buf.length;

        long h64;
        if (len >= 32) {
            long limit = len - 32;
            long v1 = seed + P1 + P2;
            long v2 = seed + P2;
            long v3 = seed + 0;
            long v4 = seed - P1;

            do {
                long v = readLE64(buf, idx);
                v1 = xxhRound(v1, v);
                idx += 8;

                v = readLE64(buf, idx);
                v2 = xxhRound(v2, v);
                idx += 8;

                v = readLE64(buf, idx);
                v3 = xxhRound(v3, v);
                idx += 8;

                v = readLE64(buf, idx);
                v4 = xxhRound(v4, v);
                idx += 8;
            } while (idx <= limit);

            h64 = Long.rotateLeft(v1, 1) + Long.rotateLeft(v2, 7) + Long.rotateLeft(v3, 12) + Long.rotateLeft(v4, 18);
            h64 = xxhMergeRound(h64, v1);
            h64 = xxhMergeRound(h64, v2);
            h64 = xxhMergeRound(h64, v3);
            h64 = xxhMergeRound(h64, v4);
        } else {
            h64 = seed + P5;
        }

        h64 += len;

        while (idx + 8 <= len) {
            long k1 = readLE64(buf, idx) * P2;
            h64 ^= (Long.rotateLeft(k1, 31) * P1);
            idx += 8;
            h64 = Long.rotateLeft(h64, 27) * P1 + P4;
        }

        if (idx + 4 <= len) {
            long k2 = readLE32(buf, idx);
            h64 ^= (k2 * P1);
            idx += 4;
            h64 = Long.rotateLeft(h64, 23) * P2 + P3;
        }

        while (idx < len) {
            h64 ^= ((buf[idx] & 0xFFL) * P5);
            idx++;
            h64 = Long.rotateLeft(h64, 11) * P1;
        }

        h64 ^= (h64 >>> 33);
        h64 *= P2;
        h64 ^= (h64 >>> 29);
        h64 *= P3;
        h64 ^= (h64 >>> 32);
        return h64;
    }

    /**
     * One lane step: add input times P2, rotate left by 31, then multiply by P1, all modulo 2^64.
     */
    private static long xxhRound(long acc, long input) {
        final long P1 = 0x9E3779B185EBCA87L;
        final long P2 = 0xC2B2AE3D27D4EB4FL;
        acc += input * P2;
        acc = Long.rotateLeft(acc, 31);
        acc *= P1;
        return acc;
    }

    /**
     * Folds one lane into the merged hash by running it through a round with a zero accumulator,
     * xoring it in, then multiplying by P1 and adding P4.
     */
    private static long xxhMergeRound(long acc, long val) {
        final long P1 = 0x9E3779B185EBCA87L;
        final long P4 = 0x85EBCA77C2B2AE63L;
        acc ^= xxhRound(0, val);
        acc = acc * P1 + P4;
        return acc;
    }

    /**
     * Builds a long from 8 bytes starting at off, with b[off] as the lowest byte. The 0xFFL masks
     * stop sign extension, and the caller must make sure off+8 <= b.length.
     */
    private static long readLE64(byte[] b, int off) {
        return (b[off] & 0xFFL)
                | ((b[off + 1] & 0xFFL) << 8)
                | ((b[off + 2] & 0xFFL) << 16)
                | ((b[off + 3] & 0xFFL) << 24)
                | ((b[off + 4] & 0xFFL) << 32)
                | ((b[off + 5] & 0xFFL) << 40)
                | ((b[off + 6] & 0xFFL) << 48)
                | ((b[off + 7] & 0xFFL) << 56);
    }

    /**
     * Builds a value from 4 little-endian bytes, zero-extended into a long, so the result lies in
     * 0 to 2^32-1.
     */
    private static long readLE32(byte[] b, int off) {
        return (b[off] & 0xFFL)
                | ((b[off + 1] & 0xFFL) << 8)
                | ((b[off + 2] & 0xFFL) << 16)
                | ((b[off + 3] & 0xFFL) << 24);
    }

    /**
     * Most significant byte first, the reverse of readLE64. For example, 0x0102030405060708
     * becomes 01 02 03 04 05 06 07 08, and this order is part of the tag from calcHName.
     */
    private static byte[] longToBigEndianBytes(long value) {
        return new byte[]{
                (byte) ((value >>> 56) & 0xFF),
                (byte) ((value >>> 48) & 0xFF),
                (byte) ((value >>> 40) & 0xFF),
                (byte) ((value >>> 32) & 0xFF),
                (byte) ((value >>> 24) & 0xFF),
                (byte) ((value >>> 16) & 0xFF),
                (byte) ((value >>> 8) & 0xFF),
                (byte) (value & 0xFF)
        };
    }

}
