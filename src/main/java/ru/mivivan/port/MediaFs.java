package ru.mivivan.port;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * File helpers. Writes go through a temporary copy and a rename; where the rename is refused,
 * the new bytes are written over the old file in place, with a marker beside it while that
 * write is under way.
 */
final class MediaFs {
    /** Destinations where a rename has failed once, so later writes go straight to writing in place. */
    private static final Set<String> IN_PLACE = new HashSet<>();

    private MediaFs() {
    }

    /** Copy one file, check its length and carry over its modification time. */
    static void copy(File from, File to) throws IOException {
        // The whole file is held in memory. The check below compares the finished destination with
        // the source.
        write(to, read(from));

        if (to.length() != from.length())
            throw new IOException(to.getName() + ": " + to.length() + " bytes where "
                    + from.length() + " belong");
        // A failure to set the time is not reported.
        to.setLastModified(from.lastModified());
    }

    /** Copy a whole folder. Returns {@code {files, bytes}} copied. */
    static long[] copyTree(File from, File to) throws IOException {
        long[] all = {0, 0};
        File[] kids = from.listFiles();
        // A source that is not a readable folder yields {0, 0}, and no destination folder is made.
        if (kids == null) return all;
        to.mkdirs();
        // Bytes are counted from the source's length. A .tmp or .ready file is skipped at every
        // depth, even if it is ordinary data.
        for (File kid : kids) {
            String name = kid.getName();
            /* Leftovers of an unfinished write are not copied */
            if (name.endsWith(".tmp") || name.endsWith(".ready")) continue;
            File mine = new File(to, name);
            if (kid.isDirectory()) {
                long[] one = copyTree(kid, mine);
                all[0] += one[0];
                all[1] += one[1];
            } else {
                copy(kid, mine);
                all[0]++;
                all[1] += kid.length();
            }
        }
        return all;
    }

    /** Delete everything under a folder. With {@code self} the folder itself goes too. */
    static void deleteTree(File dir, boolean self) {
        File[] kids = dir.listFiles();
        if (kids != null) for (File kid : kids) {
            if (kid.isDirectory()) deleteTree(kid, true);
            else kid.delete();
        }
        // The folder goes only if it was emptied; failed deletes are not reported.
        if (self) dir.delete();
    }

    /**
     * Keyed by absolute path. Entries stay for the life of the process, so one refused rename
     * switches that path to in-place writes from then on.
     */
    private static synchronized boolean inPlace(File to) {
        return IN_PLACE.contains(to.getAbsolutePath());
    }

    private static synchronized void markInPlace(File to) {
        IN_PLACE.add(to.getAbsolutePath());
    }

    static byte[] read(File from) throws IOException {
        try (InputStream in = new FileInputStream(from)) {
            return readAll(in);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        // read returns -1 at end of stream. The 64 KiB chunk is never empty, so a 0 cannot end the
        // loop early.
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    /**
     * Write the bytes to a synced temporary file and rename it over the destination. If the
     * rename fails, a {@code .ready} marker is made and the bytes are written over the
     * destination in place; the marker and the temporary file are removed once that succeeds.
     */
    static void write(File to, byte[] bytes) throws IOException {
        File part = new File(to.getPath() + ".tmp");
        File marker = new File(to.getPath() + ".ready");

        /* A stale marker must not survive into this write */
        marker.delete();
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(bytes);
            out.flush();
            out.getFD().sync();
        } catch (IOException e) {
            part.delete();
            throw e;
        }

        // A short temporary copy is removed before anything touches the destination.
        if (part.length() != bytes.length) {
            part.delete();
            throw new IOException("the copy came out " + part.length()
                    + " bytes of " + bytes.length);
        }

        if (!inPlace(to)) {
            if (part.renameTo(to)) return;
            markInPlace(to);
        }

        /* The marker shows an in-place write was under way if it is interrupted */
        try (FileOutputStream out = new FileOutputStream(marker)) {
            // The marker is synced before the destination is truncated, so an interrupted
            // overwrite always leaves it beside the file.
            out.getFD().sync();
        } catch (IOException e) {
            part.delete();
            throw e;
        }

        // Opening the destination truncates it, which is why the marker must exist first.
        try (FileOutputStream out = new FileOutputStream(to)) {
            out.write(bytes);
            out.flush();
            out.getFD().sync();
        }

        // If the in-place write throws or comes out short, the marker and the full synced
        // temporary copy are left behind.
        if (to.length() != bytes.length)
            throw new IOException("written in place, " + to.length() + " bytes of " + bytes.length);
        part.delete();
        marker.delete();
    }
}
