/*
 * Drives PortFilesProvider through the ContentResolver the way a file manager would: it reads the
 * root, then lists, reads, overwrites, creates and deletes documents. It also checks that ids
 * climbing out of the folder with .. are refused, and that the folder is found under Android/media
 * with a .nomedia file. setUp gives every test fresh shared storage and the port folder; doc,
 * children and read turn document ids into URIs, sorted names and UTF-8 text.
 */
package ru.mivivan.port;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

// Файловый менеджер видит папку игры через провайдер из манифеста.
@RunWith(RobolectricTestRunner.class)
public class PortFilesProviderTest {
    private static final String AUTH = PortFilesProvider.AUTHORITY;
    private ContentResolver resolver;
    private File dir;

    @Before
    public void setUp() {
        // Fresh shared storage and a cleared folder cache keep files from an earlier test out of
        // this test's listings.
        TestPort.storage();
        android.content.Context app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        dir = PortDirs.port(app);
    }

    private Uri doc(String id) { return DocumentsContract.buildDocumentUri(AUTH, id); }

    private List<String> children(String id) {
        List<String> names = new ArrayList<>();
        // Only the display name column is requested, so column 0 is the name.
        try (Cursor c = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTH, id),
                new String[]{Document.COLUMN_DISPLAY_NAME}, null, null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        // Sorting makes the comparison independent of the row order the provider returns.
        names.sort(null);
        return names;
    }

    private String read(String id) throws Exception {
        try (InputStream in = resolver.openInputStream(doc(id))) {
            return new String(MediaFs.readAll(in), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void fileManagerJob() throws Exception {
        try (Cursor c = resolver.query(DocumentsContract.buildRootsUri(AUTH), null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(PortFilesProvider.TITLE, c.getString(c.getColumnIndex(DocumentsContract.Root.COLUMN_TITLE)));
            assertEquals("root", c.getString(c.getColumnIndex(DocumentsContract.Root.COLUMN_DOCUMENT_ID)));
        }
        Files.write(new File(dir, "options.ini").toPath(), "long old content".getBytes());
        // The dot-file, the .tmp file and the .ready file exist on disk, yet the listing below
        // shows only options.ini, so the provider keeps them out of view.
        for (String hidden : new String[]{".nomedia", "a.tmp", "b.ready"}) new File(dir, hidden).createNewFile();
        assertEquals(List.of("options.ini"), children("root"));
        assertEquals("long old content", read("root/options.ini"));

        // Mode w must truncate: writing 3 bytes over the 16 bytes of long old content has to read
        // back as just new, with no old tail.
        try (OutputStream out = resolver.openOutputStream(doc("root/options.ini"), "w")) {
            out.write("new".getBytes());
        }
        assertEquals("new", read("root/options.ini"));

        Uri made = DocumentsContract.createDocument(resolver, doc("root"), "text/plain", "notes.txt");
        // A created document's id is its parent's id, a slash and the display name.
        assertEquals("root/notes.txt", DocumentsContract.getDocumentId(made));
        assertNotNull(DocumentsContract.createDocument(resolver, doc("root"), Document.MIME_TYPE_DIR, "mods"));
        assertTrue(new File(dir, "mods").isDirectory());
        assertEquals(List.of("mods", "notes.txt", "options.ini"), children("root"));
        // A second notes.txt in the same folder fails instead of being given another name.
        assertThrows(Exception.class, () -> DocumentsContract.createDocument(resolver, doc("root"), "text/plain", "notes.txt"));

        assertTrue(DocumentsContract.deleteDocument(resolver, doc("root/notes.txt")));
        assertFalse(new File(dir, "notes.txt").exists());
        // The root itself cannot be deleted, and the folder stays on disk.
        assertThrows(Exception.class, () -> DocumentsContract.deleteDocument(resolver, doc("root")));
        assertTrue(dir.isDirectory());
    }

    @Test
    public void idClimbingOutOfTheRootIsRefused() throws Exception {
        // This file sits one level above the port folder, where no document id may reach.
        File outside = new File(dir.getParentFile(), "x");
        Files.write(outside.toPath(), "secret".getBytes());
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(doc("root/../x")));
        assertThrows(Exception.class, () -> DocumentsContract.deleteDocument(resolver, doc("root/../x")));
        assertTrue(outside.exists());
        // A display name containing .. is refused as well, and nothing appears beside the folder.
        assertThrows(Exception.class, () -> DocumentsContract.createDocument(resolver, doc("root"), "text/plain", "../made"));
        assertFalse(new File(dir.getParentFile(), "made").exists());
        new File(dir, "saves").mkdir();
        // The provider instance is fetched so that isChildDocument can be called directly.
        PortFilesProvider provider = (PortFilesProvider) resolver.acquireContentProviderClient(AUTH).getLocalContentProvider();
        assertTrue(provider.isChildDocument("root/saves", "root/saves/a.dat"));
        // This id starts with root/saves as text but resolves to root/options.ini, so it is not a
        // child.
        assertFalse(provider.isChildDocument("root/saves", "root/saves/../options.ini"));
    }

    @Test
    public void folderIsFoundInMediaAndKeptOutOfTheGallery() {
        // how() reports which way the folder was found; with shared storage present it is the
        // media way.
        assertEquals("media", PortDirs.how());
        assertTrue(dir.getPath().endsWith("Android/media/ru.mivivan.port"));
        android.content.Context app = RuntimeEnvironment.getApplication();
        // nomedia reports created on the first call and present on the next, once the file exists.
        assertEquals("created", PortDirs.nomedia(app));
        assertTrue(new File(dir, ".nomedia").isFile());
        assertEquals("present", PortDirs.nomedia(app));
    }
}
