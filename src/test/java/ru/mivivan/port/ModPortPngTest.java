/*
 * Builds PNG files by hand in memory and checks ModPortPng on them. decoder turns bytes into a
 * Source, and open() on that Source gives Rows that hand out one RGBA row per call. boxDown and
 * nearestUp scale a Source, bytes writes one back out as PNG, and size reads width and height from
 * the header. The helpers write the signature, chunks with their CRC-32 and lines that already
 * carry a filter byte, and pixels drains any Source into one RGBA array so results compare byte
 * for byte. The tests cover every colour type and depth, tRNS, interlacing, the five row filters
 * and the error messages.
 */
package ru.mivivan.port;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

// Чтение, масштаб и запись PNG, как их зовёт перенос модов.
public class ModPortPngTest {

    /**
     * Writes v big-endian, high byte first; ByteArrayOutputStream.write(int) keeps only the low
     * eight bits, so no masking is needed: 0x01020304 gives 01 02 03 04.
     */
    private static void be32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24); out.write(v >>> 16); out.write(v >>> 8); out.write(v);
    }

    /**
     * Lays out one chunk as PNG requires: the length counts the data alone, and the CRC-32 at the
     * end covers type and data but not the length.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        be32(out, data.length);
        byte[] t = type.getBytes();
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // getValue returns the CRC as an unsigned long; the cast keeps its low 32 bits, which are
        // all that be32 writes.
        be32(out, (int) crc.getValue());
    }

    /** A png of the given kind around already filtered lines (each with its filter byte). */
    static byte[] png(int w, int h, int color, int depth, int interlace, byte[] plte, byte[] trns, byte[] lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The eight-byte PNG signature, which a reader checks before any chunk.
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        be32(ihdr, w);
        be32(ihdr, h);
        // IHDR puts bit depth before colour type, the reverse of this method's parameters, then
        // compression 0, filter method 0 and the interlace flag, 13 bytes in all.
        ihdr.write(new byte[]{(byte) depth, (byte) color, 0, 0, (byte) interlace});
        chunk(out, "IHDR", ihdr.toByteArray());
        // PLTE must come before tRNS and both before IDAT; a null array leaves the chunk out.
        if (plte != null) chunk(out, "PLTE", plte);
        if (trns != null) chunk(out, "tRNS", trns);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib-wrapped stream that IDAT expects; the stream is
        // only finished when try-with-resources closes it, so reading z inside the block would
        // lose the tail.
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(lines); }
        byte[] data = z.toByteArray();
        // two IDAT chunks: the stream goes on across them
        chunk(out, "IDAT", java.util.Arrays.copyOf(data, data.length / 2));
        // With 21 compressed bytes the first chunk takes 10 and the second 11, so a reader has to
        // join the IDAT data before inflating.
        chunk(out, "IDAT", java.util.Arrays.copyOfRange(data, data.length / 2, data.length));
        // IEND carries no data, so its CRC covers the four type letters only.
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** One unfiltered line of samples packed at the depth. */
    static byte[] line(int depth, int... samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Filter byte 0 means the line is stored as it is.
        out.write(0);
        if (depth >= 8) {
            // Sixteen-bit samples go high byte first, so 0xabcd becomes ab cd; at depth 8 only the
            // low byte is written.
            for (int s : samples) { if (depth == 16) out.write(s >>> 8); out.write(s); }
        } else {
            // per is how many samples fit in a byte, 4 at depth 2; b gathers them and n counts
            // them.
            int per = 8 / depth, b = 0, n = 0;
            for (int s : samples) {
                // Samples fill a byte from its most significant bits: at depth 2, samples 3 and 1
                // give 3 << 6 | 1 << 4 = 0xd0. Samples are not masked, so each must fit in depth
                // bits.
                b |= s << (8 - (n + 1) * depth);
                if (++n == per) { out.write(b); b = 0; n = 0; }
            }
            // A part-filled last byte is written with its unused low bits zero, since a PNG line
            // always ends on a whole byte.
            if (n > 0) out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * Reads every row through one reused buffer of width * 4 bytes, so each row call must fill
     * RGBA for the whole width. Because row takes no index, Rows keeps its place between calls.
     */
    static byte[] pixels(ModPortPng.Source source) throws IOException {
        ModPortPng.Rows rows = source.open();
        byte[] all = new byte[rows.width() * rows.height() * 4];
        byte[] row = new byte[rows.width() * 4];
        for (int y = 0; y < rows.height(); y++) {
            rows.row(row);
            System.arraycopy(row, 0, all, y * row.length, row.length);
        }
        return all;
    }

    /**
     * Casts each int to a byte, so 255 becomes -1, the same bits the decoder writes.
     */
    static byte[] rgba(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void decodeShrinkAndWrite() throws Exception {
        // 4x2 RGBA: the left block red, the right one half clear blue
        byte[] lines = concat(line(8, 255, 0, 0, 255, 255, 0, 0, 255, 0, 0, 255, 255, 0, 0, 255, 0),
                line(8, 255, 0, 0, 255, 255, 0, 0, 255, 0, 0, 255, 255, 0, 0, 255, 0));
        ModPortPng.Source picture = ModPortPng.decoder(png(4, 2, 6, 8, 0, null, null, lines));
        // Halving 4x2 gives 2x1. The right block holds two opaque and two clear blue pixels, so
        // alpha is 510 / 4 = 127.5, expected as 128, while blue stays 255 because clear pixels
        // carry no weight.
        byte[] out = ModPortPng.bytes(ModPortPng.boxDown(picture, 2, 2, 1));
        assertArrayEquals(new int[]{2, 1}, ModPortPng.size(out));
        assertArrayEquals(rgba(255, 0, 0, 255, 0, 0, 255, 128), pixels(ModPortPng.decoder(out)));
    }

    /**
     * Joins the arrays end to end, in order.
     */
    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    public void everyColourTypeAndDepth() throws Exception {
        // Two palette entries, red and green, three bytes each.
        byte[] plte = rgba(255, 0, 0, 0, 255, 0);
        Object[][] cases = {   // color, depth, palette, tRNS, samples of a 2x1 line, expected rgba
                {0, 1, null, null, new int[]{1, 0}, rgba(255, 255, 255, 255, 0, 0, 0, 255)},
                {0, 2, null, null, new int[]{3, 1}, rgba(255, 255, 255, 255, 85, 85, 85, 255)},
                {0, 4, null, null, new int[]{15, 1}, rgba(255, 255, 255, 255, 17, 17, 17, 255)},
                {0, 2, null, rgba(0, 1), new int[]{3, 1}, rgba(255, 255, 255, 255, 85, 85, 85, 0)},
                {0, 8, null, rgba(0, 7), new int[]{200, 7}, rgba(200, 200, 200, 255, 7, 7, 7, 0)},
                {0, 16, null, null, new int[]{0xabcd, 0x0102}, rgba(0xab, 0xab, 0xab, 255, 1, 1, 1, 255)},
                {3, 1, plte, rgba(0x80), new int[]{0, 1}, rgba(255, 0, 0, 0x80, 0, 255, 0, 255)},
                {3, 2, plte, null, new int[]{1, 3}, rgba(0, 255, 0, 255, 0, 0, 0, 255)},
                {3, 4, plte, null, new int[]{1, 0}, rgba(0, 255, 0, 255, 255, 0, 0, 255)},
                {3, 8, plte, null, new int[]{0, 1}, rgba(255, 0, 0, 255, 0, 255, 0, 255)},
                {2, 8, null, rgba(0, 1, 0, 2, 0, 3), new int[]{1, 2, 3, 4, 5, 6}, rgba(1, 2, 3, 0, 4, 5, 6, 255)},
                {2, 16, null, null, new int[]{0x100, 0x200, 0x300, 0x400, 0x500, 0x600}, rgba(1, 2, 3, 255, 4, 5, 6, 255)},
                {2, 16, null, rgba(0x12, 0x34, 0, 0, 0xff, 0xff), new int[]{0x1234, 0, 0xffff, 0x1299, 0, 0xffff},
                        rgba(0x12, 0, 0xff, 0, 0x12, 0, 0xff, 255)},
                {4, 8, null, null, new int[]{9, 100, 10, 200}, rgba(9, 9, 9, 100, 10, 10, 10, 200)},
                {4, 16, null, null, new int[]{0x900, 0x6400, 0xa00, 0xc800}, rgba(9, 9, 9, 100, 10, 10, 10, 200)},
                {6, 8, null, null, new int[]{1, 2, 3, 4, 5, 6, 7, 8}, rgba(1, 2, 3, 4, 5, 6, 7, 8)},
                {6, 16, null, null, new int[]{0x100, 0x200, 0x300, 0x400, 0x500, 0x600, 0x700, 0x800}, rgba(1, 2, 3, 4, 5, 6, 7, 8)},
        };
        // Gray samples scale to eight bits: 1 gives 1 * 255 / 3 = 85 at depth 2 and 17 at depth 4,
        // and depth 16 keeps the high byte. A gray or RGB tRNS names a sample value that becomes
        // clear, compared at full 16 bits, so 0x1299 stays opaque beside a 0x1234 key. A palette
        // tRNS gives one alpha per entry, and later entries stay opaque. Index 3, past the
        // two-entry palette, comes out opaque black.
        for (Object[] c : cases) {
            int color = (Integer) c[0], depth = (Integer) c[1];
            // Each case is a 2x1 picture whose single line is packed at the case's depth.
            byte[] png = png(2, 1, color, depth, 0, (byte[]) c[2], (byte[]) c[3], line(depth, (int[]) c[4]));
            assertArrayEquals("colour " + color + " depth " + depth, (byte[]) c[5], pixels(ModPortPng.decoder(png)));
        }
        // PNG allows colour type 2 only at depths 8 and 16, so depth 4 is refused as soon as
        // decoding starts, with this message.
        assertEquals("a png of colour type 2 and depth 4", assertThrows(IOException.class,
                () -> ModPortPng.decoder(png(2, 1, 2, 4, 0, null, null, line(8, 0)))).getMessage());
    }

    @Test
    public void interlacedPictureEqualsItsPlainTwin() throws Exception {
        int w = 5, h = 5;
        byte[] img = new byte[w * h * 4];
        // i * 7 + 3 keeps neighbouring bytes apart, so any pixel put in the wrong place changes
        // the result.
        for (int i = 0; i < img.length; i++) img[i] = (byte) (i * 7 + 3);
        ByteArrayOutputStream plain = new ByteArrayOutputStream(), adam = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) { plain.write(0); plain.write(img, y * w * 4, w * 4); }
        // The seven Adam7 passes, each given as x start, y start, x step and y step; pass lines
        // are written in this order, each with its own filter byte.
        int[][] passes = {{0, 0, 8, 8}, {4, 0, 8, 8}, {0, 4, 4, 8}, {2, 0, 4, 4}, {0, 2, 2, 4}, {1, 0, 2, 2}, {0, 1, 1, 2}};
        for (int[] p : passes)
            for (int y = p[1]; y < h; y += p[3]) {
                // A pass with no column inside the width writes no line at all, not even a filter
                // byte; at w = 5 every pass still has a column.
                if (p[0] >= w) continue;
                adam.write(0);
                for (int x = p[0]; x < w; x += p[2]) adam.write(img, (y * w + x) * 4, 4);
            }
        assertArrayEquals(img, pixels(ModPortPng.decoder(png(w, h, 6, 8, 0, null, null, plain.toByteArray()))));
        // Interlace flag 1 selects Adam7, and both files must decode to the same pixels.
        assertArrayEquals(img, pixels(ModPortPng.decoder(png(w, h, 6, 8, 1, null, null, adam.toByteArray()))));
    }

    @Test
    public void allFiveRowFilters() throws Exception {
        // Colour type 2 at depth 8, so a pixel is bpp = 3 bytes and the filters look back three
        // bytes.
        int w = 3, bpp = 3;
        byte[][] raw = new byte[6][w * bpp];
        for (int y = 0; y < raw.length; y++) for (int x = 0; x < raw[y].length; x++) raw[y][x] = (byte) (y * 40 + x * 13 + (x % 3) * 50);
        ByteArrayOutputStream lines = new ByteArrayOutputStream();
        byte[] zero = new byte[w * bpp];
        for (int y = 0; y < raw.length; y++) {
            // Rows 0 to 4 use filters 0 to 4, and row 5 wraps back to filter 0.
            int filter = y % 5;
            // The first row's upper neighbour is all zero, as PNG defines it.
            byte[] cur = raw[y], up = y > 0 ? raw[y - 1] : zero;
            lines.write(filter);
            for (int x = 0; x < cur.length; x++) {
                // a is the byte one pixel to the left, b the byte above and c the byte above-left,
                // each 0 outside the picture.
                int a = x >= bpp ? cur[x - bpp] & 0xff : 0, b = up[x] & 0xff, c = x >= bpp ? up[x - bpp] & 0xff : 0;
                // Paeth: p = a + b - c, and the predictor is whichever of a, b, c lies closest to
                // p, with ties going to a, then to b.
                int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
                int pred = switch (filter) {
                    case 1 -> a;
                    case 2 -> b;
                    // The average filter takes the floor of (a + b) / 2.
                    case 3 -> (a + b) >> 1;
                    case 4 -> pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
                    default -> 0;
                };
                // write keeps only the low eight bits, so the difference wraps mod 256, as the
                // filters define.
                lines.write((cur[x] & 0xff) - pred);
            }
        }
        byte[] got = pixels(ModPortPng.decoder(png(w, raw.length, 2, 8, 0, null, null, lines.toByteArray())));
        for (int y = 0; y < raw.length; y++)
            for (int x = 0; x < w; x++)
                for (int k = 0; k < 3; k++) assertEquals(raw[y][x * 3 + k], got[(y * w + x) * 4 + k]);
    }

    @Test
    public void boxDownAveragesByAlphaAndCopiesUniformBlocks() throws Exception {
        // one red 200 pixel among three clear ones: colour 200, alpha a quarter
        ModPortPng.Source mixed = ModPortPng.decoder(png(2, 2, 6, 8, 0, null, null,
                concat(line(8, 200, 0, 0, 255, 9, 9, 9, 0), line(8, 0, 50, 0, 0, 0, 0, 0, 0))));
        // The 2x2 block holds one opaque red pixel and three clear ones, so alpha is 255 / 4 =
        // 63.75, expected as 64, and the clear pixels' own colours, 9,9,9 and 0,50,0, drop out.
        assertArrayEquals(rgba(200, 0, 0, 64), pixels(ModPortPng.boxDown(mixed, 2, 1, 1)));
        // every block one colour, even a clear one: its first pixel as it is
        ModPortPng.Source flat = ModPortPng.decoder(png(4, 2, 6, 8, 0, null, null,
                concat(line(8, 9, 9, 9, 0, 9, 9, 9, 0, 1, 2, 3, 4, 1, 2, 3, 4), line(8, 9, 9, 9, 0, 9, 9, 9, 0, 1, 2, 3, 4, 1, 2, 3, 4))));
        // The clear block keeps 9,9,9 and the faint one keeps 1,2,3,4 exactly, since a block of
        // one colour is copied, not averaged.
        assertArrayEquals(rgba(9, 9, 9, 0, 1, 2, 3, 4), pixels(ModPortPng.boxDown(flat, 2, 2, 1)));
    }

    @Test
    public void nearestUpRepeatsPixels() throws Exception {
        ModPortPng.Source two = ModPortPng.decoder(png(2, 1, 6, 8, 0, null, null, line(8, 1, 2, 3, 4, 5, 6, 7, 8)));
        byte[] row = rgba(1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7, 8);
        // Factor 2 turns 2x1 into 4x2: each pixel appears twice across and the row twice down.
        assertArrayEquals(concat(row, row), pixels(ModPortPng.nearestUp(two, 2)));
    }

    @Test
    public void sizeAndErrors() throws Exception {
        byte[] ok = png(3, 2, 0, 8, 0, null, null, concat(line(8, 1, 2, 3), line(8, 4, 5, 6)));
        // size reads the header alone, here 3 by 2.
        assertArrayEquals(new int[]{3, 2}, ModPortPng.size(ok));
        // Bytes that are not PNG give null from size, while decoder throws for them.
        assertNull(ModPortPng.size("GIF89a and more bytes than that".getBytes()));
        assertEquals("not a png", assertThrows(IOException.class, () -> ModPortPng.decoder("GIF89a".getBytes())).getMessage());
        // The signature's 8 bytes plus the 25-byte IHDR chunk make 33, so 45 ends 12 bytes into
        // the first IDAT chunk, before that chunk is complete.
        byte[] broken = java.util.Arrays.copyOf(ok, 45);
        assertEquals("a broken png chunk", assertThrows(IOException.class, () -> ModPortPng.decoder(broken)).getMessage());
        // Keeps the signature and drops bytes 8 to 32, which are the whole IHDR chunk.
        byte[] headless = concat(java.util.Arrays.copyOf(ok, 8), java.util.Arrays.copyOfRange(ok, 33, ok.length));
        assertEquals("a png without its header", assertThrows(IOException.class, () -> ModPortPng.decoder(headless)).getMessage());
        // A 1x1 gray line whose filter byte is 7, past the five filters PNG defines.
        byte[] filter7 = png(1, 1, 0, 8, 0, null, null, rgba(7, 1));
        // Opening succeeds; the filter is checked only when the row is read.
        ModPortPng.Rows rows = ModPortPng.decoder(filter7).open();
        assertEquals("a png row with filter 7", assertThrows(IOException.class, () -> rows.row(new byte[4])).getMessage());
    }
}
