package ru.mivivan.port;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the port's game files into a zip laid out as a PC mod folder (resources/, resources-dlc3.<language>/):
 * the game's own files under their PC paths, the port's versions of them and the port's own assets.
 */
final class GameFiles {

    /** Reports the export's progress: files written, files in all, bytes written. Called every 200 files and at the end. */
    interface Progress { void at(int current, int total, long bytes); }

    static final String[] KIND_NAMES = FileKinds.names();

    /** The latest edition's folder in the APK. */
    static final String EDITION = "repentance-resources/";
    /** The editions in the APK, oldest to latest. */
    private static final String[] EDITIONS = {"rebirth-resources/", "afterbirth-resources/", "afterbirthplus-resources/", "repentance-resources/"};
    /** The name of the pack in the APK. */
    static final String PAK = "resources.pak";
    /** The port's index of its files. It is not exported itself. */
    static final String INDEX = "port_patch/index.txt";
    /** The name of the entry with the export's item list. */
    static final String MANIFEST = "isaac-export.txt";

    private GameFiles() {}

    /**
     * Writes the chosen kinds into a zip at the given uri and returns the number of files written. In a report build
     * the result is checked against the game's account of reads.
     */
    static int dump(Context context, Uri outUri, boolean[] take, Progress progress) throws IOException {
        // The output is closed before the store, in the reverse order of opening.
        try (Store src = new ApkStore(context);
             OutputStream out = context.getContentResolver().openOutputStream(outUri)) {
            // openOutputStream may return null instead of throwing.
            if (out == null) throw new IOException("could not open the file for writing");
            return dump(src, out, take, progress);
        }
    }

    static int dump(Store src, OutputStream out, boolean[] take, Progress progress) throws IOException {
        Plan plan = plan(src);
        List<Item> items = new ArrayList<>();
        // Only ticked kinds are kept. Lengths beyond an int are dropped because the data is held
        // in one byte array. Assets of unknown length (-1) pass and are measured when read.
        for (Item it : plan.items) if (take[it.kind] && it.length <= Integer.MAX_VALUE) items.add(it);
        // the entries go in the order of their paths in the zip
        items.sort((a, b) -> a.zip.compareTo(b.zip));

        int count = items.size();
        StringBuilder man = new StringBuilder();
        int n = 0;
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(out, 64 * 1024))) {
            byte[] buf = new byte[1 << 20];
            CRC32 crc = new CRC32();
            long written = 0;
            for (Item it : items) {
                int len;
                if (it.entry != null) {
                    // The cast cannot overflow, because longer entries were filtered out above.
                    len = (int) it.entry.length;
                    // The buffer only ever grows. After the largest file it stays at that size for
                    // the rest of the export.
                    if (len > buf.length) buf = new byte[len];
                    read(src, it.entry.at, buf, len);
                } else {
                    byte[] data = readAsset(src, it.asset);
                    len = data.length;
                    if (len > buf.length) buf = new byte[len];
                    System.arraycopy(data, 0, buf, 0, len);
                }
                ZipEntry ze = new ZipEntry(it.zip);
                // A STORED entry must carry its size, compressed size and CRC before putNextEntry;
                // ZipOutputStream throws without them. The CRC is therefore computed over the
                // whole buffer first.
                if (FileKinds.stored(it.zip)) { // kept uncompressed
                    crc.reset();
                    crc.update(buf, 0, len);
                    ze.setMethod(ZipEntry.STORED);
                    ze.setSize(len);
                    ze.setCompressedSize(len);
                    ze.setCrc(crc.getValue());
                } else {
                    ze.setMethod(ZipEntry.DEFLATED);
                    // The level applies to the deflated entries that follow. It is set again
                    // before each one, as it is for the manifest.
                    zip.setLevel(1);
                }
                zip.putNextEntry(ze);
                zip.write(buf, 0, len);
                zip.closeEntry();
                man.append(it.zip).append('\t').append(FileKinds.ALL[it.kind].en).append('\t').append(len)
                        .append('\t').append(it.origin).append('\n');
                n++;
                written += len;
                // Progress is reported every 200 files and once at the last file. For 450 files,
                // the calls come at 200, 400 and 450.
                if (progress != null && (n % 200 == 0 || n == count)) progress.at(n, count, written);
            }
            // the item list: what is in the zip and where each file came from
            byte[] txt = manifest(src, take, plan, n, man).getBytes("UTF-8");
            ZipEntry ze = new ZipEntry(MANIFEST);
            ze.setMethod(ZipEntry.DEFLATED);
            zip.setLevel(1);
            zip.putNextEntry(ze);
            zip.write(txt);
            zip.closeEntry();
            // This last report comes after the manifest entry. Here current equals total.
            if (progress != null) progress.at(n, n, written);
        }
        // The check runs after the zip stream is closed, so it sees the finished item list.
        if (UserMods.reporting()) selfCheck(src, take, items, n, plan);
        return n;
    }

    /** The edition of a file at the APK path: 0 (the oldest) to 3 (the latest), or -1 if it is in none. */
    static int editionOf(String apkPath) {
        for (int e = 0; e < EDITIONS.length; e++) {
            if (apkPath.startsWith(EDITIONS[e])) return e;
        }
        return -1;
    }

    static int kindOf(String path) {
        return FileKinds.of(path);
    }

    /** A file to export. */
    static final class Item {
        final String zip;    // the path in the zip, as in a PC mod folder
        final int kind;
        final Entry entry;   // where it lies in the pack, or null
        final String asset;  // the asset it is read from when not from the pack
        long length;         // -1 if not known yet; counted by lengthOf
        final String origin; // where the data came from, for the item list of the zip

        Item(String zip, int kind, Entry entry, String asset, long length, String origin) {
            this.zip = zip; this.kind = kind; this.entry = entry; this.asset = asset; this.length = length; this.origin = origin;
        }
    }

    /** The counts and the sizes by kinds. */
    static final class Sizes {
        long[] bytes = new long[FileKinds.count()];
        int[] files = new int[FileKinds.count()];
    }

    /** What goes into the zip, notes on what was left out, and the count of the port's own assets (-1: the registry did not answer). */
    static final class Plan {
        final List<Item> items = new ArrayList<>();
        /** What was left out or could not be read. */
        final List<String> notes = new ArrayList<>();
        int portAssets = -1;
    }

    /** Where the files are read from. */
    abstract static class Store implements Closeable {
        @Override public abstract void close() throws IOException;
        abstract InputStream open(String path) throws IOException;
        abstract long length(String path);
        abstract FileChannel pak() throws IOException;
        abstract long pakBase();
        abstract String[] portFiles();
        abstract File filesDir();
        /** The port's version name for the manifest, or "?". */
        String version() { return "?"; }
    }

    /** Reads the APK: the assets and the cached pak channel. */
    private static final class ApkStore extends Store {
        final Context ctx;
        FileChannel channel;
        FileInputStream stream;
        AssetFileDescriptor fd;

        ApkStore(Context context) { ctx = context; }

        @Override public void close() throws IOException {
            if (stream != null) stream.close();
            if (fd != null) fd.close();
            // Clearing the fields lets a later pak() call open the channel again instead of
            // returning a closed one.
            channel = null; stream = null; fd = null;
        }
        @Override InputStream open(String path) throws IOException { return ctx.getAssets().open(path); }
        @Override FileChannel pak() throws IOException {
            if (channel == null) {
                fd = ctx.getAssets().openFd(PAK);
                stream = new FileInputStream(fd.getFileDescriptor());
                channel = stream.getChannel();
            }
            return channel;
        }
        @Override long pakBase() { return fd != null ? fd.getStartOffset() : 0; }
        /**
         * If the native library is not loaded, this returns null, which plan() records as "the
         * registry did not answer".
         */
        @Override String[] portFiles() { try { return GameFiles.portFiles(); } catch (UnsatisfiedLinkError e) { return null; } }
        @Override String version() { try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; } catch (Exception e) { return "?"; } }
        @Override long length(String path) {
            try (AssetFileDescriptor afd = ctx.getAssets().openFd(path)) {
                return afd.getLength();
            } catch (IOException e) {
                return -1;
            }
        }
        @Override File filesDir() { return ctx.getFilesDir(); }
    }

    /** The counts and sizes by kinds of what the export would write. */
    static Sizes scan(Context context) throws IOException {
        try (Store src = new ApkStore(context)) {
            return scan(src);
        }
    }

    static Sizes scan(Store src) throws IOException {
        Sizes sizes = new Sizes();
        for (Item it : plan(src).items) {
            // This counts every planned item, ticked or not, including lengths that dump() would
            // drop.
            sizes.bytes[it.kind] += lengthOf(src, it);
            sizes.files[it.kind]++;
        }
        return sizes;
    }

    static void selfCheck(Store src, boolean[] take, List<Item> items, int n, Plan plan) {
        for (String line : selfCheckLines(src, take, items, n, plan)) UserMods.report("export", line);
    }

    /**
     * Checks the export against the game's account of reads (files/packuse.txt): which files the game read that are
     * not in the zip, with the reason. The stick size variants ({@code .*\/ios_buttons_\d+\.anm2}) are built at start
     * and only counted.
     */
    static List<String> selfCheckLines(Store src, boolean[] take, List<Item> items, int n, Plan plan) {
        List<String> out = new ArrayList<>();
        Set<String> inZip = new HashSet<>();
        // Comparisons are case-insensitive, matching the lowercased keys in plan().
        for (Item it : items) inZip.add(low(it.zip));
        File packuse = new File(src.filesDir(), "packuse.txt");
        String portNote = "port assets: " + (plan.portAssets < 0 ? "the registry did not answer" : String.valueOf(plan.portAssets));
        if (!packuse.isFile()) {
            out.add(n + " files; the account of reads (files/packuse.txt) is not there yet: it is written every 30 s of a report build's run");
            out.add(portNote);
            return out;
        }
        int checked = 0, apk = 0, buildable = 0, skipped = 0;
        List<String> missing = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(packuse), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                checked++;
                String asset = low(line);
                // The stick size variants are built at start, so they count as buildable rather
                // than missing.
                if (asset.matches(".*/ios_buttons_\\d+\\.anm2")) { buildable++; continue; }
                String pc;
                int edition = editionOf(line);
                if (edition >= 0) pc = pcPath(line);
                // kage-resources/ is the engine's own set, not an edition
                else if (line.startsWith("kage-resources/")) pc = null;
                else { pc = portPcPath(line); apk++; }
                int kind = FileKinds.of(line);
                String why = null;
                // A null PC path inside an edition means the PC layout has no folder for it.
                // Outside any edition, it is the engine's own set.
                if (pc == null) why = !line.startsWith("kage-resources/") && editionOf(line) >= 0
                        ? "no folder for it in the PC layout"
                        : "not an edition's (the engine's own set)";
                else if (kind < 0) why = "a kind the export does not offer";
                else if (!take[kind]) skipped++;
                else if (!inZip.contains(low(pc))) why = "not in the zip";
                if (why != null) missing.add(line + " (" + why + ')');
            }
        } catch (IOException e) {
            out.add("files/packuse.txt could not be read: " + UserMods.reasonOf(e));
            return out;
        }
        out.add(n + " files; the game read " + checked + " files outside repentance-resources or of the port's (all report runs; "
                + apk + " of the port's own assets, " + buildable + " built at start); read by the game but not exported: "
                + missing.size() + (skipped > 0 ? "; of kinds not ticked: " + skipped : ""));
        int shown = 0;
        for (String m : missing) {
            // At most 60 missing files are listed; the rest are summed in one line.
            if (shown++ == 60) { out.add("... and " + (missing.size() - 60) + " more"); break; }
            out.add("  not exported: " + m);
        }
        out.add(portNote);
        for (String note : plan.notes) out.add("note: " + note);
        return out;
    }

    static String low(String s) {
        // Locale.ROOT keeps the lowercasing the same on every device locale.
        return s.toLowerCase(Locale.ROOT);
    }

    /** The item list's text: a header on the export, the notes, then the lines of the files. */
    static String manifest(Store src, boolean[] take, Plan plan, int n, CharSequence lines) {
        StringBuilder sb = new StringBuilder("# The Binding of Isaac: Repentance (Android port ");
        sb.append(src.version()).append(") - the game's files, exported\n# ");
        sb.append(n).append(" files. Kinds:");
        for (int k = 0; k < FileKinds.count(); k++) {
            sb.append(' ').append(FileKinds.ALL[k].en).append(take[k] ? " [yes]" : " [no]").append(';');
        }
        sb.append("\n# A file put into a mod at the same path replaces the game's (resources/, resources-dlc3.<language>/).\n# Each line: the path in the zip, its kind, its size in bytes, where it came from:\n#   game <pack path>          the game's own file (the latest edition that has it)\n#   port-version <pack path>  the port's version of a game file - what the port shows\n#   port <pack path>          a file of the port's own at the game's paths\n#   port-asset <asset>        a file of the port's own (fonts, built-in mods, its pages)\n# Not files: the stick size variants (ios_buttons_<size>.anm2) are built at start from ios_buttons.anm2.\n");
        for (String note : plan.notes) sb.append("# note: ").append(note).append('\n');
        return sb.append(lines).toString();
    }

    /**
     * Which files go into the zip and from where:
     * 1. the game's files of the pack by their PC paths, the latest edition winning; the port's version of a file
     *    (its index's "over") stands in for the game's;
     * 2. the port's files at the game's paths ("file" and "over") that the pack has not, unless a later edition has them;
     * 3. the port's own assets from the registry, unless a game file has the same path.
     */
    static Plan plan(Store src) throws IOException {
        Plan plan = new Plan();
        Map<String, Map<String, String>> ov = overlay(src, plan);

        Map<String, Entry> game = new HashMap<>();    // path in PC → the latest edition's entry in the pack
        Map<String, Integer> priority = new HashMap<>();
        for (Entry e : table(src)) {
            String zip = pcPath(e.path);
            if (zip == null) continue;
            String key = low(zip);
            int p = editionOf(e.path);
            Integer old = priority.get(key);
            // When two editions give the same PC path, the later one wins. Keys are lowercased so
            // paths that differ only in case collide.
            if (old == null || p > old) { game.put(key, e); priority.put(key, p); }
        }

        Set<String> done = new HashSet<>();
        for (Entry e : game.values()) {
            int kind = FileKinds.of(e.path);
            // Such files are not added to done, so a port file at the same PC path can still go
            // out in the next step.
            if (kind < 0) continue; // a kind the export does not offer
            String key = low(e.path);
            String zip = pcPath(e.path);
            // The index keys are lowercase APK paths, so the lookup uses the lowercased pack path.
            String over = ov.get("over").get(key);
            Item item;
            if (over != null) {
                long length = src.length(over);
                String how = "port-version " + e.path;
                if (ov.get("pixels").containsKey(key))
                    how += " (the port's version of the game's file; its retouch is laid over a mod's copy of the game's size too)";
                else how += " (the port's version of the game's file; a mod's copy replaces it)";
                item = new Item(zip, kind, null, over, length, how);
            } else {
                if (ov.get("patch").containsKey(key)) {
                    item = new Item(zip, kind, e, null, e.length,
                            "game " + e.path + " (the port lays its additions over this file by name at start - over a mod's copy too)");
                } else if (ov.get("inpak").containsKey(key)) {
                    // the port's version lies in the pack itself
                    item = new Item(zip, kind, e, null, e.length, "port-version " + e.path + " (in the pack)");
                } else {
                    item = new Item(zip, kind, e, null, e.length, "game " + e.path);
                }
            }
            plan.items.add(item);
            done.add(low(zip));
        }

        // The port's files at the game's paths that the pack has not.
        for (String side : new String[]{"file", "over"})
        for (Map.Entry<String, String> port : ov.get(side).entrySet()) {
            String apk = port.getKey();
            String zip = pcPath(apk);
            if (zip == null || done.contains(low(zip))) continue;
            int edition = editionOf(apk);
            Integer have = priority.get(low(zip));
            // A port file gives way when the pack has that path in a later edition than the port
            // file's own.
            if (have != null && have > edition) continue;
            int kind = FileKinds.of(apk);
            if (kind < 0) continue;
            plan.items.add(new Item(zip, kind, null, port.getValue(), src.length(port.getValue()),
                    "port " + apk + " (the port's own file; a mod's copy replaces it)"));
            done.add(low(zip));
        }

        // The port's own assets: pairs of the asset and its path under resources/.
        String[] portFiles = src.portFiles();
        if (portFiles == null) {
            plan.notes.add("the port's own assets: the registry did not answer (the port's layer is not loaded) - left out");
        } else {
            plan.portAssets = 0;
            // The registry is read as flat pairs (asset, path under resources/). A trailing odd
            // element is ignored.
            for (int i = 0; i + 1 < portFiles.length; i += 2) {
                String zip = portPcPath(portFiles[i + 1]);
                int kind = FileKinds.of(portFiles[i + 1]);
                if (zip == null || kind < 0) continue;
                // When a port asset and a game file share a PC path, the game file goes out, and
                // the clash is noted in the manifest.
                if (done.contains(low(zip))) {
                    plan.notes.add(zip + ": the port's asset " + portFiles[i] + " has the path of a game file - the game's goes out");
                    continue;
                }
                plan.items.add(new Item(zip, kind, null, portFiles[i], src.length(portFiles[i]),
                        "port-asset " + portFiles[i] + " (the port's own; a mod's resources/" + portFiles[i + 1] + " replaces it)"));
                done.add(low(zip));
                plan.portAssets++;
            }
        }
        return plan;
    }

    /** The PC mod folder's path of a file in an edition: ".../data/x" → "resources/x", "repentance-resources/dlc3.en/x" → "resources-dlc3.en/x"; else null. */
    static String pcPath(String apk) {
        int edition = editionOf(apk);
        if (edition < 0) return null;
        // "repentance-resources/data/gfx/a.png" leaves "data/gfx/a.png": the root is "data" and
        // the tail is "gfx/a.png". A path with no slash after the edition has no PC folder.
        String rest = apk.substring(EDITIONS[edition].length());
        int slash = rest.indexOf('/');
        if (slash < 0) return null;
        String root = rest.substring(0, slash), tail = rest.substring(slash + 1);
        if (root.equals("data")) return "resources/" + tail;
        // the dlc3 language folders count only in the latest edition
        if (edition == EDITIONS.length - 1 && root.startsWith("dlc3.")) return "resources-dlc3" + root.substring(4) + '/' + tail;
        return null;
    }

    /** The PC path of a port asset: resources/ and then its path without a leading resources/ or data/. */
    static String portPcPath(String asset) {
        if (asset.startsWith("resources/")) asset = asset.substring("resources/".length());
        if (asset.startsWith("data/")) asset = asset.substring("data/".length());
        if (asset.isEmpty()) return null;
        return "resources/" + asset;
    }

    /** Reads the port's index: for each kind of its lines, the lowercase APK path → the port's asset. */
    static Map<String, Map<String, String>> overlay(Store src, Plan plan) {
        Map<String, Map<String, String>> ov = new HashMap<>();
        String[] kinds = {"file", "over", "patch", "pixels", "inpak", "variants"};
        for (String kind : kinds) ov.put(kind, new HashMap<>());
        try (InputStream in = src.open(INDEX); BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\t");
                if (parts.length < 2 || !ov.containsKey(parts[0])) continue;
                // A line with only two fields maps to "". Lines with an unknown first field are
                // skipped.
                ov.get(parts[0]).put(low(parts[1]), parts.length > 2 ? parts[2] : "");
            }
        } catch (IOException e) {
            // When the index is unreadable, every overlay map stays empty and only the pack and
            // the registry are exported.
            plan.notes.add(INDEX + " could not be read (" + UserMods.reasonOf(e) + "): the port's additions are not in the export");
        }
        return ov;
    }

    /** The item's length; an asset whose length is not known is read whole to count it. */
    private static long lengthOf(Store src, Item item) throws IOException {
        if (item.length >= 0) return item.length;
        // The length is stored on the item, so a second call does not read the asset again.
        item.length = readAsset(src, item.asset).length;
        return item.length;
    }

    static native String[] portFiles();

    /** An entry of the pack: its path, where its data starts and its length. */
    static final class Entry {
        final String path;
        final long at, length;
        Entry(String path, long at, long length) { this.path = path; this.at = at; this.length = length; }
    }

    /**
     * Reads the pack's table: ISAACPK1 or ISAACPK2. In ISAACPK2 an entry of size -1 has its data elsewhere: its
     * offset and length follow.
     */
    static List<Entry> table(Store src) throws IOException {
        List<Entry> entries = new ArrayList<>();
        byte[] head = new byte[24];
        // This opens the pack channel before anything is read, so that pakBase() returns the
        // pack's start offset in the APK; before pak() is called it returns 0.
        src.pak();
        read(src, 0, head, 12);
        String magic = new String(head, 0, 8, "US-ASCII");
        boolean v2 = magic.equals("ISAACPK2");
        if (!v2 && !magic.equals("ISAACPK1")) throw new IOException("not the pack format");
        int count = int32(new byte[]{head[8], head[9], head[10], head[11]});
        byte[] name = new byte[4096];
        long at = 12;
        for (int i = 0; i < count; i++) {
            read(src, at, head, 4);
            int nameLen = int32(head);
            // The bound matches the 4096-byte name buffer. A zero or negative length means the
            // table is damaged.
            if (nameLen <= 0 || nameLen > 4096) throw new IOException("a damaged entry in the pack");
            read(src, at + 4, name, nameLen);
            // An entry is laid out as a 4-byte name length, the UTF-8 name, and an 8-byte size,
            // followed by the data. For a 10-byte name at 12, the size lies at 26 and the data at
            // 34.
            long sizeAt = at + (nameLen + 4);
            read(src, sizeAt, head, 8);
            long size = int64(head, 0);
            long dataAt = sizeAt + 8;
            String path = new String(name, 0, nameLen, "UTF-8");
            // In ISAACPK2, a size of -1 is followed by 16 bytes: the data's offset and its length.
            // The next entry then starts 24 bytes after the size field (8 for the size, 16 for the
            // pair).
            if (v2 && size == -1) {
                read(src, dataAt, head, 16);
                entries.add(new Entry(path, int64(head, 0), int64(head, 8)));
                at = sizeAt + 24;
            } else {
                // Any other negative size would move the cursor backwards, so it counts as damage.
                if (size < 0) throw new IOException("a damaged entry in the pack");
                entries.add(new Entry(path, dataAt, size));
                at = dataAt + size;
            }
        }
        return entries;
    }

    private static void read(Store src, long at, byte[] buf, int len) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(buf, 0, len);
        FileChannel ch = src.pak();
        while (b.hasRemaining()) {
            // Positional reads leave the channel's own position alone. The loop repeats until the
            // buffer is full, because one read may return fewer bytes. Offsets are counted from
            // the start of the pack, so pakBase() is added.
            if (ch.read(b, src.pakBase() + at + b.position()) < 0) throw new IOException("the pack ends early");
        }
    }

    private static byte[] readAsset(Store src, String asset) throws IOException {
        try (InputStream in = src.open(asset); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[64 * 1024];
            for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
            return out.toByteArray();
        }
    }

    /**
     * Big-endian. The 00 00 01 00 count reads as 256.
     */
    private static int int32(byte[] b) { return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff); }

    private static long int64(byte[] b, int at) {
        long v = 0;
        // Big-endian: eight 0xff bytes give -1, which is the ISAACPK2 marker for data stored
        // elsewhere.
        for (int i = 0; i < 8; i++) v = (v << 8) | (b[at + i] & 0xff);
        return v;
    }
}
