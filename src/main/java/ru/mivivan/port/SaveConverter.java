/*
 * Turns a save, given either as a plain file that starts with the 16-byte header or as a raw LZ4
 * block that unpacks to one, into a freshly built file with every chunk at full table size. parse
 * checks the checksum. When layoutClean accepts the bytes, it clamps oversized chunk counts with
 * layoutMend, then replays the data through Reader into a fixed scratch block. The Save it returns
 * carries the chunks, bestiary maps, counter and online flag to build, which writes and checksums
 * the new bytes. toPc and toPort share that path; only toPort passes a parse note to
 * UserMods.report.
 */
package ru.mivivan.port;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts Isaac persistent saves between the PC files and the port's.
 * Both are ten chunks followed by a bestiary, a counter and a checksum.
 */
final class SaveConverter {

    private SaveConverter() {}

    /**
     * Parse then rebuild. Any note from parse is dropped here, and parse throws an IOException for
     * data it cannot accept or whose checksum fails.
     */
    static byte[] toPc(byte[] data) throws IOException {
        return build(parse(data));
    }

    static byte[] toPort(byte[] data) throws IOException {
        Save s = parse(data);
        // The note is set only for a layout the reader had to work around or a bestiary overrun,
        // so other files import without a report.
        if (s.note != null) UserMods.report("import", s.note);
        return build(s);
    }

    /**
     * The slot is placed into the name as given; slotOf reads it back only for 1 to 3.
     */
    static String pcFileName(int slot)   { return "persistentgamedata" + slot + ".dat"; }
    static String fileName(int slot)     { return "rep_persistentgamedata" + slot + ".dat"; }
    static String runName(int slot)      { return "rep_gamestate" + slot + ".dat"; }

    /** The "Repentance" folder under the given one, created if missing. Null for a null folder. */
    static File saveFolder(File base) {
        if (base == null) return null;
        File folder = new File(base, "Repentance");
        // Creation is attempted on every call, and an existing folder is left as it is.
        folder.mkdirs();
        return folder;
    }

    /** Pulls N out of names like persistentgamedata2 / rep_persistentgamedata2.dat. 0 if there is none. */
    static int slotOf(String fileName) {
        // The name is lowercased and find searches anywhere in it, so
        // "REP_PersistentGameData2.dat" yields group "2" and the result 2; persistentgamedata4 or
        // a null name gives 0.
        Matcher m = Pattern.compile("persistentgamedata([1-3])")
                .matcher(fileName == null ? "" : fileName.toLowerCase());
        return m.find() ? m.group(1).charAt(0) - '0' : 0;
    }

    /** How many achievements the save has unlocked. */
    static int achievements(byte[] data) throws IOException {
        // parse fills chunk 0 with 638 entries, each already turned into 0 or 1 by the Reader.
        byte[][] c = parse(data).chunk;
        int n = 0;
        // Indices 1 through 637 are counted, so a chunk with entries 0, 1 and 5 set gives 2.
        if (c[0] != null)
            for (int i = 1; i < c[0].length && i <= ACHIEVEMENTS; i++) if (c[0][i] > 0) n++;
        return n;
    }

    // ---- the format --------------------------------------------------------
    static final int HEADER_OFFSET = 16;
    /**
     * All 16 bytes are compared by headed; HEADER_OFFSET marks where the checksummed part begins.
     */
    static final byte[] HEADER =
            "ISAACNGSAVE09R  ".getBytes(StandardCharsets.US_ASCII);
    /**
     * It is complemented inside checksum, so the running value starts at the low 32 bits of
     * ~0xFEDCBA76.
     */
    static final long CHECKSUM_SEED = 0xFEDCBA76L;

    /**
     * Bytes per entry of each of the ten chunks, in chunk order.
     */
    private static final int[] ELEM   = {1, 4, 4, 1, 1, 1, 1, 4, 4, 1};
    /**
     * Entry capacity of each chunk: stored counts are clamped to these, and build always writes
     * exactly these many.
     */
    private static final int[] COUNT  = {638, 496, 14, 733, 7, 104, 46, 27, 2, 80};
    /**
     * When chunk 1's stored count equals this, parse marks the save online.
     */
    private static final int ONLINE_ACHIEVEMENTS = 642;
    private static final int BLOCK_COUNTER = 3916;       // where the counter sits in the block
    /**
     * Size of the Reader's scratch block: the ten chunks at chunkOffsets, the first file word at
     * 3912 and the counter at 3916.
     */
    private static final int BLOCK_BYTES   = 3928;

    /** Highest achievement index counted; index 0 is not one. */
    static final int ACHIEVEMENTS = COUNT[0] - 1;

    /** More bestiary turns than this past the end of the data are reported as a hang. */
    private static final long HANG_TURNS = 1L << 24;
    /**
     * 2,097,152 bytes; parse cuts longer data, and lz4 fails on output that would exceed it.
     */
    private static final int SAVE_CAP = 1 << 21;         // no more than this is read or unpacked

    /**
     * Lookup table for checksum, indexed by the low byte of the running value xored with the next
     * data byte.
     */
    private static final int[] CRC = {0, 151466134, 302932268, 453595578, -9583591, -160762737, -312236747, -463170141,
            -19167182, -136529756, -321525474, -439166584, 28724267, 145849533, 330837255, 448732561, -38334364,
            -189783822, -273059512, -423738914, 47895677, 199091435, 282375505, 433292743, 57448534, 174827712,
            291699066, 409324012, -67019697, -184128295, -300991133, -418902539, -76668728, -227995554, -379567644,
            -530091662, 67364049, 218420295, 369985021, 520795499, 95791354, 213031020, 398182870, 515701056, -86479645,
            -203465611, -388624945, -506380967, 114897068, 266207290, 349655424, 500195606, -105581387, -256654301,
            -340093543, -490887921, -134039394, -251295736, -368256590, -485758684, 124746887, 241716241, 358686123,
            476458301, -153337456, -2395898, -455991108, -304803798, 162629001, 11973919, 465560741, 314102835,
            134728098, 16841012, 436840590, 319723544, -144044613, -26395347, -446403433, -329032703, 191582708,
            40657250, 426062040, 274858062, -200894995, -50223749, -435620671, -284179369, -172959290, -55056048,
            -406931222, -289830788, 182263263, 64630089, 416513267, 299125861, 229794136, 78991822, 532414580,
            381366498, -220224191, -69691945, -523123603, -371788549, -211162774, -93398532, -513308602, -396314416,
            201600371, 84090341, 503991391, 386759881, -268078788, -117292630, -502591472, -351526778, 258520357,
            107972019, 493278217, 341959839, 249493774, 131713432, 483432482, 366454964, -239911657, -122417791,
            -474129349, -356881235, -306674912, -457198666, -4791796, -156118374, 315967289, 466778031, 14362133,
            165418627, 325258002, 442776452, 23947838, 141187752, -334573813, -452329571, -33509849, -150495567,
            269456196, 419996626, 33682024, 184992510, -278767779, -429561909, -43239823, -194312473, -288089226,
            -405591072, -52790694, -170046772, 297394031, 415166457, 62373443, 179343061, 383165416, 533828478,
            81314500, 232780370, -373594127, -524527769, -72022307, -223201717, -401789990, -519431348, -100447498,
            -217810336, 392228803, 510123861, 91131631, 208256633, -345918580, -496598246, -110112096, -261561802,
            336361365, 487278339, 100800185, 251995695, 364526526, 482151208, 129260178, 246639108, -354943065,
            -472854735, -119955829, -237064675, 459588272, 308539942, 157983644, 7181066, -469170519, -317835713,
            -167286907, -16754925, -440448382, -323454444, -139383890, -21619912, 450006683, 332774925, 148697015,
            31186721, -422325548, -271261118, -186797064, -36011154, 431888077, 280569435, 196114401, 45565815,
            403200742, 286222960, 168180682, 50400092, -412770561, -295522711, -177471533, -59977915, -536157576,
            -384970002, -234585260, -83643454, 526853729, 375396087, 225003341, 74348507, 517040714, 399923932,
            215944038, 98057200, -507728301, -390357307, -206385281, -88735767, 498987548, 347783818, 263426864,
            112501670, -489671163, -338229613, -253864151, -103192641, -479823314, -362722632, -244835582, -126932076,
            470531639, 353144481, 235265819, 117632909};

    // ---- parse -------------------------------------------------------------
    private static final class Save {
        /**
         * Entry bytes per chunk, each exactly COUNT times ELEM long after parse.
         */
        final byte[][] chunk = new byte[10][];
        /**
         * Entries build copies from each chunk; parse sets the full table size.
         */
        final int[] count = new int[10];
        /**
         * Map id (1 to 4 from the Reader), then key to value; the sorted maps let build write
         * pairs in key order.
         */
        final TreeMap<Integer, TreeMap<Integer, Integer>> bestiary = new TreeMap<>();
        /**
         * Word written just before the checksum; parse decides which file word it comes from.
         */
        int counter;

        /** What the reader had to work around; null when the layout was clean. */
        String note;

        /** Set when the first chunk holds the online achievement count. */
        boolean online;
    }

    /**
     * Rewrites a clean layout with every chunk's count clamped to the table
     * size, then redoes the checksum.
     */
    private static byte[] layoutMend(byte[] data) {
        // Called only after layoutClean has accepted the data, so every chunk fits and clamping
        // can only shrink it; fixed is sized to the input and trimmed at the end.
        byte[] fixed = new byte[data.length];
        // The header and the first word, 20 bytes, are copied unchanged.
        System.arraycopy(data, 0, fixed, 0, HEADER_OFFSET + 4);

        int i = HEADER_OFFSET + 4;
        int j = HEADER_OFFSET + 4;
        for (int chunk = 0; chunk < 10; chunk++) {
            // The stored entry count is the third word of each chunk's 12-byte header.
            long left = readU32(data, i + 8) & 0xffffffffL;
            int keep = (int) Math.min(left, COUNT[chunk]);
            write(fixed, j, chunk + 1);
            // The length word is rewritten as keep for chunk 1 and as keep times 4 for the rest,
            // matching what build writes.
            write(fixed, j + 4, chunk == 0 ? keep : keep * 4);
            write(fixed, j + 8, keep);            // entries kept
            System.arraycopy(data, i + 3 * 4, fixed, j + 3 * 4, keep * ELEM[chunk]);
            // The source skips every stored entry, the target only the kept ones: a chunk 1 with
            // 700 entries keeps 638, so the output is 62 bytes shorter.
            i += (int) (left * ELEM[chunk]) + 3 * 4;
            j += keep * ELEM[chunk] + 3 * 4;
        }
        // The bestiary, counter and old checksum move down by the number of bytes dropped.
        System.arraycopy(data, i, fixed, j, fixed.length - i);

        int end = j + (fixed.length - i);
        byte[] mended = Arrays.copyOf(fixed, end);
        // The checksum is recomputed over the rewritten range, since lengths and contents may have
        // changed.
        write(mended, end - 4, checksum(mended, HEADER_OFFSET, end - HEADER_OFFSET - 4));
        return mended;
    }

    private static final class Reader {
        final byte[] data; final int size;
        final byte[] block = new byte[BLOCK_BYTES];
        final TreeMap<Integer, TreeMap<Integer, Integer>> maps = new TreeMap<>();
        /**
         * These buffers last across reads: when data runs out, take leaves them as they were, and
         * readBestiary reuses the last words read.
         */
        final byte[] rawWord = new byte[4], mapIdWord = new byte[4], pairCountWord = new byte[4],
                     keyWord = new byte[4], valueWord = new byte[4];
        int at;

        // The first chunk whose stored count differs from the table size.
        int oddType, oddCount, oddRead;
        /**
         * Pairs that would still be processed after the data ended, summed across readBestiary.
         */
        long pastEnd;
        /**
         * Offset at which the chunk walk stopped, just before the counter word.
         */
        int stop;

        Reader(byte[] data, int size) { this.data = data; this.size = size; }

        /**
         * Copies at most the bytes that are left, so at the end of the data the rest of into keeps
         * its old bytes and at never passes size.
         */
        void take(byte[] into, int offset, int count) {
            int got = Math.min(count, size - at);
            System.arraycopy(data, at, into, offset, got);
            at += got;
        }

        void pair(int map, byte[] key, byte[] value) {
            // A later pair with the same map and key replaces the earlier value.
            maps.computeIfAbsent(map, x -> new TreeMap<>())
                .put(readU32(key, 0), readU32(value, 0));
        }

        void run() {
            at = HEADER_OFFSET;
            byte[] headWord = new byte[4], bodyWord = new byte[4], checkWord = new byte[4];
            take(block, BLOCK_COUNTER - 4, 4);                   // the first word goes just ahead of the counter

            while (at < size) {
                take(headWord, 0, 4);
                // The length word is zeroed first, so a short read at the end gives 0 rather than
                // the previous chunk's length.
                Arrays.fill(bodyWord, (byte) 0); take(bodyWord, 0, 4);
                int type = readU32(headWord, 0);
                long fileWords = readU32(bodyWord, 0) & 0xffffffffL;

                // Types 1 to 10 are chunks. When the length word is zero, no count word is read,
                // so the next word is taken as a type.
                if (fileWords != 0 && type - 1 >= 0 && type - 1 < 10) {
                    int c = type - 1, capacity = COUNT[c], offset = chunkOffsets[c];
                    Arrays.fill(checkWord, (byte) 0); take(checkWord, 0, 4);
                    // The stored count is compared unsigned: 0xFFFFFFFF counts as 4294967295 and
                    // clamps to the capacity, while a stored 5 keeps 5.
                    int stored = readU32(checkWord, 0);
                    // the stored count, unsigned, clamped to the table size
                    long keep = Integer.compareUnsigned(stored, capacity) < 0 ? stored & 0xffffffffL : capacity;
                    long moved = 0;
                    if (keep != 0) {
                        if (ELEM[c] == 1) {
                            // As a do-while it reads at least one entry, then stops at keep
                            // entries or at the length word, whichever comes first.
                            do {
                                take(rawWord, 0, 1);
                                // Bytes 0x80 to 0xFF are negative in Java, so they become 0 just
                                // like 0.
                                block[offset++] = (byte) (rawWord[0] > 0 ? 1 : 0);   // 1/0
                                moved++;
                            } while (moved < keep && moved < fileWords);
                        } else {
                            do {
                                take(rawWord, 0, 4);
                                System.arraycopy(rawWord, 0, block, offset + (int) moved * 4, 4);
                                // For 4-byte entries the length word counts bytes, so a length of
                                // 8 with keep 14 moves 2 entries.
                                moved++;
                            } while (moved < keep && moved * 4 < fileWords);
                        }
                    }
                    // Only the first mismatching chunk is recorded for the note; a count below the
                    // capacity also qualifies.
                    if (stored != capacity && oddType == 0) { oddType = type; oddCount = stored; oddRead = (int) moved; }
                } else if (fileWords != 0 && type == 11) {
                    // Type 11 reads no count word; the first word readBestiary takes is the map
                    // count.
                    readBestiary();
                }

                // Stop at the end of the data or at a type past the bestiary.
                if (at >= size || type < 0 || type >= 11) break;
            }
            stop = at;
            // The word after the stop point becomes the counter.
            take(block, BLOCK_COUNTER, 4);
        }

        /**
         * Reads the bestiary maps; pastEnd counts what would still be read
         * once the data has run out.
         */
        private void readBestiary() {
            // A second bestiary section replaces the first rather than adding to it.
            maps.clear();
            take(rawWord, 0, 4);
            long entries = readU32(rawWord, 0) & 0xffffffffL;
            long done = 0;
            while (done < entries) {
                if (at < size) {
                    take(mapIdWord, 0, 4);
                    int id = readU32(mapIdWord, 0);
                    // The unsigned compare accepts ids 1 to 4 only, because id 0 wraps to a huge
                    // value. A rejected id reads no length word, so the following word is taken as
                    // the next id.
                    if (Integer.compareUnsigned(id - 1, 4) < 0) {
                        take(pairCountWord, 0, 4);
                        int length = readU32(pairCountWord, 0);
                        // The length word is the pair count times 4, with 8 bytes per pair, so 12
                        // gives 3 pairs; lengths that are negative or under 4 read none.
                        if (length >= 4) {
                            int pairs = length >>> 2;
                            for (int p = 0; p < pairs; p++) {
                                if (at >= size) {
                                    // The current pair and the rest of this map count as past the
                                    // end, and the stale key and value words are stored once.
                                    pastEnd += pairs - p;
                                    pair(id, keyWord, valueWord);
                                    break;
                                }
                                take(keyWord, 0, 4);
                                take(valueWord, 0, 4);
                                pair(id, keyWord, valueWord);
                            }
                        }
                    }
                    done++;
                    continue;
                }
                // Out of data: the remaining entries repeat the last words read.
                int id = readU32(mapIdWord, 0);
                int length = readU32(pairCountWord, 0);
                boolean valid = Integer.compareUnsigned(id - 1, 4) < 0 && length >= 4;
                // With 10 entries, 7 done and a last length of 8, each remaining entry costs 2
                // pairs plus its id, so pastEnd grows by 3 * 3 = 9.
                pastEnd += (entries - done) * ((valid ? length >>> 2 : 0) + 1);
                if (valid) {
                    pair(id, keyWord, valueWord);
                    return;
                }
                break;
            }
        }

        /**
         * Block offsets, which are not in chunk order: chunk 4 at 2664 lies between chunk 2 (680
         * to 2663) and chunk 3 at 3400. The field initializer runs at construction, before run.
         */
        final int[] chunkOffsets = {40, 680, 3400, 2664, 3456, 3463, 3567, 3616, 3724, 3732};
    }

    private static Save parse(byte[] data) throws IOException {
        if (!headed(data)) {
            // Unpacking is tried only when there is more than a header's worth of bytes.
            byte[] inner = data != null && data.length > HEADER_OFFSET ? lz4(data) : null;
            if (inner == null || !headed(inner)) {
                // The prefix test runs on the given bytes: a file that shares the first 11 header
                // bytes but not the rest gets its own message.
                if (data != null && data.length > HEADER_OFFSET
                        && new String(data, 0, 11, StandardCharsets.US_ASCII).equals("ISAACNGSAVE"))
                    throw new IOException(UserMods.t("сейв Rebirth/Afterbirth - его переносит только сама игра",
                            "a Rebirth/Afterbirth save - only the game itself carries it over"));
                throw new IOException(UserMods.t("не сохранение Isaac", "not an Isaac save"));
            }
            data = inner;
        }

        // Bytes past SAVE_CAP are dropped before the checksum is checked.
        if (data.length > SAVE_CAP) data = Arrays.copyOf(data, SAVE_CAP);
        Save s = new Save();
        // A headed file needs at least one word after the header to hold the checksum.
        if (data.length < HEADER_OFFSET + 4)
            throw new IOException(UserMods.t("файл обрезан", "the file is cut short"));
        // The checksum covers everything after the header except the last word, which holds it.
        // It is checked on the data as given, before layoutMend writes a new one.
        if (readU32(data, data.length - 4) != checksum(data, HEADER_OFFSET, data.length - HEADER_OFFSET - 4))
            throw new IOException(UserMods.t("контрольная сумма не сходится - игра такой сейв обнулила бы",
                    "the checksum does not match - the game would reset this save"));

        boolean clean = layoutClean(data);
        if (clean) {
            // In a clean layout, offset 28 holds chunk 1's stored count, read before layoutMend
            // clamps it.
            long mode = readU32(data, HEADER_OFFSET + 12) & 0xffffffffL;
            s.online = mode == ONLINE_ACHIEVEMENTS;
            data = layoutMend(data);
        }

        // The Reader gets the mended bytes for a clean layout and the checked bytes otherwise.
        Reader read = new Reader(data, data.length);
        read.run();

        for (int i = 0; i < 10; i++) {
            // Each chunk is cut out at full table size, so entries the file did not supply stay
            // zero.
            s.chunk[i] = Arrays.copyOfRange(read.block, read.chunkOffsets[i], read.chunkOffsets[i] + COUNT[i] * ELEM[i]);
            s.count[i] = COUNT[i];
        }
        s.bestiary.putAll(read.maps);
        boolean bestiaryEmpty = true;
        // This is also true when there are no maps. In that case, with a clean layout, the counter
        // is the word 8 bytes before the end, where layoutClean requires it; otherwise it is the
        // word the Reader took after its walk.
        for (TreeMap<Integer, Integer> m : read.maps.values()) bestiaryEmpty &= m.isEmpty();
        // A clean layout with an empty bestiary keeps the counter from the file's tail.
        s.counter = clean && bestiaryEmpty ? readU32(data, data.length - 8)
                                          : readU32(read.block, BLOCK_COUNTER);

        // For chunk 1 with stored count 700 and 638 read, this gives "chunk 1 count 0x000002bc,
        // 638 read; " before the end offsets.
        String how = "read by the game's own rules, not the writer's layout ("
                + (read.oddType == 0 ? ""
                        : "chunk " + read.oddType + " count 0x"
                                + String.format(Locale.ROOT, "%08x", read.oddCount) + ", " + read.oddRead + " read; ")
                + "the chunks end at " + read.stop + " of " + data.length + " bytes)";

        // The hang note takes precedence over the layout note, and it is set even for a clean
        // layout.
        if (read.pastEnd > HANG_TURNS) {
            s.note = "the bestiary would hold the game " + read.pastEnd + " turns past the end of the file "
                    + "- taken as the game reads it up to there";
        } else if (!clean) {
            s.note = how;
        }
        return s;
    }

    /**
     * Whether the data is a well-formed save: ten chunks in order, then the
     * bestiary, the counter and the checksum, each within the data.
     */
    private static boolean layoutClean(byte[] data) {
        int size = data.length;
        // Requires the header plus at least 16 more bytes.
        if (size < HEADER_OFFSET + 16 || !headed(data)) return false;

        long a = HEADER_OFFSET + 4;
        for (int chunk = 0; chunk < 10; chunk++) {
            long left = size - a;
            if (left < 3 * 4) return false;
            // Types must run 1 to 10 in order, with no gaps and no extras.
            if (readU32(data, (int) a) != chunk + 1) return false;
            // Only the count word sets the chunk's size here, as entries times ELEM; the length
            // word is not consulted.
            long bytes = (readU32(data, (int) a + 8) & 0xffffffffL) * ELEM[chunk];
            if (bytes > left - 3 * 4) return false;
            a += 3 * 4 + bytes;
        }
        // The bestiary header must follow directly, with type 11.
        if (size - a < 3 * 4 || readU32(data, (int) a) != 11) return false;

        // And the bestiary, at least through its own lengths, to the last byte.
        long maps = readU32(data, (int) a + 8) & 0xffffffffL;
        a += 3 * 4;
        for (long map = 0; map < maps; map++) {
            if (size - a < 2 * 4) return false;
            long pairs = readU32(data, (int) a + 4) & 0xffffffffL;
            // The length word must be a multiple of 4, and its pairs must fit at 8 bytes each,
            // which is the word times 2: a word of 8 means 2 pairs and 16 bytes.
            if (pairs % 4 != 0 || pairs * 2 > size - a - 2 * 4) return false;
            a += 2 * 4 + pairs * 2;
        }
        return size - a == 2 * 4;        // counter, checksum
    }

    /** Little-endian 32-bit word at the given offset. */
    private static int readU32(byte[] b, int at) {
        // The result is signed: bytes 01 00 00 80 give 0x80000001, which is negative, so callers
        // mask with 0xffffffffL where they need an unsigned count.
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static void write(byte[] b, int at, int value) {
        // Writes the low byte first, the inverse of readU32.
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (value >>> (8 * i));
    }

    /** Unpacks a raw LZ4 block; null when it is malformed. */
    private static byte[] lz4(byte[] data) {
        // Follows the LZ4 block format: each sequence has a token, literals, a 2-byte
        // little-endian back offset and a match length.
        int i = 0, o = 0;
        byte[] out = new byte[SAVE_CAP];
        try {
            while (i < data.length) {
                int token = data[i++] & 0xff, literals = token >>> 4;
                // A literal nibble of 15 adds the following bytes until one is below 255, so 15,
                // 255, 3 gives 273 literals.
                if (literals == 15) { int b; do { literals += b = data[i++] & 0xff; } while (b == 255); }
                System.arraycopy(data, i, out, o, literals);
                i += literals;
                o += literals;
                // The last sequence carries only literals, so input ending here is a normal
                // finish.
                if (i >= data.length) break;

                int distance = (data[i++] & 0xff) | (data[i++] & 0xff) << 8;
                // A zero offset, or one that reaches before the start of the output, is malformed.
                if (distance == 0 || distance > o) return null;
                int matched = token & 0xf;
                if (matched == 15) { int b; do { matched += b = data[i++] & 0xff; } while (b == 255); }
                // Match lengths are stored minus 4, the format's minimum match.
                matched += 4;
                // Copying byte by byte lets an overlapping match repeat itself: distance 1 and
                // length 5 repeats the previous byte five times.
                for (int m = 0; m < matched; m++, o++) out[o] = out[o - distance];
            }
            return Arrays.copyOf(out, o);
        } catch (RuntimeException e) {
            return null;        // an overrun reads past our own buffer
        }
    }

    /** Whether the data starts with the save header. */
    private static boolean headed(byte[] data) {
        if (data == null || data.length < HEADER_OFFSET) return false;
        for (int i = 0; i < HEADER_OFFSET; i++) if (data[i] != HEADER[i]) return false;
        return true;
    }

    /** Table-driven CRC over the range, starting from the complement of CHECKSUM_SEED. */
    static int checksum(byte[] data, int from, int size) {
        int c = ~(int) CHECKSUM_SEED;
        // Each byte is folded in by shifting the running value right 8 and xoring the table entry,
        // covering data[from] to data[from + size - 1].
        for (int i = from; i < from + size; i++) c = c >>> 8 ^ CRC[(data[i] ^ c) & 0xff];
        // The complemented value is the stored checksum: parse compares it with the last word, and
        // build writes it there.
        return ~c;
    }

    // ---- build -------------------------------------------------------------
    private static byte[] build(Save s) {
        // Produces the layout layoutClean accepts: header, a zero word, ten full-size chunks, four
        // bestiary maps, the counter and the checksum.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(HEADER, 0, HEADER_OFFSET);
        // The file's own first word is put into the Reader block by parse but is not carried into
        // Save, so 0 is written.
        write(out, 0);

        for (int chunk = 1; chunk <= 10; chunk++) {
            int c = chunk - 1;
            int cap = COUNT[c];
            byte[] words = new byte[cap * ELEM[c]];
            byte[] from = s.chunk[c];
            int read = Math.min(s.count[c], cap);
            // An online save keeps only chunks 1, 2, 4 and 7.
            boolean held = !s.online || chunk == 1 || chunk == 2 || chunk == 4 || chunk == 7;
            // Chunks that an online save does not keep stay all zero.
            if (from != null && held) System.arraycopy(from, 0, words, 0, read * ELEM[c]);
            if (ELEM[c] == 1)
                for (int i = 0; i < words.length; i++) words[i] = (byte) (words[i] > 0 ? 1 : 0);
            if (chunk == 2) {
                Set<Integer> marks = markIndices();
                for (int i = 0; i < cap; i++) {
                    int at = i * 4;
                    int v = (words[at] & 0xff) | ((words[at + 1] & 0xff) << 8)
                          | ((words[at + 2] & 0xff) << 16) | ((words[at + 3] & 0xff) << 24);
                    if (marks.contains(i)) {
                        // Only the low two bits of a mark are kept, and 3 becomes 2.
                        v &= 3;
                        // So 7 becomes 3 and then 2, while 5 becomes 1.
                        if (v == 3) v = 2;
                    } else if (s.online && i > 26) {
                        // An online save keeps nothing past entry 26 outside the marks.
                        v = 0;
                    }
                    for (int b = 0; b < 4; b++) words[at + b] = (byte) (v >>> (8 * b));
                }
            }
            write(out, chunk);
            write(out, chunk == 1 ? cap : cap * 4);
            // Every chunk is written at full capacity, so the chunk section is always the same
            // size.
            write(out, cap);                          // entries
            out.write(words, 0, words.length);
        }

        int pairs = 0;
        for (TreeMap<Integer, Integer> map : s.bestiary.values()) pairs += map.size();
        write(out, 11);
        // This length word is the pair count of all maps together, times 4.
        write(out, pairs * 4);
        write(out, 4);                                // map count
        for (int i = 0; i < 4; i++) {
            // Ids 1 to 4 missing from the bestiary are still written as empty maps; any other id
            // is left out.
            int map = new int[]{4, 2, 3, 1}[i];      // the order the maps are written in
            TreeMap<Integer, Integer> m = s.bestiary.containsKey(map) ? s.bestiary.get(map) : new TreeMap<>();
            write(out, map);
            write(out, m.size() * 4);
            for (Map.Entry<Integer, Integer> e : m.entrySet()) { write(out, e.getKey()); write(out, e.getValue()); }
        }
        write(out, s.counter);
        // Placeholder for the checksum, filled in below.
        write(out, 0);

        byte[] done = out.toByteArray();
        int sum = checksum(done, HEADER_OFFSET, done.length - HEADER_OFFSET - 4);
        for (int i = 0; i < 4; i++) done[done.length - 4 + i] = (byte) (sum >>> (8 * i));
        return done;
    }

    private static void write(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) out.write((value >>> (8 * i)) & 0xff);
    }

    /** Entries of chunk 2 that hold mark states: 34 rows of 12. */
    private static Set<Integer> markIndices() {
        // Each index is a byte offset divided by 4. Rows 0 to 13, row 14 and rows 15 to 33 each
        // use their own base and stride.
        Set<Integer> idx = new HashSet<>();
        for (int row = 0; row < 34; row++) {
            if (row == 14) {
                int base = 812;
                for (int k = 0; k < 12; k++) {
                    // Row 14 ignores the row number, so its first index is 812 / 4 = 203.
                    idx.add((k * 4 + base) / 4);
                    if (k == 8) base += 4;
                    if (k == 9) base += 892;
                    if (k == 10) base += 132;
                }
            } else if (row > 14) {
                int base = 796;
                for (int k = 0; k < 12; k++) {
                    // Rows 15 to 33 step 76 bytes per k. Row 15 starts at (60 + 796) / 4 = 214,
                    // and row 33 at k = 11 reaches 490, the largest index, still within chunk 2's
                    // 496 entries.
                    idx.add((row * 4 + base + k * 76) / 4);
                    if (k == 8) base += 76;
                    if (k == 9 || k == 10) base += 60;
                }
            } else {
                int base = 108;
                for (int k = 0; k < 12; k++) {
                    // Row 0 starts at (0 + 108) / 4 = 27, and its next index is (108 + 56) / 4 =
                    // 41.
                    idx.add((row * 4 + base + k * 56) / 4);
                    if (k == 5) base += 20;
                    if (k == 8) base += 60;
                    if (k == 9) base += 944;
                    if (k == 10) base += 80;
                }
            }
        }
        return idx;
    }
}
