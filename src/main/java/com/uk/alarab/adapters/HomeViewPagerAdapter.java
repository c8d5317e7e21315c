/*
 * Pages through home sections, one HomePagerItem fragment per MenuCell, all built eagerly in the
 * constructor from just the index and the context. getItem returns those stored fragments, while
 * the page count and titles come from the menu list held by reference. getItemPosition returns
 * POSITION_NONE, so notifyDataSetChanged makes the pager recreate every page.
 */
package com.uk.alarab.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.uk.alarab.components.HomePagerItem;
import com.uk.alarab.model.MenuCell;

import java.util.ArrayList;
import java.util.List;

public class HomeViewPagerAdapter extends FragmentStatePagerAdapter {

    private List<MenuCell> menuCells;
    private List<Fragment> fragments;
    private Context context;


    public HomeViewPagerAdapter(FragmentManager fm, Context context, List<MenuCell> menuCells) {
        super(fm);
        this.context = context;
        this.menuCells = menuCells;

        fragments = new ArrayList();
        // A null menu list gives no fragments, and getCount then returns 0.
        if(menuCells != null) {
            for (int i = 0; i < menuCells.size(); i++) {
                // Fragments receive only their index, so page i relates to menuCells.get(i) only
                // through matching positions.
                fragments.add(HomePagerItem.newInstance(i, context));
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches a page view to the fragment whose root view it is.
        return object != null && ((Fragment)object).getView() == view;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        if(menuCells == null) {
            return 0;
        } else {
            return menuCells.size();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The tab title is the menu cell's title at the same position.
        return menuCells.get(position).title;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
