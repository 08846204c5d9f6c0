package com.solrovex.dej_technology.detectorApp;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import microphone.WavMicrophone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here, with the microphone fed from the WAV file
 * named by -Dwav (silence without one), and prints what the Scanner and the Mic Apps tab show.
 * It does the host's part only and asserts nothing: mvn test -Dtest=StartApp -Dwav=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = launch(System.getProperty("wav"), true);
        MainActivity activity = controller.get();
        TextView title = (TextView) activity.findViewById(R.id.result_title);
        waitUntil(() -> title.getText().length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        System.out.println("Scanner: " + title.getText() + " | "
                + ((TextView) activity.findViewById(R.id.scan_info)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.detecting)).getText()
                + ((TextView) activity.findViewById(R.id.detecting_animation)).getText()
                + " | wheel at " + activity.findViewById(R.id.wheel).getRotation() + " degrees");

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        ListAdapter rows = list.getAdapter();
        System.out.println("Mic Apps: " + rows.getCount() + " apps");
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            boolean granted = row.findViewById(R.id.imageIsMicrophoneGranted).getVisibility() == View.VISIBLE;
            System.out.println("  " + ((TextView) row.findViewById(R.id.txtApplicationName)).getText()
                    + (granted ? ": granted" : ": rejected"));
        }
        finish(controller);
    }

    /**
     * The host's part: plugs in the microphone stand-in, gives each installed package an icon (a
     * device's apps all have one), creates MainActivity, lets the user answer its RECORD_AUDIO
     * request, then starts, resumes and shows it.
     */
    static ActivityController<MainActivity> launch(String wav, boolean allowMicrophone) throws Exception {
        WavMicrophone.plugIn(wav);
        Application application = RuntimeEnvironment.getApplication();
        PackageManager packageManager = application.getPackageManager();
        for (PackageInfo info : packageManager.getInstalledPackages(0)) {
            shadowOf(packageManager).setApplicationIcon(info.packageName, new ColorDrawable(0xff37474f));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        if (allowMicrophone) {
            shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        return controller.start().resume().visible();
    }

    /** Runs the main looper, in step with real time, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Destroys the activity and waits for the Scanner's background thread to end. */
    static void finish(ActivityController<MainActivity> controller) throws InterruptedException {
        controller.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("receiverBackGround")) {
                thread.join(15000);
            }
        }
    }
}
