/*
 * Checks that picking the fourth side-menu entry hides the menu and moves the category pager to
 * page 3. It also checks that back first closes an open menu, and only a second back finishes
 * MainActivity.
 */
package com.uk.alarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;

public class SideMenuTest extends AppTest {
    @Test
    public void anEntryMovesToItsTabAndBackClosesTheMenuFirst() {
        MainActivity main = startHome();
        // The menu's visibility is read from the first child of the slide container.
        View menu = ((ViewGroup) main.findViewById(R.id.slide_side_menu)).getChildAt(0);
        ViewPager pager = main.findViewById(R.id.category_viewpager);
        main.findViewById(R.id.menu_btn).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());

        ListView entries = main.findViewById(R.id.menu_list);
        waitFor("the menu's entries", () -> entries.getChildCount() > 3);
        // Position 3 in the menu list selects pager page 3.
        entries.performItemClick(entries.getChildAt(3), 3, 3);
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertEquals(3, pager.getCurrentItem());

        main.findViewById(R.id.menu_btn).performClick();
        // With the menu open, back hides it and the activity keeps running.
        main.onBackPressed();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
