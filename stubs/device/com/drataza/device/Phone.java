// Stands in for the phone that runs the app, under Robolectric: its storage, screen, permission
// popups and app-settings screen, the activity stack that carries results back, the video surface
// and player, and the user's touches and keys.
package com.drataza.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.drataza.trimapp.EntryActivity;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Phone {
    private static final String TAG = "Phone";

    /** A phone screen: 720x1280 px, room for about ten thumbnails across. */
    public static final String QUALIFIERS = "w360dp-h640dp-normal-long-port-xhdpi";
    public static final String POPUP = "permission popup";
    public static final String SETTINGS = "app settings";
    private static final String[] APP_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    private static final String ACTION_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String EXTRA_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final long SETTLE_MS = 1000;
    private static final long BUSY_LIMIT_MS = 120000;

    /** One screen of the task: an app activity, or the popup or settings screen (system). */
    public static class Screen {
        public final ActivityController<? extends Activity> controller;
        public final String system;
        /** The Intent the screen below started this one with, for its result; null if the console started it. */
        final Intent request;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, String system, Intent request) {
            this.controller = controller;
            this.system = system;
            this.request = request;
        }

        public Activity activity() {
            return controller == null ? null : controller.get();
        }
    }

    /**
     * A phone takes Toast.makeText with null text, as the app calls it; Robolectric's ShadowToast
     * does not. Use with @Config(shadows = Phone.NullTextToast.class).
     */
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    public final File sdcard;
    public final Application app;
    private final List<Screen> stack = new ArrayList<>();
    private final Set<File> clipFolders = new HashSet<>();
    private final Set<String> neverAsk = new HashSet<>();
    private final Set<View> surfaced = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, String> prepared = new WeakHashMap<>();
    /** The serial executor that AsyncTasks run on, so that the phone can tell when they are done. */
    private final ThreadPoolExecutor background =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private View held;

    /** Set when an activity that the console started has finished. */
    public int resultCode;
    public Intent resultData;
    public boolean finished;

    public Phone(File sdcard) {
        this.sdcard = sdcard.getAbsoluteFile();
        this.sdcard.mkdirs();
        RuntimeEnvironment.setQualifiers(QUALIFIERS);
        ShadowEnvironment.setExternalStorageDirectory(this.sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        registerFreeSpace(this.sdcard);
        if (System.getenv("DEVICE") != null)
            ShadowBuild.setDevice(System.getenv("DEVICE"));
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The phone's media store takes the _data inserts of an app that targets SDK 23;
        // Robolectric's FakeMediaProvider refuses them. Without a provider, inserts are recorded.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        app = RuntimeEnvironment.getApplication();
        // A touchscreen phone is in touch mode, where the handles hold no focus; Robolectric
        // starts windows in it only with native graphics
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** What another app does: starts EntryActivity for a result with the clip and the option. */
    public void launch(String action, File clip, String option) {
        File file = clip.getAbsoluteFile();
        clipFolders.add(file.getParentFile());
        registerFreeSpace(file.getParentFile());
        Intent intent = new Intent("android.intent.action." + action).setClass(app, EntryActivity.class);
        intent.putExtra("uri", Uri.fromFile(file));
        if (option != null)
            intent.putExtra("option", option);
        finished = false;
        open(Robolectric.buildActivity(EntryActivity.class, intent), null);
        settle();
    }

    public Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The dialog showing over the top activity, the latest one shown first. */
    public Dialog dialog() {
        Activity a = top() == null ? null : top().activity();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && ownedBy(d.getContext(), a))
                return d;
        }
        return null;
    }

    private static boolean ownedBy(Context c, Activity a) {
        while (c != a && c instanceof ContextWrapper)
            c = ((ContextWrapper) c).getBaseContext();
        return c == a;
    }

    /** The options menu that the window holds for the action bar. */
    public Menu menu() {
        Activity a = top() == null ? null : top().activity();
        if (a == null || a.getWindow() == null)
            return null;
        Object panel = ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return panel == null ? null : ReflectionHelpers.getField(panel, "menu");
    }

    // ---- the user's actions; each lets time pass afterwards ----

    /** allow, deny or never on the popup; allow on the settings screen grants both permissions. */
    public void answer(String how) {
        Screen s = top();
        if (s == null || s.system == null)
            throw new IllegalStateException("no permission popup or settings screen");
        if (SETTINGS.equals(s.system)) {
            if (!how.equals("allow"))
                throw new IllegalStateException("the settings screen only allows");
            shadowOf(app).grantPermissions(APP_PERMISSIONS);
            neverAsk.clear();
        } else {
            answerPopup(s, how);
        }
        settle();
    }

    /** Clicks a view of the showing dialog (or else of the activity) or an options-menu item. */
    public void tap(String name) {
        Dialog d = dialog();
        View v;
        if (name.equals("positive") || name.equals("negative") || name.equals("neutral")) {
            if (!(d instanceof AlertDialog))
                throw new IllegalStateException("no dialog with buttons");
            v = ((AlertDialog) d).getButton(name.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                    : name.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL);
        } else {
            v = find(name);
        }
        if (v != null) {
            if (!v.isShown())
                throw new IllegalStateException(name + " is not shown");
            // A tap on a hidden or disabled view throws here, where on a phone a tap on a disabled
            // view simply does nothing.
            if (!v.isEnabled())
                throw new IllegalStateException(name + " is disabled");
            v.performClick();
        } else {
            Menu m = d == null ? menu() : null;
            MenuItem item = m == null ? null : m.findItem(id(name));
            if (item == null || !item.isVisible())
                throw new IllegalStateException("no " + name + " on the screen");
            if (!item.isEnabled())
                throw new IllegalStateException(name + " is disabled");
            m.performIdentifierAction(item.getItemId(), 0);
        }
        settle();
    }

    /** Touches a handle and moves it dx pixels in small steps; a held handle is only moved. */
    public void drag(String handle, int dx) {
        View h = handle(handle);
        boolean wasHeld = h == held;
        if (!wasHeld)
            touch(h, MotionEvent.ACTION_DOWN, 0);
        // a finger's first move passes the touch slop, so a drag is never taken for a long press
        int steps = Math.max(1, Math.abs(dx) / (2 * ViewConfiguration.get(app).getScaledTouchSlop()));
        for (int k = 1; k <= steps; k++) {
            touch(h, MotionEvent.ACTION_MOVE, dx * k / steps - dx * (k - 1) / steps);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(16));
        }
        if (!wasHeld)
            touch(h, MotionEvent.ACTION_UP, 0);
        settle();
    }

    /** Holds a handle down for a long press. */
    public void press(String handle) {
        held = handle(handle);
        touch(held, MotionEvent.ACTION_DOWN, 0);
        pass(ViewConfiguration.getLongPressTimeout() + 600);
    }

    public void release(String handle) {
        View h = handle(handle);
        touch(h, MotionEvent.ACTION_UP, 0);
        held = null;
        settle();
    }

    /** Types into the focused field: its filters apply, and the text replaces the selection. */
    public void type(String text) {
        Dialog d = dialog();
        Activity a = top() == null ? null : top().activity();
        View f = d != null ? d.getCurrentFocus() : a != null ? a.getCurrentFocus() : null;
        if (!(f instanceof TextView) || ((TextView) f).getEditableText() == null)
            throw new IllegalStateException("no text field has the focus");
        Editable e = ((TextView) f).getEditableText();
        int from = Selection.getSelectionStart(e), to = Selection.getSelectionEnd(e);
        if (from < 0)
            from = to = e.length();
        e.replace(Math.min(from, to), Math.max(from, to), text);
        settle();
    }

    public void back() {
        Screen s = top();
        Dialog d = dialog();
        if (s == null)
            throw new IllegalStateException("nothing on the screen");
        if (POPUP.equals(s.system)) {
            // a dismissed popup answers with no permissions
            close(Activity.RESULT_OK, new Intent().putExtra(EXTRA_NAMES, new String[0]).putExtra(EXTRA_RESULTS, new int[0]));
        } else if (SETTINGS.equals(s.system)) {
            close(Activity.RESULT_CANCELED, null);
        } else if (d != null) {
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            s.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            s.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    public void waitFor(long ms) {
        pass(ms);
    }

    /** Lets a second pass and background work finish. */
    public void settle() {
        pass(SETTLE_MS);
    }

    /**
     * Lets at least ms of the phone's clock pass, in step with real time, and longer while an
     * AsyncTask runs; after each step the phone does its part.
     */
    public void pass(long ms) {
        long start = SystemClock.uptimeMillis();
        long realStart = System.currentTimeMillis();
        long real = realStart;
        while (true) {
            while (tend()) {
            }
            boolean busy = background.getActiveCount() > 0 || !background.getQueue().isEmpty();
            if (!busy && SystemClock.uptimeMillis() - start >= ms)
                break;
            if (System.currentTimeMillis() - realStart > BUSY_LIMIT_MS) {
                Log.d(TAG, "background work still running");
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
            long now = System.currentTimeMillis();
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(Math.max(10, Math.min(100, now - real))));
            real = now;
        }
    }

    // ---- what the phone does by itself ----

    /** One step of the phone's part; true if the activity stack changed. */
    private boolean tend() {
        ShadowLooper.shadowMainLooper().idle();
        Screen s = top();
        if (s == null || s.controller == null)
            return false;
        Activity a = s.activity();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        if (started != null) {
            start(started.intent);
            return true;
        }
        if (a.isFinishing()) {
            close(shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            return true;
        }
        if (a.getWindow() != null)
            surfaces(a.getWindow().getDecorView());
        return false;
    }

    /** Opens what an activity started for a result. */
    private void start(Intent intent) {
        Log.d(TAG, "start " + intent);
        if (ACTION_PERMISSIONS.equals(intent.getAction())) {
            top().controller.pause();
            Screen popup = new Screen(null, POPUP, intent);
            stack.add(popup);
            // After "never" the popup is not shown again, and the answer is a denial
            if (neverAsk.containsAll(Arrays.asList(intent.getStringArrayExtra(EXTRA_NAMES))))
                answerPopup(popup, "never");
        } else if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction())) {
            Screen below = top();
            below.controller.pause();
            below.controller.stop();
            below.stopped = true;
            stack.add(new Screen(null, SETTINGS, intent));
        } else if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            try {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                open(Robolectric.buildActivity(cls, intent), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else {
            // Every intent outside the app's package is answered at once with RESULT_CANCELED and
            // no data, whether or not it resolves; on a phone a resolvable one opens the other app
            // and an unresolvable one makes startActivityForResult throw
            // ActivityNotFoundException.
            Log.d(TAG, "no activity for " + intent);
            stack.add(new Screen(null, "none", intent));
            close(Activity.RESULT_CANCELED, null);
        }
    }

    /** Puts an activity on top; the one below is paused, and stopped unless the new one is translucent. */
    private void open(ActivityController<? extends Activity> c, Intent request) {
        Screen below = top();
        if (below != null && below.controller != null)
            below.controller.pause();
        c.setup();
        stack.add(new Screen(c, null, request));
        if (below != null && below.controller != null && !translucent(c.get())) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    /** The top screen is gone: its result goes to the activity below, which comes back. */
    private void close(int code, Intent data) {
        Screen s = stack.remove(stack.size() - 1);
        if (s.controller != null)
            s.controller.pause();
        Screen below = top();
        if (s.request == null) {
            resultCode = code;
            resultData = data;
            finished = true;
        } else if (below != null) {
            if (below.stopped)
                below.controller.restart();
            below.stopped = false;
            shadowOf(below.activity()).receiveResult(s.request, code, data);
            below.controller.resume();
        }
        if (s.controller != null)
            s.controller.stop().destroy();
    }

    private void answerPopup(Screen popup, String how) {
        String[] names = popup.request.getStringArrayExtra(EXTRA_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            if (how.equals("allow")) {
                shadowOf(app).grantPermissions(names[i]);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                shadowOf(app).denyPermissions(names[i]);
                results[i] = PackageManager.PERMISSION_DENIED;
                if (how.equals("never"))
                    neverAsk.add(names[i]);
                else if (!how.equals("deny"))
                    throw new IllegalArgumentException("allow, deny or never");
            }
            // After a plain denial the app may explain itself; after "never" it may not
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], how.equals("deny"));
        }
        close(Activity.RESULT_OK, new Intent().putExtra(EXTRA_NAMES, names).putExtra(EXTRA_RESULTS, results));
    }

    /** A laid-out TextureView gets its surface; a VideoView given a clip is prepared. */
    private void surfaces(View v) {
        if (v instanceof TextureView) {
            TextureView t = (TextureView) v;
            // Each TextureView gets onSurfaceTextureAvailable once for its life and never a
            // size-changed or destroyed call, unlike a phone, which reports those as the view is
            // resized or detached.
            if (t.getWidth() > 0 && t.getSurfaceTextureListener() != null && surfaced.add(t))
                t.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), t.getWidth(), t.getHeight());
        } else if (v instanceof VideoView) {
            ShadowVideoView shadow = shadowOf((VideoView) v);
            String uri = shadow.getVideoURIString();
            if (!Objects.equals(uri, prepared.get(v))) {
                prepared.put(v, uri);
                if (uri != null && shadow.getOnPreparedListener() != null) {
                    shadow.setDuration(duration(new File(Uri.parse(uri).getPath())));
                    // The prepared listener gets a new, unprepared MediaPlayer rather than the
                    // player the VideoView holds, which is what a real VideoView passes.
                    shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                surfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    /** The media player knows the duration of the clips in the folders of launched clips. */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        for (File folder : clipFolders) {
            File[] files = folder.listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (DataSource.toDataSource(app, Uri.fromFile(f)).equals(source))
                    return new ShadowMediaPlayer.MediaInfo(duration(f), 0);
            }
        }
        return null;
    }

    /** The clip's duration in ms, from its movie header. */
    public static int duration(File clip) {
        try (IsoFile iso = new IsoFile(clip.getPath())) {
            MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
            return (int) (mvhd.getDuration() * 1000 / mvhd.getTimescale());
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "no duration for " + clip + ": " + e);
            return 0;
        }
    }

    /** StatFs answers for dir (and below it) with the real space of its file system. */
    public static void registerFreeSpace(File dir) {
        long block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(dir, blocks(dir.getTotalSpace() / block), blocks(dir.getFreeSpace() / block),
                blocks(dir.getUsableSpace() / block));
    }

    private static int blocks(long n) {
        // ShadowStatFs takes int block counts, so space beyond Integer.MAX_VALUE blocks is cut
        // off, where a real StatFs also reports long counts.
        return (int) Math.min(n, Integer.MAX_VALUE);
    }

    private static boolean translucent(Activity a) {
        TypedArray t = a.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        boolean translucent = t.getBoolean(0, false);
        t.recycle();
        return translucent;
    }

    // ---- finding views ----

    public int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0)
            throw new IllegalArgumentException("no id " + name);
        return id;
    }

    /** A view of the showing dialog, or of the top activity when no dialog shows. */
    public View find(String name) {
        Dialog d = dialog();
        if (d != null)
            return d.getWindow().getDecorView().findViewById(id(name));
        Activity a = top() == null ? null : top().activity();
        return a == null ? null : a.getWindow().getDecorView().findViewById(id(name));
    }

    private View handle(String name) {
        View h = find(name);
        if (h == null || !h.isShown())
            throw new IllegalStateException("no " + name + " on the screen");
        return h;
    }

    /** A touch on the handle view, at its centre moved by dx, in its own coordinates. */
    private static void touch(View h, int action, int dx) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, h.getWidth() / 2f + dx, h.getHeight() / 2f, 0);
        // The event goes straight to the handle, so its parents never see or intercept it, as they
        // would on a phone, where touches come down from the window.
        h.dispatchTouchEvent(e);
        e.recycle();
        ShadowLooper.shadowMainLooper().idle();
    }
}
