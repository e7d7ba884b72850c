/*
 * Checks that pads reach the game through PortActivity, and the rules beneath. PadDb reads a
 * mapping text in sections and picks a line for a device, and a Layout turns key and axis events
 * into a button mask and axis values. JoyCons handles pad halves, and PadIcons picks a family and
 * a name. End-to-end tests register a pad with TestPort, dispatch events and look for the "pad
 * state" line logged under PortActivity.TAG. That line gives the name the game is told, the mask
 * in hex and eight axes.
 */
package ru.mivivan.port;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.StringReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// Пады доходят до игры: раскладки PadDb, половинки Joy-Con и имя пада в запущенном порте.
@RunWith(RobolectricTestRunner.class)
public class PadsTest {
    /**
     * The six axes after the first two, all at rest.
     */
    private static final String REST = " 0.00 0.00 0.00 0.00 0.00 0.00";

    /**
     * Searches the whole log for this tag, so a line from an earlier step also counts; clear the
     * log first where that matters.
     */
    private static boolean stateTold(String line) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PortActivity.TAG)) if (item.msg.equals(line)) return true;
        return false;
    }

    private static void press(PortActivity a, int id, int code) {
        // true means the activity consumed the key.
        assertTrue(a.dispatchKeyEvent(TestPort.key(id, KeyEvent.ACTION_DOWN, code)));
    }

    @Test
    public void padNamedByTheDatabaseReachesTheGame() {
        PortActivity a = TestPort.start();
        TestPort.pad(3, "Retro pad", 0x2dc8, 0x6001, new int[]{MotionEvent.AXIS_X, MotionEvent.AXIS_Y},
                new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_START});
        a.devices.onInputDeviceAdded(3);
        press(a, 3, KeyEvent.KEYCODE_BUTTON_A);   // the line: b:b0
        // A sets bit 1, 00000002, and the game is told the database's name, not the device's own.
        assertTrue(stateTold("pad state \"DUALSHOCK 4 Wireless Controller\": buttons 00000002 axes 0.00 0.00" + REST));
        assertTrue(a.dispatchGenericMotionEvent(TestPort.motion(3, MotionEvent.AXIS_X, -1f)));
        // The pressed A stays in the mask while the stick moves.
        assertTrue(stateTold("pad state \"DUALSHOCK 4 Wireless Controller\": buttons 00000002 axes -1.00 0.00" + REST));
    }

    @Test
    public void standardPadGetsTheStandardMappingAndOthersPassOn() {
        PortActivity a = TestPort.start();
        TestPort.pad(4, "Some pad", 0x1234, 0x0001, TestPort.XBOX_AXES, TestPort.XBOX_KEYS);
        press(a, 4, KeyEvent.KEYCODE_BUTTON_Y);
        // Y sets bit 3; RZ at 1 shows as -1.00 in the fourth slot and RTRIGGER as 1.00 in the
        // eighth.
        assertTrue(a.dispatchGenericMotionEvent(TestPort.motion(4, MotionEvent.AXIS_RZ, 1f, MotionEvent.AXIS_RTRIGGER, 1f)));
        assertTrue(stateTold("pad state \"Xbox Wireless Controller\": buttons 00000008 axes 0.00 0.00 0.00 -1.00 0.00 0.00 0.00 1.00"));

        // This pad has four stick axes and no triggers, so no layout is chosen and its events are
        // not consumed.
        TestPort.pad(6, "Odd pad", 0x1234, 0x0002, new int[]{MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_RX,
                MotionEvent.AXIS_RY}, TestPort.XBOX_KEYS);
        // Without clearing, the earlier pad's state line would still be in the log the check below
        // reads.
        ShadowLog.clear();
        assertFalse(a.dispatchKeyEvent(TestPort.key(6, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertFalse(a.dispatchGenericMotionEvent(TestPort.motion(6, MotionEvent.AXIS_X, 1f)));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PortActivity.TAG)) assertFalse(item.msg.startsWith("pad state"));
    }

    @Test
    public void dualSenseIsNamedForTheGame() {
        PortActivity a = TestPort.start();
        TestPort.pad(7, "Wireless Controller", 0x054c, 0x0ce6, TestPort.XBOX_AXES, TestPort.XBOX_KEYS);
        a.devices.onInputDeviceAdded(7);
        // The device's own name differs from the one the game is told; the log line for the new
        // device names the layout chosen and notes that the button mask was not compared.
        assertTrue(TestPort.log("input: + id 7 ").contains("layout db \"PlayStation-style pad\" (SDL, button mask aside)"));
        press(a, 7, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(stateTold("pad state \"DualSense Wireless Controller\": buttons 00000001 axes 0.00 0.00" + REST));
    }

    @Test
    public void joyConHalvesFoldIntoOnePad() {
        PortActivity a = TestPort.start();
        int[] left = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y}, keys = TestPort.XBOX_KEYS;
        TestPort.pad(11, "Joy-Con (L)", 0x057e, 0x2006, left, keys);
        TestPort.pad(12, "Joy-Con (R)", 0x057e, 0x2007, new int[]{MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ}, keys);
        press(a, 11, KeyEvent.KEYCODE_BUTTON_L1);
        press(a, 12, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(a.dispatchGenericMotionEvent(TestPort.motion(12, MotionEvent.AXIS_Z, 1f)));
        // L1 on the left half sets bit 4 and A on the right half sets bit 0, 0x11 together; the
        // right half's Z fills the third slot.
        assertTrue(stateTold("pad state \"Joy-Con (L/R)\": buttons 00000011 axes 0.00 0.00 1.00 -0.00 0.00 0.00 0.00 0.00"));
        // With the left half gone, the right one is a pad of its own under its own name. Its A
        // stays held and B adds bit 1, giving 0x03, while the L1 bit leaves with the left half.
        a.devices.onInputDeviceRemoved(11);
        press(a, 12, KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(stateTold("pad state \"Joy-Con (R)\": buttons 00000003 axes 0.00 0.00 1.00 -0.00 0.00 0.00 0.00 0.00"));
    }

    // ---- the rules under them ----

    private static final String GUID_A = "050000005e040000ea020000ff7f3f00", GUID_B = "0500000034120000010000000f000300";

    /**
     * Builds a device whose axes are all joystick axes from -1 to 1 with no flat zone; has marks
     * the PadDb.SDL_KEYS entries found among keys.
     */
    private static PadDb.Device device(int vendor, int product, String desc, int[] axes, int... keys) {
        int n = axes.length;
        int[] src = new int[n];
        float[] min = new float[n], max = new float[n], flat = new float[n];
        for (int i = 0; i < n; i++) { src[i] = android.view.InputDevice.SOURCE_JOYSTICK; min[i] = -1; max[i] = 1; }
        boolean[] has = new boolean[PadDb.SDL_KEYS.length];
        for (int k : keys) for (int i = 0; i < has.length; i++) if (PadDb.SDL_KEYS[i] == k) has[i] = true;
        return new PadDb.Device("pad", desc, vendor, product, 35, axes, src, min, max, flat, has);
    }

    private static PadDb parse(String text) throws Exception {
        // 35 is the level the sdk ranges are checked against: a line limited to sdk<=:20 is
        // skipped and one with sdk>=:30 is kept.
        return PadDb.parse(new BufferedReader(new StringReader(text)), 35);
    }

    @Test
    public void parseKeepsSectionsSdkRangesCrcsAndReplacements() throws Exception {
        int crc = PadDb.crc16("usb-desc".getBytes());
        // Puts the CRC-16 of the description into hex digits 4 to 7 of GUID_B, low byte first.
        String crcGuid = GUID_B.substring(0, 4) + String.format("%02x%02x", crc & 0xff, crc >> 8) + GUID_B.substring(8);
        PadDb db = parse("# pads\n@sdl\n" + GUID_A + ",SDL pad,a:b0,\n@db\n" + GUID_A + ",Community pad,a:b1,\n"
                + GUID_B + ",Old,a:b0,sdk<=:20,\n" + GUID_B + ",New,a:b0,sdk>=:30,\n" + GUID_B + ",Newer,a:b1,\n"
                + crcGuid + ",Own crc,a:b2,\nnot a line\n");
        // Six mapping lines count; the comment, the section marks and the line without commas do
        // not.
        assertEquals(6, db.lines);
        // Old is skipped for its range, and Community pad because its GUID is already in @sdl; New
        // is then replaced by Newer, which leaves three.
        assertEquals(1, db.skippedSdk);
        assertEquals(1, db.skippedKnown);
        assertEquals(3, db.size());
        // The @sdl section is asked by vendor and product.
        assertTrue(db.sdlKnows(0x045e, 0x02ea));
        assertFalse(db.sdlKnows(0x1234, 0x0001));

        int[] xy = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y};
        String[] how = new String[1];
        PadDb.Device plain = device(0x1234, 0x0001, "other", xy, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals(GUID_B, plain.guidHex());
        // Of two lines with the same GUID the later one, Newer, wins, and how receives the way the
        // match was made.
        assertEquals("Newer", db.find(plain, how).name);
        assertEquals("community, exact", how[0]);
        PadDb.Device withCrc = device(0x1234, 0x0001, "usb-desc", xy, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
        // A device whose description CRC matches a line gets that line ahead of the plain GUID
        // one.
        assertEquals("Own crc", db.find(withCrc, how).name);
    }

    @Test
    public void findFallsBackOnlyWhereItMay() throws Exception {
        int[] xy = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y};
        PadDb db = parse("@db\n" + GUID_B + ",Community,a:b0,\n");
        String[] how = new String[1];
        PadDb.Device fewerKeys = device(0x1234, 0x0001, "d", xy, KeyEvent.KEYCODE_BUTTON_A);
        // Fewer buttons than the line's GUID encodes still find the line, with the mask set aside.
        assertEquals("Community", db.find(fewerKeys, how).name);
        assertEquals("community, button mask aside", how[0]);
        // A device with vendor and product 0 gets no line.
        assertNull(db.find(device(0, 0, "d", xy, KeyEvent.KEYCODE_BUTTON_A), how));

        // SDL has lines for the pad, none for its axes: they win over a community line that fits
        PadDb sdl = parse("@sdl\n05000000341200000100000000000f00,SDL four axes,a:b0,\n@db\n" + GUID_B + ",Community,a:b0,\n");
        PadDb.Device dev = device(0x1234, 0x0001, "d", xy, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
        // find gives nothing here, and choose falls back to the standard mapping with its reason
        // written into the line.
        assertNull(sdl.find(dev, how));
        PadDb.Pick pick = sdl.choose(dev);
        assertEquals(PadDb.SOURCE_STANDARD, pick.source);
        assertTrue(pick.line.contains("(SDL has lines for this pad, none for its axes)"));
    }

    @Test
    public void layoutTurnsHatAxesAndButtonsIntoTheGamesState() {
        int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};
        PadDb.Device dev = device(0x1234, 0x0001, "d", axes, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_L2);
        // leftx:+a0 uses only the positive half of axis 0 and lefty:a1~ inverts axis 1, while the
        // d-pad and the left trigger are named as buttons.
        PadDb.Layout l = new PadDb.Layout(dev, "a:b0,dpup:b11,dpdown:b12,dpleft:b13,dpright:b14,leftx:+a0,lefty:a1~,lefttrigger:b15,",
                PadDb.MAX_BUTTONS);
        float[] move = new float[8], look = new float[8];
        l.motion(new float[]{0, 1}, 1, -1);   // hat up-right, stick pulled down
        int mask = l.read(move, look);
        assertEquals(1 << PadDb.BTN_UP | 1 << PadDb.BTN_RIGHT, mask);
        assertEquals(1f, move[PadDb.AX_HAT_X], 0);
        assertEquals(1f, move[PadDb.AX_HAT_Y], 0);
        assertEquals(1f, look[PadDb.AX_LEFT_Y], 0.001);   // inverted
        assertEquals(-1f, look[PadDb.AX_LEFT_X], 0.001);  // a half axis at its rest is the full axis' end
        l.motion(new float[]{-1, 0}, 0, 0);
        l.read(move, look);
        assertEquals(0f, look[PadDb.AX_LEFT_X], 0);       // outside the half
        // Both keys are mapped, L2 through lefttrigger:b15, so key reports them as handled; Q is
        // not mapped.
        assertTrue(l.key(KeyEvent.KEYCODE_BUTTON_L2, 0, true));
        assertTrue(l.key(KeyEvent.KEYCODE_BUTTON_A, 0, true));
        mask = l.read(move, look);
        assertEquals(1 << PadDb.BTN_A, mask);
        // A trigger mapped to a button reads 1 on its axis while held.
        assertEquals(1f, move[PadDb.AX_L2], 0);
        assertFalse(l.key(KeyEvent.KEYCODE_Q, 0, true));
        // release drops every held button, and the trigger with them.
        l.release();
        assertEquals(0, l.read(move, look));
        assertEquals(0f, move[PadDb.AX_L2], 0);
    }

    @Test
    public void joyConOrgansDependOnTheSide() {
        // Codes map to controls by side: L1 is the shoulder on the left half but SL on the right.
        // The cases pass either a key code or, with key code 0, a raw code.
        assertEquals(JoyCons.SHOULDER, JoyCons.organ(JoyCons.LEFT, KeyEvent.KEYCODE_BUTTON_L1, 0));
        assertEquals(JoyCons.SL, JoyCons.organ(JoyCons.RIGHT, KeyEvent.KEYCODE_BUTTON_L1, 0));
        assertEquals(JoyCons.ZTRIG, JoyCons.organ(JoyCons.RIGHT, 0, 313));
        assertEquals(JoyCons.FACE_S, JoyCons.organ(JoyCons.RIGHT, 0, 0x120 + 2));
        assertEquals(JoyCons.DOWN, JoyCons.organ(JoyCons.LEFT, KeyEvent.KEYCODE_BUTTON_1, 0));
        assertEquals(JoyCons.NONE, JoyCons.organ(JoyCons.LEFT, KeyEvent.KEYCODE_Q, 0));
        // simpleOrgan also places A by side: DOWN on the left, FACE_E on the right.
        assertEquals(JoyCons.DOWN, JoyCons.simpleOrgan(JoyCons.LEFT, KeyEvent.KEYCODE_BUTTON_A, 0));
        assertEquals(JoyCons.FACE_E, JoyCons.simpleOrgan(JoyCons.RIGHT, KeyEvent.KEYCODE_BUTTON_A, 0));
        assertEquals(JoyCons.SHOULDER, JoyCons.simpleOrgan(JoyCons.RIGHT, 0, 318));
        assertEquals(JoyCons.ZTRIG, JoyCons.simpleOrgan(JoyCons.LEFT, 0, 0x120 + 15));
    }

    @Test
    public void joyConSticksHaveADeadZoneAndHatsTurnUpright() {
        // Axes 0 and 1, range -1 to 1, flat 0.2.
        JoyCons.Half stick = new JoyCons.Half(JoyCons.LEFT, new int[]{0, 1}, new float[]{-1, -1}, new float[]{1, 1},
                new float[]{0.2f, 0.2f});
        stick.motion(0.15f, 0, 0, 0);
        assertEquals(0f, stick.x, 0);
        stick.motion(0.6f, 0, 0, 0);
        // Past the flat zone, values rescale: (0.6 - 0.2) / (1 - 0.2) = 0.5.
        assertEquals(0.5f, stick.x, 0.001);
        // Axes 15 and 16 are MotionEvent's hat axes, which makes hatStick true.
        JoyCons.Half left = new JoyCons.Half(JoyCons.LEFT, new int[]{15, 16}, new float[]{-1, -1}, new float[]{1, 1}, new float[2]);
        JoyCons.Half right = new JoyCons.Half(JoyCons.RIGHT, new int[]{15, 16}, new float[]{-1, -1}, new float[]{1, 1}, new float[2]);
        assertTrue(left.hatStick());
        left.motion(0, 0, 1, 0);
        right.motion(0, 0, 1, 0);
        // A half is held sideways, so hat x becomes y, with opposite signs for the two sides.
        assertEquals(-1f, left.y, 0);
        assertEquals(1f, right.y, 0);
        left.motion(0, 0, 1, 1);
        // The diagonal is scaled to length 1, giving 1 / sqrt 2, about 0.707, per axis.
        assertEquals(0.707f, Math.abs(left.x), 0.001);
    }

    @Test
    public void padFamilyByVendorThenByName() {
        // A known vendor decides before the names: here a name that says otherwise still gives
        // SWITCH.
        assertEquals(PadIcons.PS, PadIcons.family(0x054c, 0, "", "", false));
        assertEquals(PadIcons.SWITCH, PadIcons.family(0x057e, 0, "Xbox", "", false));
        // With an unknown vendor, a matching word in the first name beats one in the second, and
        // no match falls back to XBOX.
        assertEquals(PadIcons.PS, PadIcons.family(0x1234, 0, "Wireless PS4 pad", "Xbox 360", false));
        assertEquals(PadIcons.XBOX, PadIcons.family(0x1234, 0, "pad", "Xbox 360", false));
        assertEquals(PadIcons.XBOX, PadIcons.family(0x1234, 0, "pad", "pad", false));
        // The last flag gives NONE even for a known vendor.
        assertEquals(PadIcons.NONE, PadIcons.family(0x054c, 0, "", "", true));
        assertEquals("DUALSHOCK 4 Wireless Controller", PadIcons.iosName(PadIcons.PS, 0x09cc, 0, false));
    }
}
