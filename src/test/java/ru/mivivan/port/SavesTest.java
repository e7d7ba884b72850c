/*
 * Builds PC saves byte by byte and tests SaveConverter on them, both through the port screen and
 * directly. save() writes a header, ten chunks laid out from the ELEM and COUNT tables, a trailing
 * section, a counter and a checksum slot filled by checksummed(), and chunkAt() finds entries in
 * that layout. The screen tests import a picked file, export it back and read the status line,
 * while the rule tests cover packed, older, online, over-long and untidy saves and slot numbers in
 * file names.
 */
package ru.mivivan.port;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Сейвы между PC и портом с экрана порта, .nomedia, и правила разбора сейва.
@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * For each of the ten chunks, ELEM gives the bytes per entry and COUNT the entry count; save()
     * and chunkAt() both lay out chunks from these tables, so changing one value moves every
     * offset after it.
     */
    private static final int[] ELEM = {1, 4, 4, 1, 1, 1, 1, 4, 4, 1}, COUNT = {638, 496, 14, 733, 7, 104, 46, 27, 2, 80};

    private static void word(ByteArrayOutputStream out, int v) { for (int i = 0; i < 4; i++) out.write(v >>> 8 * i); }

    /** Where chunk c's entries start in a save laid out as the converter writes it. */
    static int chunkAt(int c) {
        // Entries begin past the header, its zero word, the 12-byte header and body of each
        // earlier chunk, and chunk c's own 12-byte header. For c = 1 that is HEADER_OFFSET + 4 +
        // 650 + 12 = HEADER_OFFSET + 666; COUNT[0] is used for chunk 0, so these offsets fit only
        // a save with 638 first-chunk entries.
        int at = SaveConverter.HEADER_OFFSET + 4;
        for (int k = 0; k < c; k++) at += 12 + COUNT[k] * ELEM[k];
        return at + 12;
    }

    /** A PC save: header, ten chunks, a bestiary, the counter and the checksum. */
    static byte[] save(int firstCount, int mark27, int... achievements) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SaveConverter.HEADER, 0, SaveConverter.HEADER_OFFSET);
        word(out, 0);
        for (int c = 0; c < 10; c++) {
            int count = c == 0 ? firstCount : COUNT[c];
            word(out, c + 1);
            word(out, c == 0 ? count : count * 4);
            word(out, count);
            byte[] body = new byte[count * ELEM[c]];
            // Each achievement index sets one byte of chunk 0; an index at or past firstCount
            // throws ArrayIndexOutOfBoundsException.
            if (c == 0) for (int a : achievements) body[a] = 1;
            // Chunk 1 gets mark27 in entry 27 and 5 in entry 111, and chunk 2 gets 9 in its first
            // entry; the online-save test looks for exactly these values.
            if (c == 1) { body[27 * 4] = (byte) mark27; body[111 * 4] = 5; }
            if (c == 2) body[0] = 9;
            out.write(body, 0, body.length);
        }
        // A section with id 11 follows, holding entries keyed 4, 2, 3 and 1, where only key 1 has
        // size 4 and the words 10 and 3.
        word(out, 11);
        word(out, 4);
        word(out, 4);
        for (int map : new int[]{4, 2, 3, 1}) {
            word(out, map);
            word(out, map == 1 ? 4 : 0);
            if (map == 1) { word(out, 10); word(out, 3); }
        }
        word(out, 77);
        word(out, 0);
        return checksummed(out.toByteArray());
    }

    static byte[] checksummed(byte[] b) {
        // The sum covers everything from HEADER_OFFSET up to the last four bytes, so it must be
        // recomputed after any change to the body.
        int sum = SaveConverter.checksum(b, SaveConverter.HEADER_OFFSET, b.length - SaveConverter.HEADER_OFFSET - 4);
        for (int i = 0; i < 4; i++) b[b.length - 4 + i] = (byte) (sum >>> 8 * i);
        return b;
    }

    private File saves() {
        return SaveConverter.saveFolder(PortDirs.saves(RuntimeEnvironment.getApplication()));
    }

    private String importSave(PortActivity a, String name, byte[] bytes) throws IOException {
        File picked = new File(tmp.getRoot(), name);
        Files.write(picked.toPath(), bytes);
        // The status is cleared so that the previous import's message cannot be returned.
        a.status.setText("");
        TestPort.click(a, "Import a PC save");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, TestPort.answer(a, picked).getAction());
        // An empty prefix matches any text, so this returns whatever the status shows after one
        // idle pass of the main looper.
        return TestPort.status(a, "");
    }

    @Test
    public void saveGoesToThePortAndBackToPc() throws Exception {
        PortActivity a = TestPort.start();
        byte[] pc = save(638, 2, 1, 5, 7);
        // Achievement indexes 1, 5 and 7 give the count of 3, and the slot comes from the digit in
        // the file name.
        assertEquals("Slot 2, achievements: 3", importSave(a, "persistentgamedata2.dat", pc));
        File port = new File(saves(), "rep_persistentgamedata2.dat");
        assertTrue(port.isFile());

        TestPort.click(a, "Export a save for PC");
        android.app.AlertDialog slots = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"2"}, shadowOf(slots).getItems());
        shadowOf(slots).clickOnItem(0);
        File out = tmp.newFile("back.dat");
        Intent picker = TestPort.answer(a, out);
        assertEquals("persistentgamedata2.dat", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("The PC save is written: persistentgamedata2.dat", TestPort.status(a, "The PC save"));
        assertArrayEquals(pc, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void badFilesShowTheirMessageAndWriteNothing() throws Exception {
        PortActivity a = TestPort.start();
        byte[] pc = save(638, 0, 1);
        byte[] wrongSum = pc.clone();
        // One byte is changed while the stored checksum is left as it was.
        wrongSum[100] = 1;
        assertEquals("not an Isaac save", importSave(a, "persistentgamedata1.dat", "hello".getBytes()));
        // Eighteen bytes keep only the start of a real save.
        assertEquals("the file is cut short", importSave(a, "persistentgamedata1.dat", Arrays.copyOf(pc, 18)));
        assertEquals("the checksum does not match - the game would reset this save",
                importSave(a, "persistentgamedata1.dat", wrongSum));
        assertEquals("The file's name names no slot 1 to 3", importSave(a, "save.dat", pc));
        assertArrayEquals(new String[0], saves().list());
        a.status.setText("");
        TestPort.click(a, "Export a save for PC");
        assertEquals("There are no saves", TestPort.status(a, ""));
    }

    @Test
    public void picturesAreKeptOutOfTheGallery() {
        PortActivity a = TestPort.start();
        TestPort.click(a, "Keep pictures out of the gallery");
        assertTrue(TestPort.status(a, ".nomedia: ").startsWith(".nomedia: created; pictures in the gallery: "));
        TestPort.click(a, "Keep pictures out of the gallery");
        assertTrue(TestPort.status(a, ".nomedia: ").startsWith(".nomedia: present"));
    }

    // ---- the rules ----

    /** A raw LZ4 block of literals only. */
    static byte[] lz4(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xf0);
        // The token 0xf0 sets a literal length of 15 that continues in the following bytes and no
        // match. Bytes of 255 follow until less than 255 remains: for 300 bytes rest is 285,
        // giving 255 then 30, and 15 + 255 + 30 = 300.
        int rest = data.length - 15;
        for (; rest >= 255; rest -= 255) out.write(255);
        out.write(rest);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    @Test
    public void packedAndOlderSaves() throws Exception {
        byte[] pc = save(638, 0, 3);
        assertArrayEquals(SaveConverter.toPort(pc), SaveConverter.toPort(lz4(pc)));
        byte[] old = pc.clone();
        // Setting byte 12 to '8' makes the converter take this for an older kind of save and
        // refuse it.
        old[12] = '8';
        assertEquals("a Rebirth/Afterbirth save - only the game itself carries it over",
                assertThrows(IOException.class, () -> SaveConverter.toPort(old)).getMessage());
    }

    private static int word(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    @Test
    public void onlineSaveKeepsItsChunksAndMarks() throws Exception {
        // The two inputs differ only in the first chunk's count, 642 here and 638 below; only the
        // 642 input comes back with entry 111 of chunk 1 and the first entry of chunk 2 cleared.
        byte[] port = SaveConverter.toPort(save(642, 7, 1, 2));
        // The output is as long as a save with 638 first-chunk entries, so the four extra entries
        // are dropped.
        assertEquals(save(638, 0).length, port.length);
        assertEquals(2, SaveConverter.achievements(port));
        assertEquals(2, word(port, chunkAt(1) + 27 * 4));   // a mark: its low bits, 3 read as 2
        assertEquals(0, word(port, chunkAt(1) + 111 * 4));   // past 26, not a mark
        assertEquals(0, word(port, chunkAt(2)));            // chunk 3 is not kept
        byte[] local = SaveConverter.toPort(save(638, 7, 1, 2));
        assertEquals(5, word(local, chunkAt(1) + 111 * 4));
        assertEquals(9, word(local, chunkAt(2)));
    }

    @Test
    public void overLongChunkIsClampedByTheLayoutMend() throws Exception {
        // Chunk 0 has 700 entries with achievement 650 set; the result equals a save with 638
        // entries and only achievement 1, so entries past 638 are cut off.
        byte[] longer = save(700, 0, 1, 650);
        byte[] port = SaveConverter.toPort(longer);
        assertArrayEquals(save(638, 0, 1), port);
    }

    @Test
    public void untidyLayoutIsReadByTheGamesRulesAndReported() throws Exception {
        byte[] pc = save(638, 0, 4);
        byte[] untidy = Arrays.copyOf(pc, pc.length + 4);
        // The last eight bytes, counter and checksum, move four bytes later, and the gap keeps a
        // copy of the counter left there by copyOf.
        System.arraycopy(pc, pc.length - 8, untidy, pc.length - 4, 8);   // one word more before counter and checksum
        ShadowLog.clear();
        // The checksum is recomputed, so only the layout is off and not the sum.
        byte[] port = SaveConverter.toPort(checksummed(untidy));
        assertEquals(1, SaveConverter.achievements(port));
        assertTrue(ShadowLog.getLogsForTag("import").get(0).msg.startsWith("read by the game's own rules, not the writer's layout"));
    }

    @Test
    public void slotOfNames() {
        // Names match with or without rep_ and in any letter case; slot 4 and other names give 0,
        // and so does null.
        assertEquals(1, SaveConverter.slotOf("persistentgamedata1.dat"));
        assertEquals(3, SaveConverter.slotOf("rep_persistentgamedata3.dat"));
        assertEquals(2, SaveConverter.slotOf("Rep_PersistentGameData2.DAT"));
        assertEquals(0, SaveConverter.slotOf("persistentgamedata4.dat"));
        assertEquals(0, SaveConverter.slotOf("gamestate1.dat"));
        assertFalse(SaveConverter.slotOf(null) != 0);
    }
}
