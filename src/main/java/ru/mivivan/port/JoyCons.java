package ru.mivivan.port;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Locale;

/**
 * Reads single Joy-Con halves and folds a left and a right one into one pad.
 */
final class JoyCons {
    /** Which half a device is. */
    static final int NONE     = 0;
    static final int LEFT     = 1;
    static final int RIGHT    = 2;

    /** The organs a half can hold down, one bit each. */
    static final int UP       = 0x0001;
    static final int DOWN     = 0x0002;
    static final int DLEFT    = 0x0004;
    static final int DRIGHT   = 0x0008;
    static final int SL       = 0x0800;
    static final int SR       = 0x1000;
    static final int MINUS    = 0x0040;
    static final int PLUS     = 0x0080;
    static final int HOME     = 0x0200;
    static final int CAPTURE  = 0x0400;
    static final int SHOULDER = 0x0010;
    static final int STICK    = 0x0100;
    /** The ZL/ZR trigger. */
    static final int ZTRIG    = 0x0020;
    /** The four face buttons of a right half, by compass position. */
    static final int FACE_N   = 0x10000
            , FACE_S   = 0x2000
            , FACE_E   = 0x4000
            , FACE_W   = 0x8000;

    /**
     * These equal the Linux input-event button codes; BTN_JOYSTICK is 288, so 288..303 are the
     * sixteen generic buttons, indexed 0..15.
     */
    private static final int BTN_SOUTH = 304;
    private static final int BTN_EAST  = 305;
    private static final int BTN_NORTH = 307;
    private static final int BTN_WEST  = 308;
    private static final int BTN_Z     = 309;
    private static final int BTN_TL    = 310;
    private static final int BTN_TR    = 311;
    private static final int BTN_TL2   = 312;
    private static final int BTN_TR2   = 313;
    private static final int BTN_SELECT = 314;
    private static final int BTN_START  = 315;
    private static final int BTN_MODE  = 316;
    private static final int BTN_THUMBL = 317;
    private static final int BTN_THUMBR = 318;
    private static final int BTN_JOYSTICK = 0x120;
    private static final int BTN_DPAD_UP     = 0x220;
    private static final int BTN_DPAD_DOWN   = 0x221;
    private static final int BTN_DPAD_LEFT   = 0x222;
    private static final int BTN_DPAD_RIGHT  = 0x223;

    /**
     * Android's gamepad key codes in the order of the buttons from {@link #BTN_SOUTH}, so both
     * index the same row.
     */
    private static final int[] GAMEPAD_KEYS = {
        KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_C,
        KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_Z,
        KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START,
        KeyEvent.KEYCODE_BUTTON_MODE, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR
    };

    /** Nintendo's vendor id, which settles the halves that do name themselves. */
    private static final int VENDOR = 0x057e;
    private static final int PRODUCT_L = 0x2006;
    private static final int PRODUCT_R = 0x2007;

    /**
     * One Joy-Con: the organs it holds down, where its stick points, and how its stick is read.
     */
    static final class Half {
        final int side;

        int organs;
        float x, y;

        final int axisX, axisY; // < 0 = hat
        final float minX, maxX, minY, maxY, flat;

        /**
         * codes, mins, maxs and flats are parallel arrays: entry i describes the axis whose code
         * is codes[i].
         */
        Half(int side, int[] codes, float[] mins, float[] maxs, float[] flats) {
            this.side = side;
            int ax = -1, ay = -1;
            float lox = -1, hix = 1, loy = -1, hiy = 1, dead = 0;
            // Axis pairs are tried in the order X/Y, RX/RY, Z/RZ. The first pair whose two axes
            // are both reported with a range straddling zero wins. If no pair does, axisX stays -1
            // and the half is read as a hat.
            for (int[] pair : new int[][]{{MotionEvent.AXIS_X, MotionEvent.AXIS_Y},
                    {MotionEvent.AXIS_RX, MotionEvent.AXIS_RY}, {MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ}}) {
                int ix = find(codes, pair[0]), iy = find(codes, pair[1]);
                if (ix >= 0 && iy >= 0 && mins[ix] < 0 && maxs[ix] > 0 && mins[iy] < 0 && maxs[iy] > 0) {
                    ax = pair[0];
                    ay = pair[1];
                    lox = mins[ix];
                    hix = maxs[ix];
                    loy = mins[iy];
                    hiy = maxs[iy];
                    // The flat zone becomes a fraction of the half-range. A -1..1 axis with flat
                    // 0.1 gives 0.1, and the larger of the two axes' fractions is kept.
                    float rx = (hix - lox) * 0.5f, ry = (hiy - loy) * 0.5f;
                    dead = Math.max(rx > 0 ? flats[ix] / rx : 0, ry > 0 ? flats[iy] / ry : 0);
                    break;
                }
            }
            axisX = ax;
            axisY = ay;
            minX = lox;
            maxX = hix;
            minY = loy;
            maxY = hiy;
            // Capped at 0.9 so the (1 - flat) divisor in motion never drops below 0.1.
            flat = Math.max(0, Math.min(0.9f, dead));
        }

        private static int find(int[] codes, int code) {
            for (int i = 0; i < codes.length; i++)
                if (codes[i] == code) return i;
            return -1;
        }

        boolean hatStick() {
            return axisX < 0;
        }

        /**
         * Fold one key or button into the organ set, and say whether it belonged to this Joy-Con.
         */
        boolean key(int code, int button, boolean on) {
            // A hat half resolves every button by its position in the HID rows. A half with a
            // stick uses the named mapping in organ.
            int organ = hatStick() ? simpleOrgan(side, code, button) : JoyCons.organ(side, code, button);
            // A false return tells the caller that no organ here belongs to the event.
            if (organ == NONE) return false;
            organs = on ? (organs | organ) : (organs & ~organ);
            return true;
        }

        /**
         * Read the stick. A hat is a half held sideways, so it is turned upright; an analogue
         * stick is scaled to -1..1 and has its flat zone cut out.
         */
        void motion(float x, float y, float lastX, float lastY) {
            if (hatStick()) {
                // The hat reads only lastX and lastY, rounded to -1, 0 or 1; x and y are ignored.
                float right = Math.round(lastX), down = -Math.round(lastY);
                // A left half flips the horizontal reading and a right half the vertical one. The
                // two are then swapped, so each half gets a quarter turn in its own direction.
                if (side == LEFT) right = -right;
                else down = -down;
                float reach = (float) Math.hypot(down, right);
                // A diagonal has reach 1.414 and is scaled to about 0.707 per axis, so it is no
                // longer than a straight push.
                if (reach > 1) {
                    down /= reach;
                    right /= reach;
                }
                this.x = down;
                this.y = right;
                return;
            }
            // Maps minX..maxX onto -1..1. For example, range -100..100 and raw 50 give 0.5. y is
            // negated so that up is positive.
            float px = (x - minX) * 2 / (maxX - minX) - 1;
            float py = -((y - minY) * 2 / (maxY - minY) - 1);
            px = Math.max(-1, Math.min(1, px));
            py = Math.max(-1, Math.min(1, py));
            float r = (float) Math.hypot(px, py);
            // r <= 0 also covers a centred stick with flat 0, where rescale would divide by zero.
            if (r <= flat || r <= 0) {
                this.x = this.y = 0;
                return;
            }
            // The radial rescale keeps the direction and maps flat..1 onto 0..1. With flat 0.2, a
            // length of 0.6 becomes 0.5.
            float rescale = (r - flat) / (1 - flat) / r;
            this.x = px * rescale;
            this.y = py * rescale;
        }

        void release() {
            organs = NONE;
            x = y = 0;
        }

        String stickName() {
            return hatStick() ? "hat (sideways, turned upright)"
                    : axisName(axisX) + "/" + axisName(axisY);
        }

        private static String axisName(int axis) {
            switch (axis) {
                case MotionEvent.AXIS_X: return "X";
                case MotionEvent.AXIS_Y: return "Y";
                case MotionEvent.AXIS_RX: return "RX";
                case MotionEvent.AXIS_RY: return "RY";
                case MotionEvent.AXIS_Z: return "Z";
                case MotionEvent.AXIS_RZ: return "RZ";
                default: return "a" + axis;
            }
        }
    }

    /**
     * A missing half counts as holding nothing.
     */
    private static boolean has(Half half, int organ) {
        return half != null && (half.organs & organ) != 0;
    }

    /**
     * Fold the two halves into one pad's buttons and axes.
     *
     * <p>Face buttons take the low bits, shoulders, start/back and stick clicks the next ones,
     * and the d-pad bits 10 to 13. {@code axes[0..3]} are the two sticks, {@code axes[4..5]} the
     * d-pad as a hat and {@code axes[6..7]} the two triggers.
     */
    static int merge(Half left, Half right, float[] axes) {
        // The d-pad comes only from the left half and the face buttons only from the right. SL,
        // SR, HOME and CAPTURE never reach the merged bits.
        int m = 0;
        if (has(left, UP)) m |= 1 << PadDb.BTN_UP;
        if (has(left, DOWN)) m |= 1 << PadDb.BTN_DOWN;
        if (has(left, DLEFT)) m |= 1 << PadDb.BTN_LEFT;
        if (has(left, DRIGHT)) m |= 1 << PadDb.BTN_RIGHT;
        // PLUS is the menu button and MINUS the options button.
        if (has(left, SHOULDER)) m |= 1 << PadDb.BTN_L1;
        if (has(left, STICK)) m |= 1 << PadDb.BTN_L3;
        if (has(left, MINUS)) m |= 1 << PadDb.BTN_OPTIONS;

        if (has(right, FACE_S)) m |= 1 << PadDb.BTN_A;
        if (has(right, FACE_E)) m |= 1 << PadDb.BTN_B;
        if (has(right, FACE_W)) m |= 1 << PadDb.BTN_X;
        if (has(right, FACE_N)) m |= 1 << PadDb.BTN_Y;
        if (has(right, SHOULDER)) m |= 1 << PadDb.BTN_R1;
        if (has(right, STICK)) m |= 1 << PadDb.BTN_R3;
        if (has(right, PLUS)) m |= 1 << PadDb.BTN_MENU;

        // A missing half leaves its stick at 0.
        axes[PadDb.AX_LEFT_X] = left != null ? left.x : 0;
        axes[PadDb.AX_LEFT_Y] = left != null ? left.y : 0;
        axes[PadDb.AX_RIGHT_X] = right != null ? right.x : 0;
        axes[PadDb.AX_RIGHT_Y] = right != null ? right.y : 0;
        // The hat is right minus left and up minus down. Up plus right gives 1 on both hat axes,
        // and opposite directions held together cancel to 0.
        axes[PadDb.AX_HAT_X] = ((m >> PadDb.BTN_RIGHT) & 1) - ((m >> PadDb.BTN_LEFT) & 1);
        axes[PadDb.AX_HAT_Y] = ((m >> PadDb.BTN_UP) & 1) - ((m >> PadDb.BTN_DOWN) & 1);
        // Triggers are digital here, only ever 0 or 1.
        axes[PadDb.AX_L2] = has(left, ZTRIG) ? 1 : 0;
        axes[PadDb.AX_R2] = has(right, ZTRIG) ? 1 : 0;
        return m;
    }

    /** The organ a key or button event stands for on a half with an analogue stick. */
    static int organ(int side, int code, int button) {
        boolean left = side == LEFT;
        int[] row = left ? HID_LEFT : HID_RIGHT;

        // Linux button codes are checked first, then the sixteen generic buttons by position, then
        // Android key codes.
        switch (button) {
            case BTN_SOUTH:      return FACE_S;
            case BTN_EAST:       return FACE_E;
            case BTN_NORTH:      return FACE_N;
            case BTN_WEST:       return FACE_W;
            case BTN_Z:          return CAPTURE;
            // Shoulder buttons depend on the side. On a left half TL is the shoulder and TR2 is
            // SL. On a right half TL is SL and TR2 is the trigger.
            case BTN_TL:         return left ? SHOULDER : SL;
            case BTN_TR:         return left ? SR : SHOULDER;
            case BTN_TL2:        return left ? ZTRIG : SR;
            case BTN_TR2:        return left ? SL : ZTRIG;
            case BTN_SELECT:     return MINUS;
            case BTN_START:      return PLUS;
            case BTN_MODE:       return HOME;
            case BTN_THUMBL:
            case BTN_THUMBR:     return STICK;
            case BTN_DPAD_UP:    return UP;
            case BTN_DPAD_DOWN:  return DOWN;
            case BTN_DPAD_LEFT:  return DLEFT;
            case BTN_DPAD_RIGHT: return DRIGHT;
            default:             break;
        }

        // Only 288..303 reach this lookup, which gives an index 0..15 into the 16-entry row; 304
        // and up are taken by the switch.
        if (button >= BTN_JOYSTICK && button < BTN_SOUTH)
            return row[button - BTN_JOYSTICK];

        // Relies on KEYCODE_BUTTON_1..16 being consecutive, so the offset 0..15 indexes the row.
        if (code >= KeyEvent.KEYCODE_BUTTON_1 && code <= KeyEvent.KEYCODE_BUTTON_16)
            return row[code - KeyEvent.KEYCODE_BUTTON_1];

        switch (code) {
            case KeyEvent.KEYCODE_HOME:         return HOME;
            case KeyEvent.KEYCODE_BACK:         return MINUS;
            case KeyEvent.KEYCODE_MENU:         return PLUS;
            case KeyEvent.KEYCODE_MEDIA_RECORD:
            case KeyEvent.KEYCODE_BUTTON_Z:     return CAPTURE;
            case KeyEvent.KEYCODE_BUTTON_A:     return FACE_S;
            case KeyEvent.KEYCODE_BUTTON_B:     return FACE_E;
            case KeyEvent.KEYCODE_DPAD_UP:      return UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:    return DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:    return DLEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:   return DRIGHT;
            case KeyEvent.KEYCODE_BUTTON_X:     return FACE_N;
            case KeyEvent.KEYCODE_BUTTON_Y:     return FACE_W;
            case KeyEvent.KEYCODE_BUTTON_L1:    return left ? SHOULDER : SL;
            case KeyEvent.KEYCODE_BUTTON_R1:    return left ? SR : SHOULDER;
            case KeyEvent.KEYCODE_BUTTON_L2:    return left ? ZTRIG : SR;
            case KeyEvent.KEYCODE_BUTTON_R2:    return left ? SL : ZTRIG;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return STICK;
            case KeyEvent.KEYCODE_BUTTON_START: return PLUS;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return MINUS;
            case KeyEvent.KEYCODE_BUTTON_MODE:  return HOME;
            default:                            return NONE;
        }
    }

    /** The organ behind each of the sixteen generic buttons, for a left and a right half. */
    private static final int[] HID_LEFT = {
        DOWN, DRIGHT, DLEFT, UP, SL, SR,
        NONE, NONE, MINUS, PLUS, STICK, NONE, HOME, CAPTURE, SHOULDER, ZTRIG
    };

    /**
     * Both rows must keep exactly 16 entries, because the generic lookups index them 0..15.
     */
    private static final int[] HID_RIGHT = {
        FACE_E, FACE_N, FACE_S, FACE_W, SL, SR,
        NONE, NONE, MINUS, PLUS, NONE, STICK, HOME, CAPTURE, SHOULDER, ZTRIG
    };

    /** The organ a key or button event stands for on a half whose stick is a hat. */
    static int simpleOrgan(int side, int code, int button) {
        int[] row = side == LEFT ? HID_LEFT : HID_RIGHT;
        if (button >= BTN_JOYSTICK && button < BTN_SOUTH)
            return row[button - BTN_JOYSTICK];
        // 304..318 index row[0..14] by position, so BTN_SOUTH on a left half is DOWN. row[15] is
        // reached only through the generic buttons.
        if (button >= BTN_SOUTH && button < BTN_THUMBR + 1)
            return row[button - BTN_SOUTH];
        if (code >= KeyEvent.KEYCODE_BUTTON_1 && code <= KeyEvent.KEYCODE_BUTTON_16)
            return row[code - KeyEvent.KEYCODE_BUTTON_1];
        // Named keys resolve by their index in GAMEPAD_KEYS. For example, KEYCODE_BUTTON_A is
        // row[0]: DOWN on a left half, FACE_E on a right one.
        for (int i = 0; i < GAMEPAD_KEYS.length; i++)
            if (GAMEPAD_KEYS[i] == code) return row[i];
        return NONE;
    }

    /**
     * Decide which half a device is: by Nintendo's vendor and product ids first, then by its name.
     */
    static int side(int vendor, int product, String name) {
        // Ids are masked to 16 bits and checked before the name, so a matching id decides even if
        // the name disagrees.
        if ((vendor & 0xffff) == VENDOR && (product & 0xffff) == PRODUCT_L)
            return LEFT;
        if ((vendor & 0xffff) == VENDOR && (product & 0xffff) == PRODUCT_R)
            return RIGHT;
        // A null name matches nothing. Locale.ROOT keeps lowercasing independent of the device
        // language.
        String words = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // "joy-con l" also matches names such as "joy-con left". The left check runs first, so a
        // name matching both patterns counts as LEFT.
        if (words.contains("joy-con (l)") || words.contains("joycon (l)") || words.contains("joy-con l"))
            return LEFT;
        if (words.contains("joy-con (r)") || words.contains("joycon (r)") || words.contains("joy-con r"))
            return RIGHT;
        return NONE;
    }

    static String sideName(int side) {
        return side == LEFT ? "L" : side == RIGHT ? "R" : "-";
    }
}
