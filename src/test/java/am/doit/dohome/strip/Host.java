package am.doit.dohome.strip;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import am.doit.dohome.strip.Activity.BTControlActivity;
import am.doit.dohome.strip.Activity.SplashActivity;
import am.doit.dohome.strip.Global.GlobalApplication;
import am.doit.dohome.strip.Global.Globals;
import am.doit.dohome.strip.Service.BLE.BleManager;
import am.doit.dohome.strip.Service.Mic.BulbMicrophoneService;
import am.doit.dohome.strip.Service.Music.BulbMusicService;
import am.doit.dohome.strip.Service.Music.MusicCallBackDispatcher;
import am.doit.dohome.strip.Service.Music.MusicMediaManager;
import am.doit.dohome.strip.Service.Music.MusicPlayerManager;
import am.doit.dohome.strip.Service.Timer.TimerManager;
import cn.com.heaton.blelibrary.ble.Ble;
import me.jessyan.progressmanager.ProgressManager;
import standin.LedStrips;

/** The host's part for tests and the start: a fresh process state, strips in range, bindable services, the user's answers. */
public final class Host {
    private Host() {}

    /** Clears what a process restart would clear, puts the strips in range, then starts the app's process again. */
    public static Application start(String... strips) {
        try {
            for (Class<?> c : new Class<?>[]{BleManager.class, Ble.class, MusicPlayerManager.class,
                    MusicCallBackDispatcher.class, TimerManager.class}) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getModifiers() == (Modifier.PRIVATE | Modifier.STATIC) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            Field root = GlobalApplication.class.getDeclaredField("mRootDir");
            root.setAccessible(true);
            root.set(null, null);
            Field listeners = ProgressManager.class.getDeclaredField("responseListeners");
            listeners.setAccessible(true);
            ((java.util.Map<?, ?>) listeners.get(ProgressManager.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        MusicMediaManager.CleanMusicLoadListener();
        Globals.DEBUG = false;
        Globals.HEART = false;
        Application app = RuntimeEnvironment.getApplication();
        LedStrips.inRange(strips);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        bindable(BulbMusicService.class);
        bindable(BulbMicrophoneService.class);
        app.onCreate();
        return app;
    }

    /** Makes the service bindable by its own intent; returns the instance binds reach. */
    public static <S extends android.app.Service> S bindable(Class<S> service) {
        S s = Robolectric.buildService(service).create().get();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), s.onBind(intent));
        return s;
    }

    /** The user answers the last permission request of the activity with "allow". */
    public static void allow(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        int[] granted = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
        idle(0);
    }

    /** Host.start(strips), then launch. */
    public static BTControlActivity launch(String... strips) {
        start(strips);
        return launch(new java.util.ArrayList<>());
    }

    /**
     * Starts the app from its launcher activity on a first run, answers the notice with "agree" and the location
     * request with "allow", and runs the looper until the main screen shows. Each screen shown goes to the list.
     */
    public static BTControlActivity launch(java.util.List<Activity> shown) {
        Activity activity = splash();
        shown.add(activity);
        android.app.AlertDialog notice = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog
                .getLatestAlertDialog();
        notice.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        allow(activity);
        return toMain(activity, shown);
    }

    /** A later start from the launcher (no notice, nothing to allow), run until the main screen shows. */
    public static BTControlActivity relaunch() {
        return toMain(splash(), new java.util.ArrayList<>());
    }

    private static Activity splash() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    private static BTControlActivity toMain(Activity activity, java.util.List<Activity> shown) {
        for (int i = 0; i < 40 && !(activity instanceof BTControlActivity); i++) {
            run(500);
            Activity n = next(activity);
            if (n != null) shown.add(activity = n);
        }
        run(7000);
        return (BTControlActivity) activity;
    }

    /** Lets the main looper and BleManager's scan thread run for ms, in steps of 100 ms. */
    public static void run(long ms) {
        run(ms, null);
    }

    /** As run(ms), drawing the view (a window) after each step, as the screen's frames would. */
    public static void run(long ms, View drawn) {
        for (long t = 0; t <= ms; t += 100) step(t == 0 ? 0 : 100, drawn);
    }

    private static void step(long ms, View drawn) {
        idle(ms);
        for (Thread th : Thread.getAllStackTraces().keySet())
            if (th instanceof android.os.HandlerThread && th.isAlive() && "BleHandleThread".equals(th.getName()))
                shadowOf(((android.os.HandlerThread) th).getLooper()).idle();
        idle(0);
        if (drawn != null) drawn.draw(new android.graphics.Canvas());
    }

    /** As run(ms), with 10 ms of real time in each 100 ms step, so the app's own threads (HTTP, audio) keep pace. */
    public static void live(long ms) {
        for (long t = 0; t < ms; t += 100) {
            step(100, null);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app live until the condition holds; fails after 20 s of app time. */
    public static void until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 200) throw new AssertionError("still waiting");
            live(100);
        }
    }

    /** Lets the main looper run for this many milliseconds (0: what is due now). */
    public static void idle(long ms) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started, as the system would, or returns null. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            if (intent != null) System.out.println("Not shown (no such screen here): " + intent);
            return null;
        }
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
