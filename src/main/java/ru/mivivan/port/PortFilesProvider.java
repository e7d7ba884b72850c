/*
 * Exposes the game folder from PortDirs.port to file managers as one document tree, where each
 * document id is "root" or "root/" plus a path relative to that folder. Each incoming id goes
 * through fileOf, which resolves it and rejects anything whose canonical path lies outside the
 * folder, and idOf turns files back into ids. Query methods fill MatrixCursor rows through row,
 * and create, delete and open act directly on the resolved files. With no folder available, base
 * points at a path that does not exist, so listings come back empty.
 */
package ru.mivivan.port;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Отдаёт папку игры файловым менеджерам через DocumentsProvider.
public class PortFilesProvider extends DocumentsProvider {

    static final String AUTHORITY = "com.tboi.rebirth.files";
    /**
     * Root id reported by queryRoots.
     */
    static final String ROOT = "port";
    /**
     * Id of the folder itself and the prefix of every other id.
     */
    static final String ROOT_DOC = "root";
    static final String TITLE = "TBOI: Rebirth";

    // Корень — папка игры; если её нет, заведомо несуществующий путь.
    private File base() {
        Context c = getContext();
        File r = c != null ? PortDirs.port(c) : null;
        return r != null ? r : new File("/proc/self/nonexistent");
    }

    // documentId → настоящий файл, с защитой от выхода за корень.
    private File fileOf(String documentId) throws FileNotFoundException {
        File root = base();
        File f;
        // A null or empty id is treated as the root.
        if (documentId == null || documentId.isEmpty() || documentId.equals(ROOT_DOC)) {
            f = root;
        } else if (documentId.startsWith(ROOT_DOC + "/")) {
            // Example: "root/saves/a.dat" drops its first five characters ("root/") and becomes
            // saves/a.dat under the folder.
            f = new File(root, documentId.substring(ROOT_DOC.length() + 1));
        } else {
            throw new FileNotFoundException(documentId);
        }
        // Canonical paths resolve ".." and symlinks, so "root/../x" resolves outside and is
        // rejected; the separator in the check keeps a sibling such as "pkg2" from passing as
        // inside "pkg".
        try {
            String r = root.getCanonicalPath();
            String c = f.getCanonicalPath();
            if (!c.equals(r) && !c.startsWith(r + File.separator)) {
                throw new FileNotFoundException(documentId);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(documentId);
        }
        return f;
    }

    // Скрытые и служебные файлы (.tmp, .ready) не показываем.
    private static boolean hidden(File f) {
        String n = f.getName();
        return n.startsWith(".") || n.endsWith(".tmp") || n.endsWith(".ready");
    }

    /**
     * Uses absolute paths and expects f to lie under base; the +1 skips the separator. Example:
     * base /s/media/pkg and file /s/media/pkg/saves give "root/saves".
     */
    private String idOf(File f) {
        String root = base().getAbsolutePath();
        String full = f.getAbsolutePath();
        if (full.equals(root)) return ROOT_DOC;
        return ROOT_DOC + "/" + full.substring(root.length() + 1);
    }

    private static String mimeOf(File f) {
        if (f.isDirectory()) return DocumentsContract.Document.MIME_TYPE_DIR;
        String name = f.getName();
        // The last dot wins, so "a.tar.gz" gives "gz"; a name without a dot gives an empty
        // extension.
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        // ini и txt открываются как обычный текст.
        if (ext.equalsIgnoreCase("ini") || ext.equalsIgnoreCase("txt")) return "text/plain";
        // Lowercased so "PNG" is looked up like "png".
        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return m != null ? m : "application/octet-stream";
    }

    private void row(MatrixCursor mc, File f) {
        // Directories only allow creating children; files can be written and deleted; no row
        // advertises rename.
        int flags = f.isDirectory() ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE
                : DocumentsContract.Document.FLAG_SUPPORTS_WRITE | DocumentsContract.Document.FLAG_SUPPORTS_DELETE;
        // The root row shows TITLE instead of the folder's own name, and directories report no
        // size.
        mc.newRow()
                .add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, idOf(f))
                .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, idOf(f).equals(ROOT_DOC) ? TITLE : f.getName())
                .add(DocumentsContract.Document.COLUMN_MIME_TYPE, mimeOf(f))
                .add(DocumentsContract.Document.COLUMN_FLAGS, flags)
                .add(DocumentsContract.Document.COLUMN_SIZE, f.isDirectory() ? null : f.length())
                .add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    @Override
    public String createDocument(String parentDocId, String mime, String name) throws FileNotFoundException {
        File parent = fileOf(parentDocId);
        // The new path is checked like an id, so a name such as "../x" cannot leave the root.
        File f = fileOf(idOf(new File(parent, name)));
        try {
            // Both calls return false when the name already exists, so an existing file is never
            // replaced.
            boolean ok = DocumentsContract.Document.MIME_TYPE_DIR.equals(mime) ? f.mkdir() : f.createNewFile();
            if (!ok) throw new FileNotFoundException(name);
        } catch (IOException e) {
            throw new FileNotFoundException(name);
        }
        return idOf(f);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File f = fileOf(documentId);
        // The root itself is refused; File.delete also fails on a non-empty directory.
        if (idOf(f).equals(ROOT_DOC) || !f.delete()) throw new FileNotFoundException(documentId);
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        // Ids are relative paths, so the canonical path's prefix matches descendants at any depth,
        // and ".." cannot climb out of the parent. queryRoots advertises FLAG_SUPPORTS_IS_CHILD,
        // which relies on this method.
        try {
            // The separator is appended, so a document is not its own child.
            return fileOf(documentId).getCanonicalPath().startsWith(fileOf(parentId).getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean onCreate() { return true; }

    // Режим "w" открываем с обрезкой файла ("wt").
    @Override
    public ParcelFileDescriptor openDocument(String docId, String mode, CancellationSignal sig) throws FileNotFoundException {
        // Plain "w" becomes "wt" so a shorter write does not leave old bytes at the end of the
        // file.
        String m = "w".equals(mode) ? "wt" : mode;
        return ParcelFileDescriptor.open(fileOf(docId), ParcelFileDescriptor.parseMode(m));
    }

    @Override
    public Cursor queryChildDocuments(String parentDocId, String[] proj, String sort) throws FileNotFoundException {
        MatrixCursor mc = new MatrixCursor(proj != null ? proj : DOC_COLUMNS);
        // listFiles gives null for a missing or unreadable folder, which yields an empty cursor.
        File[] kids = fileOf(parentDocId).listFiles();
        if (kids != null) for (File k : kids) if (!hidden(k)) row(mc, k);
        return mc;
    }

    @Override
    public Cursor queryDocument(String docId, String[] proj) throws FileNotFoundException {
        MatrixCursor mc = new MatrixCursor(proj != null ? proj : DOC_COLUMNS);
        row(mc, fileOf(docId));
        return mc;
    }

    @Override
    public Cursor queryRoots(String[] proj) {
        // A single root is reported, pointing at ROOT_DOC.
        MatrixCursor mc = new MatrixCursor(proj != null ? proj : ROOT_COLUMNS);
        mc.newRow()
                .add(DocumentsContract.Root.COLUMN_ROOT_ID, ROOT)
                .add(DocumentsContract.Root.COLUMN_FLAGS,
                        DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD
                                | DocumentsContract.Root.FLAG_SUPPORTS_CREATE
                                | DocumentsContract.Root.FLAG_LOCAL_ONLY)
                .add(DocumentsContract.Root.COLUMN_TITLE, TITLE)
                .add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, ROOT_DOC)
                .add(DocumentsContract.Root.COLUMN_ICON, R.mipmap.ic_launcher);
        return mc;
    }

    /**
     * Default columns used when the caller passes no projection.
     */
    private static final String[] ROOT_COLUMNS = {
            DocumentsContract.Root.COLUMN_ROOT_ID, DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_TITLE, DocumentsContract.Root.COLUMN_DOCUMENT_ID,
            DocumentsContract.Root.COLUMN_ICON};
    private static final String[] DOC_COLUMNS = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED};
}
