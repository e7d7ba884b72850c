/*
 * Tests MediaFs on a temporary folder. write goes through a .tmp copy and a .ready marker, and
 * when the rename onto the target fails it leaves both behind for a later write that ends in
 * place. copyTree copies files with their times but skips those leftovers. deleteTree either
 * empties or removes a tree, and readAll reads a stream whole.
 */
package ru.mivivan.port;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

// Надёжная запись файлов, копии и удаление деревьев.
public class MediaFsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static void put(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
    }

    @Test
    public void writeReplacesThroughItsTemporaryCopy() throws Exception {
        File f = new File(tmp.getRoot(), "save.dat");
        put(f, "a longer old content");
        MediaFs.write(f, "new".getBytes());
        assertEquals("new", new String(MediaFs.read(f)));
        // Only save.dat remains, so the temporary copy is not left behind.
        assertEquals(1, tmp.getRoot().list().length);
    }

    @Test
    public void refusedRenameFallsBackToWritingInPlace() throws Exception {
        File f = new File(tmp.getRoot(), "blocked.dat");
        File tmpCopy = new File(f.getPath() + ".tmp"), marker = new File(f.getPath() + ".ready");
        // A folder standing at the target path makes the replacement fail.
        put(new File(f, "inside"), "a folder stands at the destination");
        assertThrows(IOException.class, () -> MediaFs.write(f, "first".getBytes()));
        assertTrue(marker.exists());
        assertEquals("first", new String(MediaFs.read(tmpCopy)));

        MediaFs.deleteTree(f, true);
        put(f, "old");
        // The same inode after the write shows the file was rewritten in place, not replaced by a
        // rename.
        Object inode = Files.getAttribute(f.toPath(), "unix:ino");
        MediaFs.write(f, "second".getBytes());
        assertEquals("second", new String(MediaFs.read(f)));
        assertEquals(inode, Files.getAttribute(f.toPath(), "unix:ino"));   // in place, not renamed over
        assertFalse(tmpCopy.exists());
        assertFalse(marker.exists());
    }

    @Test
    public void copiesKeepTimesAndSkipLeftovers() throws Exception {
        File from = tmp.newFolder("from"), to = new File(tmp.getRoot(), "to");
        put(new File(from, "a.txt"), "aaa");
        put(new File(from, "sub/b.txt"), "bb");
        put(new File(from, "sub/b.txt.tmp"), "unfinished");
        put(new File(from, "c.txt.ready"), "");
        new File(from, "a.txt").setLastModified(1_000_000_000_000L);
        // Two files and five bytes, aaa plus bb; the .tmp and .ready files are neither copied nor
        // counted.
        assertArrayEquals(new long[]{2, 5}, MediaFs.copyTree(from, to));
        assertEquals(1_000_000_000_000L, new File(to, "a.txt").lastModified());
        assertEquals("bb", new String(MediaFs.read(new File(to, "sub/b.txt"))));
        assertFalse(new File(to, "sub/b.txt.tmp").exists());
        assertFalse(new File(to, "c.txt.ready").exists());

        // false keeps the emptied root folder; true removes it as well.
        MediaFs.deleteTree(to, false);
        assertTrue(to.isDirectory());
        assertEquals(0, to.list().length);
        MediaFs.deleteTree(from, true);
        assertFalse(from.exists());
    }

    @Test
    public void readAllReadsAStreamWhole() throws Exception {
        // A 200,000-byte varying pattern must come back whole and in order.
        byte[] big = new byte[200_000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        assertArrayEquals(big, MediaFs.readAll(new ByteArrayInputStream(big)));
    }
}
