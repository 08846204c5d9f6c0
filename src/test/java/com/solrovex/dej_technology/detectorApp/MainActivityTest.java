/*
 * Launches MainActivity with RECORD_AUDIO not granted, then checks three things: a white toolbar
 * title, the Scanner and Mic Apps tabs in that order, and a permission request that includes
 * RECORD_AUDIO. It also checks that every registered tab-change listener gets the new page index.
 */
package com.solrovex.dej_technology.detectorApp;

import android.Manifest;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithToolbarAndTwoTabsAndAsksForTheMicrophone() throws Exception {
        // Clears the app-wide microphone access so that this launch builds its own.
        TestSupport.forgetMicrophoneAccess();
        ActivityController<MainActivity> controller = StartApp.launch(null, false);
        MainActivity activity = controller.get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        boolean whiteTitle = false;
        // The toolbar draws its title in a child TextView, so the children are scanned for one
        // that has the activity's title and white text.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            whiteTitle |= child instanceof TextView && ((TextView) child).getText().equals(activity.getTitle())
                    && ((TextView) child).getCurrentTextColor() == Color.WHITE;
        }
        assertTrue(whiteTitle);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Scanner", tabs.getTabAt(0).getText());
        assertEquals("Mic Apps", tabs.getTabAt(1).getText());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));

        List<Integer> pages = new ArrayList<>();
        activity.registerTabChangeInterface(pages::add);
        // The second listener adds 10, so [1, 11] shows that both listeners ran once each, in the
        // order they were registered.
        activity.registerTabChangeInterface(page -> pages.add(10 + page));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals(Arrays.asList(1, 11), pages);
        // Also waits for the Scanner's receiver thread, so it does not run on into the next test.
        StartApp.finish(controller);
    }
}
