package com.garretor.droidsounde;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.garretor.droidsounde.service.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the program the way Android does, under Robolectric:
 * mvn -q test -Dtest=Launcher -Dmusic=FOLDER [-Dseconds=N] [-Dactions="click:id;wait:2;..."] [-Dstandins=true]
 * The files of FOLDER are put into the app's music folder on device storage (droidsound/dsroot/),
 * PlayerActivity is started as the launcher starts it, the main looper runs, and what the screen
 * shows is printed. Actions, separated by ';': click:ID, longclick:ID, item:ID:ROW, longitem:ID:ROW,
 * text:ID:TEXT, menu:ID, page:N, wait:SECONDS, back, show. An ID is a resource id name, or
 * ID#N for the N-th child of that view. With -Dstandins=true the stand-in server (stubs/server)
 * is started first and answers for the outside servers the app names.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private ActivityController<PlayerActivity> controller;
    private static ServiceController<PlayerService> service;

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
        return activity.start().postCreate(null).resume().visible();
    }

    /**
     * Ends the program: the activity and the player service are destroyed, and the state they
     * share is dropped, as when Android ends the process.
     */
    static void stop(ActivityController<PlayerActivity> activity) throws ReflectiveOperationException {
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
     * starts the services the app starts, as Android does.
     */
    static void idle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            startServices();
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

    void act(String action) throws Exception {
        System.out.println("> " + action);
        String[] a = action.split(":", 3);
        Activity activity = controller.get();
        switch (a[0]) {
            case "click": find(a[1]).performClick(); break;
            case "longclick": find(a[1]).performLongClick(); break;
            case "item": case "longitem": {
                AdapterView<?> list = (AdapterView<?>) find(a[1]);
                int row = Integer.parseInt(a[2]);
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

    /** The view with that id name in the topmost window that has it. */
    static View find(String spec) {
        String[] p = spec.split("#");
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id(p[0]));
            if (v != null && v.isShown()) {
                return p.length > 1 ? ((ViewGroup) v).getChildAt(Integer.parseInt(p[1])) : v;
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

    /** Prints what the windows show: every visible text, checked state and list row. */
    static void show() {
        System.out.println("==== screen ====");
        for (View root : roots()) {
            System.out.println("[window]");
            dump(root, 1);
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
        if (!v.isEnabled()) line.append(" (disabled)");
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            line.append(" rows=").append(list.getAdapter().getCount());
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
