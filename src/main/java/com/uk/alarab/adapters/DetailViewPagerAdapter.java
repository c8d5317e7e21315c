/*
 * Pages through article details, one DetailPagerItem fragment per ArticleCell, with every fragment
 * built up front in the constructor. getItem hands back those prebuilt fragments by position,
 * while getCount and getPageTitle read the article list. Returning POSITION_NONE from
 * getItemPosition makes the pager drop and recreate its pages on each notifyDataSetChanged.
 */
package com.uk.alarab.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.uk.alarab.components.DetailPagerItem;
import com.uk.alarab.model.ArticleCell;

import java.util.ArrayList;
import java.util.List;

public class DetailViewPagerAdapter extends FragmentStatePagerAdapter {

    private List<ArticleCell> articleCells;
    private List<Fragment> fragments;
    private Context context;


    public DetailViewPagerAdapter(FragmentManager fm, Context context, List<ArticleCell> articleCells) {
        super(fm);
        this.context = context;
        this.articleCells = articleCells;

        fragments = new ArrayList();
        // A null list yields no fragments and a count of 0.
        if(articleCells != null) {
            for (int i = 0; i < articleCells.size(); i++) {
                // Each fragment gets its cell, the context and its index i, so fragment i always
                // matches articleCells.get(i) as built here.
                fragments.add(DetailPagerItem.newInstance(this.articleCells.get(i), context, i));
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page belongs to a view when that view is the fragment's root view; null objects never
        // match.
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
        if(articleCells == null) {
            return 0;
        } else {
            return articleCells.size();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return articleCells.get(position).title;
    }

    @Override
    public int getItemPosition(Object object) {
        // No page keeps its position across notifyDataSetChanged, so the pager rebuilds every page
        // it shows.
        return POSITION_NONE;
    }
}
