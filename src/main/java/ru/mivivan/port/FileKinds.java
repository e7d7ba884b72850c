/*
 * Sorts file paths into a fixed table of kinds by their lowercase extension. Each kind carries a
 * display name in two languages, an on-by-default flag and a subset of extensions counted as
 * stored. Callers address a kind by its position in ALL, which is what of() returns and name() and
 * on() accept.
 */
package ru.mivivan.port;

import java.util.Locale;

/**
 * Виды загружаемых файлов (по расширению).
 */
final class FileKinds {

    static final class Kind {
        final String ru;
        final String en;
        /** расширения (без точки, в нижнем регистре) файлов этого вида */
        final String[] exts;
        /** по умолчанию вкл */
        final boolean on;
        /** расширения этого вида, которые считаются хранимыми */
        final String[] stored;

        Kind(String ru, String en, String[] exts, boolean on, String[] stored) {
            this.ru = ru;
            this.en = en;
            this.exts = exts;
            this.on = on;
            this.stored = stored;
        }
    }

    /**
     * Position in this array is the kind index, so reordering changes every index. If an extension
     * appeared in two kinds, of() would pick the first.
     */
    static final Kind[] ALL = {
            new Kind("Графика (png, anm2)", "Graphics (png, anm2)",
                    new String[]{"png", "anm2"}, true, new String[]{"png"}),
            new Kind("Звуки (wav)", "Sounds (wav)",
                    new String[]{"wav"}, true, new String[0]),
            new Kind("Музыка (ogg)", "Music (ogg)",
                    new String[]{"ogg"}, true, new String[]{"ogg"}),
            new Kind("Данные, тексты и шрифты (xml, stb, sta, fnt)",
                    "Data, texts and fonts (xml, stb, sta, fnt)",
                    new String[]{"xml", "stb", "sta", "fnt"}, true, new String[0]),
            new Kind("Видео (ogv, srt)", "Video (ogv, srt)",
                    new String[]{"ogv", "srt"}, true, new String[]{"ogv"}),
            new Kind("Шейдеры (fs, vs) — для знающих",
                    "Shaders (fs, vs) - for those who know them",
                    new String[]{"fs", "vs"}, false, new String[]{}),
    };

    private FileKinds() {
    }

    static int count() {
        return ALL.length;
    }

    /**
     * i must lie in 0..count()-1; passing the -1 from of() throws ArrayIndexOutOfBoundsException.
     */
    static String name(int i) {
        return UserMods.t(ALL[i].ru, ALL[i].en);
    }

    static String[] names() {
        String[] n = new String[ALL.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = name(i);
        }
        return n;
    }

    static boolean on(int i) {
        return ALL[i].on;
    }

    /** вид по имени файла, -1 - неизвестный */
    static int of(String relativePath) {
        String ext = ext(relativePath);
        for (int i = 0; i < ALL.length; i++) {
            for (String e : ALL[i].exts) {
                if (e.equals(ext)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** расширение файла входит в хранимые для его вида? */
    static boolean stored(String relativePath) {
        // Only extensions of a known kind are checked. For example, "a.PNG" gives kind 0 and is
        // stored, while "a.anm2" gives kind 0 but is not in its stored list, so it returns false.
        int kind = of(relativePath);
        if (kind < 0) {
            return false;
        }
        String ext = ext(relativePath);
        for (String e : ALL[kind].stored) {
            if (e.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    /** расширение в нижнем регистре, без точки ("" - если нет) */
    static String ext(String relativePath) {
        int dot = relativePath.lastIndexOf('.');
        int slash = relativePath.lastIndexOf('/');
        // This also covers a missing dot: for "file", dot and slash are both -1. A dot that only
        // appears in a directory name, as in "d.v/file", gives "". Only '/' counts as a separator.
        if (dot <= slash) {
            return "";
        }
        // "a." yields an empty extension. Locale.ROOT keeps lowercasing independent of the default
        // locale.
        return relativePath.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
