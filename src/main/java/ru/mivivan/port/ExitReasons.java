/*
 * Reports why the game's previous processes ended, using the exit records Android keeps from API
 * 30 on. record starts a single background thread, and run checks the API level before handing off
 * to collect. collect fetches the records, compares them with a timestamp kept in the app's files
 * directory and logs a few brief lines through Say. If any records are new, it moves the previous
 * report aside, writes the text built by describe, and only then advances the timestamp. describe
 * appends each record's trace through trace, which either keeps the text or decodes a native-crash
 * protobuf with Tombstone, a small hand-written wire-format parser.
 */
package ru.mivivan.port;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Записывает причины последних завершений процесса игры одним текстовым файлом {@link #FILE} в
 * папке порта. Android такие причины помнит сам, и
 * {@link ActivityManager#getHistoricalProcessExitReasons} отдаёт их постфактум.
 * <p>
 * В отчёт попадают только события новее отметки {@link #STAMP} от прошлого запуска; после записи
 * отметка сдвигается на самое новое событие. Прошлый файл уходит в {@link #OLD}.
 */
final class ExitReasons {

    /** Последние причины завершений. */
    static final String FILE = "last-exit.txt";
    /** Прошлый файл - на случай, если в нём осталось что-то, чего нет в новом. */
    static final String OLD = "last-exit.old.txt";
    /** Отметка: причины завершений до этого момента уже записаны. */
    private static final String STAMP = "last-exit.stamp";
    /**
     * Passed as the maximum count to getHistoricalProcessExitReasons, so only the 16 most recent
     * records the system returns are ever seen or stamped.
     */
    private static final int MAX_EXITS = 16;
    /** Потолок файла. */
    private static final int FILE_CAP = 64 << 10;
    /** Сколько сырых байт трейса вообще читать. */
    private static final int TRACE_READ_CAP = 2 << 20;
    /** Защита от повторной записи: срабатывает только первый вызов {@link #record}. */
    private static final AtomicBoolean DONE = new AtomicBoolean();

    private ExitReasons() { }

    /**
     * Краткая подпись события - её же дублируют в журнал, чтобы сразу видеть, что было, не
     * открывая отчёт.
     */
    private static String brief(ApplicationExitInfo e) {
        // getPss and getRss are in kilobytes, so >> 10 gives whole megabytes, truncated. For
        // example, 300000 KB becomes 292 MB.
        return when(e.getTimestamp()) + " " + e.getProcessName()
                + " pid " + e.getPid()
                + ": " + reasonName(e.getReason())
                + ", " + status(e.getReason(), e.getStatus())
                + ", pss " + (e.getPss() >> 10) + " MB"
                + ", rss " + (e.getRss() >> 10) + " MB"
                + (e.getDescription() != null ? ", \"" + e.getDescription() + "\"" : "");
    }

    /** Куда собранное уходит в журнал. */
    interface Say {
        /**
         * Called on the "exit reasons" thread, not on the thread that called record. Every call
         * site checks for null, so passing null just silences the log.
         */
        void say(String line);
    }

    /**
     * Запросить причины, составить отчёт с описаниями и трейсами, записать файлы. Вызывается в
     * отдельном потоке из {@link #record}.
     */
    private static void collect(Context context, Say say) throws Exception {
        // getSystemService can return null. In that case nothing is written and the stamp is left
        // as it was.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            if (say != null) say.say("exit reasons: no ActivityManager");
            return;
        }
        // A pid of 0 asks for records of every process in the package. The system returns them
        // newest first, which is why the log below shows the first three.
        List<ApplicationExitInfo> all = am.getHistoricalProcessExitReasons(
                context.getPackageName(), 0, MAX_EXITS);
        File stampFile = new File(context.getFilesDir(), STAMP);
        // A stamp that is missing or unreadable reads as 0, so on a first run every record counts
        // as new.
        long stamp = readStamp(stampFile);

        // fresh keeps the order of all. newest starts at the old stamp, so the stamp can never
        // move backwards. For example, with a stamp of 1000 and timestamps 1500, 1200 and 900, two
        // records are fresh and newest becomes 1500.
        List<ApplicationExitInfo> fresh = new ArrayList<>();
        long newest = stamp;
        for (ApplicationExitInfo e : all) {
            if (e.getTimestamp() > stamp) fresh.add(e);
            if (e.getTimestamp() > newest) newest = e.getTimestamp();
        }
        if (say != null) {
            say.say("exit reasons: the system keeps " + all.size()
                    + ", new since the last start " + fresh.size());
            // The log shows up to three records whether they are new or not, and prefixes the new
            // ones with NEW.
            for (int i = 0; i < all.size() && i < 3; i++) {
                ApplicationExitInfo e = all.get(i);
                say.say("exit reasons: " + (e.getTimestamp() > stamp ? "NEW " : "") + brief(e));
            }
        }
        // When nothing is new, no file is touched and the stamp stays where it was.
        if (fresh.isEmpty()) return;

        // Returning here, before the stamp is written, keeps these records fresh, so the next
        // start retries them.
        File dir = PortDirs.port(context);
        if (dir == null) {
            if (say != null) say.say("exit reasons: no port folder, " + FILE + " not written");
            return;
        }
        // The whole report is built in memory before any file is changed.
        byte[] text = describe(context, fresh, all.size(), stamp).getBytes(StandardCharsets.UTF_8);
        File out = new File(dir, FILE);
        // The previous report is copied to OLD, so only one earlier generation is kept. If that
        // copy fails, the failure is logged and the new report is still written.
        if (out.isFile()) {
            try {
                MediaFs.write(new File(dir, OLD), MediaFs.read(out));
            } catch (Throwable t) {
                if (say != null) say.say("exit reasons: the previous " + FILE
                        + " was not kept - " + t);
            }
        }
        // The report is written before the stamp. If this write throws, the exception reaches
        // record's handler and the stamp is not advanced, so the same records are reported again
        // next time.
        MediaFs.write(out, text);
        MediaFs.write(stampFile, Long.toString(newest).getBytes(StandardCharsets.UTF_8));
        if (say != null) say.say("exit reasons: " + FILE + " written, " + text.length
                + " bytes, " + fresh.size() + " exits");
    }

    /**
     * Весь отчёт одним текстом: сначала все причины подряд, потом трейсы, пока под потолком
     * хватает места.
     */
    private static String describe(Context context, List<ApplicationExitInfo> es,
                                   int total, long stamp) {
        StringBuilder sb = new StringBuilder();
        // A stamp of 0 means no earlier run was recorded, so the header says "ever" instead of a
        // date.
        sb.append("Why the game's last runs ended, as Android recorded it\n")
                .append("written ").append(when(System.currentTimeMillis()))
                .append(", Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append("), ")
                .append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                .append("the system keeps ").append(total)
                .append(" exits; new since ")
                .append(stamp == 0 ? "ever" : when(stamp))
                .append(": ").append(es.size()).append("\n\n");

        // All summaries go in first, so they survive even when the traces later fill the space
        // under the cap.
        for (ApplicationExitInfo e : es) {
            sb.append("== ").append(brief(e)).append('\n')
                    .append("   importance ").append(e.getImportance())
                    .append(", pss ").append(e.getPss()).append(" KB")
                    .append(", rss ").append(e.getRss()).append(" KB\n");
            byte[] summary = e.getProcessStateSummary();
            if (summary != null && summary.length > 0) {
                sb.append("   state summary: ")
                        .append(new String(summary, StandardCharsets.UTF_8)).append('\n');
            }
            // The platform's own toString of the record is appended as well, covering fields not
            // printed above.
            sb.append("   ").append(e).append('\n');
        }
        for (ApplicationExitInfo e : es) {
            // 256 chars are held back for the trace header and the newline that follow. For
            // example, at a length of 60000 the room is 5280. Once the room drops below 2048, the
            // loop stops, and later records get no trace even if theirs would be short.
            int room = FILE_CAP - 256 - sb.length();
            if (room < 2048) break;
            String trace = trace(e, room);
            // A null trace means there was no stream or it was empty. Such records get no header
            // at all.
            if (trace == null) continue;
            sb.append("\n== trace of ").append(when(e.getTimestamp()))
                    .append(" pid ").append(e.getPid())
                    .append(" (").append(reasonName(e.getReason())).append(")\n");
            sb.append(trace);
            // A trailing newline is added when missing, so the next header starts on its own line.
            if (trace.length() > 0 && trace.charAt(trace.length() - 1) != '\n') sb.append('\n');
        }
        if (sb.length() > FILE_CAP) {
            // A trace can overrun its room by the "... cut" marker. Cutting to 65496 chars and
            // adding the 18-char notice leaves 65514, which is under the cap.
            sb.setLength(FILE_CAP - 40);
            sb.append("\n... cut at 64 KB\n");
        }
        return sb.toString();
    }

    /**
     * Examines at most the first 512 bytes. Control bytes other than 9 to 13 count as bad, while
     * bytes of 128 and above count as good, so UTF-8 passes. The data is text when fewer than 5%
     * are bad: with 512 bytes, 25 bad still passes (500 < 512) and 26 does not. An empty array
     * returns false, but trace never passes one.
     */
    private static boolean looksLikeText(byte[] b) {
        int n = Math.min(b.length, 512), bad = 0;
        for (int i = 0; i < n; i++) {
            int c = b[i] & 0xff;
            if (c < 9 || (c > 13 && c < 32)) bad++;
        }
        return bad * 20 < n;
    }

    /**
     * Any failure, such as a missing file or a non-numeric body, yields 0. trim drops surrounding
     * whitespace such as a trailing newline.
     */
    private static long readStamp(File f) {
        try {
            return Long.parseLong(new String(MediaFs.read(f), StandardCharsets.UTF_8).trim());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** Название причины завершения. */
    static String reasonName(int reason) {
        // Codes not listed here print as "reason N", so the value is not lost.
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:                    return "ANR";
            case ApplicationExitInfo.REASON_CRASH:                  return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:           return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:        return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF:              return "EXIT_SELF";
            case ApplicationExitInfo.REASON_FREEZER:                return "FREEZER";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY:             return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER:                  return "OTHER";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:   return "PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:        return "PACKAGE_UPDATED";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:      return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED:               return "SIGNALED";
            case ApplicationExitInfo.REASON_USER_REQUESTED:         return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED:           return "USER_STOPPED";
            case ApplicationExitInfo.REASON_UNKNOWN:                return "UNKNOWN";
            default:                                                return "reason " + reason;
        }
    }

    /**
     * Собрать и сохранить. Можно звать сколько угодно раз - сработает только первый. Работа идёт
     * в отдельном потоке {@code "exit reasons"} - см. {@link #collect}.
     */
    static void record(Context context, Say say) {
        // Once set, DONE stays true even if the worker thread fails, so there is no second attempt
        // within the same process.
        if (!DONE.compareAndSet(false, true)) return;
        // The application context is used so the thread does not hold on to whatever context the
        // caller passed.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                run(app, say);
            } catch (Throwable t) {
                if (say != null) say.say("exit reasons: failed - " + t);
            }
        }, "exit reasons").start();
    }

    private static void run(Context app, Say say) throws Exception {
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API 30 (R), so
        // collect runs only on R and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (say != null) say.say("exit reasons: Android " + Build.VERSION.SDK_INT
                    + " keeps none (API 30+)");
            return;
        }
        collect(app, say);
    }

    private static String signalName(int s) {
        switch (s) {
            case 4:  return "SIGILL";
            case 5:  return "SIGTRAP";
            case 6:  return "SIGABRT";
            case 7:  return "SIGBUS";
            case 8:  return "SIGFPE";
            case 9:  return "SIGKILL";
            case 11: return "SIGSEGV";
            case 15: return "SIGTERM";
            default: return "signal " + s;
        }
    }

    /**
     * При сигнальном выходе поле статуса - номер сигнала, и он подписывается именем. При обычном
     * выходе статус - код возврата, и переводить его в сигнал нельзя.
     */
    private static String status(int reason, int status) {
        // For these two reasons the status is a signal number, so 11 prints as "SIGSEGV (11)". Any
        // other reason prints as "status N".
        if (reason == ApplicationExitInfo.REASON_SIGNALED
                || reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
            return signalName(status) + " (" + status + ")";
        }
        return "status " + status;
    }

    /**
     * Текст трейса события, не длиннее {@code room}. Трейс нативного падения, если он не похож на
     * текст, разбирается как tombstone-protobuf - {@link Tombstone}. Сырых байт читается не больше
     * {@link #TRACE_READ_CAP}. Пустой трейс - это {@code null}.
     */
    private static String trace(ApplicationExitInfo e, int room) {
        final byte[] bytes;
        try (InputStream in = e.getTraceInputStream()) {
            // A null stream means the record has no trace, which is treated the same as an empty
            // one.
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while (out.size() < TRACE_READ_CAP && (n = in.read(buf)) > 0) out.write(buf, 0, n);
            bytes = out.toByteArray();
        } catch (Throwable t) {
            // A read failure becomes a line in the report rather than null, so the trace header is
            // still printed for it.
            return "(the trace could not be read: " + t + ")\n";
        }
        if (bytes.length == 0) return null;
        String text;
        // Only native crashes whose bytes fail the text test go to the protobuf decoder. Every
        // other trace, such as an ANR dump, is decoded as UTF-8.
        if (e.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE && !looksLikeText(bytes)) {
            text = Tombstone.decode(bytes, room);
        } else {
            // Here room limits bytes, and UTF-8 never produces more chars than bytes, so the
            // resulting string already fits.
            text = new String(bytes, 0, Math.min(bytes.length, room), StandardCharsets.UTF_8);
        }
        // The "... cut" marker goes after room chars, so the result can be longer than room by the
        // marker's length.
        return text.length() > room ? text.substring(0, room) + "\n... cut\n" : text;
    }

    private static String when(long ms) {
        // A new formatter is created on each call because SimpleDateFormat instances are not
        // thread-safe. Locale.US keeps the digits ASCII, and Z prints the zone offset, for example
        // +0300.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date(ms));
    }

    /**
     * Разбор tombstone-protobuf: самодостаточный декодер wire-формата protobuf (без .proto и без
     * зависимостей) и сборка читаемого текста из полей. Неизвестные номера полей просто
     * пропускаются, а порча данных даёт частичный результат, а не исключение.
     */
    final static class Tombstone {

        /** Одно поле протобуфа: номер, тип в wire-формате, скаляр или диапазон тела. */
        static final class ProtoField {
            /**
             * For type 2, offset and length point into the shared input array, so the body is
             * sliced later rather than copied.
             */
            int num;
            int type;     // 0 varint, 1 fixed64, 2 length-delimited, 5 fixed32
            long value;   // для varint, fixed64, fixed32
            int offset;   // тело, для type == 2
            int length;
        }

        private Tombstone() { }

        /** Декодировать tombstone-protobuf и подписать; без поля tombstone - читаемые строки. */
        static String decode(byte[] bytes, int cap) {
            StringBuilder sb = new StringBuilder();
            // Only field 10 must be present. Its sub-message t supplies the signal number, name,
            // code and fault address printed below. Without it, the bytes fall back to strings.
            List<ProtoField> top = fields(bytes, 0, bytes.length);
            ProtoField tomb = first(top, 10);
            if (tomb == null) return strings(bytes, cap);
            List<ProtoField> t = sub(bytes, tomb);

            // Missing fields print as an empty string or 0, because text and num return those
            // defaults.
            sb.append("tombstone ").append(text(bytes, top, 4))
                    .append(", pid ").append(num(top, 5))
                    .append(", tid ").append(num(top, 6)).append('\n');
            StringBuilder cmd = new StringBuilder();
            // Every occurrence of field 9 is a repeated command-line argument, joined with single
            // spaces.
            for (ProtoField f : top) if (f.num == 9) cmd.append(str(bytes, f)).append(' ');
            if (cmd.length() > 0) sb.append("command: ").append(cmd.toString().trim()).append('\n');

            sb.append("signal ").append(num(t, 1))
                    .append(" (").append(text(bytes, t, 2)).append("), code ")
                    .append(num(t, 3))
                    .append(" (").append(text(bytes, t, 4)).append(')');
            // The fault address is printed only when field 8 of the signal message is nonzero.
            if (num(t, 8) != 0) // адрес ошибки есть
                sb.append(", fault address ").append(hex(num(t, 9)));
            sb.append('\n');

            String abort = text(bytes, top, 14);
            if (!abort.isEmpty()) sb.append("abort: ").append(abort).append('\n');
            for (ProtoField f : top)
                if (f.num == 15) // causes
                    sb.append("cause: ").append(text(bytes, sub(bytes, f), 1)).append('\n');

            // Сегменты: нужны, чтобы подписать адреса из регистров и стеков, - иначе отчёт читают
            // как голый набор шестнадцатеричных чисел.
            List<long[]> maps = new ArrayList<>();   // начало, конец, смещение, r, w, x, поле 9
            List<String> names = new ArrayList<>();
            // maps and names are parallel lists: index i in one describes the same mapping in the
            // other, as the annotation loop relies on.
            for (ProtoField f : top) {
                if (f.num != 17) continue;
                List<ProtoField> m = sub(bytes, f);
                maps.add(new long[] {
                        num(m, 1), num(m, 2), num(m, 3),
                        num(m, 4), num(m, 5), num(m, 6), num(m, 9) });
                names.add(text(bytes, m, 7));
            }

            // Поток падения - тот, чей номер совпадает с tid из корня.
            long crashTid = num(top, 6);
            // LinkedHashSet drops duplicate addresses while keeping insertion order: registers
            // first, then frames, then the fault address.
            Set<Long> pcs = new LinkedHashSet<>();
            StringBuilder others = new StringBuilder();
            int nOthers = 0;
            for (ProtoField f : top) {
                if (f.num != 16) continue; // потоки
                // Each field 16 is a map entry. The code takes its field 2, the entry's value, as
                // the thread message.
                ProtoField entry = first(sub(bytes, f), 2);
                if (entry == null) continue;
                List<ProtoField> th = sub(bytes, entry);
                long tid = num(th, 1);
                String name = text(bytes, th, 2);
                List<ProtoField> frames = new ArrayList<>();
                for (ProtoField fr : th) if (fr.num == 4) frames.add(fr);

                // Only the thread whose tid matches the root tid is printed in full. Every other
                // thread gets a one-line summary.
                if (tid == crashTid) {
                    sb.append("\ncrashing thread ").append(tid).append(" \"").append(name)
                            .append("\"\n");
                    StringBuilder regs = new StringBuilder();
                    int n = 0;
                    for (ProtoField r : th) {
                        if (r.num != 3) continue; // registers
                        List<ProtoField> rg = sub(bytes, r);
                        String rname = text(bytes, rg, 1);
                        long value = num(rg, 2);
                        regs.append(String.format(Locale.US, "  %-4s %016x", rname, value));
                        n++;
                        if (n % 4 == 0) regs.append('\n');
                        // pc и регистр возврата тоже подписываются адресами.
                        if (rname.equals("pc") || rname.equals("lr") || rname.equals("x30"))
                            pcs.add(value);
                    }
                    if (regs.length() > 0)
                        sb.append(regs).append(n % 4 != 0 ? "\n" : "");
                    for (ProtoField c : th) if (c.num == 7)
                        sb.append("  note: ").append(str(bytes, c)).append('\n');
                    int i = 0;
                    // At most 64 frames are printed. Only the pcs of the top four go into the set
                    // of addresses to annotate.
                    for (ProtoField fr : frames) {
                        List<ProtoField> fl = sub(bytes, fr);
                        long pc = num(fl, 2);
                        if (i < 4) pcs.add(pc);
                        sb.append(String.format(Locale.US, "  #%02d pc %016x rel %08x  %s",
                                i, pc, num(fl, 1), text(bytes, fl, 6)));
                        String map = text(bytes, fl, 4);
                        if (!map.isEmpty())
                            sb.append(" (").append(map).append('+').append(num(fl, 5)).append(')');
                        sb.append('\n');
                        if (++i >= 64) break;
                    }
                } else if (nOthers < 48) {
                    // Остальные потоки - одной строкой: номер, имя и до трёх верхних кадров.
                    nOthers++;
                    others.append("  ").append(tid).append(" \"").append(name).append('"');
                    int i = 0;
                    for (ProtoField fr : frames) {
                        List<ProtoField> fl = sub(bytes, fr);
                        String map = text(bytes, fl, 4);
                        String file = text(bytes, fl, 6);
                        int slash = file.lastIndexOf('/');
                        others.append(i == 0 ? ": " : " < ");
                        // A frame is labelled with its field 4 when present. Otherwise it uses the
                        // file's base name plus field 1 in hex, for example "libc.so+4a2b0".
                        others.append(map.isEmpty() ? (slash >= 0 ? file.substring(slash + 1)
                                : file) + "+" + Long.toHexString(num(fl, 1)) : map);
                        if (++i >= 3) break;
                    }
                    others.append('\n');
                }
            }
            if (num(t, 8) != 0) pcs.add(num(t, 9)); // адрес ошибки тоже подписать

            // Подписать.
            if (!pcs.isEmpty() && !maps.isEmpty()) {
                sb.append("\nwhere those addresses lie (pc, lr, the top frames, ")
                        .append("the fault address):\n");
                for (long a : pcs) {
                    int hit = -1;
                    for (int i = 0; i < maps.size(); i++) {
                        long[] m = maps.get(i);
                        // The comparison is unsigned because high addresses are negative as a
                        // long. The range is half-open, [start, end), and the first mapping that
                        // matches wins.
                        if (Long.compareUnsigned(a, m[0]) >= 0 && Long.compareUnsigned(a, m[1]) < 0) {
                            hit = i; break;
                        }
                    }
                    if (hit < 0) {
                        sb.append(String.format(Locale.US, "  %016x  in no mapping\n", a));
                    } else {
                        long[] m = maps.get(hit);
                        // The line reads: address = start + offset, then the range, the rwx flags
                        // from fields 4 to 6, the file offset from field 3, and the mapping's
                        // name.
                        sb.append(String.format(Locale.US,
                                "  %016x  = %016x + %x in %016x-%016x %s%s%s off %x  %s\n",
                                a, m[0], a - m[0], m[0], m[1],
                                m[3] != 0 ? "r" : "-", m[4] != 0 ? "w" : "-", m[5] != 0 ? "x" : "-",
                                m[2], names.get(hit)));
                    }
                }
            }
            if (others.length() > 0) sb.append("\nother threads:\n").append(others);

            // Журнал: из ранних строк - только с "landed at", затем последние 120 строк.
            List<String> logs = new ArrayList<>();
            // The priority maps through "VDIWEF" at index priority minus 2, clamped to 0 to 5. So
            // 4 gives I, 6 gives E, 0 gives V and 9 gives F.
            for (ProtoField f : top) {
                if (f.num != 18) continue; // буферы журнала
                List<ProtoField> buf = sub(bytes, f);
                String bname = text(bytes, buf, 1);
                for (ProtoField g : buf) {
                    if (g.num != 2) continue; // строки журнала
                    List<ProtoField> lg = sub(bytes, g);
                    logs.add(text(bytes, lg, 1) + " " + bname + " " + num(lg, 3) + " "
                            + "VDIWEF".charAt((int) Math.max(0, Math.min(5, num(lg, 4) - 2)))
                            + " " + text(bytes, lg, 5) + ": " + text(bytes, lg, 6));
                }
            }
            if (!logs.isEmpty()) {
                sb.append("\nlog (image base lines first, then the last lines):\n");
                int start = Math.max(0, logs.size() - 120);
                for (int i = 0; i < start; i++)
                    if (logs.get(i).contains("landed at"))
                        sb.append("  ").append(logs.get(i)).append('\n');
                for (int i = start; i < logs.size(); i++)
                    sb.append("  ").append(logs.get(i)).append('\n');
            }

            sb.append("\nmappings: ").append(maps.size())
                    .append(", tombstone ").append(bytes.length).append(" bytes\n");
            // The cap is applied to the whole text at once, so the cut can fall in the middle of a
            // line.
            return sb.length() > cap ? sb.substring(0, cap) : sb.toString();
        }

        /** Разобрать поля сообщения в [from, from+len); при порче данных - то, что успели. */
        static List<ProtoField> fields(byte[] b, int from, int len) {
            // Each tag is a varint, with the field number in the bits above 3 and the wire type in
            // the low 3 bits. Wire types other than 0, 1, 2 and 5 stop the parse, and the fields
            // already collected are returned.
            List<ProtoField> out = new ArrayList<>();
            int p = from, end = from + len;
            try {
                while (p < end) {
                    long tag = 0;
                    for (int s = 0; ; s += 7) {
                        byte v = b[p++];
                        tag |= (long) (v & 0x7f) << s;
                        if ((v & 0xff) < 0x80) break;
                    }
                    ProtoField f = new ProtoField();
                    f.num = (int) (tag >>> 3);
                    f.type = (int) (tag & 7);
                    if (f.type == 0) {
                        long val = 0;
                        for (int s = 0; ; s += 7) {
                            byte v = b[p++];
                            val |= (long) (v & 0x7f) << s;
                            if ((v & 0xff) < 0x80) break;
                        }
                        f.value = val;
                    } else if (f.type == 2) {
                        long l = 0;
                        for (int s = 0; ; s += 7) {
                            byte v = b[p++];
                            l |= (long) (v & 0x7f) << s;
                            if ((v & 0xff) < 0x80) break;
                        }
                        // A negative length or a body running past the end stops parsing. That
                        // field and everything after it are dropped.
                        if (l < 0 || p + l > end) break; // порча: хвост не разбираем
                        f.offset = p; f.length = (int) l; p += (int) l;
                    } else if (f.type == 1) {
                        long val = 0;
                        // Fixed64 and fixed32 values are little-endian. Reading past the array
                        // throws, and that exception ends the parse below.
                        for (int s = 0; s < 8; s++) val |= (long) (b[p + s] & 0xff) << (8 * s);
                        f.value = val; p += 8;
                    } else if (f.type == 5) {
                        long val = 0;
                        for (int s = 0; s < 4; s++) val |= (long) (b[p + s] & 0xff) << (8 * s);
                        f.value = val; p += 4;
                    } else {
                        break;
                    }
                    out.add(f);
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
                // обрезанные данные - возвращаем то, что успели разобрать
            }
            return out;
        }

        /**
         * Returns only the first occurrence. decode iterates the list directly for repeated fields
         * such as 9, 15, 16 and 17.
         */
        static ProtoField first(List<ProtoField> fs, int num) {
            for (ProtoField f : fs) if (f.num == num) return f;
            return null;
        }

        static long num(List<ProtoField> fs, int num) {
            ProtoField f = first(fs, num);
            // A missing field and a length-delimited field both give 0, so 0 cannot be told apart
            // from absence.
            return f == null || f.type == 2 ? 0 : f.value;
        }

        static String str(byte[] b, ProtoField f) {
            // Any non-type-2 field gives an empty string instead of throwing.
            return f.type == 2 ? new String(b, f.offset, f.length, StandardCharsets.UTF_8) : "";
        }

        static String text(byte[] b, List<ProtoField> fs, int num) {
            ProtoField f = first(fs, num);
            return f != null ? str(b, f) : "";
        }

        static List<ProtoField> sub(byte[] b, ProtoField f) {
            // For a scalar, the result is an empty list, so every lookup into it returns 0 or an
            // empty string.
            return f.type == 2 ? fields(b, f.offset, f.length) : new ArrayList<>();
        }

        static String hex(long v) {
            // There is no zero padding, so 32512 prints as 0x7f00. Negative values print all 16
            // hex digits.
            return "0x" + Long.toHexString(v);
        }

        /** Данные не разобрались как tombstone - вытащить читаемые строки из сырых байт. */
        static String strings(byte[] b, int cap) {
            StringBuilder sb = new StringBuilder("(not decoded as a tombstone; ")
                    .append("its readable strings follow)\n");
            int start = -1;
            // Keeps runs of printable ASCII (32 to 126) that are at least 6 bytes long, one per
            // line. i runs up to b.length so that a final run is flushed. For example,
            // "ab\0libfoo.so\0" keeps "libfoo.so" and drops "ab". The loop stops once the cap is
            // reached, and the text is then cut to it.
            for (int i = 0; i <= b.length && sb.length() < cap; i++) {
                boolean ok = i < b.length && (b[i] & 0xff) >= 32 && (b[i] & 0xff) < 127;
                if (ok && start < 0) start = i;
                if (!ok && start >= 0) {
                    if (i - start >= 6) sb.append(new String(b, start, i - start,
                            StandardCharsets.US_ASCII)).append('\n');
                    start = -1;
                }
            }
            return sb.length() > cap ? sb.substring(0, cap) : sb.toString();
        }
    }
}
