/*
 * Supplies the slider's pages, building one SliderPagerItem fragment per PDF cell and titling each
 * page with that cell's title.
 */
package com.uk.alarab.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.uk.alarab.components.SliderPagerItem;
import com.uk.alarab.model.PDFCell;

import java.util.List;

public class SliderPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private List<PDFCell> pdfCells;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches a view only when the object is a fragment whose root view is that view; a
        // null object never matches.
        return object != null && ((Fragment)object).getView() == view;
    }

    public SliderPagerAdapter(FragmentManager fragmentManager, Context context, List<PDFCell> list){
        super(fragmentManager);
        this.context = context;
        pdfCells = list;
    }

    @Override
    public Fragment getItem(int position) {
        return SliderPagerItem.newInstance(pdfCells.get(position), context);
    }

    @Override
    public int getCount() {
        return pdfCells == null?0:pdfCells.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pdfCells.get(position).title;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
