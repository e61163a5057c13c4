/*
 * Checks the first-run guide: tapping a page advances the pager, picking a reading preference
 * saves and logs it, and skipping saves none. Every path ends by starting the main activity and
 * finishing the guide, and a second launch goes straight on, which assertOpensMain checks from the
 * recorded intent and the finishing flag.
 */
package com.tormedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.kkyd.R;
import com.tormedex.utils.BookStoreConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    /**
     * The next started intent must name the main activity, and the guide must already be finishing
     * so it does not stay on the back stack.
     */
    private static void assertOpensMain(GuideActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapGoesToLastPageAndGirlIsSavedLoggedAndOpensMain() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.guide_pager);
        // A tap on the first page's view moves the pager to page 1 once the main looper has run.
        activity.getSupportFragmentManager().getFragments().get(0).getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        // The view id is spelled as the layout defines it; the saved preference becomes 2 and the
        // click is logged with the same id.
        activity.findViewById(R.id.iv_guide_select_gril).performClick();
        assertEquals(2, BookStoreConfig.getInstance(activity).getReadPreference());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("guide_select_gril")));
        assertOpensMain(activity);
    }

    @Test
    public void skipSavesNoneAndALaterStartGoesStraightOn() {
        // Skipping leaves the preference at 0 and still opens the main activity.
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        activity.findViewById(R.id.btn_guide_jump).performClick();
        assertEquals(0, BookStoreConfig.getInstance(RuntimeEnvironment.getApplication()).getReadPreference());
        assertOpensMain(activity);

        // A fresh guide opens the main activity without any click.
        assertOpensMain(Robolectric.buildActivity(GuideActivity.class).setup().get());
    }
}
