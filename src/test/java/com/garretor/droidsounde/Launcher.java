package com.garretor.droidsounde;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garretor.droidsounde.service.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Starts the program the way Android does, under Robolectric:
 * mvn -q test -Dtest=Launcher -Dmusic=FOLDER [-Dseconds=N] [-Dactions="click:id;wait:2;..."] [-Dstandins=true]
 * The files of FOLDER are put into the app's music folder on device storage (droidsound/dsroot/),
 * PlayerActivity is started as the launcher starts it, the main looper runs, and what the screen
 * shows is printed, with the latest new toast. Actions, separated by ';': click:ID, longclick:ID,
 * item:ID:ROW, longitem:ID:ROW (a row of a list, or of a RecyclerView on screen), scroll:ID:ROW
 * (brings a row of either on screen), seek:ID:VALUE (drags a seek bar), text:ID:TEXT, menu:ID,
 * page:N, wait:SECONDS, back, show. An ID is a resource id name, the app's or else the
 * framework's, or ID#N for the N-th child of that view (ID#N#M…). The app's own activities that it
 * starts are opened on top, and back finishes them; permission requests are answered as a user
 * tapping Allow. With -Dstandins=true the stand-in server (stubs/server) is started first and
 * answers for the outside servers the app names.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private ActivityController<PlayerActivity> controller;
    private static ServiceController<PlayerService> service;
    private static ActivityController<PlayerActivity> home;

    @Test
    public void run() throws Exception {
        String music = System.getProperty("music");
        if (music != null && !music.isEmpty()) {
            copyTree(new File(music).toPath(), new File(Environment.getExternalStorageDirectory(), "droidsound/dsroot").toPath());
        }
        if (Boolean.getBoolean("standins")) {
            standins.StandIns.start();
        }
        controller = start();
        idle(Double.parseDouble(System.getProperty("seconds", "1")));
        show();
        String actions = System.getProperty("actions", "");
        for (String action : actions.split(";")) {
            if (!action.isBlank()) {
                act(action.trim());
            }
        }
    }

    /**
     * Starts the launcher activity, as Android does when its icon is tapped; the player service
     * it binds is created once the activity asked for it, and its binder is handed over.
     */
    static ActivityController<PlayerActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // A device's display has at least one mode; the emulated one starts with none.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(1080).setHeight(1920).setRefreshRate(60).build());
        service = Robolectric.buildService(PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.get().onBind(null));
        ActivityController<PlayerActivity> activity = Robolectric.buildActivity(PlayerActivity.class).create();
        service.create();
        home = activity;
        return activity.start().postCreate(null).resume().visible();
    }

    /**
     * Ends the program: the activity and the player service are destroyed, and the state they
     * share is dropped, as when Android ends the process.
     */
    static void stop(ActivityController<PlayerActivity> activity) throws ReflectiveOperationException {
        for (ActivityController<?> a : opened) a.pause().stop().destroy();
        opened.clear();
        answered.clear();
        home = null;
        activity.pause().stop().destroy();
        service.destroy();
        started.clear();
        java.lang.reflect.Field state = PlayerActivity.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(null, null);
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (var paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.createDirectories(dest.getParent());
                    Files.copy(p, dest, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Runs the main looper for the given seconds, letting other threads run meanwhile, and
     * starts the services and activities the app starts, as Android does.
     */
    static void idle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            startServices();
            startActivities();
            allowPermissions();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    private static final Map<String, ServiceController<? extends Service>> started = new HashMap<>();

    @SuppressWarnings("unchecked")
    private static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> s = name.equals(PlayerService.class.getName()) ? service : started.get(name);
            if (s == null) {
                try {
                    s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                started.put(name, s);
            }
            s.withIntent(intent).startCommand(0, 1);
        }
    }

    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /**
     * Opens the app's own activities that it started, on top of the others, and ends those that
     * finished; intents for other apps are left unanswered.
     */
    @SuppressWarnings("unchecked")
    private static void startActivities() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName c = intent.getComponent();
            if (c == null || !c.getPackageName().equals(app.getPackageName())) continue;
            try {
                opened.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(c.getClassName()), intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (opened.get(i).get().isFinishing()) opened.remove(i).pause().stop().destroy();
        }
    }

    private static final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();

    /** Answers each permission request of an activity as a user tapping Allow. */
    private static void allowPermissions() {
        List<ActivityController<? extends Activity>> activities = new ArrayList<>(opened);
        if (home != null) activities.add(home);
        for (ActivityController<? extends Activity> a : activities) {
            ShadowActivity.PermissionsRequest r = shadowOf(a.get()).getLastRequestedPermission();
            if (r == null || !answered.add(r)) continue;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
            int[] results = new int[r.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            a.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        }
    }

    void act(String action) throws Exception {
        System.out.println("> " + action);
        String[] a = action.split(":", 3);
        Activity activity = controller.get();
        switch (a[0]) {
            case "click": find(a[1]).performClick(); break;
            case "longclick": find(a[1]).performLongClick(); break;
            case "item": case "longitem": {
                View found = find(a[1]);
                int row = Integer.parseInt(a[2]);
                if (found instanceof RecyclerView) {
                    RecyclerView.ViewHolder holder = ((RecyclerView) found).findViewHolderForAdapterPosition(row);
                    if (holder == null) throw new IllegalArgumentException("row " + row + " of " + a[1] + " is not on screen");
                    if (a[0].equals("item")) holder.itemView.performClick(); else holder.itemView.performLongClick();
                    break;
                }
                AdapterView<?> list = (AdapterView<?>) found;
                View rowView = list.getAdapter().getView(row, null, list);
                long id = list.getAdapter().getItemId(row);
                if (list instanceof AbsSpinner) {
                    list.setSelection(row);
                } else if (a[0].equals("item")) {
                    list.performItemClick(rowView, row, id);
                } else {
                    AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
                    if (l != null) l.onItemLongClick(list, rowView, row, id);
                }
                break;
            }
            case "scroll": {
                View list = find(a[1]);
                int row = Integer.parseInt(a[2]);
                if (list instanceof AbsListView) {
                    ((AbsListView) list).setSelection(row);
                } else if (((RecyclerView) list).getLayoutManager() instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) ((RecyclerView) list).getLayoutManager()).scrollToPositionWithOffset(row, 0);
                } else {
                    ((RecyclerView) list).scrollToPosition(row);
                }
                break;
            }
            case "seek": {
                // A drag: the touch starts, the progress changes from the user, the touch ends.
                SeekBar bar = (SeekBar) find(a[1]);
                Method startTouch = SeekBar.class.getDeclaredMethod("onStartTrackingTouch");
                Method progress = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
                Method stopTouch = SeekBar.class.getDeclaredMethod("onStopTrackingTouch");
                startTouch.setAccessible(true);
                progress.setAccessible(true);
                stopTouch.setAccessible(true);
                startTouch.invoke(bar);
                progress.invoke(bar, Integer.parseInt(a[2]), true, false);
                stopTouch.invoke(bar);
                break;
            }
            case "text": ((EditText) find(a[1])).setText(a.length > 2 ? a[2] : ""); break;
            case "menu": shadowOf(activity).clickMenuItem(id(a[1])); break;
            case "page": ((PlayerActivity) activity).showPage(Integer.parseInt(a[1])); break;
            case "wait": idle(Double.parseDouble(a[1])); break;
            case "back": back(); break;
            case "show": break;
            default: throw new IllegalArgumentException("unknown action " + action);
        }
        idle(0.3);
        show();
    }

    /** Presses back in the topmost window. */
    static void back() {
        List<View> roots = roots();
        View top = roots.get(roots.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The resource id of an id name of the app. */
    static int id(String name) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.garretor.droidsounde");
        if (id == 0) id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    static String name(int id) {
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The view with that id name in the topmost window that has it; the framework's id of that
     * name where the app's is on no screen. ID#N#M is the M-th child of its N-th child.
     */
    static View find(String spec) {
        String[] p = spec.split("#");
        List<View> roots = roots();
        int framework = RuntimeEnvironment.getApplication().getResources().getIdentifier(p[0], "id", "android");
        for (int id : new int[]{id(p[0]), framework}) {
            for (int i = roots.size() - 1; i >= 0 && id != 0; i--) {
                View v = roots.get(i).findViewById(id);
                if (v != null && v.isShown()) {
                    for (int j = 1; j < p.length; j++) v = ((ViewGroup) v).getChildAt(Integer.parseInt(p[j]));
                    return v;
                }
            }
        }
        throw new IllegalArgumentException("no view " + spec + " on screen");
    }

    /** The root views of every window, bottom first. */
    @SuppressWarnings("unchecked")
    static List<View> roots() {
        try {
            Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
            Object global = wmg.getMethod("getInstance").invoke(null);
            Method names = wmg.getMethod("getViewRootNames");
            Method root = wmg.getMethod("getRootView", String.class);
            List<View> views = new ArrayList<>();
            for (String n : (String[]) names.invoke(global)) {
                View v = (View) root.invoke(global, n);
                if (v != null && v.isShown()) views.add(v);
            }
            return views;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int toasts;

    /** Prints what the windows show: every visible text, checked state and list row; and a new toast. */
    static void show() {
        System.out.println("==== screen ====");
        for (View root : roots()) {
            System.out.println("[window]");
            dump(root, 1);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = v.getId() > 0 ? name(v.getId()) : null;
        StringBuilder line = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append('"').append(((TextView) v).getText()).append('"');
        }
        if (v instanceof Checkable) line.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
        if (v instanceof SeekBar) line.append(' ').append(((SeekBar) v).getProgress()).append('/').append(((SeekBar) v).getMax());
        if (!v.isEnabled()) line.append(" (disabled)");
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            line.append(" rows=").append(list.getAdapter().getCount());
        }
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            line.append(" rows=").append(((RecyclerView) v).getAdapter().getItemCount());
        }
        if (line.length() > 0 || name != null) {
            System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + (name != null ? " #" + name : "") + " " + line);
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  ".repeat(depth + 1) + "row " + i + ": " + texts(list.getAdapter().getView(i, null, (ViewGroup) list)));
            }
            return;
        }
        if (v instanceof RecyclerView) {
            // The rows laid out on screen, each with its position in the list.
            RecyclerView list = (RecyclerView) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  ".repeat(depth + 1) + "row " + list.getChildAdapterPosition(list.getChildAt(i)) + ":");
                dump(list.getChildAt(i), depth + 2);
            }
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }

    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (g.getChildAt(i).getVisibility() != View.VISIBLE) continue;
                String t = texts(g.getChildAt(i));
                if (!t.isEmpty()) b.append(b.length() > 0 ? " | " : "").append(t);
            }
        }
        return b.toString();
    }
}
