/*
 * Runs the whole app on WAV tones or silence and checks what the Scanner tab shows: the result
 * title, the info text, their colour and the wheel angle. The pairings tested are 19 kHz for
 * medium at 360° in #12909b, silence for low at 270° in #058e33, and 18.5 kHz plus 21 kHz for high
 * at 450° in #2638d6. Each test starts with a fresh microphone access. After each one, no
 * "receiverBackGround" thread may be left running.
 */
package com.solrovex.dej_technology.detectorApp;

import android.Manifest;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void newMicrophoneAccess() throws Exception {
        TestSupport.forgetMicrophoneAccess();
    }

    @After
    public void finish() throws Exception {
        StartApp.finish(controller);
        // StartApp.finish joins each receiver thread for at most 15 s, so a thread that is still
        // alive after that fails here.
        assertEquals(0, receiverThreads());
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return controller.get().getString(id);
    }

    private float wheel() {
        return controller.get().findViewById(R.id.wheel).getRotation();
    }

    private static int receiverThreads() {
        int alive = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            alive += thread.getName().equals("receiverBackGround") ? 1 : 0;
        }
        return alive;
    }

    private void waitForResult() throws InterruptedException {
        StartApp.waitUntil(() -> !text(R.id.result_title).isEmpty());
        // A title shows up before the wheel settles, so 2.1 s of looper time is run; the return
        // test sees the wheel go from 450° to 270° within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    /**
     * The title and info text must match the given resources, both views must use the parsed
     * colour, and the wheel must be within 0.01° of the angle.
     */
    private void assertResult(int title, int info, String color, float angle) {
        assertEquals(string(title), text(R.id.result_title));
        assertEquals(string(info), text(R.id.scan_info));
        TextView titleView = (TextView) controller.get().findViewById(R.id.result_title);
        TextView infoView = (TextView) controller.get().findViewById(R.id.scan_info);
        assertEquals(Color.parseColor(color), titleView.getCurrentTextColor());
        assertEquals(Color.parseColor(color), infoView.getCurrentTextColor());
        assertEquals(angle, wheel(), 0.01f);
    }

    @Test
    public void toneScansToMediumLevel() throws Exception {
        controller = StartApp.launch(TestSupport.tones(19000), true);
        waitForResult();
        assertResult(R.string.medium_level, R.string.medium_activity, "#12909b", 360f);
        assertEquals(string(R.string.detecting), text(R.id.detecting));
        assertEquals(string(R.string.detecting_A), text(R.id.detecting_animation));
    }

    @Test
    public void withoutRecordAudioTheMicrophoneIsBusyAndTheAppNowShownAsksForIt() throws Exception {
        // A first app run starts and ends before RECORD_AUDIO is denied, and the second launch is
        // then not granted it. That run should show mic_busy with no result, and it should ask
        // again with request code 15.
        StartApp.finish(StartApp.launch(null, true));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        controller = StartApp.launch(TestSupport.tones(19000), false);
        StartApp.waitUntil(() -> text(R.id.detecting).equals(string(R.string.mic_busy)));
        assertEquals("", text(R.id.result_title));
        assertEquals(15, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aRecreatedScannerScansOnOnceTheLastPassEnds() throws Exception {
        controller = StartApp.launch(TestSupport.tones(19000), true);
        Thread.sleep(500); // the first Scanner is mid-scan
        // Recreating builds a new activity and Scanner while the old one's pass is still running;
        // the new one must still reach the medium result.
        controller.recreate();
        waitForResult();
        assertResult(R.string.medium_level, R.string.medium_activity, "#12909b", 360f);
    }

    @Test
    public void oneReceiverThreadServesTheScannerUntilItIsDestroyed() throws Exception {
        controller = StartApp.launch(null, true);
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        Fragment scanner = fragments.getFragments().get(0);
        fragments.beginTransaction().detach(scanner).commitNow();
        fragments.beginTransaction().attach(scanner).commitNow();
        // Detaching and reattaching the Scanner fragment must not start a second receiver thread.
        assertEquals(1, receiverThreads());
        // Hidden after its scan, the thread records no more; it still ends with the fragment (see finish).
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        StartApp.waitUntil(() -> text(R.id.detecting_animation).equals(string(R.string.detecting_A)));
    }

    @Test
    public void leavingTheScannerClearsItAndComingBackResumesScanning() throws Exception {
        controller = StartApp.launch(null, true);
        waitForResult();
        assertResult(R.string.low_level, R.string.no_activity, "#058e33", 270f);
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);

        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Moving to another tab clears both result texts straight away.
        assertEquals("", text(R.id.result_title));
        assertEquals("", text(R.id.scan_info));
        // The scan in flight still ends, and no other starts while the scanner is hidden.
        StartApp.waitUntil(() -> text(R.id.detecting_animation).equals(string(R.string.detecting_B)));
        Thread.sleep(200);
        // Null means the microphone access has let go of its AudioRecord while the Scanner is
        // hidden.
        assertNull(TestSupport.heldRecorder(controller.get()));
        assertEquals("", text(R.id.result_title));

        pager.setCurrentItem(0);
        // Coming back sets the wheel to 450° first, and it then turns to 270° over the next 2.1 s.
        assertEquals(450f, wheel(), 0.01f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(270f, wheel(), 0.01f);
        waitForResult();
        assertResult(R.string.low_level, R.string.no_activity, "#058e33", 270f);
        assertEquals(string(R.string.detecting_C), text(R.id.detecting_animation));
    }

    @Test
    @Config(qualifiers = "de")
    public void germanLocaleShowsTheGermanTexts() throws Exception {
        // The "de" qualifier selects the German resources, so both the info text and the Mic Apps
        // description are checked against the _de strings.
        controller = StartApp.launch(TestSupport.tones(18500, 21000), true);
        waitForResult();
        assertResult(R.string.high_level, R.string.high_activity_de, "#2638d6", 450f);
        assertEquals(string(R.string.app_list_description_de), text(R.id.list_description));
    }
}
