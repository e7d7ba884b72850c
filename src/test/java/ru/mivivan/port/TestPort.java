/*
 * Shared helpers for the Robolectric tests: they set up fresh shared storage, start PortActivity,
 * wait for the port's threads and screen, build fake gamepads and their events, and answer the
 * system file picker. Port statics survive between tests in one sandbox, so storage() and start()
 * first call forget(), which uses reflection to clear the cached folder and the exit-reasons flag.
 * The waits poll the main looper up to 500 times with 10 ms sleeps, about five seconds, and fail
 * with an AssertionError naming what was expected.
 */
package ru.mivivan.port;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;
import java.lang.reflect.Field;

// Общее для тестов: общее хранилище как на устройстве и сброс запомненного прошлым тестом.
final class TestPort {
    private TestPort() {}

    // Общее хранилище есть, каждый раз новое; папка игры ищется заново.
    static void storage() {
        forget();
        ShadowEnvironment.reset();
        // The name is unique to this call, so each test gets an empty storage directory.
        ShadowEnvironment.addExternalDir("emulated" + System.nanoTime());
    }

    // Приложение запущено, как с иконки: общее хранилище есть, активность создана и видна.
    static PortActivity start() {
        storage();
        // setup() takes the activity through creation to a resumed, visible state, so its views
        // exist.
        PortActivity a = Robolectric.buildActivity(PortActivity.class).setup().get();
        exitReasonsDone();
        return a;
    }

    // Причины завершений пишутся в своём потоке: тест ждёт его конца, чтобы тот не писал в папку следующего.
    static void exitReasonsDone() {
        try {
            // Every live thread with exactly that name is joined; if none is running, the method
            // returns at once.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("exit reasons")) t.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // Ждёт строку журнала порта, начинающуюся с prefix (её пишут потоки порта).
    static String log(String prefix) {
        for (int i = 0; i < 500; i++) {
            // Idling the main looper lets posted work run, including any that writes log lines.
            ShadowLooper.idleMainLooper();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PortActivity.TAG))
                if (item.msg.startsWith(prefix)) return item.msg;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("no log line " + prefix);
    }

    /**
     * Eight axes, covering the sticks, triggers and hat, for a full pad built with pad().
     */
    static final int[] XBOX_AXES = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};
    /**
     * Eleven buttons to report as present on such a pad.
     */
    static final int[] XBOX_KEYS = {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_MODE};

    // Пад, подключённый к устройству: оси -1..1 (курки 0..1), кнопки keys.
    static InputDevice pad(int id, String name, int vendor, int product, int[] axes, int[] keys) {
        InputDeviceBuilder b = InputDeviceBuilder.newBuilder().setId(id).setName(name).setVendorId(vendor)
                .setProductId(product).setDescriptor("pad" + id).setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        for (int axis : axes) {
            boolean trigger = axis == MotionEvent.AXIS_LTRIGGER || axis == MotionEvent.AXIS_RTRIGGER;
            boolean hat = axis == MotionEvent.AXIS_HAT_X || axis == MotionEvent.AXIS_HAT_Y;
            // The arguments are axis, source, min, max, flat, fuzz and resolution: triggers range
            // 0..1, the rest -1..1, and only stick axes get a flat zone of 0.1.
            b.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, trigger ? 0 : -1, 1, trigger || hat ? 0 : 0.1f, 0, 0);
        }
        InputDevice d = b.build();
        InputManager im = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        shadowOf(im).addInputDevice(d);
        // These keys are what the input manager reports when asked which keys device id has.
        shadowOf(im).addInputDeviceKeys(id, keys);
        return d;
    }

    static KeyEvent key(int id, int action, int code) {
        long now = SystemClock.uptimeMillis();
        // id fills the device id slot, while repeat, meta state, scan code and flags are 0.
        return new KeyEvent(now, now, action, code, 0, 0, id, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    // Движение пада: пары ось, значение.
    static MotionEvent motion(int id, float... axisValue) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Even slots hold axis codes cast to int and odd slots their values; an odd number of
        // arguments throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < axisValue.length; i += 2) coords[0].setAxisValue((int) axisValue[i], axisValue[i + 1]);
        long now = SystemClock.uptimeMillis();
        // This builds a single-pointer ACTION_MOVE from device id with a joystick source.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, id, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
    }

    // Нажимает кнопку экрана порта с таким текстом.
    static void click(PortActivity a, String text) {
        // Buttons are searched only among the status view's siblings, by exact text; nested views
        // are not searched.
        android.view.ViewGroup screen = (android.view.ViewGroup) a.status.getParent();
        for (int i = 0; i < screen.getChildCount(); i++)
            if (screen.getChildAt(i) instanceof android.widget.Button b && b.getText().toString().equals(text)) {
                b.performClick();
                return;
            }
        throw new AssertionError("no button " + text);
    }

    // Отвечает на выбор файла системой: выбран file.
    static android.content.Intent answer(PortActivity a, File file) {
        // Idling first lets a picker launch that was posted be recorded before it is taken.
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        return asked.intent;
    }

    // Ждёт, пока на экране не появится текст, начинающийся с prefix.
    static String status(PortActivity a, String prefix) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            String text = a.status.getText().toString();
            if (text.startsWith(prefix)) return text;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("the screen shows " + a.status.getText() + ", not " + prefix);
    }

    // Статические поля живут между тестами в одной песочнице Robolectric.
    static void forget() {
        set(PortDirs.class, "portDir", null);
        try {
            // DONE is an AtomicBoolean, so it is reset in place rather than replaced.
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
            // A null target works because the field is static.
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a renamed field, fail the test at once.
            throw new AssertionError(e);
        }
    }
}
