package ru.mivivan.port;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;

// Общее для тестов: общее хранилище как на устройстве и сброс запомненного прошлым тестом.
final class TestPort {
    private TestPort() {}

    // Общее хранилище есть, каждый раз новое; папка игры ищется заново.
    static void storage() {
        forget();
        ShadowEnvironment.reset();
        ShadowEnvironment.addExternalDir("emulated" + System.nanoTime());
    }

    // Приложение запущено, как с иконки: общее хранилище есть, активность создана и видна.
    static PortActivity start() {
        storage();
        PortActivity a = Robolectric.buildActivity(PortActivity.class).setup().get();
        exitReasonsDone();
        return a;
    }

    // Причины завершений пишутся в своём потоке: тест ждёт его конца, чтобы тот не писал в папку следующего.
    static void exitReasonsDone() {
        try {
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("exit reasons")) t.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // Ждёт строку журнала порта, начинающуюся с prefix (её пишут потоки порта).
    static String log(String prefix) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PortActivity.TAG))
                if (item.msg.startsWith(prefix)) return item.msg;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("no log line " + prefix);
    }

    // Статические поля живут между тестами в одной песочнице Robolectric.
    static void forget() {
        set(PortDirs.class, "portDir", null);
        try {
            Field f = ExitReasons.class.getDeclaredField("DONE");
            f.setAccessible(true);
            ((java.util.concurrent.atomic.AtomicBoolean) f.get(null)).set(false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
