/*
 * Checks that without shared storage PortDirs finds neither the port folder nor the saves folder,
 * and that problem() explains why in the current default locale, first Russian and then English.
 */
package ru.mivivan.port;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

// Без общего хранилища папки нет, и пользователь узнаёт почему на своём языке.
@RunWith(RobolectricTestRunner.class)
public class PortDirsTest {
    /**
     * This is captured when the test instance is made, so back() can restore it after the test
     * changes the locale.
     */
    private final Locale was = Locale.getDefault();

    @After
    public void back() { Locale.setDefault(was); }

    @Test
    public void noSharedStorageTellsWhyInTheUsersLanguage() {
        // storage() is not called here, so the cached folder is cleared and no storage directory
        // is added.
        TestPort.forget();
        Locale.setDefault(new Locale("ru"));
        assertNull(PortDirs.port(RuntimeEnvironment.getApplication()));
        assertEquals("Android не дал игре папку в Android/media (общее хранилище недоступно).", PortDirs.problem());
        Locale.setDefault(Locale.ENGLISH);
        assertNull(PortDirs.saves(RuntimeEnvironment.getApplication()));
        assertEquals("Android gave the game no folder in Android/media (the shared storage is not available).", PortDirs.problem());
    }
}
