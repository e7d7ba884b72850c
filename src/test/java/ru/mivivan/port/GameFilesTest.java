/*
 * Tests the export of game files twice over: once from the port's screen, through the kinds dialog
 * and the document picker into a real zip, and once on the rules beneath it. For the rules,
 * FolderStore serves a pack, an index and assets from a temporary folder. pack() builds pack files
 * in the byte layout the tests rely on, and store() lays out such a folder. unzip() and origins()
 * turn the results into maps that the assertions compare. The rule tests cover the pack table,
 * each file's origin, PC paths, the self-check lines and file kinds.
 */
package ru.mivivan.port;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Выгрузка файлов игры: с экрана порта на заглушках APK и правила плана под ней.
@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Decodes each entry as ISO-8859-1, which maps every byte to one char, so binary files compare
     * exactly; the TreeMap keeps names sorted for the order check.
     */
    static Map<String, String> unzip(File zip) throws IOException {
        Map<String, String> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                files.put(e.getName(), new String(MediaFs.readAll(in), StandardCharsets.ISO_8859_1));
        }
        return files;
    }

    @Test
    public void exportFromTheScreen() throws Exception {
        PortActivity a = TestPort.start();
        TestPort.click(a, "Export the game's files");
        AlertDialog kinds = null;
        // The scan runs on its own thread and posts the dialog to the main looper, so the test
        // idles that looper and polls, up to 500 times 10 ms, until a dialog appears.
        for (int i = 0; i < 500 && kinds == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            kinds = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(10);
        }
        CharSequence[] items = shadowOf(kinds).getItems();
        // Graphics counts two files and data one, which is why three files are exported once
        // sounds are unticked.
        assertEquals("Graphics (png, anm2): 2, 0.0 MB", items[0].toString());
        assertEquals("Data, texts and fonts (xml, stb, sta, fnt): 1, 0.0 MB", items[3].toString());
        kinds.getListView().performItemClick(null, 1, 1);   // sounds off
        kinds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File zip = tmp.newFile("export.zip");
        Intent picker = TestPort.answer(a, zip);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/zip", picker.getType());
        assertEquals("Files exported: 3", TestPort.status(a, "Files exported"));

        Map<String, String> files = unzip(zip);
        // The manifest sorts first; the port-only and port-version files show that the port's own
        // files are exported too.
        assertEquals(List.of(GameFiles.MANIFEST, "resources/gfx/placeholder.png", "resources/gfx/port-only.png",
                "resources/placeholder.xml"), List.copyOf(files.keySet()));
        assertEquals(new String(Files.readAllBytes(new File("src/main/res/mipmap/ic_launcher_back.png").toPath()),
                StandardCharsets.ISO_8859_1), files.get("resources/gfx/placeholder.png"));
        assertEquals("<placeholder by=\"port\" />\n", files.get("resources/placeholder.xml"));
        String list = files.get(GameFiles.MANIFEST);
        assertTrue(list, list.contains("(Android port 1.0) - the game's files, exported\n"));
        // Each manifest line is tab separated: zip path, kind name, byte size and origin.
        assertTrue(list, list.contains("resources/gfx/placeholder.png\tGraphics (png, anm2)\t125\tgame repentance-resources/data/gfx/placeholder.png\n"));
        assertTrue(list, list.contains("\tport-version repentance-resources/data/placeholder.xml (the port's version"));
        assertTrue(list, list.contains("\tport repentance-resources/data/gfx/port-only.png (the port's own file"));
        // Unticked kinds are named in the manifest with [no].
        assertTrue(list, list.contains("Sounds (wav) [no];"));
        assertTrue(list, list.contains("# note: the port's own assets: the registry did not answer"));
    }

    // ---- the rules, on packs the tests make ----

    /** A store on a folder: the pack, the assets beside it and a registry the test gives. */
    static final class FolderStore extends GameFiles.Store {
        final File dir;
        String[] portFiles;
        FileInputStream pak;

        FolderStore(File dir) { this.dir = dir; }
        @Override public void close() throws IOException { if (pak != null) pak.close(); }
        @Override InputStream open(String path) throws IOException { return new FileInputStream(new File(dir, path)); }
        /**
         * -1 marks a missing file, apart from an empty one of length 0.
         */
        @Override long length(String path) { File f = new File(dir, path); return f.isFile() ? f.length() : -1; }
        /**
         * The pack file is opened on first use and its channel reused; close() releases it.
         */
        @Override FileChannel pak() throws IOException {
            if (pak == null) pak = new FileInputStream(new File(dir, GameFiles.PAK));
            return pak.getChannel();
        }
        /**
         * The pack starts at offset 0 of its own file here.
         */
        @Override long pakBase() { return 0; }
        /**
         * Whatever the test set; where it stays null, the tests expect the note that the registry
         * did not answer.
         */
        @Override String[] portFiles() { return portFiles; }
        @Override File filesDir() { return dir; }
    }

    /**
     * Layout: eight magic bytes, a big-endian int entry count, then per entry an int name length,
     * the UTF-8 name, a long data length and the data; the count's low byte sits at offset 11 and
     * the first name's length at offsets 12 to 15.
     */
    static byte[] pack(boolean v2, String... pathAndData) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes(v2 ? "ISAACPK2" : "ISAACPK1");
        out.writeInt(pathAndData.length / 2);
        for (int i = 0; i < pathAndData.length; i += 2) {
            byte[] name = pathAndData[i].getBytes(StandardCharsets.UTF_8), data = pathAndData[i + 1].getBytes(StandardCharsets.UTF_8);
            out.writeInt(name.length);
            out.write(name);
            out.writeLong(data.length);
            out.write(data);
        }
        return bytes.toByteArray();
    }

    /**
     * A null index leaves no index file, which the plan reports as unreadable; an empty string
     * gives an index with no lines.
     */
    FolderStore store(byte[] pak, String index, String... assetAndData) throws IOException {
        File dir = tmp.newFolder();
        Files.write(new File(dir, GameFiles.PAK).toPath(), pak);
        if (index != null) {
            new File(dir, "port_patch").mkdirs();
            Files.write(new File(dir, GameFiles.INDEX).toPath(), index.getBytes(StandardCharsets.UTF_8));
        }
        for (int i = 0; i < assetAndData.length; i += 2) {
            File f = new File(dir, assetAndData[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), assetAndData[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return new FolderStore(dir);
    }

    static Map<String, String> origins(GameFiles.Plan plan) {
        Map<String, String> out = new HashMap<>();
        // Keyed by zip path, so a duplicate zip path would keep only the last origin.
        for (GameFiles.Item it : plan.items) out.put(it.zip, it.origin);
        return out;
    }

    @Test
    public void tableReadsBothFormatsAndRefusesDamage() throws Exception {
        // ISAACPK2: the second entry's data lies elsewhere (size -1, then offset and length)
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.write(pack(true, "repentance-resources/data/a.xml", "<a/>"));
        byte[] count = b.toByteArray();
        // Raises the entry count, whose low byte is at offset 11, to 2 so that the hand-written
        // second entry is read.
        count[11] = 2;
        b.reset();
        out.write(count);
        byte[] name = "repentance-resources/data/b.xml".getBytes(StandardCharsets.UTF_8);
        out.writeInt(name.length);
        out.write(name);
        out.writeLong(-1);
        // The offset points just past the two longs written next: b holds 59 + 4 + 31 + 8 = 102
        // bytes here, so the data starts at 118, right where "<b/>" is written.
        int at = b.size() + 16;
        out.writeLong(at);
        out.writeLong(4);
        out.writeBytes("<b/>");
        FolderStore src = store(b.toByteArray(), "");
        List<GameFiles.Entry> table = GameFiles.table(src);
        assertEquals(2, table.size());
        assertEquals(at, table.get(1).at);
        assertEquals(4, table.get(1).length);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        boolean[] all = {true, true, true, true, true, true};
        // Both entries are dumped, so the second one's data must be found at its offset.
        assertEquals(2, GameFiles.dump(src, zip, all, null));
        File z = tmp.newFile();
        Files.write(z.toPath(), zip.toByteArray());
        assertEquals("<b/>", unzip(z).get("resources/b.xml"));

        // Byte 15 is the low byte of the first name's length, so zeroing it turns 31 into 0.
        byte[] damaged = pack(false, "repentance-resources/data/a.xml", "<a/>");
        damaged[15] = 0;   // the name's length 0
        assertEquals("a damaged entry in the pack",
                assertThrows(IOException.class, () -> GameFiles.table(store(damaged, ""))).getMessage());
        // A file that begins with a zip's signature instead of the pack's magic is refused.
        assertEquals("not the pack format",
                assertThrows(IOException.class, () -> GameFiles.table(store("PK\3\4 a zip, not a pack".getBytes(), ""))).getMessage());
    }

    @Test
    public void planPicksTheLatestEditionAndThePortsVersions() throws Exception {
        // Two editions hold shared.png, and the repentance copy is expected to win; readme has no
        // kind and must be left out.
        byte[] pak = pack(false,
                "rebirth-resources/data/gfx/shared.png", "old",
                "repentance-resources/data/gfx/shared.png", "new",
                "repentance-resources/data/over.xml", "game's",
                "repentance-resources/data/patched.xml", "patched",
                "repentance-resources/data/inpak.xml", "in pak",
                "repentance-resources/data/later.png", "later edition",
                "repentance-resources/data/gfx/asset.png", "game's asset path",
                "repentance-resources/data/readme", "no kind");
        // Index lines are tab separated: action, game path and, where given, the port's file; the
        // line with an unknown action adds nothing to the eight expected items.
        FolderStore src = store(pak, "# index\n"
                        + "over\trepentance-resources/data/over.xml\tport/over.xml\n"
                        + "patch\trepentance-resources/data/patched.xml\n"
                        + "inpak\trepentance-resources/data/inpak.xml\n"
                        + "file\tafterbirth-resources/data/later.png\tport/later.png\n"
                        + "file\trepentance-resources/data/gfx/own.png\tport/own.png\n"
                        + "unknown\tx\ty\n",
                "port/over.xml", "port's", "port/later.png", "port's later", "port/own.png", "own", "fonts/a.png", "font");
        // The registry lists fonts/a.png twice and a name with no extension; plan.portAssets comes
        // out as 1, and resources/gfx/asset.png, which collides with a game file, yields the one
        // note and the game's copy.
        src.portFiles = new String[]{"fonts/a.png", "resources/gfx/asset.png", "fonts/a.png", "data/gfx/font.png", "odd"};
        GameFiles.Plan plan = GameFiles.plan(src);
        Map<String, String> o = origins(plan);
        assertEquals("game repentance-resources/data/gfx/shared.png", o.get("resources/gfx/shared.png"));
        assertTrue(o.get("resources/over.xml").startsWith("port-version repentance-resources/data/over.xml (the port's version"));
        assertTrue(o.get("resources/patched.xml").startsWith("game repentance-resources/data/patched.xml (the port lays its additions"));
        assertEquals("port-version repentance-resources/data/inpak.xml (in the pack)", o.get("resources/inpak.xml"));
        assertEquals("game repentance-resources/data/later.png", o.get("resources/later.png"));
        assertTrue(o.get("resources/gfx/own.png").startsWith("port repentance-resources/data/gfx/own.png"));
        assertTrue(o.get("resources/gfx/font.png").startsWith("port-asset fonts/a.png"));
        assertEquals("game repentance-resources/data/gfx/asset.png", o.get("resources/gfx/asset.png"));
        assertFalse(o.containsKey("resources/readme"));
        // Eight: shared, over, patched, inpak, later, asset, own and font.
        assertEquals(8, plan.items.size());
        assertEquals(1, plan.portAssets);
        assertEquals(List.of("resources/gfx/asset.png: the port's asset fonts/a.png has the path of a game file - the game's goes out"), plan.notes);

        GameFiles.Sizes sizes = GameFiles.scan(src);
        // Graphics holds five png files, whose bytes add up to 3 + 17 + 3 + 4 + 13 = 40.
        assertEquals(5, sizes.files[0]);
        assertEquals("new".length() + "game's asset path".length() + "own".length() + "font".length()
                + "later edition".length(), sizes.bytes[0]);
    }

    @Test
    public void unreadableIndexIsNoted() throws Exception {
        // With no index and no registry answer, the plan still takes the pack's file and records
        // two notes in this order.
        FolderStore src = store(pack(false, "repentance-resources/data/a.xml", "<a/>"), null);
        GameFiles.Plan plan = GameFiles.plan(src);
        assertEquals(1, plan.items.size());
        assertTrue(plan.notes.get(0), plan.notes.get(0).startsWith("port_patch/index.txt could not be read ("));
        assertTrue(plan.notes.get(1), plan.notes.get(1).startsWith("the port's own assets: the registry did not answer"));
    }

    @Test
    public void pcPaths() {
        // Only data folders of known editions and dlc folders of repentance map to PC paths: data
        // becomes resources and dlc3.de becomes resources-dlc3.de; anything else gives null.
        assertEquals("resources/gfx/a.png", GameFiles.pcPath("afterbirth-resources/data/gfx/a.png"));
        assertEquals("resources-dlc3.de/a.stb", GameFiles.pcPath("repentance-resources/dlc3.de/a.stb"));
        assertNull(GameFiles.pcPath("afterbirthplus-resources/dlc3.de/a.stb"));
        assertNull(GameFiles.pcPath("repentance-resources/a.xml"));
        assertNull(GameFiles.pcPath("kage-resources/data/a.xml"));
        assertEquals("resources/fonts/a.fnt", GameFiles.portPcPath("resources/data/fonts/a.fnt"));
    }

    @Test
    public void selfCheckAgainstTheGamesReads() throws Exception {
        FolderStore src = store(pack(false, "repentance-resources/data/a.xml", "<a/>", "repentance-resources/data/b.png", "b"), "");
        GameFiles.Plan plan = GameFiles.plan(src);
        // Graphics is unticked and only the xml item counts as exported, so the reads below fall
        // into each reported case.
        boolean[] take = {false, true, true, true, true, true};
        List<GameFiles.Item> items = List.of(plan.items.stream().filter(it -> it.kind == 3).findFirst().get());
        List<String> lines = GameFiles.selfCheckLines(src, take, items, 1, plan);
        // Without packuse.txt in the files folder, the first line says the account of reads is
        // missing.
        assertTrue(lines.get(0), lines.get(0).startsWith("1 files; the account of reads (files/packuse.txt) is not there yet"));
        assertEquals("port assets: the registry did not answer", lines.get(1));

        // Six reads follow the comment line: a.xml exported, b.png of unticked graphics, c.xml
        // absent from the zip, the anm2 counted as built at start, a kage file of no edition and
        // d.bin of no offered kind; the expected three not exported are c.xml, kage and d.bin.
        Files.write(new File(src.dir, "packuse.txt").toPath(), ("# reads\nrepentance-resources/data/a.xml\n"
                + "repentance-resources/data/b.png\nrepentance-resources/data/c.xml\nrepentance-resources/data/gfx/ios_buttons_32.anm2\n"
                + "kage-resources/x.xml\nrepentance-resources/data/d.bin\n").getBytes(StandardCharsets.UTF_8));
        lines = GameFiles.selfCheckLines(src, take, items, 1, plan);
        assertEquals("1 files; the game read 6 files outside repentance-resources or of the port's (all report runs; 0 of the port's"
                + " own assets, 1 built at start); read by the game but not exported: 3; of kinds not ticked: 1", lines.get(0));
        assertEquals("  not exported: repentance-resources/data/c.xml (not in the zip)", lines.get(1));
        assertEquals("  not exported: kage-resources/x.xml (not an edition's (the engine's own set))", lines.get(2));
        assertEquals("  not exported: repentance-resources/data/d.bin (a kind the export does not offer)", lines.get(3));
    }

    @Test
    public void fileKinds() {
        // Kinds go by the lower-cased extension of the last name only, so a dot in a folder gives
        // no extension and kind -1.
        assertEquals(0, FileKinds.of("gfx/Icon.PNG"));
        assertEquals("png", FileKinds.ext("gfx/Icon.PNG"));
        assertEquals("", FileKinds.ext("gfx/a.b/icon"));
        assertEquals(-1, FileKinds.of("gfx/a.b/icon"));
        assertEquals(3, FileKinds.of("a.xml"));
        // Ogg music is expected to count as stored, while anm2 and xml do not.
        assertTrue(FileKinds.stored("music/a.ogg"));
        assertFalse(FileKinds.stored("gfx/a.anm2"));
        assertFalse(FileKinds.stored("a.xml"));
        // Kind 5 starts unticked, as chooseKinds takes its default ticks from FileKinds.on.
        assertFalse(FileKinds.on(5));
    }
}
