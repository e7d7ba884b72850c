package ru.mivivan.port;

import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseLongArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;
import java.util.Locale;

/**
 * Keeps the attached input devices and classifies them into the roles the port
 * must tell apart:
 *
 *   {@link #VIRTUAL}    the device reports itself as virtual.
 *   {@link #SCREEN}     touchscreen.
 *   {@link #POINTER}    mouse, relative mouse or touchpad without pad evidence.
 *   {@link #PAD}        pad-class source (gamepad or joystick) with a stick axis, pad
 *                       buttons or a vendor:product known to SDL.
 *   {@link #KEYBOARD}   alphabetic keyboard without pad evidence.
 *   {@link #SYSTEM}     everything else.
 *   {@link #HYBRID}     a pad that is also an alphabetic keyboard: its keys are split
 *                       between the pad and the keyboard by {@link #hybridKey}.
 *
 * A device is judged by its characteristics before any of its events arrive: see
 * {@link #judge}. The book also keeps per-device event counters and reports them
 * through {@link Say}.
 */
final class InputBook {

    /** Classes. {@link #NONE} is the inconclusive one: a device that is not known. */
    static final int NONE = 0, VIRTUAL = 1, SCREEN = 2, POINTER = 3, PAD = 4,
            KEYBOARD = 5, SYSTEM = 6, HYBRID = 7;

    /** Class names for the input tells. */
    private static final String[] NAMES = {"none", "virtual", "screen", "pointer",
            "pad", "keyboard", "system", "hybrid"};

    /** Gamepad "named" buttons (numbered joystick buttons apart). */
    static final int[] PAD_BUTTONS = {
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2,
            KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR};

    /** Names of {@link #PAD_BUTTONS} for the tells. */
    private static final String[] PAD_BUTTON_NAMES = {"A", "B", "X", "Y",
            "L1", "R1", "L2", "R2", "L3", "R3"};

    /** Axes that make a stick when a joystick source spans them from negative to positive. */
    static final int[] STICK_AXES = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
            MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_RX,
            MotionEvent.AXIS_RY, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};

    interface Say { void say(String line); }

    /** Characteristics of a device, as {@link #judge} reads them. */
    static final class Facts {
        final String name;
        final int vendor, product, sources, keyboardType;
        final boolean virtual;
        final int[] axis, axisSource;
        final float[] min, max;
        /**
         * Whether the device has each of {@link #PAD_BUTTONS}; all false when the
         * device refused to answer.
         */
        final boolean[] named;
        /** How many of KEYCODE_BUTTON_1..16 the device has. */
        final int numbered;

        Facts(String name, int vendor, int product, int sources, int keyboardType,
              boolean virtual, int[] axis, int[] axisSource, float[] min, float[] max,
              boolean[] named, int numbered) {
            this.name = name != null ? name : "";
            // Ids are kept to their low 16 bits to compare with SDL's vendor:product. For example,
            // -1 becomes 0xFFFF (65535).
            this.vendor = vendor & 0xFFFF;
            this.product = product & 0xFFFF;
            this.sources = sources;
            this.keyboardType = keyboardType;
            this.virtual = virtual;
            this.axis = axis;
            this.axisSource = axisSource;
            this.min = min;
            this.max = max;
            this.named = named;
            this.numbered = numbered;
        }

        /**
         * Pad buttons: two named ones, or four numbered ones on a device that is
         * not an alphabetic keyboard.
         */
        boolean padButtons() {
            boolean alphaKeyboard = (keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC);
            // Numbered buttons are ignored on an alphabetic keyboard. For example, a typing
            // keyboard that reports 6 numbered buttons and no named ones has no pad buttons, while
            // any device with A and B has them.
            return namedCount() >= 2
                    || (!alphaKeyboard && numbered >= 4);
        }

        /** Reads the characteristics of a device. */
        static Facts of(InputDevice d) {
            List<InputDevice.MotionRange> r = d.getMotionRanges();
            int[] axis = new int[r.size()];
            int[] src = new int[r.size()];
            float[] min = new float[r.size()], max = new float[r.size()];
            for (int i = 0; i < r.size(); i++) {
                InputDevice.MotionRange m = r.get(i);
                axis[i] = m.getAxis();
                src[i] = m.getSource();
                min[i] = m.getMin();
                max[i] = m.getMax();
            }
            /* A device that refuses to answer hasKeys counts as having no pad buttons. */
            boolean[] named;
            int numbered = 0;
            try {
                named = d.hasKeys(PAD_BUTTONS);
                // Probes KEYCODE_BUTTON_1 through KEYCODE_BUTTON_16, which are consecutive key
                // codes.
                int[] probe = new int[16];
                for (int i = 0; i < probe.length; i++)
                    probe[i] = KeyEvent.KEYCODE_BUTTON_1 + i;
                for (boolean held : d.hasKeys(probe))
                    if (held) numbered++;
            } catch (RuntimeException rejected) {
                // Both counts are reset, so a partial answer from the first hasKeys call is never
                // mixed with a failure in the second.
                named = new boolean[PAD_BUTTONS.length];
                numbered = 0;
            }
            return new Facts(d.getName(), d.getVendorId(), d.getProductId(),
                    d.getSources(), d.getKeyboardType(), d.isVirtual(),
                    axis, src, min, max, named, numbered);
        }

        /** How many of {@link #PAD_BUTTONS} the device has. */
        int namedCount() {
            int n = 0;
            if (named != null)
                for (boolean held : named)
                    if (held) n++;
            return n;
        }

        /** Example: "A,B,X,Y,L1,R1,L2,R2,L3" or "-". */
        String namedList() {
            StringBuilder s = new StringBuilder();
            // The loop stops at the shorter of the two arrays, and a null array yields "-".
            for (int i = 0; named != null && i < named.length && i < PAD_BUTTON_NAMES.length; i++)
                if (named[i]) s.append(s.length() > 0 ? "," : "").append(PAD_BUTTON_NAMES[i]);
            return s.length() > 0 ? s.toString() : "-";
        }

        /** Stick axes of the joystick source, comma-separated: "X,Y,Z,RZ" or "". */
        String stickAxes() {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < axis.length; i++)
                for (int stick : STICK_AXES)
                    if (stick == axis[i] && full(axisSource[i], InputDevice.SOURCE_JOYSTICK)
                            && min[i] < 0f && max[i] > 0f) {
                        s.append(s.length() > 0 ? "," : "").append(axisName(axis[i]));
                        // Each motion range adds its axis name at most once.
                        break;
                    }
            return s.toString();
        }
    }

    static final class Verdict {
        final int kind;
        final boolean padKeys;
        final String why;
        Verdict(int k, boolean pad, String why) { kind = k; padKeys = pad; this.why = why; }
    }

    /** Verdict of a device and its event counters since the last report. */
    private static final class Entry {
        int kind;
        String name = "";
        int fingers, mice, styli, palms, pointerButtons, mouseBack;
        /** Only known from API 29 on; assumed external before. */
        boolean external = true;
        int keys, repeats, fallback, mismatched, axes, hat;
        /** For a hybrid: whether its pad keys go to the pad. */
        boolean padKeys;
    }

    private final Say say;
    private final SparseArray<Entry> book = new SparseArray<>();
    /** Devices not found lately: not looked up again until the given uptime. */
    private final SparseLongArray unknownUntil = new SparseLongArray();
    /** Uptime of the last counters report. */
    private long countersTold;

    InputBook(Say say) { this.say = say; }

    /** Axis name for the tells. */
    private static String axisName(int axis) {
        switch (axis) {
            case MotionEvent.AXIS_X: return "X";
            case MotionEvent.AXIS_Y: return "Y";
            case MotionEvent.AXIS_Z: return "Z";
            case MotionEvent.AXIS_RX: return "RX";
            case MotionEvent.AXIS_RY: return "RY";
            case MotionEvent.AXIS_RZ: return "RZ";
            case MotionEvent.AXIS_HAT_X: return "HX";
            case MotionEvent.AXIS_HAT_Y: return "HY";
            case MotionEvent.AXIS_LTRIGGER: return "LT";
            case MotionEvent.AXIS_RTRIGGER: return "RT";
            case MotionEvent.AXIS_PRESSURE: return "PRESSURE";
            case MotionEvent.AXIS_SIZE: return "SIZE";
            case MotionEvent.AXIS_WHEEL: return "WHEEL";
            case MotionEvent.AXIS_GAS: return "GAS";
            case MotionEvent.AXIS_BRAKE: return "BRAKE";
            case MotionEvent.AXIS_GENERIC_1: return "GEN1";
            default: return "a" + axis;
        }
    }

    /** Reports the counters once a minute. */
    private void countersMaybe() {
        if (say == null) return;
        long now = SystemClock.uptimeMillis();
        // The first call only starts the clock, so the first report comes a minute after the first
        // counted event.
        if (countersTold == 0) { countersTold = now; return; }
        if (now - countersTold >= 60_000) tellCounters();
    }

    private Entry entry(int id) {
        Entry e = book.get(id);
        if (e != null) return e;
        long now = SystemClock.uptimeMillis();
        if (now < unknownUntil.get(id, 0L)) {
            // UNKNOWN is shared by every id still inside its quiet second, so anything counted on
            // it belongs to no device and is never reported; its kind is kept at NONE here.
            UNKNOWN.kind = NONE;
            return UNKNOWN;
        }
        InputDevice d = InputDevice.getDevice(id);
        /* Not found: it is not looked up again for a second, and nothing is learned. */
        if (d == null) {
            // A missing device is looked up again only after one second of uptime, so a burst of
            // events from it does not query InputDevice on every event. The returned entry is not
            // stored, and its counts are dropped.
            unknownUntil.put(id, now + 1_000);
            Entry unknown = new Entry();
            unknown.kind = NONE;
            return unknown;
        }
        // The device was found, so any pending quiet period no longer applies.
        unknownUntil.delete(id);
        return learn(id, d);
    }

    private static boolean full(int sources, int mask) {
        // Source constants combine a class bit with a device bit, so only a full match identifies
        // the source. For example, a gamepad matches SOURCE_GAMEPAD but not SOURCE_KEYBOARD, even
        // though both carry the button class bit.
        return (sources & mask) == mask;
    }

    /**
     * Class of a hybrid device's key: keys SDL maps to a pad button go to the pad
     * when the verdict says so, the rest to the keyboard.
     */
    static int hybridKey(boolean padKeys, int keyCode, int scanCode) {
        if (padKeys && PadDb.sdlButton(keyCode, scanCode) >= 0) {
            return PAD;
        }
        return KEYBOARD;
    }

    static String name(int kind) {
        // Out-of-range classes are shown as "?".
        return kind >= 0 && kind < NAMES.length ? NAMES[kind] : "?";
    }

    /**
     * Classifies a device by its characteristics, before any event.
     *
     *   - Virtual => VIRTUAL.
     *   - Touchscreen => SCREEN.
     *   - Pointer source without pad evidence => POINTER.
     *   - Pad evidence and an alphabetic keyboard => HYBRID.
     *   - Pad evidence => PAD.
     *   - Alphabetic keyboard => KEYBOARD.
     *   - Everything else => SYSTEM.
     *
     * Pad evidence is a pad-class source together with a stick axis, pad buttons or
     * a vendor:product known to SDL.
     */
    static Verdict judge(Facts f) {
        // 1. VIRTUAL.
        if (f.virtual) {
            return new Verdict(VIRTUAL, false, "virtual");
        }

        // 2. SCREEN.
        if (full(f.sources, InputDevice.SOURCE_TOUCHSCREEN)) {
            return new Verdict(SCREEN, false, "touch screen");
        }

        // 3. Pad evidence.
        String sticks = f.stickAxes();
        boolean buttons = f.padButtons();
        boolean sdlPad = PadDb.shared().sdlKnows(f.vendor, f.product);
        // Any of the three kinds of evidence: stick axes, pad buttons, or an SDL-known
        // vendor:product.
        boolean evidence = sticks.length() > 0 || buttons || sdlPad;
        boolean padSource = padClass(f.sources);
        // Evidence alone is not enough: without a joystick or gamepad source, a device with pad
        // buttons is still judged as a keyboard or system device.
        boolean pad = padSource && evidence;
        boolean alpha = f.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
        // The reason string only feeds the passport line; it does not affect the verdict.
        String why = "pad source " + (padSource ? "yes" : "no")
                + ", stick axes " + (sticks.length() > 0 ? sticks : "-")
                + ", pad buttons " + f.namedList()
                + (f.numbered > 0 ? " +" + f.numbered + " numbered"
                        + (alpha ? " (a typing keyboard's: not counted)" : "") : "")
                + (sdlPad ? ", SDL knows its vendor:product" : "")
                + ", keyboard " + (alpha ? "alpha"
                : f.keyboardType == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC ? "non-alpha" : "none");

        // 4. POINTER: a pointer source with pad evidence does not fall here.
        if (pointer(f.sources) && !pad) {
            return new Verdict(POINTER, false, why);
        }

        // 5. Pad and keyboard at once.
        if (pad && alpha) {
            // Pad keys go to the pad only with pad buttons or an SDL mapping.
            boolean split = buttons || sdlPad;
            return new Verdict(HYBRID, split, why);
        }

        // 6. PAD.
        if (pad) {
            return new Verdict(PAD, true, why);
        }

        // 7. KEYBOARD.
        if (alpha) {
            return new Verdict(KEYBOARD, false, why);
        }

        // 8. Everything else.
        return new Verdict(SYSTEM, false, why);
    }

    static int kindOf(InputDevice d) {
        return d == null ? NONE : judge(Facts.of(d)).kind;
    }

    /** Judges a device and remembers it, telling its passport. */
    private Entry learn(int id, InputDevice d) {
        Entry e = new Entry();
        // added() and scanAll() may pass a device that vanished after its id was read; that yields
        // an unstored NONE entry.
        if (d == null) { e.kind = NONE; return e; }
        Facts f = Facts.of(d);
        Verdict v = judge(f);
        e.kind = v.kind;
        e.padKeys = v.padKeys;
        e.name = d.getName();
        // Before API 29, the entry keeps its default of external.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) e.external = d.isExternal();
        book.put(id, e);
        if (say != null) tell(passport(id, d, f, v));
        return e;
    }

    /** Shared entry for devices not found lately; its counters are never reported. */
    private static final Entry UNKNOWN = new Entry();

    /**
     * Full description of a device and its verdict, in one line: name, ids,
     * descriptor, sources, axis ranges, motors, class and, for pads, the layout.
     */
    static String passport(int id, InputDevice d, Facts f, Verdict v) {
        int kind = v.kind;
        StringBuilder s = new StringBuilder(400).append(String.format(Locale.ROOT,
                "input: + id %d \"%s\" %04x:%04x desc %s sources 0x%08x kbd %s",
                id, d.getName(), d.getVendorId(), d.getProductId(),
                d.getDescriptor() == null ? "-" : d.getDescriptor().substring(0,
                        Math.min(8, d.getDescriptor().length())),
                d.getSources(),
                d.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC ? "alpha"
                : d.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC ? "non-alpha" : "none"));
        s.append(" ext ").append(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? (d.isExternal() ? "yes" : "no") : "?");
        s.append(" virt ").append(d.isVirtual() ? "yes" : "no");
        s.append(" ctl# ").append(d.getControllerNumber());
        s.append(" [").append(sourceNames(d.getSources())).append("] ranges");
        if (f.axis.length == 0) s.append(" -");
        for (int i = 0; i < f.axis.length; i++) {
            InputDevice.MotionRange mr = d.getMotionRange(f.axis[i], f.axisSource[i]);
            s.append(String.format(Locale.ROOT, " %s/%s(%.2f..%.2f flat %.3f)",
                    axisName(f.axis[i]), rangeSource(f.axisSource[i]),
                    f.min[i], f.max[i], mr != null ? mr.getFlat() : 0f));
        }
        String motors;
        try {
            // From API 31 on, the count of vibrator ids is shown; before that, "1" or "0"
            // depending on whether the single vibrator is present. Any runtime failure shows "?".
            motors = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? String.valueOf(d.getVibratorManager().getVibratorIds().length)
                    : (d.getVibrator() != null && d.getVibrator().hasVibrator() ? "1" : "0");
        } catch (RuntimeException e) { motors = "?"; }
        s.append(" motors ").append(motors);
        s.append(" -> ").append(name(kind).toUpperCase(Locale.ROOT))
         .append(" (").append(v.why).append(')');
        if (kind == HYBRID)
            s.append(v.padKeys ? " split: pad keys (buttons, d-pad, Back/Menu) to"
                        + " the pad, the rest to the keyboard"
                    : " split: every key to the keyboard, the stick to the pad");
        int jcSide = JoyCons.side(f.vendor, f.product, f.name);
        // A nonzero side marks a device as one half of a Joy-Con pair.
        if (jcSide != 0)
            s.append(" | Joy-Con ").append(JoyCons.sideName(jcSide))
             .append(" half: joined with the other half into one pad while"
                     + " both are here");
        if (kind == PAD || kind == HYBRID) {
            try {
                PadDb.Device pd = PadDb.describe(d);
                s.append(" layout ").append(PadDb.shared().choose(pd).line)
                 .append(String.format(Locale.ROOT, " (SDL: %d buttons, mask %08x/%04x, axes",
                        pd.nbuttons, pd.buttonMask, pd.axisMask));
                for (int ax = 0; ax < pd.axes.length; ax++)
                    s.append(" a").append(ax).append('=')
                     .append(MotionEvent.axisToString(pd.axes[ax]).replace("AXIS_", ""));
                s.append(pd.hats ? ", hat)" : ")");
            } catch (RuntimeException e) {
                // If the layout cannot be described, the reason goes into the line instead of
                // losing the whole passport.
                s.append(" layout ? (").append(e).append(')');
            }
        }
        return s.toString();
    }

    /** Gamepad or joystick source. */
    private static boolean padClass(int sources) {
        return full(sources, InputDevice.SOURCE_JOYSTICK)
                || full(sources, InputDevice.SOURCE_GAMEPAD);
    }

    /** Mouse, touchpad or relative mouse source. */
    private static boolean pointer(int sources) {
        return full(sources, InputDevice.SOURCE_MOUSE)
                || full(sources, InputDevice.SOURCE_TOUCHPAD)
                || full(sources, InputDevice.SOURCE_MOUSE_RELATIVE);
    }

    /** Short name of a motion range's source. */
    private static String rangeSource(int src) {
        if (full(src, InputDevice.SOURCE_JOYSTICK)) return "joy";
        if (full(src, InputDevice.SOURCE_TOUCHPAD)) return "touchpad";
        if (full(src, InputDevice.SOURCE_TOUCHSCREEN)) return "screen";
        if (full(src, InputDevice.SOURCE_MOUSE)) return "mouse";
        if (full(src, InputDevice.SOURCE_MOUSE_RELATIVE)) return "mouse-rel";
        return String.format(Locale.ROOT, "0x%x", src);
    }

    /** Names of the sources in a mask, joined by "+", or "none". */
    static String sourceNames(int src) {
        int[] bit = {
                InputDevice.SOURCE_KEYBOARD, InputDevice.SOURCE_DPAD,
                InputDevice.SOURCE_GAMEPAD, InputDevice.SOURCE_TOUCHSCREEN,
                InputDevice.SOURCE_MOUSE, InputDevice.SOURCE_STYLUS,
                InputDevice.SOURCE_TRACKBALL, InputDevice.SOURCE_MOUSE_RELATIVE,
                InputDevice.SOURCE_TOUCHPAD, InputDevice.SOURCE_TOUCH_NAVIGATION,
                InputDevice.SOURCE_ROTARY_ENCODER, InputDevice.SOURCE_JOYSTICK,
                InputDevice.SOURCE_HDMI, InputDevice.SOURCE_SENSOR
        };
        String[] names = {"keyboard", "dpad", "gamepad", "touchscreen", "mouse", "stylus",
                "trackball", "mouse-rel", "touchpad", "touchnav", "rotary",
                "joystick", "hdmi", "sensor"};
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bit.length; i++)
            if (full(src, bit[i])) s.append(s.length() > 0 ? "+" : "").append(names[i]);
        return s.length() > 0 ? s.toString() : "none";
    }

    private void tell(String line) {
        if (say != null) say.say(line);
    }

    /** Reports a device's counters, if any, and clears them. */
    private void tellCounters(int id, Entry e) {
        if (say == null) return;
        // Devices with no events since the last report are skipped. All counters only grow from
        // zero, so a zero sum means they are all zero.
        if (e.keys + e.repeats + e.fallback + e.mismatched + e.axes + e.hat
                + e.fingers + e.mice + e.styli + e.palms + e.mouseBack + e.pointerButtons == 0) return;
        tell(String.format(Locale.ROOT, "input: counters id %d %s keys %d repeats %d fallback %d"
                        + " mismatched %d axes %d hat %d touches finger %d mouse %d stylus %d"
                        + " palm %d pointer-buttons %d back-from-mouse %d", id, name(e.kind),
                e.keys, e.repeats, e.fallback, e.mismatched, e.axes, e.hat,
                e.fingers, e.mice, e.styli, e.palms, e.pointerButtons, e.mouseBack));
        /** clear, so that the next report counts only what came after. */
        e.keys = e.repeats = e.fallback = e.mismatched = e.axes = e.hat = 0;
        e.fingers = e.mice = e.styli = e.palms = e.pointerButtons = e.mouseBack = 0;
    }

    /** Learns a device that was just added. */
    void added(int id) {
        // The quiet period is cleared so that a device just announced is looked up at once.
        unknownUntil.delete(id);
        // A device that is already known is not re-judged here; changed() does that.
        if (book.get(id) == null) learn(id, InputDevice.getDevice(id));
    }

    /** Whether the device is built in; unknown devices count as external. */
    boolean builtIn(int id) { return !entry(id).external; }

    /**
     * Re-judges a device whose configuration changed. With a new verdict it is
     * learned again, keeping its counters.
     */
    void changed(int id) {
        unknownUntil.delete(id);
        Entry old = book.get(id);
        InputDevice d = InputDevice.getDevice(id);
        if (old != null && d != null) {
            Verdict v = judge(Facts.of(d));
            // An unchanged verdict keeps the existing entry, its name and its counters, and
            // produces no new passport line.
            if (v.kind == old.kind && v.padKeys == old.padKeys) return;
        }
        // The old entry is removed first so that learn() stores a fresh one. If the device is
        // gone, learn() stores nothing and the copied counters are lost with its result.
        book.remove(id);
        Entry e = learn(id, d);
        // Counters carry over so a change of verdict does not drop events that have not been
        // reported yet.
        if (old != null) {
            e.keys = old.keys;
            e.repeats = old.repeats;
            e.fallback = old.fallback;
            e.mismatched = old.mismatched;
            e.axes = old.axes;
            e.hat = old.hat;
            e.fingers = old.fingers;
            e.mice = old.mice;
            e.styli = old.styli;
            e.palms = old.palms;
            e.mouseBack = old.mouseBack;
            e.pointerButtons = old.pointerButtons;
        }
    }

    /** Ids of the known devices. */
    int[] ids() {
        int[] a = new int[book.size()];
        for (int i = 0; i < a.length; i++) a[i] = book.keyAt(i);
        return a;
    }

    /**
     * Counts a key event. True for a fallback key from a pad, a keyboard or a
     * hybrid device.
     */
    boolean keyEvent(KeyEvent ev) {
        int id = ev.getDeviceId();
        Entry en = entry(id);
        int kind = kindOfEvent(ev);
        boolean down = ev.getAction() == KeyEvent.ACTION_DOWN;
        boolean fallback = (ev.getFlags() & KeyEvent.FLAG_FALLBACK) != 0;
        // Each event feeds exactly one of the three counters: fallback takes priority over repeat,
        // and repeat over a fresh press. Key-up events count in none of them.
        if (fallback) en.fallback++; else if (down && ev.getRepeatCount() > 0) en.repeats++;
        else if (down) en.keys++;
        /* A pad key that comes neither from a pad source nor as a gamepad button. */
        if (kind == PAD && !padClass(ev.getSource())
                && !KeyEvent.isGamepadButton(ev.getKeyCode())) en.mismatched++;
        if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK
                && full(ev.getSource(), InputDevice.SOURCE_MOUSE)) en.mouseBack++;
        countersMaybe();
        // PAD and KEYBOARD are tested on the event's class, so a hybrid's keys count whichever
        // side they go to.
        return fallback && (kind == PAD || kind == KEYBOARD || en.kind == HYBRID);
    }

    /** Class of a device by id. */
    int kindOfId(int id) {
        return entry(id).kind;
    }

    /**
     * Class of an event: that of its device, refined by the event where the device
     * is hybrid, unknown, or a non-keyboard class with an alphabetic keyboard.
     */
    int kindOfEvent(InputEvent ev) {
        int id = ev.getDeviceId();
        int kind = kindOfId(id);
        if (ev instanceof KeyEvent kv) {
            int key = kv.getKeyCode();
            // A hybrid's keys are split by hybridKey using the verdict stored when the device was
            // learned.
            if (kind == HYBRID) return hybridKey(entry(id).padKeys, key,
                    kv.getScanCode());
            // Keys from a pointer, screen or system device that also reports an alphabetic
            // keyboard are treated as keyboard keys.
            if (kind == POINTER || kind == SCREEN || kind == SYSTEM) {
                InputDevice kd = ev.getDevice();
                if (kd != null && kd.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) return KEYBOARD;
            }
            // When the device is unknown, the class is guessed from the event's own source.
            if (kind == NONE) {
                int src = ev.getSource();
                if (padClass(src)) return PAD;
                // Unlike full(), any bit shared with SOURCE_KEYBOARD is enough here, including its
                // class bit.
                if ((src & InputDevice.SOURCE_KEYBOARD) != 0) return KEYBOARD;
                return SYSTEM;
            }
        } else {
            // A hybrid's motion goes to the pad only when it comes from a pad-class source; all
            // other motion goes to the keyboard side.
            if (kind == HYBRID) return padClass(ev.getSource()) ? PAD : KEYBOARD;
            if (kind == NONE) {
                int src = ev.getSource();
                if (full(src, InputDevice.SOURCE_TOUCHSCREEN)) return SCREEN;
                if (padClass(src)) return PAD;
                if (pointer(src)) return POINTER;
            }
        }
        return kind;
    }

    boolean padEvent(InputEvent ev) {
        return kindOfEvent(ev) == PAD;
    }

    /** Counts a pad motion event, and separately those with the hat off center. */
    void padMotion(MotionEvent m) {
        Entry en = entry(m.getDeviceId());
        en.axes++;
        // The hat counter counts any event with a nonzero hat axis, including those that also move
        // a stick.
        if (m.getAxisValue(MotionEvent.AXIS_HAT_X) != 0
                || m.getAxisValue(MotionEvent.AXIS_HAT_Y) != 0) en.hat++;
        countersMaybe();
    }

    void palm(MotionEvent m) { entry(m.getDeviceId()).palms++; countersMaybe(); }

    void pointerButton(MotionEvent m) { entry(m.getDeviceId()).pointerButtons++; countersMaybe(); }

    /** Forgets a device, reporting its last counters. */
    void removed(int id, String why) {
        Entry en = book.get(id);
        if (en == null) return;
        tellCounters(id, en);
        book.remove(id);
        tell("input: - id " + id + " (" + name(en.kind) + (why != null ? ", " + why : "") + ")");
    }

    /** Learns every device not known yet. */
    void scanAll() {
        for (int id : InputDevice.getDeviceIds())
            if (book.get(id) == null) learn(id, InputDevice.getDevice(id));
    }

    /** Reports the counters of every known device. */
    void tellCounters() {
        // The clock restarts before reporting, so the next periodic report is a full minute away
        // whichever path called this.
        countersTold = SystemClock.uptimeMillis();
        for (int i = 0; i < book.size(); i++)
            tellCounters(book.keyAt(i), book.valueAt(i));
    }

    /** Counts a new touch by its tool type. */
    void touchDown(MotionEvent m, int i) {
        Entry en = entry(m.getDeviceId());
        switch (m.getToolType(i)) {
            case MotionEvent.TOOL_TYPE_STYLUS:
            case MotionEvent.TOOL_TYPE_ERASER:
                en.styli++;
                break;
            case MotionEvent.TOOL_TYPE_MOUSE:
                en.mice++;
                break;
            // Any other tool type, unknown included, counts as a finger.
            default:
                en.fingers++;
        }
        countersMaybe();
    }
}
