/*
 * Checks that `MainActivity` starts, with the app's `ApplicationContext` as the application,
 * showing the feed item list in its main frame with no arguments.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.feed.list.FeedItemListFragment;

import com.appyet.context.ApplicationContext;
import com.petro.gas.reading.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheAllList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the fragment work posted during setup before the frame is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationContext);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        assertTrue(fragment instanceof FeedItemListFragment);
        assertEquals(null, fragment.getArguments());
    }
}
