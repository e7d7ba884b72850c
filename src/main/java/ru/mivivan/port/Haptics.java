/*
 * Decides how each haptic event the game reports is felt, and sends the resulting effect to the
 * phone's vibrator or to a gamepad's motors. fromGame and fromLayer run on the caller's thread,
 * read or set only a few fields, and post onGame or onLayer to the handler thread that start()
 * creates; before start() runs, their posts are dropped. onGame routes an event with routeOf,
 * shapes it with make and classOf, and hands it to the Mixer. The Mixer drops copies, merges
 * tails, spaces sends and asks the channel's Render for a Plan, which vibrate turns into a
 * VibrationEffect. detect must run before any event is used, because onGame returns while the
 * phone channel is null; with a Say, each outcome goes to a ring of lines that pause() tells.
 */
package ru.mivivan.port;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The judge between the game's haptic requests and a vibrator.
 *
 * The game says a feeling happened - a class, a strength, a length, and where.  This decides
 * whether it plays, pulses, rumbles or stays silent, which motor it goes to, and what effect to send.
 *
 * The work runs on one private thread; fromGame and fromLayer hand their messages to it.
 */
final class Haptics {

    /**
     * Names for the source codes, indexed by the SRC_ values; index 0 has no source, and ringLine
     * shows any code outside this range as "source N".
     */
    private static final String[] SOURCE = { "-", "shake", "hurt", "curse", "resume", "pause", "stop", "probe" };
    /**
     * Names indexed by the TIER_ values, so their order must follow the constants below.
     */
    static final String[] TIER_NAME = { "auto", "primitives", "clicks", "waveform", "onoff", "none" };
    /**
     * Labels for the first four P_ pieces, in P_ order; detect checks exactly PIECE.length
     * primitives to decide on the full primitives tier.
     */
    private static final String[] PIECE = { "CLICK", "THUD", "QUICK_RISE", "LOW_TICK" };

    /**
     * Source codes the game sends. SRC_PAUSE and SRC_STOP cancel a channel, and only HURT, CURSE
     * and RESUME pick their class directly; every other code is classed by its length.
     */
    static final int SRC_SHAKE = 1;
    static final int SRC_HURT = 2;
    static final int SRC_CURSE = 3;
    static final int SRC_RESUME = 4;
    static final int SRC_PAUSE = 5;
    static final int SRC_STOP = 6;
    static final int SRC_PROBE = 7;

    /** How many lines the event ring keeps. */
    private static final int RING = 400;
    /**
     * Tiers run from the richest effect to none, so a larger number is a plainer tier.
     * choosePhoneTier lets a forced tier only step down by testing forced >= tier, and onLayer
     * accepts 0 to 4 as forced values.
     */
    static final int TIER_AUTO = 0;
    static final int TIER_PRIMITIVES = 1;
    static final int TIER_CLICKS = 2;
    static final int TIER_WAVEFORM = 3;
    static final int TIER_ONOFF = 4;
    static final int TIER_NONE = 5;

    /**
     * Negative targets name the screen and the keyboard; a target of 0 or more is a pad slot.
     */
    static final int TARGET_SCREEN = -1;
    static final int TARGET_KEYBOARD = -2;

    // Where a feeling may go.
    static final int TO_NONE = 0;
    /**
     * routeOf returns one of these three.
     */
    static final int TO_PHONE = 1;
    static final int TO_PAD = 2;

    // The pieces a hit is made of.
    static final int P_CLICK = 0;
    /**
     * P_ values index WAVE_PIECE, DEFAULT_DURATION, PIECE and each Render's duration table, so
     * they must stay 0 to 3.
     */
    static final int P_THUD = 1;
    static final int P_RISE = 2;
    static final int P_TICK = 3;

    /** The phone's best tier, as detected. */
    private int phoneBest = TIER_NONE;

    // The controls the layer sets.
    static final int CTL_LEVEL = 1;
    /**
     * onLayer matches these as whole values in a switch, not as bits.
     */
    static final int CTL_TIER = 2;
    static final int CTL_SAMPLE = 4;

    // Feeling classes, indexes into CLASSES.
    static final int TAP = 0;
    /**
     * These index CLASSES, so they must follow its order.
     */
    static final int IMPACT = 1;
    static final int QUAKE = 2;
    static final int HURT = 3;
    static final int CURSE = 4;
    static final int RESUME = 5;

    /** The level at which the gain is 1. */
    static final float LEVEL_DEFAULT = 7f;

    /**
     * An event is a copy when an active one of the same class arrived at most DUP_WINDOW ms
     * earlier, with strength within 0.01 and length within DUP_LENGTH ms. selfTest also uses
     * DUP_WINDOW as the least spacing between two sends.
     */
    static final int DUP_WINDOW = 40;
    static final int DUP_LENGTH = 20;
    /**
     * STEP is the sampling step, in ms, of covered() and of the sent tail; CAP bounds how far
     * ahead one effect may reach.
     */
    static final int STEP = 10;
    static final int CAP = 1000;
    /**
     * COVER is how much stronger a new tail may be than the sent one and still count as covered;
     * EXTEND is how far past the sent effect's end it may last.
     */
    static final float COVER = 0.05F;
    static final int EXTEND = 60;
    /**
     * Taps weaker than FLOOR are left out of compositions and alone do not make a plan worth
     * sending.
     */
    static final float FLOOR = 0.05F;
    /**
     * HIT_GAP separates a hit from its tail; a new event is a hit only if its peak reaches
     * HIT_SHARE of the channel's current strength.
     */
    static final int HIT_GAP = 8;
    static final float HIT_SHARE = 0.6F;
    /**
     * HURT's peak is its class peak scaled by the game's strength, clamped to this range.
     */
    static final float HURT_S_MAX = 1.0F;
    static final float HURT_S_MIN = 0.6F;
    /**
     * MIN_HIT is the least gap between two hits, and MIN_SEND the least gap between two effects
     * sent on one channel.
     */
    static final int MIN_HIT = 60;
    static final int MIN_SEND = 40;
    /**
     * On-off pulses: taps below ONOFF_FLOOR are dropped, a hit piece lasts 25 to 40 ms and a tap
     * pulse 8 to 22 ms by strength, and tail pulses come every 80 ms.
     */
    static final float ONOFF_FLOOR = 0.15F;
    static final int ONOFF_HIT_MAX = 40;
    static final int ONOFF_HIT_MIN = 25;
    static final int ONOFF_PERIOD = 80;
    static final int ONOFF_PULSE_MAX = 22;
    static final int ONOFF_PULSE_MIN = 8;
    /**
     * PAD_STEP is the tail step on a pad's waveform; a phone's waveform steps WAVE_ON + WAVE_OFF =
     * 35 ms, with each tap WAVE_ON long.
     */
    static final int PAD_STEP = 25;
    /**
     * Shake lengths in 60 fps frames: up to 4 is a TAP, up to 15 an IMPACT, longer a QUAKE.
     */
    static final int SHAKE_IMPACT_MAX = 15;
    static final int SHAKE_TAP_MAX = 4;
    static final int WAVE_OFF = 15;
    static final int WAVE_ON = 20;

    /** Pad channels by Android device id. */
    private final HashMap<Integer, Channel> pads = new HashMap<>();

    /** The tier the RUMBLE tier control asks for, or TIER_AUTO. */
    private int forced = TIER_AUTO;

    /**
     * Kept as the application context; it is used for the vibrator service and the settings read.
     */
    private final Context context;
    private final Say say;    // null - no speech

    /**
     * Written by fromLayer on the caller's thread, clamped to 0..10, and read on the haptics
     * thread by onGame and the sample control; at 0 or less every event is dropped.
     */
    private volatile int level = (int) LEVEL_DEFAULT;

    /**
     * Null until start(); fromGame and fromLayer post nothing while it is.
     */
    private Handler handler;
    /**
     * Built in start() with an Out that plays through vibrate, silences through silence and
     * schedules flushes on the handler.
     */
    private Mixer mixer;
    /**
     * Set by detect on the haptics thread; onGame does nothing until it exists.
     */
    private Channel phone;
    /** The phone's primitive durations, as measured. */
    private int[] phoneDurations = DEFAULT_DURATION;

    /**
     * Volatile because pause() sets it on one thread while fromGame reads it on another; while
     * true, fromGame counts and drops events before posting them.
     */
    private volatile boolean paused;
    /** Events the game sent while paused.  They are dropped, not queued. */
    private int droppedPaused;

    /**
     * A circular log: ringAt is the next slot to write, and ringNew how many lines dump has not
     * yet told, at most RING.
     */
    private final String[] ring = new String[RING];
    private int ringAt;
    private int ringNew;

    /** How often each site shook, keyed by its "from" or, without one, its site. */
    private final HashMap<Long, int[]> whoShook = new HashMap<>();
    /** The class each site first shook with. */
    private final HashMap<Long, String> whoShookClass = new HashMap<>();
    /** Whether there is a speaker to tell things to. */
    static volatile boolean telling;

    /**
     * Receives each told line, already prefixed with "haptics: ".
     */
    interface Say {
        void say(String text);
    }

    /** One class of feeling - its hit and its tail. */
    static final class Cls {
        final String name;
        /** The hit's strength. */
        final float peak;
        /** The strength a long IMPACT grows to. */
        final float peakLong;
        /** The pieces the hit is made of. */
        final int[] pieces;
        /** Each piece's offset; a negative one follows the pieces before it. */
        final int[] at;
        /** Each piece's share of the peak. */
        final float[] share;
        /** The tail starts at this share of the peak. */
        final float tailFrom;
        /** The tail's length as a multiple of the event's length. */
        final float tailPerGame;
        /**
         * Bounds, in ms, on the tail length that tailLength computes.
         */
        final int tailMin;
        final int tailMax;
        /** The share of the tail held flat before it fades. */
        final float flat;
        /** The spacing of the tail's ticks. */
        final int period;

        Cls(final String name, final float peak, final float peakLong, final int[] pieces, final int[] at, final float[] share, final float tailFrom, final float tailPerGame, final int tailMin, final int tailMax, final float flat, final int period) {
            this.name = name;
            this.peak = peak;
            this.peakLong = peakLong;
            this.pieces = pieces;
            this.at = at;
            this.share = share;
            this.tailFrom = tailFrom;
            this.tailPerGame = tailPerGame;
            this.tailMin = tailMin;
            this.tailMax = tailMax;
            this.flat = flat;
            this.period = period;
        }
    }

    /**
     * HURT plays a CLICK at 0 and a THUD from 20 ms at 0.8 of the peak; CURSE's THUD has offset
     * -1, so it starts when the rise ends. TAP's tail bounds are 0, so a TAP that cannot be a hit
     * is absorbed. RESUME has no pieces, so it is never a hit and is felt only as a tail that
     * starts at its full peak.
     */
    static final Cls[] CLASSES = new Cls[] {
            new Cls("TAP", 0.45f, 0.45f, new int[] { P_THUD }, new int[] { 0 }, new float[] { 1f }, 0f, 0f, 0, 0, 0f, 40),
            new Cls("IMPACT", 0.63f, 0.80f, new int[] { P_THUD }, new int[] { 0 }, new float[] { 1f }, 0.55f, 0.6f, 80, 160, 0f, 40),
            new Cls("QUAKE", 0.80f, 0.80f, new int[] { P_THUD }, new int[] { 0 }, new float[] { 1f }, 0.5f, 1.0f, 250, 900, 0.6f, 45),
            new Cls("HURT", 1.00f, 1.00f, new int[] { P_CLICK, P_THUD }, new int[] { 0, 20 }, new float[] { 1f, 0.8f }, 0.55f, 0.4f, 150, 450, 0f, 35),
            new Cls("CURSE", 1.00f, 1.00f, new int[] { P_RISE, P_THUD }, new int[] { 0, -1 }, new float[] { 0.7f, 1f }, 0.6f, 0f, 400, 400, 0f, 40),
            new Cls("RESUME", 0.40f, 0.40f, new int[0], new int[0], new float[0], 1f, 1f, 0, 450, 0f, 45), };

    /** Each piece's length in a waveform. */
    static final int[] WAVE_PIECE = { 12, 18, 60, 0 };
    /** Each piece's length when the device does not tell. */
    static final int[] DEFAULT_DURATION = { 12, 30, 60, 10 };

    /** One feeling the game sent, and what the mixer made of it. */
    static final class Ev {
        /**
         * s is the game's strength and t its length in seconds; make derives peak from them.
         */
        int cls;
        float s;
        float t;
        float peak;
        /**
         * All four times are uptime ms: the hit plays from start to tailStart, a span that
         * includes HIT_GAP, and the tail from tailStart to end.
         */
        long arrival;
        long start;
        long tailStart;
        long end;
        /**
         * hit means the event plays its class's pieces; played is set once a send has carried that
         * hit.
         */
        boolean hit;
        boolean played;
        /**
         * These fields only describe the event in the ring.
         */
        int source;
        int target;
        int androidId;
        int site;
        int from;

        /** The strength at a moment - the peak while the hit plays, then the tail. */
        float level(long at) {
            // Between start and tailStart a hit is felt at its full peak, gap included; at any
            // other moment only the tail counts.
            return hit && at >= start && at < tailStart ? peak : tail(at);
        }

        /** The tail's strength at a moment: flat for a while, then fading to zero at the end. */
        float tail(long at) {
            // The end <= tailStart test also keeps a zero-length tail from reaching the division
            // below.
            if (at < tailStart || at >= end || end <= tailStart) {
                return 0f;
            }
            final Cls c = CLASSES[cls];
            final float tailLevel = c.tailFrom * peak;
            // Example: a QUAKE of peak 0.8 with a 500 ms tail starts at 0.4. At 300 ms p is 0.6,
            // still flat at 0.4; at 400 ms p is 0.8 and the level is 0.4 × (1 − 0.2 / 0.4) = 0.2.
            final float p = (float) (at - tailStart) / (end - tailStart);
            if (p < c.flat) {
                return tailLevel;
            }
            return tailLevel * (1f - (p - c.flat) / (1f - c.flat));
        }
    }

    /** A device given a feeling, and the motor it is given to. */
    static final class Channel {
        /**
         * active holds the events still felt on this channel. lastSend and lastHit start far in
         * the past, so the first event can send and hit at once.
         */
        final ArrayList<Ev> active = new ArrayList<>();
        long lastSend = -100000;
        long lastHit = -100000;
        /** The tail level of the last effect sent, sampled every STEP ms from sentAt. */
        float[] sent = new float[0];
        long sentAt;
        long sentEnd;
        /**
         * pending is true while a flush is scheduled; pendingHit is the strongest hit waiting for
         * it.
         */
        boolean pending;
        Ev pendingHit;
        /**
         * Made lazily by the Out in start(), one per channel, so the same runnable can be removed
         * and reposted.
         */
        Runnable flush;
        /**
         * Not final: choosePhoneTier swaps in a new render when the phone's tier changes.
         */
        Render render;

        final String name;
        /** A Vibrator or a VibratorManager, or null. */
        Object motor;
        /**
         * -1 for the phone; otherwise the pad's Android device id.
         */
        int androidId = -1;

        /**
         * The pad's vibrator ids from its VibratorManager; vibrate plays the same effect on each
         * of them.
         */
        int[] motorIds = new int[0];

        Channel(final String name, final Render render) {
            this.name = name;
            this.render = render;
        }
    }

    /** Turns what is active on a channel into one effect for its tier. */
    static final class Render {
        /**
         * pad picks the waveform tail step; duration is indexed by P_ piece and used only by the
         * primitives and clicks tiers.
         */
        final int tier;
        final boolean pad;
        final int[] duration;

        Render(final int tier, final boolean pad, final int[] duration) {
            this.tier = tier;
            this.pad = pad;
            this.duration = duration != null ? duration : DEFAULT_DURATION;
        }

        private static int amp(float strength) {
            // Clamps to 0..1 and scales to 0..255, the range createWaveform amplitudes take; 0.5
            // gives 128.
            final int amp = Math.round(Math.max(0f, Math.min(1f, strength)) * 255f);
            return amp < 1 ? 0 : amp;
        }

        /** A composition of primitives. */
        private Plan composed(List<float[]> pieces, List<float[]> taps) {
            // Hit pieces come first, then taps at FLOOR or above. Each part is [piece, strength,
            // offset], and taps add a period.
            final ArrayList<float[]> parts = new ArrayList<>(pieces);
            for (final float[] tap : taps) {
                if (tap[1] >= FLOOR) {
                    parts.add(tap);
                }
            }
            final int count = parts.size();
            final Plan plan = new Plan();
            plan.pieces = new int[count];
            plan.scales = new float[count];
            plan.delays = new int[count];
            final StringBuilder what = new StringBuilder();
            int end = 0;
            int tapped = 0;
            for (int i = 0; i < count; i++) {
                final float[] part = parts.get(i);
                final int piece = (int) part[0];
                final int when = (int) part[2];
                plan.pieces[i] = piece;
                plan.scales[i] = Math.max(0f, Math.min(1f, part[1]));
                // Composition delays count from the end of the previous primitive, not from the
                // start. With default durations, HURT's CLICK at 0 lasts 12 ms, so the THUD at 20
                // gets a delay of 8 and the composition is 12 + 8 + 30 = 50 ms long. A part whose
                // offset falls before end gets delay 0 and plays late.
                plan.delays[i] = Math.max(0, when - end);
                // end is the running end of the composition, which becomes its length.
                end += plan.delays[i] + dur(piece);
                // Ticks are counted rather than listed, which keeps the told line short.
                if (piece == P_TICK) {
                    tapped++;
                } else if (telling) {
                    if (what.length() > 0) {
                        what.append(" + ");
                    }
                    what.append(name(piece)).append(String.format(Locale.ROOT, " %.2f", plan.scales[i]));
                }
            }
            if (telling && tapped > 0) {
                if (what.length() > 0) {
                    what.append(" + ");
                }
                what.append(name(P_TICK)).append(" x").append(tapped);
            }
            plan.length = end;
            plan.what = telling ? what.toString() : "";
            return plan;
        }

        private String name(int piece) {
            // The clicks tier plays only two primitives.
            if (tier == TIER_CLICKS) {
                return piece == P_TICK ? "TICK" : "CLICK";
            }
            return PIECE[piece];
        }

        /** On-off pulses, longer for stronger pieces. */
        private Plan pulsed(List<float[]> pieces, List<float[]> taps, int window) {
            // Each pulse is [offset, on ms]. A hit piece lasts 25 + 15 × strength ms, so strength
            // 1 gives 40 and 0.5 gives 33.
            final ArrayList<long[]> pulses = new ArrayList<>();
            for (final float[] piece : pieces) {
                pulses.add(new long[] { (int) piece[2], Math.round(ONOFF_HIT_MIN + piece[1] * (ONOFF_HIT_MAX - ONOFF_HIT_MIN)) });
            }
            for (final float[] tap : taps) {
                if (tap[1] < ONOFF_FLOOR) {
                    continue;
                }
                pulses.add(new long[] { (int) tap[2], Math.round(ONOFF_PULSE_MIN + tap[1] * (ONOFF_PULSE_MAX - ONOFF_PULSE_MIN)) });
            }
            // Timings alternate off and on, starting with an off span, as createWaveform(timings,
            // -1) reads them; a pulse whose offset has already passed starts at the cursor.
            final ArrayList<Long> timings = new ArrayList<>();
            int cursor = 0;
            int pulsed = 0;
            for (final long[] pulse : pulses) {
                final int start = (int) Math.max(pulse[0], cursor);
                timings.add((long) (start - cursor));
                timings.add(pulse[1]);
                cursor = start + (int) pulse[1];
                pulsed++;
            }
            // The closing 10 ms off span makes the count odd, so the pattern ends off, which
            // selfTest checks. One full-strength hit alone gives [0, 40, 10], 50 ms long.
            timings.add(10L);
            cursor += 10;
            final Plan plan = new Plan();
            plan.timings = new long[timings.size()];
            for (int i = 0; i < timings.size(); i++) {
                plan.timings[i] = timings.get(i);
            }
            plan.length = cursor;
            plan.what = telling ? "onoff " + pulsed + " pulses, " + cursor + " ms" : "";
            return plan;
        }

        /** A waveform with amplitudes, starting and ending at zero. */
        private Plan waved(List<float[]> pieces, List<float[]> taps, int window) {
            // Each step is [ms, amplitude]; the leading 0 ms zero step makes the first amplitude
            // 0.
            final ArrayList<long[]> steps = new ArrayList<>();
            steps.add(new long[] { 0, 0 });
            int cursor = 0;
            for (final float[] piece : pieces) {
                final int wave = (int) piece[0];
                final int when = (int) piece[2];
                // A gap before a piece is filled with a zero-amplitude step.
                if (when > cursor) {
                    steps.add(new long[] { when - cursor, 0 });
                    cursor = when;
                }
                if (wave == P_RISE) {
                    // A rise is three steps of growing strength.
                    final int third = WAVE_PIECE[P_RISE] / 3;
                    steps.add(new long[] { third, amp(piece[1] * 0.45f) });
                    steps.add(new long[] { third, amp(piece[1] * 0.75f) });
                    steps.add(new long[] { WAVE_PIECE[P_RISE] - third * 2, amp(piece[1]) });
                } else {
                    steps.add(new long[] { WAVE_PIECE[wave], amp(piece[1]) });
                }
                cursor += WAVE_PIECE[wave];
            }
            for (final float[] tap : taps) {
                final int when = (int) tap[2];
                if (when > cursor) {
                    steps.add(new long[] { when - cursor, 0 });
                    cursor = when;
                }
                // A tap lasts PAD_STEP on a pad or WAVE_ON on the phone, cut short at the window's
                // end but never below 1 ms. Taps below FLOOR stay in as steps, at whatever
                // amplitude amp gives them.
                final int ms = Math.max(1, Math.min(pad ? PAD_STEP : WAVE_ON, window - cursor));
                steps.add(new long[] { ms, amp(tap[1]) });
                cursor += ms;
            }
            // A closing 10 ms zero step, so the wave ends at zero.
            steps.add(new long[] { 10, 0 });
            cursor += 10;
            final Plan plan = new Plan();
            plan.timings = new long[steps.size()];
            plan.amps = new int[steps.size()];
            for (int i = 0; i < steps.size(); i++) {
                plan.timings[i] = steps.get(i)[0];
                plan.amps[i] = (int) steps.get(i)[1];
            }
            plan.length = cursor;
            plan.what = telling ? "wave " + steps.size() + " steps, " + cursor + " ms" : "";
            return plan;
        }

        /** The longest effect allowed for an event of this class. */
        int allowance(Cls c) {
            // Example: a QUAKE on a waveform tier may last 18 + 8 + 900 + 40 = 966 ms. build
            // reports the largest allowance among active events as plan.allowed, and selfTest
            // checks the length against it.
            return hitLength(c) + HIT_GAP + c.tailMax + MIN_SEND;
        }

        /**
         * One effect for the channel: the new hit's pieces, then ticks that follow the strongest tail.
         * Null when there is nothing to feel.
         */
        Plan build(List<Ev> active, Ev newHit, long now, float gain) {
            if (tier == TIER_NONE) {
                return null;
            }
            // end becomes the latest end of any active event, and deadline the largest allowance
            // among them.
            long end = now;
            int deadline = 0;
            for (final Ev e : active) {
                end = Math.max(end, e.end);
                deadline = Math.max(deadline, allowance(CLASSES[e.cls]));
            }
            // No effect gets longer than CAP.
            if (end - now > CAP) {
                end = now + CAP;
            }
            // window is the capped time left; waved cuts its last tap at it.
            final int window = (int) (end - now);

            final ArrayList<float[]> pieces = new ArrayList<>();
            int tailFrom = 0;
            // The new hit's pieces are scaled by share and gain and capped at 1. The taps start
            // HIT_GAP after the hit ends, or at now when there is no hit.
            if (newHit != null) {
                final Cls c = CLASSES[newHit.cls];
                final int[] at = hitTimes(c);
                for (int i = 0; i < c.pieces.length; i++) {
                    pieces.add(new float[] { c.pieces[i], Math.min(1f, newHit.peak * c.share[i] * gain), at[i] });
                }
                tailFrom = at[c.pieces.length] + HIT_GAP;
            }
            // Each tap: piece, strength, offset, period.
            final ArrayList<float[]> taps = new ArrayList<>();
            long step;

            // Taps sample the strongest tail from the end of the new hit (or from now) up to the
            // capped end. The step is set at the bottom of each pass, so the first sample is
            // always at now + tailFrom.
            for (long p = now + tailFrom; p < end; p += step) {
                // Each sample takes the strongest tail among the active events; period stays 40 if
                // none is felt.
                float level = 0f;
                int period = 40;
                for (final Ev e : active) {
                    final float lv = e.tail(p);
                    if (lv > level) {
                        level = lv;
                        period = CLASSES[e.cls].period;
                    }
                }
                taps.add(new float[] { P_TICK, Math.min(1f, level * gain), p - now, period });
                // On onoff, taps come every 80 ms; on a waveform, every 25 ms on a pad or 35 ms on
                // the phone; on the primitives and clicks tiers, every period of the class whose
                // tail is strongest at that moment.
                if (tier == TIER_ONOFF) {
                    step = ONOFF_PERIOD;
                } else {
                    step = tier == TIER_WAVEFORM ? pad ? PAD_STEP : WAVE_ON + WAVE_OFF : period;
                }
            }

            // A plan needs the hit or at least one tap at FLOOR; taps below it still go on to the
            // tier's builder.
            boolean anything = !pieces.isEmpty();
            for (final float[] tap : taps) {
                anything |= tap[1] >= FLOOR;
            }
            if (!anything) {
                return null; // it mixes to nothing at this level - say nothing
            }

            // TIER_ONOFF, like every tier not named here, takes the on-off path.
            final Plan plan = switch (tier) {
                case TIER_PRIMITIVES, TIER_CLICKS -> composed(pieces, taps);
                case TIER_WAVEFORM -> waved(pieces, taps, window);
                default -> pulsed(pieces, taps, window);
            };
            plan.tier = tier;
            plan.hit = newHit != null;
            plan.allowed = deadline;
            return plan;
        }

        /**
         * Piece lengths by tier: primitives use the measured table; clicks play every non-tick as
         * a CLICK; onoff counts a CLICK as 25 ms and any other piece as 40, the bounds of a hit
         * pulse; a waveform uses WAVE_PIECE.
         */
        int dur(final int piece) {
            return switch (tier) {
                case TIER_PRIMITIVES -> duration[piece];
                case TIER_CLICKS -> piece == P_TICK ? duration[P_TICK] : duration[P_CLICK];
                case TIER_ONOFF -> piece == P_CLICK ? ONOFF_HIT_MIN : ONOFF_HIT_MAX;
                default -> WAVE_PIECE[piece];
            };
        }

        /** The length of a class's hit on this tier. */
        int hitLength(final Cls c) {
            return c.pieces.length == 0 ? 0 : hitTimes(c)[c.pieces.length];
        }

        /** The offsets of one class's pieces - index pieces.length holds the whole length. */
        int[] hitTimes(final Cls c) {
            final int[] at = new int[c.pieces.length + 1];
            int len = 0;
            for (int i = 0; i < c.pieces.length; i++) {
                // A negative offset starts the piece where the pieces before it end. On a
                // waveform, CURSE's rise runs from 0 to 60 and its THUD, offset -1, from 60 to 78,
                // so the result is {0, 60, 78}.
                at[i] = c.at[i] < 0 ? len : c.at[i];
                len = Math.max(len, at[i] + dur(c.pieces[i]));
            }
            at[c.pieces.length] = len;
            return at;
        }
    }

    /** An effect on one channel - built by a Render, played by an Out. */
    static final class Plan {
        /**
         * A composition fills pieces, scales and delays; a waveform fills timings and amps; on-off
         * pulses fill timings alone. effectOf chooses by which arrays are set.
         */
        int[] pieces;
        float[] scales;
        int[] delays;
        long[] timings;
        int[] amps;
        int tier;
        /**
         * length is the effect's span in ms; allowed is the largest allowance among the channel's
         * active events when the plan was built.
         */
        int length;
        boolean hit;
        int allowed;
        String what;
    }

    /** Where the mixer's effects go. */
    interface Out {
        /**
         * start() implements these with the device's vibrators and handler; selfTest records the
         * calls instead.
         */
        void play(Channel c, Plan plan, long now);

        void cancel(Channel c, long at);

        /** Asks for a flush of the channel at the given time. */
        void wake(Channel c, long at);
    }

    /** Merges the events on a channel and decides when to send. */
    static final class Mixer {
        /**
         * Set to level / LEVEL_DEFAULT, so RUMBLE 7 gives 1 and RUMBLE 10 about 1.43; build caps
         * pieces and taps at 1 after applying it.
         */
        float gain = 1f;

        final Out out;

        Mixer(Out out) {
            this.out = out;
        }

        /** True when what was already sent holds the event's tail everywhere. */
        private static boolean covered(Channel b, Ev e, long now) {
            // It is not covered when nothing sent is still running, or when the event lasts more
            // than EXTEND past the sent effect. Past sentEnd sentLevel reads 0, so a tail there
            // must stay at or below COVER.
            if (b.sentEnd <= now || e.end > b.sentEnd + EXTEND) {
                return false;
            }
            // The tail is checked every STEP ms from now or its start, whichever is later.
            for (long p = Math.max(now, e.tailStart); p < e.end; p += STEP) {
                if (e.tail(p) > sentLevel(b, p) + COVER) {
                    return false;
                }
            }
            return true;
        }

        private static float level(Channel b, long at) {
            float lv = 0f;
            for (final Ev e : b.active) {
                lv = Math.max(lv, e.level(at));
            }
            return lv;
        }

        private static void prune(Channel b, long at) {
            for (int i = b.active.size() - 1; i >= 0; i--) {
                final Ev e = b.active.get(i);
                // The pending hit is kept even when ended, because the coming send still needs it.
                if (e.end <= at && e != b.pendingHit) {
                    b.active.remove(i);
                }
            }
        }

        private void send(Channel b, long at) {
            Ev hit = b.pendingHit;
            b.pendingHit = null;
            b.pending = false;
            // A held hit that would land within MIN_HIT of the last one is dropped here, and the
            // loop below turns it into a tail.
            if (hit != null && at - b.lastHit < MIN_HIT) {
                hit = null;
            }
            // A held hit moves to the moment it is sent.
            if (hit != null && hit.start != at) {
                // Shifting all three times keeps the hit's length and its tail's length.
                final long shift = at - hit.start;
                hit.start += shift;
                hit.tailStart += shift;
                hit.end += shift;
            }
            // Hits that never played keep only their tail.
            for (final Ev e : b.active) {
                // Example: an unplayed hit with a 150 ms tail becomes a plain tail from its start
                // to start + 150.
                if (e.hit && !e.played && e != hit) {
                    final long len = e.end - e.tailStart;
                    e.hit = false;
                    e.tailStart = e.start;
                    e.end = e.start + len;
                }
            }
            // Pruning after the conversion removes tails that had already ended by now.
            prune(b, at);
            if (hit != null) {
                // Marked before build, so a later send does not turn this hit into a tail.
                hit.played = true;
            }
            final Plan plan = b.render.build(b.active, hit, at, gain);
            // A null plan leaves lastSend and lastHit unchanged, so the next event may send at
            // once.
            if (plan == null) {
                return;
            }
            out.play(b, plan, at);
            b.lastSend = at;
            if (hit != null) {
                b.lastHit = at;
            }
            // Remember the tail level the effect carries, for covered().
            b.sentAt = at;
            b.sentEnd = at + plan.length;
            // One sample per STEP over the plan's length: 335 ms gives 34 samples, for 0 through
            // 330 ms.
            b.sent = new float[plan.length / STEP + 1];
            for (int i = 0; i < b.sent.length; i++) {
                float lv = 0f;
                for (final Ev e : b.active) {
                    lv = Math.max(lv, e.tail(at + (long) i * STEP));
                }
                b.sent[i] = lv;
            }
        }

        private static float sentLevel(Channel b, long at) {
            // Reads the sample at or before the moment; outside the sent span it is 0.
            final int i = (int) ((at - b.sentAt) / STEP);
            return i >= 0 && i < b.sent.length ? b.sent[i] : 0f;
        }

        void cancel(Channel b, long at) {
            // lastSend and lastHit are kept, so MIN_SEND and MIN_HIT still hold after a cancel;
            // sentEnd = at makes covered() false until the next send.
            b.active.clear();
            b.pending = false;
            b.pendingHit = null;
            b.sentEnd = at;
            b.sent = new float[0];
            out.cancel(b, at);
        }

        /**
         * Takes one event.
         * @return what became of it, which the ring records.
         */
        String event(Channel b, Ev e, long now) {
            // Steps: drop ended events, reject copies, time the event, then absorb, cover,
            // coalesce or send it.
            prune(b, now);
            // The same feeling again within a moment is a copy.
            for (final Ev a : b.active) {
                if (a.cls == e.cls && Math.abs(a.s - e.s) < 0.01f && Math.abs(a.t - e.t) * 1000f <= DUP_LENGTH && now - a.arrival <= DUP_WINDOW) {
                    return "dup";
                }
            }
            final Cls c = CLASSES[e.cls];
            final int hitLength = b.render.hitLength(c);
            e.arrival = now;
            e.start = now;
            // A hit needs pieces on this tier, MIN_HIT since the last hit, and a peak of at least
            // HIT_SHARE of what is felt now. During a QUAKE hit at 0.8, with MIN_HIT passed, an
            // IMPACT of 0.63 qualifies (0.63 ≥ 0.48) and a TAP of 0.45 does not.
            e.hit = hitLength > 0 && now - b.lastHit >= MIN_HIT && e.peak >= level(b, now) * HIT_SHARE;
            e.tailStart = e.hit ? now + hitLength + HIT_GAP : now;
            e.end = e.tailStart + tailLength(e);
            // A tail-only event with no tail, such as a TAP that is not a hit, adds nothing.
            if (!e.hit && e.end <= now) {
                return "absorbed";
            }
            // A covered event still joins active, so later sends include its tail, but nothing is
            // sent now.
            if (!e.hit && covered(b, e, now)) {
                b.active.add(e);
                return "covered";
            }
            b.active.add(e);
            // When several hits wait together, the strongest one is kept.
            if (e.hit && (b.pendingHit == null || e.peak > b.pendingHit.peak)) {
                b.pendingHit = e;
            }
            // Sends are at least MIN_SEND apart; anything sooner waits for a flush.
            if (now - b.lastSend < MIN_SEND || b.pending) {
                // One wake per wait: it is asked for only when the wait begins, for lastSend +
                // MIN_SEND.
                if (!b.pending) {
                    b.pending = true;
                    out.wake(b, b.lastSend + MIN_SEND);
                }
                return "coalesce";
            }
            send(b, now);
            return e.hit ? "new" : "extend";
        }

        /** The wait ran out - send what accumulated. */
        void flush(Channel b, long at) {
            // A cancel clears pending, so a wake that comes after it does nothing.
            if (!b.pending) {
                return;
            }
            prune(b, at);
            send(b, at);
        }
    }

    Haptics(Context context, Say say) {
        this.context = context.getApplicationContext();
        this.say = say;
        // telling is static, so the latest instance sets it for every Render, which reads it to
        // skip building descriptions.
        telling = say != null;
    }

    private void addRing(String line) {
        // When full, the oldest line is overwritten; ringNew stops at RING, so dump tells at most
        // the last RING lines.
        ring[ringAt] = line;
        ringAt = (ringAt + 1) % RING;
        if (ringNew < RING) {
            ringNew++;
        }
    }

    /**
     * Native; start() tells a failure to call it and carries on.
     */
    private native void bind();

    /** Sets the phone's render from the detected tier and the forced one. */
    private void choosePhoneTier(boolean telling) {
        if (phone == null) {
            return;
        }
        // Example: a detected waveform (3) with forced clicks (2) keeps waveform and notes it,
        // while forced onoff (4) is applied. A phone with no vibrator stays at none whatever is
        // forced.
        int tier = phoneBest;
        String held = "";
        if (forced != TIER_AUTO && tier != TIER_NONE) {
            if (forced >= tier) {
                tier = forced;
            } else {
                held = " (" + TIER_NAME[forced] + " is not available here)";
            }
        }
        final long now = now();
        // Cancelling first stops anything the old render sent and empties the channel before the
        // new render takes over.
        mixer.cancel(phone, now);
        phone.render = new Render(tier, false, phoneDurations);
        if (telling) {
            tell("tier: " + TIER_NAME[tier] + held);
        }
    }

    /** The class of a feeling from its source and, for shakes, its length. */
    static int classOf(int source, float t) {
        if (source == SRC_HURT) {
            return HURT;
        }
        if (source == SRC_CURSE) {
            return CURSE;
        }
        if (source == SRC_RESUME) {
            return RESUME;
        }
        // Lengths are in seconds at 60 frames a second: t = 1/6 is 10 frames, an IMPACT; 4 frames
        // or fewer is a TAP, and more than 15 a QUAKE. Sources other than HURT, CURSE and RESUME,
        // probes included, are classed this way.
        final int frames = Math.round(t * 60f);
        if (frames <= SHAKE_TAP_MAX) {
            return TAP;
        }
        if (frames <= SHAKE_IMPACT_MAX) {
            return IMPACT;
        }
        return QUAKE;
    }

    static boolean coop(final int localPlayers) {
        return localPlayers >= 2;
    }

    /** Finds what the phone's vibrator can do and sets up its channel. */
    private void detect() {
        final Vibrator motor = phoneVibrator();

        final StringBuilder caps = new StringBuilder();
        caps.append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(", API ").append(Build.VERSION.SDK_INT);
        int tier;
        // Without a vibrator the tier is none; otherwise amplitude control gives waveform, else
        // onoff, before primitive support may raise it.
        if (motor == null || !motor.hasVibrator()) {
            caps.append(", no vibrator");
            tier = TIER_NONE;
        } else {
            final boolean amplitude = motor.hasAmplitudeControl();
            caps.append(", amplitude ").append(amplitude ? "yes" : "no");
            tier = amplitude ? TIER_WAVEFORM : TIER_ONOFF;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // TICK, the fifth primitive, matters only for the clicks tier; the first four
                    // follow the P_ order, so lengths[i] is piece i's duration.
                    final int[] wanted = new int[] { VibrationEffect.Composition.PRIMITIVE_CLICK, VibrationEffect.Composition.PRIMITIVE_THUD, VibrationEffect.Composition.PRIMITIVE_QUICK_RISE, VibrationEffect.Composition.PRIMITIVE_LOW_TICK,
                            VibrationEffect.Composition.PRIMITIVE_TICK, };
                    final boolean[] supported = motor.arePrimitivesSupported(wanted);
                    final int[] lengths = motor.getPrimitiveDurations(wanted);
                    caps.append(", primitives");
                    final String[] shown = { "CLICK", "THUD", "QUICK_RISE", "LOW_TICK", "TICK" };
                    // All four pieces, with known lengths.
                    boolean full = true;
                    for (int i = 0; i < PIECE.length; i++) {
                        full &= supported[i] && lengths[i] > 0;
                    }
                    // At least CLICK and TICK.
                    boolean clicks = supported[4] && lengths[4] > 0 && supported[0] && lengths[0] > 0;
                    for (int i = 0; i < shown.length; i++) {
                        caps.append(' ').append(shown[i]).append(supported[i] ? " " + lengths[i] + " ms" : " no");
                    }
                    // Full primitives keep the measured lengths; the clicks tier gives every
                    // non-tick piece CLICK's length, which matches what it plays.
                    if (full) {
                        tier = TIER_PRIMITIVES;
                        phoneDurations = new int[] { lengths[0], lengths[1], lengths[2], lengths[3] };
                    } else if (clicks) {
                        tier = TIER_CLICKS;
                        phoneDurations = new int[] { lengths[0], lengths[0], lengths[0], lengths[4] };
                    }
                } else {
                    // API 30 can report support but not lengths, so the clicks tier keeps
                    // DEFAULT_DURATION here.
                    final boolean[] both = motor.arePrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK, VibrationEffect.Composition.PRIMITIVE_TICK);
                    final boolean clicks = both[0] && both[1];
                    caps.append(", primitives CLICK ").append(both[0] ? "yes" : "no").append(" TICK ").append(both[1] ? "yes" : "no").append(" (durations unknown before API 31)");
                    if (clicks) {
                        tier = TIER_CLICKS;
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                caps.append(String.format(Locale.ROOT, ", resonant %.1f Hz, Q %.1f", motor.getResonantFrequency(), motor.getQFactor()));
            }
            caps.append(", envelopes ").append(envelopes(motor));
        }
        caps.append(", media vibration ").append(mediaIntensity());
        caps.append(", attributes ").append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "USAGE_MEDIA" : "AudioAttributes USAGE_GAME");

        // choosePhoneTier then applies any forced tier already set; a null motor is kept, and
        // vibrate skips it.
        phoneBest = tier;
        phone = new Channel("phone", new Render(tier, false, phoneDurations));
        phone.motor = motor;
        choosePhoneTier(false);
        tell("caps: " + caps + " -> " + TIER_NAME[phone.render.tier] + (forced != TIER_AUTO ? " (rumbletier " + TIER_NAME[forced] + ")" : ""));
    }

    /** Tells the ring's new lines and who shook most. */
    private void dump() {
        if (say == null) {
            return;
        }
        if (ringNew > 0) {
            tell("ring: the last " + ringNew + " events" + (droppedPaused > 0 ? ", " + droppedPaused + " dropped while away" : ""));
            // Tells oldest first: with ringAt 5 and ringNew 3, the slots are 2, 3 and 4.
            for (int i = ringNew; i > 0; i--) {
                tell("  " + ring[(ringAt - i + RING) % RING]);
            }
            ringNew = 0;
        }
        if (whoShook.isEmpty()) {
            return;
        }

        // Sorted by count, highest first, with at most 40 shown; the counts keep growing across
        // dumps.
        final ArrayList<Map.Entry<Long, int[]>> best = new ArrayList<>(whoShook.entrySet());
        best.sort((a, b) -> b.getValue()[0] - a.getValue()[0]);
        final StringBuilder line = new StringBuilder("who shook:");
        int shown = 0;
        for (final Map.Entry<Long, int[]> e : best) {
            if (shown++ == 40) {
                line.append(" ...");
                break;
            }
            line.append(String.format(Locale.ROOT, " 0x%x x%d %s,", e.getKey(), e.getValue()[0], whoShookClass.get(e.getKey())));
        }
        tell(line.toString());
    }

    private static VibrationEffect effectOf(Plan plan) {
        // A composition needs API 30; otherwise a waveform, with amplitudes when the plan has
        // them, and -1 for no repeat.
        if (plan.pieces != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final VibrationEffect.Composition composition = VibrationEffect.startComposition();
            for (int i = 0; i < plan.pieces.length; i++) {
                composition.addPrimitive(primitive(plan.pieces[i], plan.tier), plan.scales[i], plan.delays[i]);
            }
            return composition.compose();
        }
        return plan.amps != null ? VibrationEffect.createWaveform(plan.timings, plan.amps, -1) : VibrationEffect.createWaveform(plan.timings, -1);
    }

    /** Whether the vibrator supports envelope effects, asked by reflection. */
    private static String envelopes(Vibrator motor) {
        // The method is looked up by name on API 36 and later, and any failure reads as unknown.
        if (Build.VERSION.SDK_INT < 36) {
            return "n/a";
        }
        try {
            final Object supported = Vibrator.class.getMethod("areEnvelopeEffectsSupported").invoke(motor);
            return Boolean.TRUE.equals(supported) ? "yes" : "no";
        } catch (final Throwable x) {
            return "unknown";
        }
    }

    static Ev make(int cls, float s, float t) {
        final Ev ev = new Ev();
        ev.cls = cls;
        ev.s = s;
        ev.t = t;
        final Cls c = CLASSES[cls];
        // TAP, QUAKE and CURSE keep their class peak and ignore s.
        float peak = c.peak;
        if (cls == IMPACT) {
            // Longer impacts grow from peak to peakLong.
            final float growth = Math.max(0f, Math.min(1f, (Math.round(t * 60f) - 5f) / 10f));
            peak = c.peak + (c.peakLong - c.peak) * growth;
        } else if (cls == HURT) {
            peak = c.peak * Math.max(HURT_S_MIN, Math.min(HURT_S_MAX, s));
        } else if (cls == RESUME) {
            // RESUME scales by s clamped to 0.5..1, so its peak lies between 0.2 and 0.4.
            peak = c.peak * Math.max(0.5f, Math.min(1f, s));
        }
        ev.peak = peak;
        return ev;
    }

    private String mediaIntensity() {
        try {
            // Reads a system setting by name; any failure, a missing setting included, reads as
            // unknown.
            return String.valueOf(Settings.System.getInt(context.getContentResolver(), "media_vibration_intensity"));
        } catch (final Throwable x) {
            return "unknown";
        }
    }

    private void note(Ev ev, String line) {
        if (say == null) {
            return;
        }
        // Lines are stamped with the same uptime clock as the rest of the ring.
        addRing(now() + " " + line);
    }

    private static long now() {
        // Uptime ms, the clock Handler.postAtTime uses, so wake times and event times compare
        // directly.
        return SystemClock.uptimeMillis();
    }

    /** One feeling from the game, on the haptics thread. */
    private void onGame(int target, int androidId, int source, float s, float t, int site, int from, int localPlayers) {
        if (phone == null) {
            return;
        }
        // Only a pad slot with a known device id gets a pad channel; screen and keyboard targets
        // never do.
        final Channel padChannel = target < 0 || androidId < 0 ? null : padChannel(target, androidId);
        final int padTier = padChannel != null ? padChannel.render.tier : TIER_NONE;
        final int route = routeOf(target, androidId, padTier, coop(localPlayers));
        final long now = now();

        // A dropped event is recorded with its reason, and only when a speaker listens.
        if (route == TO_NONE) {
            if (say != null) {
                final String why = whyNone(target, androidId) + " (" + localPlayers + " own players)";
                ringLine(now, null, target, source, site, from, s, t, "drop: " + why);
            }
            return;
        }
        final Channel channel = route == TO_PAD ? padChannel : phone;

        // A pause or stop cancels only the channel this event routes to.
        if (source == SRC_PAUSE || source == SRC_STOP) {
            mixer.cancel(channel, now);
            ringLine(now, channel, target, source, site, from, s, t, "cancel");
            return;
        }
        // level is read here rather than gain, so RUMBLE 0 drops events even before onLayer has
        // run.
        if (level <= 0) {
            ringLine(now, channel, target, source, site, from, s, t, "drop: RUMBLE 0");
            return;
        }

        final Ev ev = make(classOf(source, t), s, t);
        ev.source = source;
        ev.target = target;
        ev.androidId = androidId;
        ev.site = site;
        ev.from = from;
        // The outcome is one of dup, absorbed, covered, coalesce, new or extend.
        String outcome = mixer.event(channel, ev, now);

        if (source == SRC_RESUME && outcome.equals("new")) {
            outcome = "resume";
        }
        if (say != null) {
            String via = "";
            // A pad or keyboard event that reached the phone did so because its player is alone.
            if (route != TO_PAD && target != TARGET_SCREEN) {
                via = " (alone, " + localPlayers + " own player: the phone stands in)";
            }
            ringLine(now, channel, target, source, site, from, s, t, CLASSES[ev.cls].name + " " + outcome + via);
        }

        if (say != null) {
            // Keyed by from when the game gives one, else by site.
            final long key = from != 0 ? from : site;
            int[] acc = whoShook.get(key);
            if (acc == null) {
                acc = new int[1];
                whoShook.put(key, acc);
                whoShookClass.put(key, CLASSES[ev.cls].name);
            }
            acc[0]++;
        }
    }

    private void onLayer(int control, int state) {
        switch (control) {
            case CTL_LEVEL -> {
                // Example: state 10 gives gain 10 / 7 ≈ 1.43; a state of 0 also cancels every
                // channel.
                mixer.gain = state / LEVEL_DEFAULT;
                if (state <= 0) {
                    stopAll();
                }
                note(null, "level " + state + (state <= 0 ? ": every channel cancelled" : ""));
            }
            case CTL_TIER -> {
                // Out-of-range states, none included, mean auto.
                forced = state < TIER_AUTO || state > TIER_ONOFF ? TIER_AUTO : state;
                choosePhoneTier(true);
                // Pads are examined again on their next feeling, so the tier holds for them too.
                for (final Channel c : pads.values()) {
                    mixer.cancel(c, now());
                }
                pads.clear();
            }
            case CTL_SAMPLE -> {
                if (level > 0 && !paused) {
                    // Bit 0 of the state picks pads (1) or the phone (0), and bit 1 says co-op;
                    // the sample is a 10-frame IMPACT with peak 0.715.
                    probe(state & 1, (state & 2) != 0, IMPACT, 0.5f, 1f / 6f);
                }
            }
            default -> {
            }
        }
    }

    /** The channel for a pad, made and described the first time it is asked for. */
    private Channel padChannel(final int slot, final int androidId) {
        // Channels are kept per device id, motorless ones too. A device is examined and described
        // once, and again after the tier control changes.
        final Channel have = pads.get(androidId);
        if (have != null) {
            return have;
        }
        final InputDevice d = InputDevice.getDevice(androidId);
        Object motor = null;
        int[] ids = new int[0];
        boolean amplitude = false;
        int tier = TIER_NONE;
        if (d != null) {
            // From API 31 a pad's motors come from its VibratorManager, and every one of them
            // needs amplitude control for the waveform tier.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm;
                try {
                    vm = d.getVibratorManager();
                    ids = vm.getVibratorIds();
                } catch (final RuntimeException x) {
                    // A failure while listing leaves the pad without a motor.
                    vm = null;
                }
                if (vm != null && ids.length > 0) {
                    motor = vm;
                    amplitude = true;
                    try {
                        for (final int key : ids) {
                            amplitude &= vm.getVibrator(key).hasAmplitudeControl();
                        }
                        tier = amplitude ? TIER_WAVEFORM : TIER_ONOFF;
                    } catch (final RuntimeException x) {
                        // a motor that fails while asked stays at TIER_NONE
                    }
                }
            } else {
                // Before API 31 the pad's single Vibrator is used, if it has a motor.
                Vibrator v;
                try {
                    v = d.getVibrator();
                    if (v != null && !v.hasVibrator()) {
                        v = null;
                    }
                } catch (final RuntimeException x) {
                    v = null;
                }
                if (v != null) {
                    motor = v;
                    try {
                        amplitude = v.hasAmplitudeControl();
                        tier = amplitude ? TIER_WAVEFORM : TIER_ONOFF;
                    } catch (final RuntimeException x) {
                        // a motor that fails while asked stays at TIER_NONE
                    }
                }
            }
        }
        // A forced onoff tier also holds for pads that could take a waveform.
        if (forced == TIER_ONOFF && tier == TIER_WAVEFORM) {
            tier = TIER_ONOFF;
        }
        // Pads always render with DEFAULT_DURATION and the pad tail step; a forced primitives or
        // clicks tier does not reach them.
        final Channel channel = new Channel("pad id " + androidId, new Render(tier, true, null));
        channel.androidId = androidId;
        channel.motor = motor;
        channel.motorIds = ids;
        pads.put(androidId, channel);
        tell("pad: slot " + slot + " id " + androidId + (d != null ? " " + d.getName() : " (gone)") + ", motors " + Arrays.toString(ids) + " (in the order Android lists them), amplitude " + (amplitude ? "yes" : "no") + " -> "
                + (tier == TIER_NONE ? "none: the phone when its player is alone, nothing in co-op" : TIER_NAME[tier]));
        return channel;
    }

    private Vibrator phoneVibrator() {
        // From API 31 the default vibrator comes through VibratorManager; earlier, from the
        // vibrator service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return vm == null ? null : vm.getDefaultVibrator();
        }
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** The Android primitive for a piece on a tier. */
    private static int primitive(int piece, int tier) {
        // The clicks tier plays TICK for ticks and CLICK for everything else; on other tiers a
        // tick is LOW_TICK.
        if (tier == TIER_CLICKS) {
            return piece == P_TICK ? VibrationEffect.Composition.PRIMITIVE_TICK : VibrationEffect.Composition.PRIMITIVE_CLICK;
        }
        return switch (piece) {
            case P_RISE -> VibrationEffect.Composition.PRIMITIVE_QUICK_RISE;
            case P_THUD -> VibrationEffect.Composition.PRIMITIVE_THUD;
            case P_TICK -> VibrationEffect.Composition.PRIMITIVE_LOW_TICK;
            default -> VibrationEffect.Composition.PRIMITIVE_CLICK;
        };
    }

    /** Plays a sample feeling on the pads with motors, or else on the phone. */
    private void probe(int target, boolean coop, int cls, float s, float t) {
        final ArrayList<Channel> which = new ArrayList<>();
        // Target 1 probes every device whose InputBook.kindOf is PAD or HYBRID and whose channel
        // has a motor.
        if (target == 1) {
            for (final int androidId : InputDevice.getDeviceIds()) {
                final InputDevice d = InputDevice.getDevice(androidId);
                if (d == null) {
                    continue;
                }
                // only pads and hybrids are probed
                final int k = InputBook.kindOf(d);
                if (k != InputBook.PAD && k != InputBook.HYBRID) {
                    continue;
                }
                // The slot passed here only appears in the pad's description.
                final Channel c = padChannel(TARGET_SCREEN, androidId);
                if (c.render.tier != TIER_NONE) which.add(c);
            }
        }
        // The phone plays when no pad does and either the phone was asked for or the player is
        // alone.
        if (which.isEmpty() && phone != null && (target == 0 || !coop)) {
            which.add(phone);
        }
        final long now = now();
        if (which.isEmpty()) {
            note(null, "probe " + CLASSES[cls].name + ": co-op and no pad with a motor - nothing plays");
        }

        for (final Channel ch : which) {
            // Each channel gets its own event, because the mixer keeps and shifts events per
            // channel.
            final Ev ev = make(cls, s, t);
            ev.source = SRC_PROBE;
            ev.target = target == 1 ? 0 : TARGET_SCREEN;
            ev.androidId = ch.androidId;
            final String outcome = mixer.event(ch, ev, now);
            note(ev, ch.name + " " + CLASSES[cls].name + " -> " + outcome);
        }
    }

    /** A feeling's story - from the game call to the vibrator, or to why there was none. */
    private void ringLine(long now, Channel channel, int target, int source, int site, int from, float s, float t, String outcome) {
        if (say == null) {
            return;
        }
        // Example line: "1234 pad slot 0 on pad id 12: shake site 0x1f S 0.50 T 0.167 -> IMPACT
        // new".
        final String who = source >= 0 && source < SOURCE.length ? SOURCE[source] : "source " + source;
        final String at = target >= 0 ? "pad slot " + target : target == TARGET_KEYBOARD ? "keyboard" : "screen";
        addRing(String.format(Locale.ROOT, "%d %s on %s: %s site 0x%x%s S %.2f T %.3f -> %s", now, at, channel != null ? channel.name : "no motor", who, site, from != 0 ? String.format(Locale.ROOT, " from 0x%x", from) : "", s, t, outcome));
    }

    /** Where a feeling goes: the screen's to the phone, a pad's to a pad with a motor, the rest to the phone only when alone. */
    static int routeOf(int target, int androidId, int tier, boolean coop) {
        // The screen always goes to the phone; a pad slot with a known id and a motor goes to that
        // pad; anything else falls back to the phone only outside co-op.
        if (target == TARGET_SCREEN) {
            return TO_PHONE;
        }
        if (target >= 0 && androidId >= 0 && tier != TIER_NONE) {
            return TO_PAD;
        }
        return coop ? TO_NONE : TO_PHONE;
    }

    /** Runs the mixer on recorded cases against a fake Out, and checks the routes. */
    static String selfTest() {
        // These routes are checked after the mixer cases.
        final int[][] matrix = new int[][] { // target, androidId, tier, own players, expected route
                { TARGET_SCREEN, -1, TIER_NONE, 1, TO_PHONE }, { 0, 12, TIER_NONE, 1, TO_PHONE }, { 0, -1, TIER_NONE, 1, TO_PHONE }, { TARGET_KEYBOARD, -1, TIER_NONE, 1, TO_PHONE },
                { 0, 12, TIER_WAVEFORM, 1, TO_PAD },
                { 0, 12, TIER_NONE, 0, TO_PHONE },
                { TARGET_SCREEN, -1, TIER_NONE, 2, TO_PHONE }, { 1, 12, TIER_NONE, 2, TO_NONE }, { 1, -1, TIER_WAVEFORM, 2, TO_NONE }, { TARGET_KEYBOARD, -1, TIER_NONE, 2, TO_NONE },
                { 1, 12, TIER_WAVEFORM, 2, TO_PAD },
                { 2, 13, TIER_ONOFF, 4, TO_PAD }, { 3, 14, TIER_NONE, 4, TO_NONE }, };
        final StringBuilder fails = new StringBuilder();
        int total = 0;
        int effects = 0;

        final Render[] tiers = new Render[] { new Render(TIER_PRIMITIVES, false, DEFAULT_DURATION), new Render(TIER_WAVEFORM, false, null), new Render(TIER_WAVEFORM, true, null), new Render(TIER_ONOFF, false, null),
                new Render(TIER_CLICKS, false, DEFAULT_DURATION), };
        // Each event: time, minus the source (99 for RUMBLE 0), strength, length.
        final ArrayList<float[][]> cases = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        // Twenty 10-frame shakes, 50 ms apart: IMPACTs arriving faster than MIN_HIT.
        final float[][] pileup = new float[20][];
        for (int i = 0; i < pileup.length; i++) {
            pileup[i] = new float[] { i * 50f, -SRC_SHAKE, 0.5f, 1 / 6f };
        }
        cases.add(pileup);
        names.add("20 explosions in a second");
        for (final int period : new int[] { 16, 33, 67 }) {
            // 1/15 s is 4 frames, so each drumming case is a stream of TAPs; a 16 ms period gives
            // 125 of them.
            final float[][] drumming = new float[2000 / period][];
            for (int i = 0; i < drumming.length; i++) {
                drumming[i] = new float[] { i * period, -SRC_SHAKE, 0.5f, 1.0f / 15f };
            }
            cases.add(drumming);
            names.add("It Lives every " + period + " ms");
        }
        // A 40-frame QUAKE, an IMPACT at 200 ms and a 72-frame HURT at 400 ms.
        cases.add(new float[][] { { 0, -SRC_SHAKE, 0.5f, 40 / 60f }, { 200, -SRC_SHAKE, 0.5f, 1f / 6f }, { 400, -SRC_HURT, 1f, 72 / 60f }, });
        names.add("a hit inside a quake");
        cases.add(new float[][] { { 100, -SRC_SHAKE, 0.5f, 8 / 60f }, { 100, -SRC_SHAKE, 0.5f, 8 / 60f }, { 100, -SRC_SHAKE, 0.5f, 8 / 60f }, });
        names.add("three copies in one frame");
        cases.add(new float[][] { { 0, -SRC_HURT, 1f, 90 / 60f }, { 100, -SRC_PAUSE, 0, 0 }, { 1100, -SRC_RESUME, 1f, 18 / 60f }, });
        names.add("a pause and its resume");
        cases.add(new float[][] { { 0, -SRC_SHAKE, 0.5f, 40 / 60f }, { 200, 99, 0, 0 }, { 300, -SRC_SHAKE, 0.5f, 1f / 6f }, });
        names.add("RUMBLE 0 midway");

        // Every case runs on each of the five renders with a fresh mixer, channel and recorder.
        for (final Render render : tiers) {
            for (int c = 0; c < cases.size(); c++) {
                total++;
                final float[][] events = cases.get(c);
                final String tag = names.get(c) + " (" + TIER_NAME[render.tier] + (render.pad ? " pad" : "") + ")";
                final class Rec implements Out {
                    final ArrayList<Object[]> plays = new ArrayList<>();
                    final ArrayList<Object[]> cancels = new ArrayList<>();
                    final HashMap<Channel, Long> wakes = new HashMap<>();

                    @Override
                    public void play(Channel c, Plan p, long now) {
                        plays.add(new Object[] { c, now, p });
                    }

                    @Override
                    public void cancel(Channel c, long at) {
                        cancels.add(new Object[] { c, at });
                        wakes.remove(c);
                    }

                    @Override
                    public void wake(Channel c, long at) {
                        wakes.put(c, at);
                    }
                }
                final Rec rec = new Rec();
                final Mixer mixer = new Mixer(rec);
                final Channel channel = new Channel("test", render);

                // Play the events in time order, with the wakes the mixer asks for in between.
                int idx = 0;
                boolean stopped = false;
                for (long now = 0; idx < events.length || rec.wakes.containsKey(channel); ) {
                    final long nextEvent = idx < events.length ? (long) events[idx][0] : Long.MAX_VALUE;
                    final Long due = rec.wakes.get(channel);
                    // A wake due at or before the next event is flushed first, so at equal times
                    // the flush goes first.
                    if (due != null && due <= nextEvent) {
                        now = due;
                        rec.wakes.remove(channel);
                        mixer.flush(channel, now);
                        continue;
                    }
                    now = nextEvent;
                    final float[] e = events[idx++];
                    if ((int) e[1] == 99) {
                        mixer.cancel(channel, now);
                        stopped = true;
                        continue;
                    }
                    final int source = (int) -e[1];
                    if (source == SRC_PAUSE || source == SRC_STOP) {
                        mixer.cancel(channel, now);
                        continue;
                    }
                    // After RUMBLE 0 later events are skipped, as onGame drops them while level is
                    // 0.
                    if (stopped) {
                        continue;
                    }
                    final Ev x = make(classOf(source, e[3]), e[2], e[3]);
                    x.source = source;
                    mixer.event(channel, x, now);
                }
                long last = -100000;
                long lastHit = -100000;

                effects += rec.plays.size();
                for (final Object[] p : rec.plays) {
                    final long at = (Long) p[1];
                    final Plan plan = (Plan) p[2];
                    // The checks: sends at least DUP_WINDOW apart, hits at least MIN_HIT apart,
                    // lengths within the allowance and CAP + 50, waves framed by zero, pulse lists
                    // of odd length, and scales in 0..1, where the negated test also catches NaN.
                    if (at - last < DUP_WINDOW)
                        fails.append(tag).append(": two sends ").append(at - last).append(" ms apart; ");
                    if (plan.hit) {
                        if (at - lastHit < MIN_HIT) {
                            fails.append(tag).append(": two hits ").append(at - lastHit).append(" ms apart; ");
                        }
                        lastHit = at;
                    }
                    if (plan.length > plan.allowed || plan.length > CAP + 50)
                        fails.append(tag).append(": an effect of ").append(plan.length).append(" ms, allowed ").append(plan.allowed).append("; ");
                    if (plan.amps != null && (plan.amps[0] != 0 || plan.amps[plan.amps.length - 1] != 0))
                        fails.append(tag).append(": a wave that does not start and end at zero; ");
                    if (plan.amps == null && plan.timings != null && plan.timings.length % 2 == 0)
                        fails.append(tag).append(": pulses that do not end off; ");
                    if (plan.scales != null)
                        for (final float scale : plan.scales) {
                            if (!(scale >= 0 && scale <= 1)) {
                                fails.append(tag).append(": a scale of ").append(scale).append("; ");
                            }
                        }
                    last = at;
                }
                // Case-specific checks follow, picked out by the case's name.
                if (names.get(c).startsWith("three copies") && rec.plays.size() != 1)
                    fails.append(tag).append(": ").append(rec.plays.size()).append(" effects for one event; ");
                if (names.get(c).startsWith("a pause")) {
                    if (rec.cancels.isEmpty()) {
                        fails.append(tag).append(": the pause did not cancel; ");
                    }
                    boolean resumed = false;
                    for (final Object[] p : rec.plays) {
                        resumed |= (Long) p[1] >= 1100;
                    }
                    if (!resumed) {
                        fails.append(tag).append(": the resume played nothing; ");
                    }
                }
                if (names.get(c).startsWith("RUMBLE 0")) {
                    if (rec.cancels.isEmpty()) {
                        fails.append(tag).append(": RUMBLE 0 did not cancel; ");
                    }
                    for (final Object[] p : rec.plays) {
                        if ((Long) p[1] >= 200)
                            fails.append(tag).append(": played after RUMBLE 0; ");
                    }
                }
            }
        }

        for (final int[] row : matrix) {
            total++;
            final int got = routeOf(row[0], row[1], row[2], coop(row[3]));
            if (got != row[4]) {
                fails.append("route target ").append(row[0]).append(" id ").append(row[1]).append(" tier ").append(TIER_NAME[row[2]]).append(" own players ").append(row[3]).append(": ").append(got).append(", not ").append(row[4]).append("; ");
            }
        }

        return fails.length() > 0 ? "FAIL " + fails.toString().trim() : "ok (" + total + " cases, " + effects + " effects; sends >= " + DUP_WINDOW + " ms, hits >= 60 ms apart, copies collapse, waves start and end at zero, pause and RUMBLE 0 cancel; alone a motorless device falls back to the phone, in co-op it shakes nothing)";
    }

    private void silence(Channel b) {
        try {
            // Cancels whichever kind of motor the channel holds; a null motor matches neither
            // branch.
            if (b.motor instanceof Vibrator v) {
                v.cancel();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && b.motor instanceof VibratorManager vm) {
                vm.cancel();
            }
        } catch (final RuntimeException x) {
            // a motor that went away has nothing to cancel
        }
    }

    private void stopAll() {
        final long now = now();
        if (phone != null) {
            mixer.cancel(phone, now);
        }
        // Pads stay known; only their events and motors stop.
        for (final Channel c : pads.values()) {
            mixer.cancel(c, now);
        }
    }

    static int tailLength(Ev e) {
        final Cls c = CLASSES[e.cls];
        // Example: a 40-frame QUAKE gets 1.0 × 667 ms, within 250..900; a 72-frame HURT gets 0.4 ×
        // 1200 = 480, held to 450; CURSE always gets 400.
        return Math.max(c.tailMin, Math.min(c.tailMax, Math.round(c.tailPerGame * e.t * 1000f)));
    }

    private void tell(String message) {
        if (say != null) {
            say.say("haptics: " + message);
        }
    }

    private void vibrate(Channel b, Plan plan) {
        String shook = plan.what;
        try {
            final VibrationEffect effect = effectOf(plan);
            // The phone's motor is always a Vibrator; without one nothing plays and nothing is
            // recorded.
            if (b == phone) {
                final Vibrator v = (Vibrator) b.motor;
                if (v == null) {
                    return;
                }
                // Media usage from API 33; before that, the game audio usage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    v.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA));
                } else {
                    v.vibrate(effect, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build());
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && b.motor instanceof VibratorManager vm) {
                // Every motor of the pad plays the same effect.
                final CombinedVibration.ParallelCombination combo = CombinedVibration.startParallel();
                for (final int k : b.motorIds) {
                    combo.addVibrator(k, effect);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    vm.vibrate(combo.combine(), VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA));
                } else {
                    vm.vibrate(combo.combine());
                }
            } else if (b.motor instanceof Vibrator v) {
                v.vibrate(effect);
            }
        } catch (final RuntimeException x) {
            // A refused effect is recorded rather than thrown, so the haptics thread keeps
            // running.
            shook = "REFUSED " + plan.what + ": " + x;
        }
        if (say != null) {
            addRing("  " + b.name + " plays " + shook);
        }
    }

    /** Why a feeling went nowhere. */
    static String whyNone(int target, int androidId) {
        // Only asked when routeOf gave TO_NONE, which happens only in co-op, so each reason names
        // it.
        if (target == TARGET_KEYBOARD) {
            return "co-op, the keyboard has no motor";
        }
        if (target >= 0 && androidId < 0) {
            return "co-op, a pad the book does not know";
        }
        if (target >= 0) {
            return "co-op, the pad has no motor";
        }
        return "co-op, an unknown device";
    }

    public void fromGame(int target, int androidId, int source, float s, float t, int site, int from, int localPlayers) {
        // Runs on the game's thread; paused events are counted and dropped before anything is
        // posted.
        if (paused) {
            droppedPaused++;
            return;
        }
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(() -> onGame(target, androidId, source, s, t, site, from, localPlayers));
        }
    }

    public void fromLayer(int control, int state) {
        // level is clamped and stored here at once, so onGame sees it even before onLayer runs.
        if (control == CTL_LEVEL) {
            level = Math.max(0, Math.min(10, state));
        }
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(() -> onLayer(control, state));
        }
    }

    /** On pause every channel stops and the ring is told. */
    void pause(boolean pause) {
        // Resuming only clears the flag; pausing also stops every channel and tells the ring on
        // the haptics thread.
        paused = pause;
        final Handler h = handler;
        if (h != null && pause) {
            h.post(() -> {
                stopAll();
                dump();
            });
        }
    }

    void start() {
        // Must run before events count. detect is posted first, so the phone channel exists before
        // any later post runs; the self-test runs only when there is a speaker.
        final HandlerThread thread = new HandlerThread("haptics");
        thread.start();
        handler = new Handler(thread.getLooper());
        mixer = new Mixer(new Out() {
            @Override
            public void play(Channel b, Plan plan, long now) {
                vibrate(b, plan);
            }

            @Override
            public void cancel(Channel b, long at) {
                silence(b);
                if (b.flush != null) {
                    // Removing the flush keeps a cancelled wait from sending later.
                    handler.removeCallbacks(b.flush);
                }
            }

            @Override
            public void wake(Channel b, long at) {
                // One flush runnable per channel, reposted at the new time, so at most one is
                // queued.
                if (b.flush == null) {
                    b.flush = () -> mixer.flush(b, now());
                }
                handler.removeCallbacks(b.flush);
                // at is in uptime ms, the same clock as now().
                handler.postAtTime(b.flush, at);
            }
        });
        mixer.gain = level / LEVEL_DEFAULT;
        handler.post(this::detect);
        if (say != null) handler.post(() -> tell("selftest: " + selfTest()));
        try {
            bind();
        } catch (final Throwable x) {
            tell("bridge missing: " + x);
        }
    }
}
