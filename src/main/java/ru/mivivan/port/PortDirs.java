package ru.mivivan.port;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

// Где лежат данные игры: папка в Android/media и сохранения в ней.
final class PortDirs {
    private PortDirs() {}

    private static File portDir;
    private static String howFound = "";
    private static String problemText;

    // Каким путём была найдена папка игры.
    static synchronized String how() { return howFound; }

    // Кладёт в папку игры файл .nomedia, если его ещё нет, и сообщает, что вышло.
    static String nomedia(Context ctx) {
        File dir = port(ctx);
        if (dir == null) return "no folder";
        File flag = new File(dir, ".nomedia");
        if (flag.exists()) return "present";
        try {
            // createNewFile returns false when the file already exists. If it exists now, another
            // caller made it first, and that still counts as success.
            if (!flag.createNewFile() && !flag.exists()) return "could NOT be created";
        } catch (IOException e) {
            return "could NOT be created: " + e.getMessage();
        }
        // Просим медиатеку пересканировать папку; если не вышло — не страшно.
        try {
            // The whole folder is rescanned so the media library can drop pictures that .nomedia
            // now hides.
            MediaScannerConnection.scanFile(ctx, new String[]{dir.getAbsolutePath()}, null, null);
        } catch (Throwable ignored) {}
        return "created";
    }

    // Сколько картинок медиатека видит в папке игры (-1, если узнать нельзя).
    static int picturesListed(Context ctx) {
        // The RELATIVE_PATH column only exists from API 29, so older devices get -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1;
        try (Cursor c = ctx.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?",
                new String[]{"Android/media/" + ctx.getPackageName() + "/%"}, null)) {
            return c == null ? -1 : c.getCount();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    // Папка игры; сохранения лежат в ней.
    static synchronized File port(Context ctx) {
        // Only a found and created folder is cached. A failure is not cached, so each later call
        // tries again and rewrites problemText.
        if (portDir != null) return portDir;
        File dir = null;
        try {
            File[] media = ctx.getExternalMediaDirs();
            if (media != null && media.length > 0 && media[0] != null) {
                dir = media[0];
                howFound = "media";
            }
        } catch (Throwable ignored) {}
        if (dir == null) {
            // Иначе выводим путь к Android/media из пути к папке files.
            File f = ctx.getExternalFilesDir(null);
            // Example: ".../emulated/0/Android/data/<pkg>/files" becomes
            // ".../emulated/0/Android/media/<pkg>".
            String tail = "/Android/data/" + ctx.getPackageName() + "/files";
            if (f != null && f.getAbsolutePath().endsWith(tail)) {
                String path = f.getAbsolutePath();
                dir = new File(path.substring(0, path.length() - tail.length()) + "/Android/media/" + ctx.getPackageName());
                howFound = "media, worked out from the files folder";
            }
        }
        if (dir == null) {
            problemText = UserMods.t(
                        "Android не дал игре папку в Android/media "
                                + "(общее хранилище недоступно).",
                        "Android gave the game no folder in Android/media "
                                + "(the shared storage is not available)."
                );
            return null;
        }
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // mkdirs also returns false when the folder already exists, so the result is checked with
        // isDirectory instead.
        if (!dir.isDirectory()) {
            problemText = UserMods.t(
                        "Не удалось создать папку игры: ",
                        "The game's folder could not be created: "
                ) + dir;
            return null;
        }
        problemText = null;
        portDir = dir;
        return portDir;
    }

    /**
     * Null after a successful port call. Otherwise it holds the reason for the last failure.
     */
    static synchronized String problem() { return problemText; }

    // Папка сохранений внутри папки игры.
    static File saves(Context ctx) {
        File root = port(ctx);
        return root == null ? null : new File(root, "saves");
    }
}
