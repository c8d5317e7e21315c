package com.uk.alarab.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.uk.alarab.PdfDetailActivity;
import com.uk.alarab.R;
import com.uk.alarab.model.PDFCell;

import java.util.List;

/**
 * Grid cells of the PDF issues: the image and title; a tap opens the issue screen.
 */
public class PDFListAdapter extends ArrayAdapter<PDFCell> {
    /** What the grid shows; PdfActivity swaps it for each loaded page of issues. */
    public List<PDFCell> mList;
    private Context parentContext;

    public PDFListAdapter(Context context, List<PDFCell> list) {
        super(context, 0, list);
        mList = list;
        this.parentContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public PDFCell getItem(int position) {
        return mList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PDFCell cell = mList.get(position);
        View view = LayoutInflater.from(parentContext).inflate(R.layout.pdf_list_item, parent, false);
        ImageView image = (ImageView) view.findViewById(R.id.pdf_item_img);
        Glide.with(parentContext).load(cell.image).placeholder(R.drawable.img_placeholder).into(image);
        ((TextView) view.findViewById(R.id.pdf_item_title)).setText(cell.title);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(parentContext, PdfDetailActivity.class);
                intent.putExtra("id", cell.id);
                intent.putExtra("title", cell.title);
                parentContext.startActivity(intent);
            }
        });
        return view;
    }
}
