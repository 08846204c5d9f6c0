/*
 * Installs four packages that differ in what they request, then opens the Mic Apps tab and checks
 * the list shown there. Only apps that request RECORD_AUDIO appear, each marked granted or
 * rejected by the flag at that permission's index. The tests also check that tapping a row opens
 * that app's settings, and that reattaching the fragment shows a loading dialog while the list
 * reloads. The @Before method waits until the list has an adapter, so each test starts with a
 * finished load.
 */
package com.solrovex.dej_technology.detectorApp;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MicAppsTest {
    private ActivityController<MainActivity> controller;
    private ListView list;

    private static void install(String packageName, String label, String[] permissions, int[] flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void openMicApps() throws Exception {
        // Zeta requests and holds RECORD_AUDIO, and alpha requests it with flag 0 at index 1, so
        // alpha counts as rejected. Camera never asks for RECORD_AUDIO. Plain has null arrays,
        // which the scan must get through.
        install("org.example.zeta", "Zeta Recorder", new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{REQUESTED_PERMISSION_GRANTED});
        install("org.example.alpha", "alpha Notes", new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{REQUESTED_PERMISSION_GRANTED, 0});
        install("org.example.camera", "Camera", new String[]{Manifest.permission.CAMERA}, new int[]{REQUESTED_PERMISSION_GRANTED});
        install("org.example.plain", "Plain", null, null);
        TestSupport.forgetMicrophoneAccess();
        // Passing true grants RECORD_AUDIO to the app itself, which is why it is listed first as
        // "Ultrasound Detector +".
        controller = StartApp.launch(null, true);
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        list = (ListView) controller.get().findViewById(android.R.id.list);
        StartApp.waitUntil(() -> list.getAdapter() != null);
    }

    @After
    public void finish() throws Exception {
        StartApp.finish(controller);
    }

    @Test
    public void listsTheAppsThatRequestRecordAudioByNameWithTheirMark() {
        ListAdapter rows = list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            boolean granted = row.findViewById(R.id.imageIsMicrophoneGranted).getVisibility() == View.VISIBLE;
            boolean rejected = row.findViewById(R.id.imageIsMicrophoneRejected).getVisibility() == View.VISIBLE;
            // Every row must show exactly one of the two marks.
            assertTrue(granted != rejected);
            shown.add(((TextView) row.findViewById(R.id.txtApplicationName)).getText() + (granted ? " +" : " -"));
        }
        // Camera and Plain are left out because neither requests RECORD_AUDIO.
        assertEquals(Arrays.asList("Ultrasound Detector +", "Zeta Recorder +", "alpha Notes -"), shown);
        assertEquals(controller.get().getString(R.string.app_list_description),
                ((TextView) controller.get().findViewById(R.id.list_description)).getText().toString());
    }

    @Test
    public void tappingARowOpensThatAppsSettings() {
        // Row 1 is Zeta Recorder, since row 0 is the app itself, so the settings intent must carry
        // package:org.example.zeta.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.getAction());
        assertEquals(Uri.parse("package:org.example.zeta"), started.getData());
    }

    @Test
    public void loadingShowsWhileTheListReloadsOnItsTab() throws Exception {
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        // Index 1 is taken to be the Mic Apps fragment, in tab order; detaching and then attaching
        // it rebuilds its view, and that starts a new load.
        Fragment micApps = fragments.getFragments().get(1);
        fragments.beginTransaction().detach(micApps).commitNow();
        fragments.beginTransaction().attach(micApps).commitNow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading apps...", shadowOf((ProgressDialog) dialog).getMessage().toString());
        StartApp.waitUntil(() -> !dialog.isShowing());
        // Three rows: the app, Zeta and alpha.
        assertEquals(3, ((ListView) micApps.getView().findViewById(android.R.id.list)).getAdapter().getCount());

        // A load that outlives its view is dropped.
        fragments.beginTransaction().detach(micApps).commitNow();
        fragments.beginTransaction().attach(micApps).commitNow();
        // The view is torn down straight after a new load starts, so that load completes with no
        // view to fill.
        fragments.beginTransaction().detach(micApps).commitNow();
        AtomicBoolean loaded = new AtomicBoolean();
        // The serial executor runs tasks one at a time in the order queued, so once this marker
        // runs, anything queued on it before has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
        StartApp.waitUntil(loaded::get);
        // Delivers the load's completion on the main thread to the detached fragment; the test
        // passes if this does not throw.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
