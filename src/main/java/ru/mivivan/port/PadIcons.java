package ru.mivivan.port;

final class PadIcons {

    static final int NONE = -1, XBOX = 0, PS = 1, SWITCH = 2;
    static final int MICROSOFT = 0x45E, SONY = 0x54C, NINTENDO = 0x57E;
    private static final int DUALSENSE = 0xCE6, DUALSENSE_EDGE = 0xDF2;
    /**
     * Indexed by XBOX, PS and SWITCH; NONE has no entry.
     */
    static final String[] NAMES = {"xbox", "ps", "switch"};

    private PadIcons() {}

    /** Family guessed from a device name; NONE when no known marker appears. */
    static int byName(final String name) {
        if (name == null || name.isEmpty()) return NONE;
        final String n = name.toLowerCase(java.util.Locale.ROOT);
        // Checks run in order and the first family matched wins.
        if (n.contains("xbox") || n.contains("x-box") || n.contains("xinput")) return XBOX;
        if (n.contains("dualshock") || n.contains("dualsense") || n.contains("playstation")
                || n.contains("ps3") || n.contains("ps4") || n.contains("ps5")) return PS;
        if (n.contains("nintendo") || n.contains("switch") || n.contains("joy-con")
                || n.contains("joycon") || n.contains("pro controller")) return SWITCH;
        return NONE;
    }

    /* The quoted name of a {@code db "..."} entry, or empty when there is none. */
    static String dbNameOf(final String dbEntry) {
        // Needs the exact prefix `db "`; `db "Foo" x` gives "Foo", and an empty name or missing
        // closing quote gives "".
        if (dbEntry == null || !dbEntry.startsWith("db \"")) return "";
        final int q = dbEntry.indexOf('"', 4);
        return q > 4 ? dbEntry.substring(4, q) : "";
    }

    /* Symbol family of a pad: the vendor id decides first, then the two names; anything unknown falls back to Xbox. NONE when xboxWin is set. */
    static int family(final int vendor, final int product, final String guidName, final String dbName, final boolean xboxWin) {
        if (xboxWin) return NONE;
        // Masked to 16 bits so wider or sign-extended ids still match.
        switch (vendor & 0xFFFF) {
            case SONY: return PS;
            case NINTENDO: return SWITCH;
            case MICROSOFT: return XBOX;
        }
        // The GUID name is tried before the database name.
        int f = byName(guidName);
        if (f != NONE) return f;
        f = byName(dbName);
        return f != NONE ? f : XBOX;
    }

    /* Controller name for a family. For Switch, switchSide JoyCons.LEFT is the left Joy-Con and JoyCons.RIGHT the right one; any other side is a Pro Controller. */
    static String iosName(final int family, final int product, final int switchSide,
                          final boolean combined) {
        switch (family) {
            case PS:
                // product is used only for PS; its low 16 bits pick DualSense or DualShock 4.
                switch (product & 0xFFFF) {
                    case DUALSENSE:
                    case DUALSENSE_EDGE:
                        return "DualSense Wireless Controller";
                    default:
                        return "DUALSHOCK 4 Wireless Controller";
                }
            case SWITCH:
                // combined overrides switchSide.
                if (combined) return "Joy-Con (L/R)";
                return switchSide == JoyCons.LEFT ? "Joy-Con (L)"
                        : switchSide == JoyCons.RIGHT ? "Joy-Con (R)" : "Pro Controller";
            // Any other family, NONE included, gets the Xbox name.
            default:
                return "Xbox Wireless Controller";
        }
    }

}
