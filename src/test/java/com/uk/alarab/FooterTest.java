/*
 * Scrolls the landing tab to its last row, the footer, and checks that its three buttons start
 * ACTION_VIEW intents for Facebook, Twitter and Instagram.
 */
package com.uk.alarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class FooterTest extends AppTest {
    @Test
    public void theLandingFootersButtonsOpenTheSocialPages() {
        MainActivity main = startHome();
        ListView landing = HomeTabsTest.rows(main, 0);
        // The footer is the landing adapter's last row; its child index is that position minus the
        // first visible one.
        int last = landing.getAdapter().getCount() - 1;
        landing.setSelection(last);
        waitFor("the footer", () -> landing.getLastVisiblePosition() == last);
        View footer = landing.getChildAt(last - landing.getFirstVisiblePosition());

        footer.findViewById(R.id.main_footer_img_fb).performClick();
        Intent facebook = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        // The Facebook intent's data carries the page address as an href= parameter.
        assertTrue(facebook.getDataString().contains("href=https://www.facebook.com/"));

        footer.findViewById(R.id.main_footer_img_twitter).performClick();
        assertEquals("twitter.com", shadowOf(main).getNextStartedActivity().getData().getHost());

        footer.findViewById(R.id.main_footer_img_insta).performClick();
        Intent instagram = shadowOf(main).getNextStartedActivity();
        assertEquals("www.instagram.com", instagram.getData().getHost());
        // The Instagram intent names the Instagram app's package, so it is meant for that app
        // rather than a browser.
        assertEquals("com.instagram.android", instagram.getPackage());
    }
}
