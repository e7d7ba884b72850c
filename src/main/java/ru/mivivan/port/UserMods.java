package ru.mivivan.port;

import android.util.Log;

import java.util.Locale;

// Общие мелочи для пользователя: язык текстов, отчётная сборка, журнал, причины ошибок.
final class UserMods {
    private UserMods() {}

    // Русский текст, если язык устройства русский, иначе английский.
    static String t(String ru, String en) {
        return "ru".equals(Locale.getDefault().getLanguage()) ? ru : en;
    }

    // Отчётная сборка: mvn -Dreport=true, во время работы не включается.
    static boolean reporting() { return BuildConfig.REPORT; }

    static void report(String tag, String line) { Log.i(tag, line); }

    // Короткая причина: текст исключения, а без него имя его класса.
    static String reasonOf(Throwable e) {
        String m = e.getMessage();
        return m != null && !m.isEmpty() ? m : e.getClass().getSimpleName();
    }
}
