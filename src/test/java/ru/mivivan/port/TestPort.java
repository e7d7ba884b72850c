package ru.mivivan.port;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

// Общее для тестов: общее хранилище как на устройстве и сброс запомненного прошлым тестом.
final class TestPort {
    private TestPort() {}

    // Общее хранилище есть; папка игры ищется заново.
    static void storage() {
        forget();
        ShadowEnvironment.addExternalDir("emulated");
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
