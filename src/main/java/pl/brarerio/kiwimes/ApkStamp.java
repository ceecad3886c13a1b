/*
 * Finds the server address in the app's own APK. It locates the ZIP end-of-central-directory
 * record, takes the central directory offset from it, checks the signing-block footer just before
 * that offset, and walks the block's id/value entries. The entry with id ID is returned only if it
 * looks like an http or https URL ending in a slash. Every other outcome yields null, and so does
 * any exception on the Context path.
 */
package pl.brarerio.kiwimes;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Czyta adres serwera ze znacznika zapisanego w bloku podpisu APK
 * (APK Signing Block).
 *
 * Format bloku:
 *   uint64 rozmiar | ...pozycje... | uint64 rozmiar | magia (16 bajtów)
 * Blok leży tuż przed centralnym katalogiem ZIP.
 * Każda pozycja to: uint64 rozmiar | uint32 id | wartość.
 *
 * Tylko szukamy, nigdy nie weryfikujemy podpisu.
 */
final class ApkStamp {
    private ApkStamp() {}

    /** id pozycji ze znacznikiem adresu */
    static final int ID = 1265203021;

    private static final String MAGIC = "APK Sig Block 42";

    /** Adres serwera z własnej apki albo null. */
    static String read(Context ctx) {
        try {
            // Throwable is caught so that any read failure, even an Error, leaves the caller with
            // null.
            return read(ctx.getApplicationInfo().sourceDir);
        } catch (Throwable ignored) {
            return null;
        }
    }

    static String read(String apkPath) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(apkPath, "r")) {
            long size = raf.length();

            // rekord końca katalogu ZIP (EOCD) leży w ostatnich 64 KB + 22 bajtach
            byte[] tail = new byte[(int) Math.min(size, 0xFFFF + 22)];
            // For a file shorter than the window, the seek goes to 0 and the whole file is read.
            raf.seek(size - tail.length);
            raf.readFully(tail);
            int eocd = -1;
            // The scan starts 22 bytes before the end, the minimum EOCD size, and moves backwards,
            // so the signature nearest the end wins.
            for (int i = tail.length - 22; i >= 0; i--) {
                if (tail[i] == 'P' && tail[i + 1] == 'K' && tail[i + 2] == 5 && tail[i + 3] == 6) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) return null;

            // EOCD bytes 16 to 19 hold the little-endian central directory offset. Below 32 there
            // is no room for the 24-byte footer and the 8-byte leading size.
            long cdOffset = u32(tail, eocd + 16);
            if (cdOffset < 32 || cdOffset > size) return null;

            // stopka bloku tuż przed centralnym katalogiem
            byte[] footer = new byte[24];
            raf.seek(cdOffset - 24);
            raf.readFully(footer);
            if (!MAGIC.equals(new String(footer, 8, 16, StandardCharsets.US_ASCII))) return null;

            long blockSize = u64(footer, 0);
            if (blockSize < 24 || blockSize > (16 << 20)) return null;
            long blockStart = cdOffset - blockSize; // początek pozycji; 8 bajtów wcześniej leży rozmiar
            if (blockStart - 8 < 0) return null;

            // The entries span blockSize minus the 24-byte footer. For blockSize 4120 this reads
            // 4096 bytes starting at cdOffset - 4120 and ending at cdOffset - 24.
            byte[] body = new byte[(int) (blockSize - 24)];
            raf.seek(blockStart);
            raf.readFully(body);

            int pos = 0;
            while (pos + 12 <= body.length) {
                long len = u64(body, pos);
                // len covers the 4-byte id plus the value, so an entry shorter than the id, or one
                // running past the body, ends the search with null.
                if (len < 4 || pos + 8 + len > body.length) return null;
                int id = (int) u32(body, pos + 8);
                if (id == ID) {
                    String url = new String(body, pos + 12, (int) (len - 4), StandardCharsets.UTF_8).trim();
                    // przyjmujemy tylko adres http(s) zakończony ukośnikiem
                    return url.matches("https?://[^\\s\"'<>]+/") ? url : null;
                }
                // Skips the 8-byte length and len bytes to reach the next entry; len 20 at pos 0
                // moves pos to 28.
                pos += 8 + len;
            }
            return null;
        }
    }

    /**
     * Reads four bytes little-endian into a long, so values of 2^31 and above stay positive.
     */
    private static long u32(byte[] b, int o) {
        return (b[o] & 0xFFL) | (b[o + 1] & 0xFFL) << 8 | (b[o + 2] & 0xFFL) << 16 | (b[o + 3] & 0xFFL) << 24;
    }

    private static long u64(byte[] b, int o) {
        return u32(b, o) | u32(b, o + 4) << 32;
    }
}
