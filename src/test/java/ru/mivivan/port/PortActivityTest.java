/*
 * Starts PortActivity under Robolectric and checks what it sets going: its startup log, the
 * exit-reason report written to the game's media folder, the judging and counting of input
 * devices, and haptics from game events to the phone's vibrator. Shadow services are fed fake exit
 * records, one with a hand-built protobuf tombstone, along with fake input devices. TestPort
 * starts the activity and reads lines back from the log. Other tests call ExitReasons.Tombstone,
 * InputBook.judge and the routing, classing and mixing in Haptics directly.
 */
package ru.mivivan.port;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Запуск порта и то, что он запускает: причины завершений, учёт устройств ввода, вибрация.
@RunWith(RobolectricTestRunner.class)
public class PortActivityTest {
    private static final String PKG = "ru.mivivan.port";

    @Test
    public void start() {
        ShadowLog.stream = System.out; // README: the app started in its host, its log on the console
        PortActivity a = TestPort.start();
        assertTrue(TestPort.log("folder: ").endsWith("Android/media/" + PKG + " (media)"));
        assertTrue(TestPort.log("haptics: caps: ").contains("->"));
        assertTrue(TestPort.log("haptics: selftest: ").startsWith("haptics: selftest: ok"));
        assertTrue(TestPort.log("exit reasons: ").startsWith("exit reasons: the system keeps "));
        // Under the JVM the native bridge does not load; the start logs the UnsatisfiedLinkError
        // and carries on.
        assertTrue(TestPort.log("haptics: bridge missing").contains("UnsatisfiedLinkError"));
        assertTrue(a.status != null && a.getWindow().getDecorView().isShown());
        // Stops echoing, so later tests keep a quiet console.
        ShadowLog.stream = null;
    }

    private static void exit(long when, int reason, String description, byte[] trace) {
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        // The timestamp doubles as the pid so each record stays distinct, and status 11 shows up
        // again in the report text.
        ApplicationExitInfoBuilder b = ApplicationExitInfoBuilder.newBuilder().setProcessName(PKG).setPid((int) when)
                .setTimestamp(when).setReason(reason).setStatus(11).setDescription(description);
        // Only records given a trace carry one; the ANR and low-memory records here have none.
        if (trace != null) b.setTraceInputStream(new ByteArrayInputStream(trace));
        shadowOf(am).addApplicationExitInfo(b.build());
    }

    // protobuf: поле-число и поле-тело
    private static void field(ByteArrayOutputStream out, int num, long v) { varint(out, num << 3); varint(out, v); }
    /**
     * Length-delimited field: tag num << 3 | 2, then the body length as a varint, then the body.
     * The number form above uses wire type 0, tag num << 3.
     */
    private static void field(ByteArrayOutputStream out, int num, byte[] body) {
        varint(out, num << 3 | 2);
        varint(out, body.length);
        out.write(body, 0, body.length);
    }
    private static void field(ByteArrayOutputStream out, int num, String text) { field(out, num, text.getBytes(StandardCharsets.UTF_8)); }
    /**
     * Seven bits per byte, low bits first, with the high bit set while more bytes follow: 300
     * gives ac 02. The unsigned shift lets a negative value end after ten bytes.
     */
    private static void varint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7fL) != 0) { out.write((int) (v & 0x7f) | 0x80); v >>>= 7; }
        out.write((int) v);
    }

    /**
     * Nests signal, frame, thread, thread entry and memory map messages into one tombstone. Its
     * values reappear in the assertions: signal 11 SIGSEGV, code 1 SEGV_MAPERR, fault address
     * 0x7000001234, pid and tid 7, thread 7 "main", a frame at relative pc 0x1234, shown as 4660,
     * in game_update, and a map from 0x7000000000 to 0x7000100000.
     */
    static byte[] tombstone() {
        ByteArrayOutputStream signal = new ByteArrayOutputStream();
        field(signal, 1, 11);
        field(signal, 2, "SIGSEGV");
        field(signal, 3, 1);
        field(signal, 4, "SEGV_MAPERR");
        field(signal, 8, 1);
        field(signal, 9, 0x7000001234L);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        field(frame, 1, 0x1234);
        field(frame, 2, 0x7000001234L);
        field(frame, 4, "libgame.so");
        field(frame, 5, 0x1234);
        field(frame, 6, "game_update");
        ByteArrayOutputStream thread = new ByteArrayOutputStream();
        field(thread, 1, 7);
        field(thread, 2, "main");
        field(thread, 4, frame.toByteArray());
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        field(entry, 1, 7);
        field(entry, 2, thread.toByteArray());
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        field(map, 1, 0x7000000000L);
        field(map, 2, 0x7000100000L);
        field(map, 4, 1);
        field(map, 6, 1);
        field(map, 7, "/data/app/libgame.so");
        ByteArrayOutputStream top = new ByteArrayOutputStream();
        field(top, 4, "build/fingerprint");
        field(top, 5, 7);
        field(top, 6, 7);
        field(top, 10, signal.toByteArray());
        field(top, 16, entry.toByteArray());
        field(top, 17, map.toByteArray());
        // The map comes last, so cutting bytes off the end damages it before the header and the
        // signal.
        return top.toByteArray();
    }

    /**
     * Runs the recorder again as a fresh start would, after TestPort.forget and with an empty log.
     * It waits for the run to finish and for the given log line, then returns what the file holds.
     */
    private static String record(String wait) throws Exception {
        TestPort.forget();
        ShadowLog.clear();
        ExitReasons.record(RuntimeEnvironment.getApplication(), PortActivity::say);
        TestPort.exitReasonsDone();
        TestPort.log(wait);
        return new String(MediaFs.read(new File(PortDirs.port(RuntimeEnvironment.getApplication()), ExitReasons.FILE)), StandardCharsets.UTF_8);
    }

    @Test
    public void exitReasonsGoToTheGamesFolder() throws Exception {
        byte[] tomb = tombstone();
        exit(1000, ApplicationExitInfo.REASON_CRASH_NATIVE, "native crash", tomb);
        // The same tombstone without its last 30 bytes.
        exit(2000, ApplicationExitInfo.REASON_CRASH_NATIVE, "damaged", Arrays.copyOf(tomb, tomb.length - 30));
        exit(3000, ApplicationExitInfo.REASON_ANR, "input dispatching timed out", null);
        TestPort.start();
        // Waits for the report before reading it.
        TestPort.log("exit reasons: last-exit.txt written");
        File dir = PortDirs.port(RuntimeEnvironment.getApplication());
        String text = new String(MediaFs.read(new File(dir, ExitReasons.FILE)), StandardCharsets.UTF_8);
        // The ANR entry carries its status and quoted description, and native crashes name their
        // signal.
        assertTrue(text, text.contains(": ANR, status 11") && text.contains("\"input dispatching timed out\""));
        assertTrue(text, text.contains("CRASH_NATIVE, SIGSEGV (11)"));
        assertTrue(text, text.contains("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault address 0x7000001234"));
        assertTrue(text, text.contains("crashing thread 7 \"main\""));
        // pc and rel print as 16 and 8 hex digits, and the offset in the library in decimal:
        // 0x1234 = 4660.
        assertTrue(text, text.contains("#00 pc 0000007000001234 rel 00001234  game_update (libgame.so+4660)"));
        assertTrue(text, text.contains("= 0000007000000000 + 1234 in 0000007000000000-0000007000100000 r-x off 0  /data/app/libgame.so"));
        // the damaged one: what could be read, no failure
        assertTrue(text, text.contains("tombstone build/fingerprint, pid 7, tid 7\nsignal 11"));
        assertFalse(text, text.contains("could not be read"));

        // With no new exits the text is the same and no old copy appears, so an unchanged report
        // is not rotated.
        assertEquals(text, record("exit reasons: the system keeps 3"));
        assertFalse(new File(dir, ExitReasons.OLD).exists());

        exit(4000, ApplicationExitInfo.REASON_LOW_MEMORY, "low memory", null);
        String newer = record("exit reasons: last-exit.txt written");
        // The new report holds only the exit recorded since the last one, so the ANR is gone.
        assertTrue(newer, newer.contains("LOW_MEMORY") && !newer.contains("ANR"));
        // The previous report moves to the OLD file.
        assertEquals(text, new String(MediaFs.read(new File(dir, ExitReasons.OLD)), StandardCharsets.UTF_8));
    }

    @Test
    public void damagedTombstoneGivesAPartialResult() {
        byte[] tomb = tombstone();
        // Every prefix of the tombstone decodes without throwing, either to what could be read or
        // to a note that it was not decoded.
        for (int cut = 1; cut < tomb.length; cut++) {
            String text = ExitReasons.Tombstone.decode(Arrays.copyOf(tomb, cut), 4096);
            assertTrue(text, text.startsWith("tombstone") || text.startsWith("(not decoded"));
        }
        // Byte 0 is the tag of the first field, so byte 1 is its length.
        tomb[1] = (byte) 0xff;   // a length past the end
        assertTrue(ExitReasons.Tombstone.decode(tomb, 4096).startsWith("(not decoded as a tombstone"));
    }

    @Test
    public void inputDevicesAreJudgedCountedAndForgotten() {
        PortActivity a = TestPort.start();
        TestPort.pad(5, "Test pad", 0x045e, 0x02ea, TestPort.XBOX_AXES, TestPort.XBOX_KEYS);
        a.devices.onInputDeviceAdded(5);
        String passport = TestPort.log("input: + id 5 ");
        // The passport gives the verdict, PAD, along with the stick axes found.
        assertTrue(passport, passport.contains("-> PAD (pad source yes, stick axes X,Y,Z,RZ"));
        assertTrue(passport, passport.contains("layout db \"Xbox-style pad\" (SDL, exact) guid 050000005e040000ea020000ff7f3f00"));
        a.dispatchKeyEvent(TestPort.key(5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        a.dispatchKeyEvent(TestPort.key(5, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        a.dispatchKeyEvent(TestPort.key(5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        a.devices.onInputDeviceRemoved(5);
        // Three events were sent, two of them key downs, and the count reads 2.
        assertTrue(TestPort.log("input: counters id 5 ").startsWith("input: counters id 5 pad keys 2 repeats 0 fallback 0 mismatched 0"));
        assertEquals("input: - id 5 (pad, removed)", TestPort.log("input: - id 5"));
    }

    private static InputBook.Facts facts(int sources, int keyboard, boolean virtual, boolean[] named, boolean stick) {
        // A stick adds joystick axes X and Y over -1 to 1; named marks which InputBook.PAD_BUTTONS
        // the device has.
        int[] axes = stick ? new int[]{MotionEvent.AXIS_X, MotionEvent.AXIS_Y} : new int[0];
        int[] src = stick ? new int[]{InputDevice.SOURCE_JOYSTICK, InputDevice.SOURCE_JOYSTICK} : new int[0];
        float[] min = stick ? new float[]{-1, -1} : new float[0], max = stick ? new float[]{1, 1} : new float[0];
        return new InputBook.Facts("dev", 0x1234, 0x5678, sources, keyboard, virtual, axes, src, min, max, named, 0);
    }

    @Test
    public void judgeGivesEachClass() {
        boolean[] none = new boolean[InputBook.PAD_BUTTONS.length], ab = none.clone();
        // ab marks the first two pad buttons.
        ab[0] = ab[1] = true;
        int pad = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
        int alpha = InputDevice.KEYBOARD_TYPE_ALPHABETIC, noKeys = InputDevice.KEYBOARD_TYPE_NONE;
        // Virtual wins over an alphabetic keyboard.
        assertEquals(InputBook.VIRTUAL, InputBook.judge(facts(InputDevice.SOURCE_KEYBOARD, alpha, true, none, false)).kind);
        assertEquals(InputBook.SCREEN, InputBook.judge(facts(InputDevice.SOURCE_TOUCHSCREEN, noKeys, false, none, false)).kind);
        // A mouse stays a POINTER even with pad buttons.
        assertEquals(InputBook.POINTER, InputBook.judge(facts(InputDevice.SOURCE_MOUSE, noKeys, false, ab, false)).kind);
        // Pad sources with an alphabetic keyboard give HYBRID, and padKeys says whether pad
        // buttons are among its keys.
        InputBook.Verdict split = InputBook.judge(facts(pad | InputDevice.SOURCE_KEYBOARD, alpha, false, ab, true));
        assertEquals(InputBook.HYBRID, split.kind);
        assertTrue(split.padKeys);
        InputBook.Verdict stickOnly = InputBook.judge(facts(pad | InputDevice.SOURCE_KEYBOARD, alpha, false, none, true));
        assertEquals(InputBook.HYBRID, stickOnly.kind);
        assertFalse(stickOnly.padKeys);
        assertEquals(InputBook.PAD, InputBook.judge(facts(pad, noKeys, false, ab, false)).kind);
        assertEquals(InputBook.KEYBOARD, InputBook.judge(facts(InputDevice.SOURCE_KEYBOARD, alpha, false, ab, false)).kind);
        // A keyboard source with no keyboard type and no pad buttons is SYSTEM.
        assertEquals(InputBook.SYSTEM, InputBook.judge(facts(InputDevice.SOURCE_KEYBOARD, noKeys, false, none, false)).kind);
    }

    @Test
    public void hybridKeysSplitBetweenPadAndKeyboard() {
        PortActivity a = TestPort.start();
        // A real InputDevice goes through the shadow input manager, so the activity reads the
        // device itself rather than through TestPort.pad.
        InputDevice d = InputDeviceBuilder.newBuilder().setId(9).setName("Pad keyboard").setVendorId(0x1234).setProductId(0x9)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_KEYBOARD)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
        InputManager im = a.getSystemService(InputManager.class);
        shadowOf(im).addInputDevice(d);
        // Only A and B are declared present.
        shadowOf(im).addInputDeviceKeys(9, new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B});
        a.devices.onInputDeviceAdded(9);
        assertTrue(TestPort.log("input: + id 9 ").contains("-> HYBRID"));
        assertEquals(InputBook.PAD, a.book.kindOfEvent(TestPort.key(9, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        // D-pad keys count as pad keys even though the device lists none, while Q goes to the
        // keyboard.
        assertEquals(InputBook.PAD, a.book.kindOfEvent(TestPort.key(9, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals(InputBook.KEYBOARD, a.book.kindOfEvent(TestPort.key(9, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q)));
    }

    private static void idleHaptics() {
        // Runs the main looper, then the looper of the "haptics" HandlerThread, since posted work
        // for the vibrator may wait in either one.
        ShadowLooper.idleMainLooper();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("haptics")) {
            Looper l = ((android.os.HandlerThread) t).getLooper();
            shadowOf(l).idle();
        }
    }

    @Test
    public void gameFeelingsShakeThePhone() {
        TestPort.storage();
        // Keeping the controller lets the test pause the activity later.
        ActivityController<PortActivity> run = Robolectric.buildActivity(PortActivity.class).setup();
        PortActivity a = run.get();
        TestPort.log("haptics: caps: ");
        Vibrator phone = a.getSystemService(Vibrator.class);
        // A hurt event aimed at the screen goes to the phone's vibrator.
        a.haptics.fromGame(Haptics.TARGET_SCREEN, -1, Haptics.SRC_HURT, 1f, 0.5f, 0x10, 0, 1);
        idleHaptics();
        assertTrue(shadowOf(phone).isVibrating());
        // Level 0 cancels the vibration under way.
        a.haptics.fromLayer(Haptics.CTL_LEVEL, 0);
        idleHaptics();
        assertTrue(shadowOf(phone).isCancelled());
        // The clock moves on a second before the same event is sent again, and at level 0 that
        // event no longer vibrates.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        a.haptics.fromGame(Haptics.TARGET_SCREEN, -1, Haptics.SRC_HURT, 1f, 0.5f, 0x10, 0, 1);
        idleHaptics();
        assertFalse(shadowOf(phone).isVibrating());

        a.haptics.fromLayer(Haptics.CTL_LEVEL, 7);
        // Even at level 7, a paused activity does not vibrate.
        run.pause();
        a.haptics.fromGame(Haptics.TARGET_SCREEN, -1, Haptics.SRC_HURT, 1f, 0.5f, 0x10, 0, 1);
        idleHaptics();
        assertFalse(shadowOf(phone).isVibrating());
    }

    @Test
    public void feelingsAreRoutedAndClassed() {
        // Screen events go to the phone and keyboard events nowhere; a pad index with tier none
        // falls back to the phone only under coop(1).
        assertEquals(Haptics.TO_PHONE, Haptics.routeOf(Haptics.TARGET_SCREEN, -1, Haptics.TIER_NONE, true));
        assertEquals(Haptics.TO_PAD, Haptics.routeOf(1, 12, Haptics.TIER_WAVEFORM, true));
        assertEquals(Haptics.TO_PHONE, Haptics.routeOf(0, 12, Haptics.TIER_NONE, Haptics.coop(1)));
        assertEquals(Haptics.TO_NONE, Haptics.routeOf(0, 12, Haptics.TIER_NONE, Haptics.coop(2)));
        assertEquals(Haptics.TO_NONE, Haptics.routeOf(Haptics.TARGET_KEYBOARD, -1, Haptics.TIER_NONE, true));
        // A shake is a TAP up to 4/60, an IMPACT from 5/60 through 15/60 and a QUAKE from 16/60;
        // hurt and curse have classes of their own.
        assertEquals(Haptics.TAP, Haptics.classOf(Haptics.SRC_SHAKE, 4 / 60f));
        assertEquals(Haptics.IMPACT, Haptics.classOf(Haptics.SRC_SHAKE, 5 / 60f));
        assertEquals(Haptics.IMPACT, Haptics.classOf(Haptics.SRC_SHAKE, 15 / 60f));
        assertEquals(Haptics.QUAKE, Haptics.classOf(Haptics.SRC_SHAKE, 16 / 60f));
        assertEquals(Haptics.HURT, Haptics.classOf(Haptics.SRC_HURT, 1f));
        assertEquals(Haptics.CURSE, Haptics.classOf(Haptics.SRC_CURSE, 0f));
    }

    @Test
    public void mixerOutcomes() {
        java.util.List<String> played = new java.util.ArrayList<>();
        // The Out records each call as its time and what it was, so the order of plays, cancels
        // and wakes can be checked.
        Haptics.Mixer mixer = new Haptics.Mixer(new Haptics.Out() {
            @Override public void play(Haptics.Channel c, Haptics.Plan plan, long now) { played.add(now + " " + plan.what); }
            @Override public void cancel(Haptics.Channel c, long at) { played.add(at + " cancel"); }
            @Override public void wake(Haptics.Channel c, long at) { played.add(at + " wake"); }
        });
        Haptics.Channel phone = new Haptics.Channel("phone", new Haptics.Render(Haptics.TIER_WAVEFORM, false, null));
        // The first quake plays at 1000; the same quake 20 later is a dup.
        assertEquals("new", mixer.event(phone, Haptics.make(Haptics.QUAKE, 1f, 1f), 1000));
        assertEquals("dup", mixer.event(phone, Haptics.make(Haptics.QUAKE, 1f, 1f), 1020));
        // A shorter impact is covered by the running quake, and a tap is absorbed.
        assertEquals("covered", mixer.event(phone, Haptics.make(Haptics.IMPACT, 1f, 5 / 60f), 1030));
        assertEquals("absorbed", mixer.event(phone, Haptics.make(Haptics.TAP, 1f, 1 / 60f), 1030));
        // A hurt event at 1035 is held, and only a wake at 1040 is scheduled, so there are two
        // entries so far.
        assertEquals("coalesce", mixer.event(phone, Haptics.make(Haptics.HURT, 1f, 1f), 1035));
        assertEquals(2, played.size());
        assertTrue(played.get(1), played.get(1).equals("1040 wake"));
        // Flushing at 1040 plays the held event.
        mixer.flush(phone, 1040);
        assertEquals(3, played.size());
        assertTrue(played.get(2), played.get(2).startsWith("1040 "));
    }
}
