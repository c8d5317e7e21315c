/*
 * Shows one slider page as a fragment. newInstance stores the page and a Context in fields,
 * onCreateView loads the page image with Glide into slider_pager_item, and a tap starts
 * PDFVerticalViewActivity with the page's url as the url extra. The instance is retained so those
 * fields outlive configuration changes.
 */
package com.uk.alarab.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.uk.alarab.PDFVerticalViewActivity;
import com.uk.alarab.R;
import com.uk.alarab.model.PDFCell;

/**
 * One page of an issue's slider: the page's image; a tap opens the page's PDF in the viewer.
 */
public class SliderPagerItem extends Fragment {
    private PDFCell mContent;
    private Context context;

    public static SliderPagerItem newInstance(PDFCell content, Context context) {
        SliderPagerItem f = new SliderPagerItem();
        f.mContent = content;
        f.context = context;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are set in newInstance rather than through arguments.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.slider_pager_item, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.slider_item_img);
        // Glide.with(this) ties the load to this fragment's lifecycle.
        Glide.with(this).load(mContent.image).placeholder(R.drawable.img_placeholder).into(image);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the Context given to newInstance, not the fragment's host activity.
                Intent intent = new Intent(context, PDFVerticalViewActivity.class);
                intent.putExtra("url", mContent.url);
                context.startActivity(intent);
            }
        });
        return view;
    }
}
