/*
 * Builds one row per ArticleCell for a vertical list and picks the layout from the cell's type
 * string: featured, news (a text-only row or an image row), opinion, cartoonist, about_us,
 * contact_us, footer, and any other type falls back to an issue row. Each call inflates a fresh
 * row and fills it straight from the cell. Images load through Glide, posted to the UI thread of
 * the MainActivity that owns the adapter. Tapping an issue row opens the PDF screen. Tapping any
 * other row except footer, contact and about first fills the static
 * ArticleDetailActivity.articleCells with the article-type cells, then opens the detail screen.
 */
package com.uk.alarab.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.uk.alarab.ArticleDetailActivity;
import com.uk.alarab.MainActivity;
import com.uk.alarab.PdfDetailActivity;
import com.uk.alarab.R;
import com.uk.alarab.model.ArticleCell;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical list data adapter
 *
 */
public class ArticleListAdapter extends ArrayAdapter<ArticleCell> {
    /**
     * A copy of the constructor list; getCount and getView read only this copy, so later edits to
     * the passed list or through ArrayAdapter's own add methods do not show here unless mList is
     * changed too.
     */
    public List<ArticleCell> mList = new ArrayList<ArticleCell>();
    /**
     * Cast to MainActivity before every image load, so the adapter must be built with a
     * MainActivity or those rows throw ClassCastException.
     */
    private Context parentContext;

    /**
     * A new holder is made on each getView call, and only the fields the chosen layout uses are
     * set; the rest stay null.
     */
    private class ViewHolder {
        public ImageView imageView;
        public TextView text_tag;
        public TextView text_writer;
        public TextView text_title;
    }

    public ArticleListAdapter(Context context, List<ArticleCell> list) {
        super(context, 0, list);
        this.mList.addAll(list);
        this.parentContext = context;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }
    @Override
    public int getItemViewType(int position)
    {
        return 1;
    }
    @Override
    public int getCount() {
        // The row count comes from the private copy, not from ArrayAdapter's storage.
        return mList.size();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ArticleCell cell = mList.get(position);
        View layoutView;
        final ViewHolder viewHolder = new ViewHolder();
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        // The type checks run in order, and the first match wins; a null type would throw here.
        if (cell.type.equals("featured")) {
            layoutView = mInflater.inflate(R.layout.article_feature_item, parent, false);
            viewHolder.imageView = (ImageView)layoutView.findViewById(R.id.article_feature_item_img);
            ((MainActivity)parentContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide.with(parentContext).load(cell.focusedImage).into(viewHolder.imageView);
                }
            });


            viewHolder.text_tag = (TextView)layoutView.findViewById(R.id.article_feature_item_tag);
            // With no tags, the tag view's height is set to 0 so it takes no space; otherwise it
            // shows only the first tag.
            if (cell.tags.size() > 0) {
                viewHolder.text_tag.setText(cell.tags.get(0).name);
            } else {
                viewHolder.text_tag.setHeight(0);
            }

            viewHolder.text_writer = (TextView)layoutView.findViewById(R.id.article_feature_item_writer);
            viewHolder.text_writer.setText(cell.writer);

            viewHolder.text_title = (TextView)layoutView.findViewById(R.id.article_feature_item_title);
            viewHolder.text_title.setText(cell.title);
        } else if (cell.type.equals("news")) {
            // A count other than 0 or 1 selects the compact text row; for example, count 2 gives
            // the text layout, while count 0 or 1 gives the image layout below.
            if(cell.count!=0 && cell.count !=1 ){
                layoutView = mInflater.inflate(R.layout.article_news_text_item, parent, false);
                viewHolder.text_title = (TextView)layoutView.findViewById(R.id.article_news_text);
                if (cell.tags.size() > 0) {
                    // The first tag becomes a red prefix: tag "Sports" gives "Sports / " (9
                    // chars), so chars 0–8 of "Sports / Title" are coloured and the title keeps
                    // the default colour.
                    String category = cell.tags.get(0).name + " / ";
                    Spannable spannable = new SpannableString(category + cell.title);
                    // Context.getColor(int) needs API 23 or newer.
                    spannable.setSpan(new ForegroundColorSpan(parentContext.getColor(R.color.colorRed)), 0, category.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.text_title.setText(spannable);
                } else {
                    // Concatenating with "" turns a null title into the text "null" instead of
                    // passing null to setText.
                    String title = "" + cell.title;
                    viewHolder.text_title.setText(title);
                }

                viewHolder.text_writer = (TextView)layoutView.findViewById(R.id.article_news_text_writer);
                viewHolder.text_writer.setText(cell.writer);
            }else {
                layoutView = mInflater.inflate(R.layout.article_news_item, parent, false);
                viewHolder.imageView = (ImageView) layoutView.findViewById(R.id.article_news_item_img);
                ((MainActivity) parentContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(parentContext).load(cell.focusedImage).into(viewHolder.imageView);
                    }
                });

                viewHolder.text_tag = (TextView) layoutView.findViewById(R.id.article_news_item_tag);
                if (cell.tags.size() > 0) {
                    viewHolder.text_tag.setText(cell.tags.get(0).name);
                } else {
                    viewHolder.text_tag.setHeight(0);
                }

                viewHolder.text_writer = (TextView) layoutView.findViewById(R.id.article_news_item_writer);
                viewHolder.text_writer.setText(cell.writer);

                viewHolder.text_title = (TextView) layoutView.findViewById(R.id.article_news_item_title);
                viewHolder.text_title.setText(cell.title);
            }
        } else if (cell.type.equals("opinion")) {
            layoutView = mInflater.inflate(R.layout.article_opinion_item, parent, false);
            viewHolder.imageView = (ImageView)layoutView.findViewById(R.id.article_opinion_item_img);
            ((MainActivity)parentContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty writerPicture skips the load and leaves whatever the layout puts in
                    // the image view; a null one would throw on equals.
                    if (!cell.writerPicture.equals("")) {
                        Glide.with(parentContext).load(cell.writerPicture).into(viewHolder.imageView);
                    }
                }
            });
            viewHolder.text_writer = (TextView)layoutView.findViewById(R.id.article_opinion_item_writer);
            viewHolder.text_writer.setText(cell.writer);

            viewHolder.text_title = (TextView)layoutView.findViewById(R.id.article_opinion_item_title);
            viewHolder.text_title.setText(cell.title);
        } else if (cell.type.equals("cartoonist")) {
            layoutView = mInflater.inflate(R.layout.article_cartoonist_item, parent, false);
            viewHolder.imageView = (ImageView)layoutView.findViewById(R.id.article_cartoonist_item_img);
            ((MainActivity)parentContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both listener callbacks return false, so Glide still puts the image or the
                    // error into the view itself; the listener only adjusts the layout.
                    Glide.with(parentContext).load(cell.focusedImage).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable drawable, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // This is integer division, so the margin is changed only when the
                            // quotient is negative, which needs exactly one intrinsic dimension
                            // below zero; for example, 300 high by 200 wide gives 1 and leaves the
                            // params as they are.
                            if(drawable.getIntrinsicHeight()/drawable.getIntrinsicWidth() < 0){
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.imageView.getLayoutParams();
                                // Centres the image by shifting it left by half of how much its
                                // width, scaled to the view height, exceeds the view width: for a
                                // 100×150 view and a 400×200 image, the scaled width is 200, so
                                // leftMargin becomes -(200-150)/2 = -25.
                                params.leftMargin = -(params.height*drawable.getIntrinsicWidth()/drawable.getIntrinsicHeight() - params.width)/2;
                                viewHolder.imageView.setLayoutParams(params);
                            }
                            return false;
                        }
                    }).into(viewHolder.imageView);
                }
            });

            viewHolder.text_tag = (TextView)layoutView.findViewById(R.id.article_cartoonist_item_tag);
            if (cell.tags.size() > 0) {
                viewHolder.text_tag.setText(cell.tags.get(0).name);
            } else {
                viewHolder.text_tag.setHeight(0);
            }

            viewHolder.text_title = (TextView)layoutView.findViewById(R.id.article_cartoonist_item_title);
            viewHolder.text_title.setText(cell.title);
            viewHolder.text_writer = (TextView)layoutView.findViewById(R.id.writer);
            // Both branches set the text, so a reused layout never keeps a stale writer; a null
            // writer would throw on equals.
            if (!cell.writer.equals("")) {
                viewHolder.text_writer.setText(cell.writer);
            } else {
                viewHolder.text_writer.setText("");
            }
        } else if (cell.type.equals("about_us")) {
            layoutView = mInflater.inflate(R.layout.about_us, parent, false);
        } else if (cell.type.equals("contact_us")) {
            layoutView = mInflater.inflate(R.layout.contact_us, parent, false);
        } else if (cell.type.equals("footer")) {
            layoutView = mInflater.inflate(R.layout.article_list_footer_item, parent, false);
            ImageButton fbBtn = (ImageButton) layoutView.findViewById(R.id.main_footer_img_fb);
            fbBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Tries the Facebook app's deep link first; if no activity handles it,
                        // startActivity throws and the catch opens the same page as a web URL.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/alarabonline"));
                        parentContext.startActivity(intent);
                    }
                    catch (Exception e) {
                        parentContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/alarabonline")));
                    }
                }
            });

            ImageButton twitterBtn = (ImageButton) layoutView.findViewById(R.id.main_footer_img_twitter);
            twitterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    try {
                        // getPackageInfo throws when the Twitter app is not installed; both
                        // branches open the same web URL, and only the installed case adds
                        // FLAG_ACTIVITY_NEW_TASK.
                        parentContext.getPackageManager().getPackageInfo("com.twitter.android", 0);

                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/alarabonline"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } catch(Exception e){
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/alarabonline"));
                    }
                    parentContext.startActivity(intent);
                }
            });
            ImageButton  instaBtn = (ImageButton) layoutView.findViewById(R.id.main_footer_img_insta);
            instaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("https://www.instagram.com/alarabonline/");
                    Intent instaIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // Restricting the intent to the Instagram package makes startActivity throw
                    // ActivityNotFoundException when that app is missing, and the catch then opens
                    // the URL with no package set.
                    instaIntent.setPackage("com.instagram.android");
                    try {
                        parentContext.startActivity(instaIntent);
                    } catch (ActivityNotFoundException e) {
                        parentContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/alarabonline/")));
                    }
                }
            });
        } else {
            // Every unmatched type, including "issue", gets this row; its text is the title, " |
            // ", a fixed Arabic label and the cell id.
            layoutView = mInflater.inflate(R.layout.article_issue_item, parent, false);
            TextView title = (TextView) layoutView.findViewById(R.id.article_issue_desc);
            title.setText(cell.title + " | " + "العدد : " + cell.id);
        }

        layoutView.setTag(viewHolder);
        // Footer, contact and about rows get no row-level click; the footer's buttons carry their
        // own listeners.
        if(!cell.type.equals("footer") && !cell.type.equals("contact_us") && !cell.type.equals("about_us")) {
            layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the exact type "issue" opens the PDF screen, so an unknown type shows
                    // the issue row but opens the article detail screen.
                    if (cell.type.equals("issue")) {
                        Intent issueIntent = new Intent(parentContext, PdfDetailActivity.class);
                        issueIntent.putExtra("id", cell.id);
                        issueIntent.putExtra("title", cell.title);
                        parentContext.startActivity(issueIntent);
                    } else {
                        // The static list is rebuilt on every tap with only featured, news,
                        // opinion and cartoonist cells, kept in mList order, for the detail screen
                        // to read.
                        ArticleDetailActivity.articleCells = new ArrayList<ArticleCell>();
                        for (int i = 0; i < mList.size(); i++) {
                            // This local cell lives only inside the loop, so the extras below
                            // still use the tapped row's cell.
                            ArticleCell cell = mList.get(i);
                            if (cell.type.equals("featured") || cell.type.equals("news") || cell.type.equals("opinion") || cell.type.equals("cartoonist")) {
                                ArticleDetailActivity.articleCells.add(cell);
                            }
                        }
                        Intent detailIntent = new Intent(parentContext, ArticleDetailActivity.class);
                        detailIntent.putExtra("id", cell.id);
                        detailIntent.putExtra("title", cell.title);
                        parentContext.startActivity(detailIntent);

                    }
                }
            });
        }

        return layoutView;
    }


}
