/*
 * Starts the port's screen and routes Android events to its parts. onCreate loads the pad
 * database, builds the InputBook and Haptics, registers a device listener and lays out buttons for
 * exporting game files and for moving saves between the port and PC. Each export or import button
 * opens a system document picker under one of three request codes. onActivityResult then finishes
 * that job, using the kinds ticked in take or the slot kept in saveSlot. Key, touch and generic
 * motion events pass through InputBook first; pad events then go through pad(), which turns
 * Joy-Con halves or a PadDb layout into buttons and axes and logs each change in engine().
 */
package ru.mivivan.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

// Запуск порта: создаёт его части и передаёт им события Android. Игра (движок) здесь не собирается.
public class PortActivity extends Activity {
    static final String TAG = "port";
    /**
     * Request codes for startActivityForResult; onActivityResult tells the three pickers apart
     * only by these values, so they must stay distinct.
     */
    private static final int PICK_EXPORT = 1, PICK_SAVE_IN = 2, PICK_SAVE_OUT = 3;

    /**
     * Created in onCreate before the device listener is registered, because the listener and every
     * dispatch method call it.
     */
    InputBook book;
    Haptics haptics;
    TextView status;
    /**
     * One tick per file kind, in FileKinds.names() order; rebuilt by chooseKinds, flipped by the
     * dialog's checkboxes and copied when the zip's destination comes back.
     */
    private boolean[] take;
    /**
     * Slot chosen in the save dialog, kept while the document picker is open and read back when
     * PICK_SAVE_OUT returns; a second choice before that overwrites it.
     */
    private int saveSlot;

    // Пады: раскладка или половинка Joy-Con на устройство, имя для игры, последнее сказанное состояние.
    private final SparseArray<PadDb.Layout> layouts = new SparseArray<>();
    private final SparseArray<JoyCons.Half> halves = new SparseArray<>();
    private final SparseArray<String> padNames = new SparseArray<>();
    /**
     * Last logged state line per pad key, so engine() writes a line only when it differs from the
     * previous one.
     */
    private final HashMap<String, String> told = new HashMap<>();

    /**
     * Keeps InputBook in step with connected devices; on removal the device's cached layout and
     * Joy-Con half are dropped, so a device that comes back under the same id is matched afresh.
     */
    final InputManager.InputDeviceListener devices = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int id) { book.added(id); }
        @Override public void onInputDeviceChanged(int id) { book.changed(id); }
        @Override public void onInputDeviceRemoved(int id) {
            book.removed(id, "removed");
            layouts.remove(id);
            halves.remove(id);
        }
    };

    static void say(String line) { Log.i(TAG, line); }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        File dir = PortDirs.port(this);
        say(dir != null ? "folder: " + dir + " (" + PortDirs.how() + ")" : "folder: " + PortDirs.problem());
        ExitReasons.record(this, PortActivity::say);
        // pad() asks PadDb.shared() for layouts, so the database is loaded here before any pad
        // event can arrive.
        PadDb.load(getAssets(), Build.VERSION.SDK_INT);
        book = new InputBook(PortActivity::say);
        // Books the devices already connected; the listener registered next reports only later
        // changes.
        book.scanAll();
        getSystemService(InputManager.class).registerInputDeviceListener(devices, null);
        haptics = new Haptics(this, PortActivity::say);
        // Haptics is started once here and afterwards only paused and resumed by onPause and
        // onResume.
        haptics.start();

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(32, 32, 32, 32);
        TextView where = new TextView(this);
        where.setText(dir != null ? UserMods.t("Папка игры: ", "The game's folder: ") + dir : PortDirs.problem());
        screen.addView(where);
        action(screen, UserMods.t("Выгрузить файлы игры", "Export the game's files"), this::exportFiles);
        // The picked PC save's display name later decides the slot, so any file type is accepted.
        action(screen, UserMods.t("Перенести сейв с PC", "Import a PC save"), () -> pick(new Intent(Intent.ACTION_OPEN_DOCUMENT), "*/*", null, PICK_SAVE_IN));
        action(screen, UserMods.t("Сейв для PC", "Export a save for PC"), this::exportSave);
        action(screen, UserMods.t("Скрыть картинки из галереи", "Keep pictures out of the gallery"), () -> {
            // A negative count means the number is unknown and is shown as such.
            int listed = PortDirs.picturesListed(this);
            show(".nomedia: " + PortDirs.nomedia(this) + "; " + UserMods.t("картинок в галерее: ", "pictures in the gallery: ")
                    + (listed < 0 ? UserMods.t("неизвестно", "unknown") : String.valueOf(listed)));
        });
        // Every progress and result message lands in this one view through show().
        status = new TextView(this);
        screen.addView(status);
        setContentView(screen);
    }

    private void action(LinearLayout screen, String text, Runnable run) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(v -> run.run());
        screen.addView(b);
    }

    /**
     * Posts to the UI thread so export threads can report progress; each message replaces the
     * previous one.
     */
    private void show(String text) { runOnUiThread(() -> status.setText(text)); }

    /**
     * Adds the openable category and MIME type, and for new documents a suggested file name,
     * before starting the picker; the result comes back to onActivityResult under request.
     */
    private void pick(Intent intent, String type, String name, int request) {
        intent.addCategory(Intent.CATEGORY_OPENABLE).setType(type);
        if (name != null) intent.putExtra(Intent.EXTRA_TITLE, name);
        startActivityForResult(intent, request);
    }

    // Выгрузка: счёт файлов по видам, выбор видов, куда положить zip.
    private void exportFiles() {
        show(UserMods.t("Считаю файлы...", "Counting the files..."));
        // Scanning runs off the UI thread and only the dialog is built back on it; a failed scan
        // ends with the error's reason in the status.
        new Thread(() -> {
            try {
                GameFiles.Sizes sizes = GameFiles.scan(this);
                runOnUiThread(() -> chooseKinds(sizes));
            } catch (IOException e) {
                show(UserMods.reasonOf(e));
            }
        }).start();
    }

    private void chooseKinds(GameFiles.Sizes sizes) {
        String[] names = FileKinds.names();
        // A new array each time, so a dialog opened again starts from the default ticks of
        // FileKinds.on.
        take = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each name gets its file count and size in megabytes, e.g. 3 files of 2,621,440 bytes
            // give ": 3, 2.5 MB"; Locale.ROOT keeps the dot as decimal separator.
            names[i] += String.format(Locale.ROOT, ": %d, %.1f MB", sizes.files[i], sizes.bytes[i] / 1048576.0);
            take[i] = FileKinds.on(i);
        }
        // The listener writes straight into take, which is also the dialog's checked array;
        // pressing Export only opens the picker, and the dump waits for the picker's result.
        new AlertDialog.Builder(this)
                .setTitle(UserMods.t("Что выгрузить", "What to export"))
                .setMultiChoiceItems(names, take, (d, i, on) -> take[i] = on)
                .setPositiveButton(UserMods.t("Выгрузить", "Export"),
                        (d, i) -> pick(new Intent(Intent.ACTION_CREATE_DOCUMENT), "application/zip", "game-files.zip", PICK_EXPORT))
                .setNegativeButton(UserMods.t("Отмена", "Cancel"), null)
                .show();
    }

    // Сейв порта в слоте, в папке сохранений.
    private File portSave(int slot) {
        return new File(SaveConverter.saveFolder(PortDirs.saves(this)), SaveConverter.fileName(slot));
    }

    private void exportSave() {
        StringBuilder slots = new StringBuilder();
        // Collects slots 1 to 3 whose port save file exists, checking that the saves folder is
        // known before any path is built.
        for (int slot = 1; slot <= 3; slot++)
            if (PortDirs.saves(this) != null && portSave(slot).isFile()) slots.append(slot);
        if (slots.length() == 0) { show(UserMods.t("Сейвов нет", "There are no saves")); return; }
        // Every slot is one digit, so splitting on the empty pattern gives one item per slot, e.g.
        // "13" becomes {"1", "3"}.
        String[] items = slots.toString().split("");
        new AlertDialog.Builder(this)
                .setTitle(UserMods.t("Какой слот", "Which slot"))
                .setItems(items, (d, i) -> {
                    // The item's text is the slot number itself; the PC file name offered in the
                    // picker is derived from it.
                    saveSlot = Integer.parseInt(items[i]);
                    pick(new Intent(Intent.ACTION_CREATE_DOCUMENT), "application/octet-stream", SaveConverter.pcFileName(saveSlot), PICK_SAVE_OUT);
                })
                .show();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, or one that returns no URI, ends here without a message.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == PICK_EXPORT) {
            // The ticks are copied before the thread starts, so a later chooseKinds replacing take
            // cannot change the kinds of this export.
            boolean[] kinds = take.clone();
            new Thread(() -> {
                try {
                    // Progress shows files done, total files and megabytes so far, e.g. "12 / 40,
                    // 3.5 MB"; the final line gives the count that dump returns.
                    int n = GameFiles.dump(this, uri, kinds, (at, all, bytes) -> show(String.format(Locale.ROOT,
                            "%d / %d, %.1f MB", at, all, bytes / 1048576.0)));
                    show(UserMods.t("Выгружено файлов: ", "Files exported: ") + n);
                } catch (IOException | RuntimeException e) {
                    show(UserMods.t("Не вышло: ", "Failed: ") + UserMods.reasonOf(e));
                }
            }).start();
        } else if (request == PICK_SAVE_IN) {
            // The slot comes from the file's name; 0 means none was found, and nothing is written.
            int slot = SaveConverter.slotOf(nameOf(uri));
            if (slot == 0) { show(UserMods.t("В имени файла нет слота 1-3", "The file's name names no slot 1 to 3")); return; }
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                // Reads the whole PC file, converts it to the port's format, writes it as the
                // slot's port save, then counts achievements in the converted bytes.
                byte[] port = SaveConverter.toPort(MediaFs.readAll(in));
                MediaFs.write(portSave(slot), port);
                show(UserMods.t("Слот ", "Slot ") + slot + UserMods.t(", достижений: ", ", achievements: ") + SaveConverter.achievements(port));
            } catch (IOException | RuntimeException e) {
                show(UserMods.reasonOf(e));
            }
        } else if (request == PICK_SAVE_OUT) {
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                // Writes the converted save of the slot chosen in exportSave, whose choice is what
                // opened this picker.
                out.write(SaveConverter.toPc(MediaFs.read(portSave(saveSlot))));
                show(UserMods.t("Сейв для PC записан: ", "The PC save is written: ") + SaveConverter.pcFileName(saveSlot));
            } catch (IOException | RuntimeException e) {
                show(UserMods.reasonOf(e));
            }
        }
    }

    private String nameOf(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // DISPLAY_NAME is the name the picker showed; if the provider returns no row, the
            // URI's last path segment is used instead.
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (RuntimeException ignored) {
            // file: и прочие без таблицы - имя из пути
        }
        return uri.getLastPathSegment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        haptics.pause(false);
    }

    @Override
    protected void onPause() {
        // Haptics is paused before the activity leaves the screen and resumed in onResume once it
        // is shown again.
        haptics.pause(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; the listener holds this activity's maps and book.
        getSystemService(InputManager.class).unregisterInputDeviceListener(devices);
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // InputBook sees keys first and may consume them; only events it counts as pad events
        // reach pad(), and the rest go to normal Android handling such as the buttons.
        if (book.keyEvent(ev)) return true;
        if (book.padEvent(ev) && pad(ev)) return true;
        return super.dispatchKeyEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Each new pointer is recorded by its index in this event; ACTION_POINTER_DOWN covers the
        // second and later fingers.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
            book.touchDown(ev, ev.getActionIndex());
        // A cancelled touch is passed to the palm check; the event still reaches the views in
        // every case.
        if ((ev.getFlags() & MotionEvent.FLAG_CANCELED) != 0) book.palm(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Pointer button presses go to the book alone; pad motion is booked, then mapped, and is
        // consumed only if pad() handled it.
        if (ev.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS) book.pointerButton(ev);
        else if (book.padEvent(ev)) {
            book.padMotion(ev);
            if (pad(ev)) return true;
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    // Событие пада: через половинку Joy-Con или раскладку PadDb; false - событие остаётся Android.
    private boolean pad(InputEvent ev) {
        int id = ev.getDeviceId();
        InputDevice d = InputDevice.getDevice(id);
        if (d == null) return false;
        int side = JoyCons.side(d.getVendorId(), d.getProductId(), d.getName());
        float[] axes = new float[PadDb.AX_COUNT];
        int buttons;
        if (side != JoyCons.NONE) {
            JoyCons.Half half = halves.get(id);
            // A device's half is built once from its motion ranges and kept until the device is
            // removed.
            if (half == null) halves.put(id, half = half(d, side));
            // When hatStick() is true the stick axes are not read and 0 is passed for them,
            // leaving only the hat values.
            if (ev instanceof KeyEvent k) half.key(k.getKeyCode(), k.getScanCode(), k.getAction() == KeyEvent.ACTION_DOWN);
            else if (ev instanceof MotionEvent m) half.motion(half.hatStick() ? 0 : m.getAxisValue(half.axisX),
                    half.hatStick() ? 0 : m.getAxisValue(half.axisY),
                    m.getAxisValue(MotionEvent.AXIS_HAT_X), m.getAxisValue(MotionEvent.AXIS_HAT_Y));
            JoyCons.Half left = null, right = null;
            // Every stored half takes part: LEFT halves fill left, any other side fills right, and
            // with several of one side the last in id order wins, so one left and one right make a
            // single merged pad.
            for (int i = 0; i < halves.size(); i++)
                if (halves.valueAt(i).side == JoyCons.LEFT) left = halves.valueAt(i); else right = halves.valueAt(i);
            buttons = JoyCons.merge(left, right, axes);
            // All Joy-Cons share the key "joy-con", so single and paired states replace one
            // another in told; the name tells whether both halves are present.
            engine("joy-con", PadIcons.iosName(PadIcons.family(d.getVendorId(), d.getProductId(), d.getName(), "", false),
                    d.getProductId(), side, left != null && right != null), buttons, axes);
            return true;
        }
        // indexOfKey rather than get, so a null layout is remembered too and the database is asked
        // only once per device id; such a device then leaves all its events to Android.
        if (layouts.indexOfKey(id) < 0) {
            PadDb.Pick pick = PadDb.shared().choose(PadDb.describe(d));
            layouts.put(id, pick.layout);
            padNames.put(id, PadIcons.iosName(PadIcons.family(d.getVendorId(), d.getProductId(), d.getName(),
                    PadIcons.dbNameOf(pick.line), false), d.getProductId(), side, false));
        }
        PadDb.Layout layout = layouts.get(id);
        if (layout == null) return false;
        if (ev instanceof KeyEvent k) {
            // A key the layout does not take stays with Android, and no state is logged.
            if (!layout.key(k.getKeyCode(), k.getScanCode(), k.getAction() == KeyEvent.ACTION_DOWN)) return false;
        } else if (ev instanceof MotionEvent m) {
            float[] v = new float[layout.dev.axes.length];
            // Axis values are read in the order of the layout's own axis list, not in PadDb order.
            for (int i = 0; i < v.length; i++) v[i] = m.getAxisValue(layout.dev.axes[i]);
            layout.motion(v, m.getAxisValue(MotionEvent.AXIS_HAT_X), m.getAxisValue(MotionEvent.AXIS_HAT_Y));
        }
        // read fills axes and returns the button bits; the second array it fills is not used here.
        buttons = layout.read(axes, new float[PadDb.AX_COUNT]);
        engine("pad " + id, padNames.get(id), buttons, axes);
        return true;
    }

    private static JoyCons.Half half(InputDevice d, int side) {
        // Copies every motion range into parallel arrays, so codes[i], mins[i], maxs[i] and
        // flats[i] describe one axis.
        int n = d.getMotionRanges().size();
        int[] codes = new int[n];
        float[] mins = new float[n], maxs = new float[n], flats = new float[n];
        for (int i = 0; i < n; i++) {
            InputDevice.MotionRange r = d.getMotionRanges().get(i);
            codes[i] = r.getAxis();
            mins[i] = r.getMin();
            maxs[i] = r.getMax();
            flats[i] = r.getFlat();
        }
        return new JoyCons.Half(side, codes, mins, maxs, flats);
    }

    // Движка здесь нет: состояние пада, которое он получил бы, уходит в журнал, когда меняется.
    private void engine(String pad, String name, int buttons, float[] axes) {
        StringBuilder s = new StringBuilder(String.format(Locale.ROOT, "pad state \"%s\": buttons %08x axes", name, buttons));
        for (float a : axes) s.append(String.format(Locale.ROOT, " %.2f", a));
        // told.put returns the previous line for this pad, so the state is logged the first time
        // and after each change; two identical events in a row log once.
        if (!s.toString().equals(told.put(pad, s.toString()))) say(s.toString());
    }
}
