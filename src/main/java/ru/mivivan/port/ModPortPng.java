package ru.mivivan.port;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/** Reads, scales and writes png images as streams of RGBA rows. */
final class ModPortPng {

	/** A picture that can be opened again and again, each time giving a fresh
	 * pass over its rows. */
	interface Source {
		Rows open() throws IOException;
	}

	/** One pass over a picture, top to bottom. */
	interface Rows {
		int width();
		int height();
		/** The next row, as r g b a. */
		void row(byte[] into) throws IOException;
	}

	private ModPortPng() { }

	private static boolean allUniform(final Source source, final int size,
			final int outW, final int outH) throws IOException {
		final Rows rows = source.open();
		final int width = rows.width();
		final byte[][] block = new byte[size][width * 4];
		for (int ty = 0; ty < outH; ty++) {
			for (int y = 0; y < size; y++)
				rows.row(block[y]);
			for (int tx = 0; tx < outW; tx++) {
				// Every pixel of a block is compared with the block's top-left pixel, and the
				// first difference ends the scan.
				final int x = tx * size;
				final int first = x * 4;
				for (int y = 0; y < size; y++) for (int sx = 0; sx < size; sx++) {
					final int at = (x + sx) * 4;
					if (block[y][at] != block[0][first] || block[y][at + 1] != block[0][first + 1]
							|| block[y][at + 2] != block[0][first + 2] || block[y][at + 3] != block[0][first + 3])
						return false;
				}
			}
		}
		return true;
	}

	static int be32(final byte[] a, final int at) {
		return ((a[at] & 0xff) << 24) | ((a[at + 1] & 0xff) << 16) | ((a[at + 2] & 0xff) << 8) | (a[at + 3] & 0xff);
	}

	/** A picture shrunk by {@code size} in each direction, each block of
	 * size x size pixels becoming one pixel: the alpha-weighted average of the
	 * block. If every block of the picture is a single colour, the first pixel
	 * of each block is copied instead. */
	static Source boxDown(final Source source, final int size, final int outW, final int outH) {
		return new Source() {
			/** Whether every block of this picture is one colour, learned on the
			 * first open. */
			Boolean uniform;

			@Override
			public Rows open() throws IOException {
				// The uniform test costs one extra full pass over the source. It runs once and is
				// kept for later opens.
				if (uniform == null) uniform = allUniform(source, size, outW, outH);
				final Rows input = source.open();
				final boolean flat = uniform;

				return new Rows() {
					final byte[][] block = new byte[size][input.width() * 4];
					int y = 0;

					@Override
					public int width() { return outW; }
					@Override
					public int height() { return outH; }

					@Override
					public void row(final byte[] into) throws IOException {
						// Each output row consumes exactly size input rows, and columns past outW
						// * size are never read.
						for (int i = 0; i < size; i++)
							input.row(block[i]);
						y++;

						// Alpha is the rounded mean over all size * size pixels. With size 2 and
						// alphas 255, 255, 0, 0 it is (510 * 2 + 4) / 8 = 128.
						final int w = size * size;
						for (int tx = 0; tx < outW; tx++) {
							final int x = tx * size;
							final int at = tx * 4;

							/* A uniform block is the colour of its top-left
							 * pixel. */
							if (flat) {
								System.arraycopy(block[0], x * 4, into, at, 4);
								continue;
							}

							long r = 0, g = 0, b = 0, a = 0;
							for (int sy = 0; sy < size; sy++) {
								final byte[] row = block[sy];
								for (int sx = 0; sx < size; sx++) {
									final int n = (x + sx) * 4;
									final int cov = row[n + 3] & 0xff;
									r += (long) (row[n] & 0xff) * cov;
									g += (long) (row[n + 1] & 0xff) * cov;
									b += (long) (row[n + 2] & 0xff) * cov;
									a += cov;
								}
							}

							/* Rounded averages; a fully clear block gets no
							 * colour. */
							into[at + 3] = (byte) ((a * 2 + w) / (w * 2));
							// Colour is weighted by alpha, so clear pixels add nothing. One red
							// 200 pixel at alpha 255 among three clear ones gives (51000 * 2 +
							// 255) / 510 = 200.
							if (a > 0) {
								into[at]     = (byte) ((r * 2 + a) / (a * 2));
								into[at + 1] = (byte) ((g * 2 + a) / (a * 2));
								into[at + 2] = (byte) ((b * 2 + a) / (a * 2));
							} else {
								into[at] = into[at + 1] = into[at + 2] = 0;
							}
						}
					}
				};
			}
		};
	}

	static byte[] bytes(final Source source) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(source, out);
		return out.toByteArray();
	}

	private static void chunk(final OutputStream out, final String type, final byte[] data, final int len) throws IOException {
		final byte[] head = new byte[8];
		put32(head, 0, len);
		final byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(name, 0, head, 4, 4);
		out.write(head);
		out.write(data, 0, len);

		// The CRC covers the chunk type and data but not the length.
		final CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data, 0, len);
		final byte[] c = new byte[4];
		// getValue holds the 32-bit CRC in a long, and the int cast keeps its low 32 bits
		// unchanged.
		put32(c, 0, (int) crc.getValue());
		out.write(c);
	}

	/** The picture a png holds, decoded row by row on each open. */
	static Source decoder(final byte[] png) throws IOException {
		final Header h = new Header(png);

		return new Source() {
			@Override
			public Rows open() throws IOException {
				// Interlaced pictures are decoded anew on every open, while the header is parsed
				// only once.
				if (h.interlace == 1) return whole(h); /* seven passes over the picture, and kept whole */
				return new Plain(h);
			}
		};
	}

	/** A picture with every pixel repeated {@code m} times in each direction.
	 * Each source row is read once and written out {@code m} times. */
	static Source nearestUp(final Source source, final int m) {
		return new Source() {
			@Override
			public Rows open() throws IOException {
				final Rows input = source.open();

				return new Rows() {
					final byte[] in = new byte[input.width() * 4];
					int left = 0;

					@Override
					public int width() { return input.width() * m; }
					@Override
					public int height() { return input.height() * m; }

					@Override
					public void row(final byte[] into) throws IOException {
						// A new source row is read only once every m output rows; left counts the
						// copies still owed for the current one.
						if (left == 0) {
							input.row(in);
							left = m;
						}
						left--;

						for (int x = 0; x < input.width(); x++)
							for (int dx = 0; dx < m; dx++)
								System.arraycopy(in, x * 4, into, (m * x + dx) * 4, 4);
					}
				};
			}
		};
	}

	private static void put32(final byte[] a, final int at, final int v) {
		a[at]     = (byte) (v >>> 24);
		a[at + 1] = (byte) (v >>> 16);
		a[at + 2] = (byte) (v >>> 8);
		a[at + 3] = (byte) v;
	}

	/** The {width, height} a png says it is, or null when its first chunk is not
	 * one that could. */
	static int[] size(final byte[] png) {
		// After the 8-byte signature and the 4-byte length, bytes 12 to 15 are the first chunk
		// type, with width and height following at 16 and 20. The signature itself is not checked
		// here.
		if (png == null || png.length < 24 || png[12] != 'I' || png[13] != 'H' || png[14] != 'D' || png[15] != 'R')
			return null;
		return new int[] {be32(png, 16), be32(png, 20)};
	}

	/** An interlaced png, decoded whole into memory before its rows are handed
	 * out. */
	private static Rows whole(final Header h) throws IOException {
		// The whole RGBA picture must fit in one array.
		if ((long) h.w * h.h * 4 > Integer.MAX_VALUE - 8)
			throw new IOException("a png too large to hold whole");
		final byte[] img = new byte[h.w * h.h * 4];
		/* x start, y start, x step, y step of the seven Adam7 passes */
		final int[][] adam7 = {{0, 0, 8, 8}, {4, 0, 8, 8}, {0, 4, 4, 8}, {2, 0, 4, 4}, {0, 2, 2, 4}, {1, 0, 2, 2}, {0, 1, 1, 2}};

		final InputStream in = h.data();
		for (final int[] pass : adam7) {
			// Each pass covers the pixels from its start onward, one per step, so its width is
			// ceil((w - start) / step). For w = 5 the second pass has (5 - 4 + 7) / 8 = 1 column;
			// for w = 3 it has 0 and is skipped, since it adds no bytes to the stream.
			final int sw = (h.w - pass[0] + pass[2] - 1) / pass[2];
			final int sh = (h.h - pass[1] + pass[3] - 1) / pass[3];
			if (sw <= 0 || sh <= 0) continue;

			final int n = h.stride(sw);
			byte[] line = new byte[n + 1];
			// These are fresh zeroed buffers for every pass, because the first line of a pass has
			// no line above it and its up bytes must read as zero.
			byte[] prev = new byte[n + 1];
			final byte[] row = new byte[sw * 4];
			for (int y = 0; y < sh; y++) {
				int got = 0;
				// The inflater may hand back fewer bytes than asked, so the read repeats until a
				// whole line with its filter byte is in.
				while (got < n + 1) {
					final int r = in.read(line, got, n + 1 - got);
					if (r < 0) throw new IOException("the png ends early");
					got += r;
				}
				h.unfilter(line, prev, n);
				h.rgba(line, sw, row);

				final int py = pass[1] + y * pass[3];
				for (int x = 0; x < sw; x++)
					System.arraycopy(row, x * 4, img, (py * h.w + pass[0] + x * pass[2]) * 4, 4);

				final byte[] t = prev;
				prev = line;
				line = t;
			}
		}

		return new Rows() {
			int y = 0;

			@Override
			public int width() { return h.w; }
			@Override
			public int height() { return h.h; }

			@Override
			public void row(final byte[] into) {
				System.arraycopy(img, y++ * h.w * 4, into, 0, h.w * 4);
			}
		};
	}

	/** A whole picture written out as an 8-bit RGBA png, line by line; the
	 * compressed data is flushed as IDAT chunks as it grows. */
	static void write(final Source source, final OutputStream fileOut)
		throws IOException {

		final Rows rows = source.open();
		final int w = rows.width(), h = rows.height();

		fileOut.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		final byte[] ihdr = new byte[13];
		put32(ihdr, 0, w);
		put32(ihdr, 4, h);
		ihdr[8] = 8;  /* bit depth */
		// IHDR bytes 10 to 12 stay zero, meaning deflate compression, standard filtering and no
		// interlace.
		ihdr[9] = 6;  /* rgba */
		chunk(fileOut, "IHDR", ihdr, ihdr.length);

		final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
		final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		final byte[] line = new byte[w * 4 + 1]; /* filter byte, then the line */
		final byte[] got = new byte[65536];
		final byte[] row = new byte[w * 4];
		try {
			for (int y = 0; y < h; y++) {
				rows.row(row);
				line[0] = 0; /* no filter */
				System.arraycopy(row, 0, line, 1, w * 4);
				deflater.setInput(line);
				// The deflater may hold data back, so compressed can stay short for several rows; only
				// finish at the end drains it all.
				while (!deflater.needsInput())
					compressed.write(got, 0, deflater.deflate(got));

				// IDAT chunks may split the zlib stream at any byte, since a decoder joins their data
				// back together.
				if (compressed.size() >= 262144) { /* flush an IDAT chunk every 256 KiB */
					chunk(fileOut, "IDAT", compressed.toByteArray(), compressed.size());
					compressed.reset();
				}
			}
			deflater.finish();
			while (!deflater.finished())
				compressed.write(got, 0, deflater.deflate(got));
		} finally {
			deflater.end();
		}
		if (compressed.size() > 0)
			chunk(fileOut, "IDAT", compressed.toByteArray(), compressed.size());
		chunk(fileOut, "IEND", new byte[0], 0);
	}

	/** A png that is not interlaced, decoded one line at a time as it is asked
	 * for. */
	private static final class Plain implements Rows {
		final Header h;
		final InputStream in;
		final int n;
		byte[] cur, prev;

		Plain(final Header h) {
			this.h = h;
			in = h.data();
			n = h.stride(h.w);
			cur = new byte[n + 1];
			prev = new byte[n + 1];
		}

		@Override
		public int width() { return h.w; }
		@Override
		public int height() { return h.h; }

		@Override
		public void row(final byte[] into) throws IOException {
			// Swapping before the read leaves prev holding the last unfiltered line. On the first
			// call both buffers are zero, so the top line sees an empty line above.
			final byte[] t = prev;
			prev = cur;
			cur = t;

			int got = 0;
			while (got < n + 1) {
				final int r = in.read(cur, got, n + 1 - got);
				if (r < 0) throw new IOException("the png ends early");
				got += r;
			}
			h.unfilter(cur, prev, n);
			h.rgba(cur, h.w, into);
		}
	}

	/** The chunks of a png that decoding it needs. */
	static final class Header {
		final byte[] png;
		final List<int[]> idat = new ArrayList<>();
		int w, h, depth, color, interlace;
		byte[] trns, plte; /* the transparency and the palette, if the colour type has either */

		Header(final byte[] png) throws IOException {
			this.png = png;
			if (png.length < 8 || (png[0] & 0xff) != 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G')
				throw new IOException("not a png");

			boolean any = false;
			for (int at = 8; at + 8 <= png.length; ) {
				final int len = be32(png, at);
				final String name = new String(png, at + 4, 4, StandardCharsets.ISO_8859_1);
				if (len < 0 || at + 8 + len > png.length)
					throw new IOException("a broken png chunk");

				switch (name) {
					case "IHDR":
						w = be32(png, at + 8);
						h = be32(png, at + 12);
						depth = png[at + 16] & 0xff;
						color = png[at + 17] & 0xff;
						interlace = png[at + 20] & 0xff;
						any = true;
						break;
					case "IDAT":
						idat.add(new int[] {at + 8, len});
						break;
					case "PLTE":
						plte = Arrays.copyOfRange(png, at + 8, at + 8 + len);
						break;
					case "tRNS":
						trns = Arrays.copyOfRange(png, at + 8, at + 8 + len);
						break;
				}

				// This steps past the length, type, data and the 4-byte CRC, so a 13-byte IHDR
				// moves at by 25. Unknown chunks are passed over, and reading stops after IEND, so
				// trailing bytes are ignored.
				at += 8 + len + 4;
				if (name.equals("IEND")) break;
			}

			if (!any || w <= 0 || h <= 0) throw new IOException("a png without its header");
			if (!knownDepth(color, depth)) throw new IOException("a png of colour type " + color + " and depth " + depth);
			/* the widest line, 64 bits a pixel and a filter byte, must fit an array */
			if ((long) w * 8 + 1 > Integer.MAX_VALUE - 8) throw new IOException("a png too wide");
		}

		/** Whether a png may have samples of {@code depth} bits in colour type
		 * {@code color}. */
		private static boolean knownDepth(final int color, final int depth) {
			switch (color) {
				case 0:  return depth == 1 || depth == 2 || depth == 4 || depth == 8 || depth == 16;
				case 3:  return depth == 1 || depth == 2 || depth == 4 || depth == 8;
				case 2:
				case 4:
				case 6:  return depth == 8 || depth == 16;
				default: return false;
			}
		}

		/** Sample {@code i} of an unfiltered row whose filter byte is at 0;
		 * a 16-bit sample gives its high byte. */
		static int sample(final byte[] row, final int i, final int depth) {
			if (depth == 8)  return row[i + 1] & 0xff;
			// 16-bit samples are big-endian, so the first byte is the high one.
			if (depth == 16) return row[i * 2 + 1] & 0xff;

			final int per = 8 / depth;
			// Sub-byte samples are packed from the high bits down. At depth 2, sample 5 lives in
			// byte 2 (after the filter byte), is shifted right by 4 and is masked to 3.
			final int bits = (row[i / per + 1] & 0xff) >> (8 - ((i % per) + 1) * depth);
			return bits & ((1 << depth) - 1);
		}

		/** A sample of one or two big-endian bytes, at the depth tRNS holds it. */
		static int wide(final byte[] row, final int o, final int bytes) {
			return bytes == 2 ? ((row[o] & 0xff) << 8) | (row[o + 1] & 0xff) : row[o] & 0xff;
		}

		int bitsPerPixel() {
			return depth * channels();
		}

		int channels() {
			switch (color) {
				case 0:  return 1;
				case 2:  return 3;
				case 3:  return 1;
				case 4:  return 2;
				case 6:  return 4;
				default: return 0;
			}
		}

		/** The whole of the zlib stream, chunk after chunk. */
		InputStream data() {
			final InputStream source = new InputStream() {
				int part = 0, off = 0;

				@Override
				public int read() throws IOException {
					final byte[] one = new byte[1];
					return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
				}

				@Override
				public int read(final byte[] into, final int at, final int len) {
					// Empty or used-up IDAT chunks are stepped over, so the inflater sees one
					// continuous stream.
					while (part < idat.size() && off >= idat.get(part)[1]) {
						part++;
						off = 0;
					}
					if (part >= idat.size()) return -1;

					final int n = Math.min(len, idat.get(part)[1] - off);
					System.arraycopy(png, idat.get(part)[0] + off, into, at, n);
					off += n;
					return n;
				}
			};

			return new InflaterInputStream(source, new Inflater(), 65536);
		}

		void rgba(final byte[] row, final int w, final byte[] into) {
			for (int x = 0; x < w; x++) {
				int r = 0, g = 0, b = 0, a = 255;
				switch (color) {
					case 0: {
						final int s = scaleGrey(sample(row, x, depth), depth);
						r = g = b = s;
						/* tRNS names the one grey that is fully clear, at the picture's own depth */
						final int v = depth == 16 ? wide(row, 1 + x * 2, 2) : sample(row, x, depth);
						if (trns != null && trns.length >= 2 && v == wide(trns, 0, 2))
							a = 0;
						break;
					}
					case 2: {
						final int bytes = depth / 8;
						final int o = 1 + x * 3 * bytes;
						r = row[o] & 0xff;
						g = row[o + bytes] & 0xff;
						b = row[o + 2 * bytes] & 0xff;
						if (trns != null && trns.length >= 6 && wide(row, o, bytes) == wide(trns, 0, 2)
								&& wide(row, o + bytes, bytes) == wide(trns, 2, 2)
								&& wide(row, o + 2 * bytes, bytes) == wide(trns, 4, 2))
							a = 0;
						break;
					}
					case 3: {
						int index = sample(row, x, depth);

						/* an index outside the palette, or no palette at all, is black */
						if (plte != null && index * 3 + 2 < plte.length) {
							r = plte[index * 3] & 0xff;
							g = plte[index * 3 + 1] & 0xff;
							b = plte[index * 3 + 2] & 0xff;
						} else
							r = g = b = 0;
						// Palette entries past the end of tRNS stay fully opaque.
						if (trns != null && index < trns.length)
							a = trns[index] & 0xff;
						break;
					}
					case 4: {
						// At 16-bit depth, bytes is 2 and o lands on each sample's high byte.
						final int bytes = depth / 8;
						final int o = 1 + x * 2 * bytes;
						r = g = b = row[o] & 0xff;
						a = row[o + bytes] & 0xff;
						break;
					}
					default: {
						final int bytes = depth / 8;
						final int o = 1 + x * 4 * bytes;
						r = row[o] & 0xff;
						g = row[o + bytes] & 0xff;
						b = row[o + 2 * bytes] & 0xff;
						a = row[o + 3 * bytes] & 0xff;
						break;
					}
				}

				into[x * 4] = (byte) r;
				into[x * 4 + 1] = (byte) g;
				into[x * 4 + 2] = (byte) b;
				into[x * 4 + 3] = (byte) a;
			}
		}

		/**
		 * Multiplying maps the top sample to 255: 1 * 255, 3 * 85, 15 * 17. 16-bit samples already
		 * arrive as their high byte.
		 */
		int scaleGrey(final int s, final int depth) {
			switch (depth) {
				case 1:  return s * 255;
				case 2:  return s * 85;
				case 4:  return s * 17;
				default: return s;
			}
		}

		int stride(final int w) {
			// This counts the bytes in a line without its filter byte, rounded up: 5 pixels of
			// 1-bit grey need 1 byte, and 5 of 8-bit RGBA need 20.
			return (int) (((long) w * bitsPerPixel() + 7) / 8);
		}

		void unfilter(final byte[] line, final byte[] prev, final int n) throws IOException {
			final int filter = line[0] & 0xff;
			// Filters work on whole bytes, so depths below 8 bits still use one byte as the left
			// distance. Index 0 is the filter byte, so a neighbour exists only from x - bpp >= 1.
			final int bpp = Math.max(1, bitsPerPixel() / 8);

			for (int x = 1; x <= n; x++) {
				final int a = x - bpp >= 1 ? line[x - bpp] & 0xff : 0; /* left */
				final int b = prev[x] & 0xff;                          /* up */
				final int c = x - bpp >= 1 ? prev[x - bpp] & 0xff : 0; /* up left */

				final int v = line[x] & 0xff;
				switch (filter) {
					case 0: break;
					case 1: line[x] = (byte) (v + a); break;
					case 2: line[x] = (byte) (v + b); break;
					case 3: line[x] = (byte) (v + ((a + b) >> 1)); break;
					case 4: {
						final int p = a + b - c;
						final int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
						// The tie order a, then b, then c is part of the Paeth rule, and changing
						// it changes the decoded pixels.
						final int pr = (pa <= pb && pa <= pc) ? a : (pb <= pc ? b : c);
						line[x] = (byte) (v + pr);
						break;
					}
					default: throw new IOException("a png row with filter " + filter);
				}
			}
		}
	}
}
