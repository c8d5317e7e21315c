/*
 * Renders a mixed list of articles, choosing each row's layout from the cell's type. Featured,
 * news, opinion and cartoonist cells each have their own layout, about_us and contact_us inflate
 * static pages, and any other type gets a footer with social media buttons. News cells use the
 * image layout when their count is 0 or 1 and a text-only layout otherwise. Views are inflated
 * anew on each call. Rows whose type is not footer, contact_us or about_us also get a tap handler
 * that opens a detail screen.
 */
package com.uk.alarab.adapters;

import android.annotation.SuppressLint;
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.uk.alarab.PdfDetailActivity;
import com.uk.alarab.R;
import com.uk.alarab.RelatedArticleDetailActivity;
import com.uk.alarab.model.ArticleCell;

import java.util.List;

public class TagArticleListAdapter extends ArrayAdapter<ArticleCell> {


    /**
     * Read directly for the count and for binding, so callers that change this list must call
     * notifyDataSetChanged.
     */
    public List<ArticleCell> mList;
    private Context parentContext;


    public TagArticleListAdapter(Context context, List<ArticleCell> list) {
        super(context, 0, list);


        mList = list;
        this.parentContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // The cell is final so the tap handler created at the end of this method can read it.
        final ArticleCell cell = mList.get(position);
        ViewHolder viewHolder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Types are matched by exact string, and any value not listed below falls through to the
        // footer layout.
        if(cell.type.equals("featured")){
            view = inflater.inflate(R.layout.category_article_feature_item, parent, false);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.article_feature_item_img);

            // The featured image goes through Picasso without a placeholder, unlike the Glide
            // loads in the other branches.
            Picasso.get().load(cell.focusedImage).into(viewHolder.imageView);

            viewHolder.text_tag = (TextView) view.findViewById(R.id.article_feature_item_tag);
            // With no tags the tag view is given zero height so it takes no room in the card.
            if(cell.tags.size() > 0){
                viewHolder.text_tag.setText(cell.tags.get(0).name);
            }else{
                viewHolder.text_tag.setHeight(0);
            }

            viewHolder.text_writer = (TextView) view.findViewById(R.id.article_feature_item_writer);
            viewHolder.text_writer.setText(cell.writer);

            viewHolder.text_title = (TextView) view.findViewById(R.id.article_feature_item_title);
            viewHolder.text_title.setText(cell.title);
        } else if(cell.type.equals("news")){
            // Count 0 or 1 picks the image layout; a cell with count 2, for example, gets the
            // text-only row where the tag is merged into the title.
            if(cell.count == 0 || cell.count == 1){
                view = inflater.inflate(R.layout.article_news_item, parent, false);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.article_news_item_img);

                if(!cell.featuredImage.equals("")){
                    Glide.with(parentContext).load(cell.featuredImage).placeholder(R.drawable.img_placeholder).into(viewHolder.imageView);
                }

                viewHolder.text_tag = (TextView) view.findViewById(R.id.article_news_item_tag);
                if(cell.tags.size() > 0){
                    viewHolder.text_tag.setText(cell.tags.get(0).name);
                }else{
                    viewHolder.text_tag.setHeight(0);
                }

                viewHolder.text_writer = (TextView) view.findViewById(R.id.article_news_item_writer);
                viewHolder.text_writer.setText(cell.writer);

                viewHolder.text_title = (TextView) view.findViewById(R.id.article_news_item_title);
                viewHolder.text_title.setText(cell.title);
            } else{
                view = inflater.inflate(R.layout.article_news_text_item, parent, false);
                viewHolder.text_title = (TextView) view.findViewById(R.id.article_news_text);

                if(cell.tags.size() > 0){
                    // The tag and separator are coloured red in front of the title; for tag "Arts"
                    // the prefix "Arts / " is 7 characters, so characters 0 to 6 are red.
                    String temp = cell.tags.get(0).name + " / ";
                    Spannable spannable = new SpannableString(temp + cell.title);

                    spannable.setSpan(
                            new ForegroundColorSpan(parentContext.getColor(R.color.colorRed)),
                            0,
                            temp.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    viewHolder.text_title.setText(spannable);
                }else{
                    String temp = "";
                    temp += cell.title;
                    viewHolder.text_title.setText(temp);
                }


                viewHolder.text_writer = (TextView) view.findViewById(R.id.article_news_text_writer);
                viewHolder.text_writer.setText(cell.writer);
            }
        } else if(cell.type.equals("opinion")){
            view = inflater.inflate(R.layout.article_opinion_item, parent, false);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.article_opinion_item_img);

            // Opinion rows show the writer's picture rather than an article image, and skip the
            // load when no picture address is given.
            if(!cell.writerPicture.equals("")){
                Glide.with(parentContext).load(cell.writerPicture).placeholder(R.drawable.img_placeholder).into(viewHolder.imageView);
            }

            viewHolder.text_writer = (TextView) view.findViewById(R.id.article_opinion_item_writer);
            viewHolder.text_writer.setText(cell.writer);
            viewHolder.text_title = (TextView) view.findViewById(R.id.article_opinion_item_title);
            viewHolder.text_title.setText(cell.title);
        } else if(cell.type.equals("cartoonist")){
            view = inflater.inflate(R.layout.article_cartoonist_item, parent, false);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.article_cartoonist_item_img);

            // Cartoonist rows load the focused image through Glide with no placeholder and no
            // empty check.
            Glide.with(parentContext).load(cell.focusedImage).into(viewHolder.imageView);

            viewHolder.text_tag = (TextView) view.findViewById(R.id.article_cartoonist_item_tag);
            if(cell.tags.size() > 0){
                viewHolder.text_tag.setText(cell.tags.get(0).name);
            }else{
                viewHolder.text_tag.setHeight(0);
            }

            viewHolder.text_title = (TextView) view.findViewById(R.id.article_cartoonist_item_title);
            viewHolder.text_title.setText(cell.title);

            viewHolder.text_writer = (TextView) view.findViewById(R.id.writer);
            // An empty writer leaves the writer view with its layout text.
            if(!cell.writer.equals("")){
                viewHolder.text_writer.setText(cell.writer);
            }
        } else if(cell.type.equals("about_us")){
            // About and contact pages are static layouts with no binding, and the check further
            // down gives them no tap handler.
            view = inflater.inflate(R.layout.about_us, parent, false);
        } else if(cell.type.equals("contact_us")) {
            view = inflater.inflate(R.layout.contact_us, parent, false);
        } else {
            view = inflater.inflate(R.layout.article_list_footer_item, parent, false);
            ImageButton facebook = view.findViewById(R.id.main_footer_img_fb);
            facebook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        // The app scheme is tried first; if no activity handles it, startActivity
                        // throws and the catch opens the page in a browser instead.
                        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://examplenews"));
                        parentContext.startActivity(facebookIntent);
                    } catch (Exception e) {
                        parentContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplenews")));
                    }
                }
            });

            ImageButton twitter = view.findViewById(R.id.main_footer_img_twitter);
            twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    try {
                        // getPackageInfo throws when the app is not installed, which selects the
                        // catch branch. Both branches open the same web address, and only the
                        // installed case adds FLAG_ACTIVITY_NEW_TASK.
                        parentContext.getPackageManager()
                                .getPackageInfo("com.twitter.android", 0);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplenews"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    catch (Exception e){
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplenews"));
                    }

                    parentContext.startActivity(intent);
                }
            });

            ImageButton insta = view.findViewById(R.id.main_footer_img_insta);
            insta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse("https://www.instagram.com/examplenews/");
                    Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                    // Restricting the intent to the Instagram package makes startActivity throw
                    // ActivityNotFoundException when that app is missing. The catch then retries
                    // without a package so a browser can open the page.
                    likeIng.setPackage("com.instagram.android");

                    try {
                        parentContext.startActivity(likeIng);
                    } catch (ActivityNotFoundException e) {
                        parentContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplenews/")));
                    }
                }
            });
        }

        view.setTag(viewHolder);

        // Footer, contact_us and about_us rows are not tappable as a whole; every other row gets a
        // handler bound to this cell.
        if(!(cell.type.equals("footer") || cell.type.equals("contact_us") || cell.type.equals("about_us"))){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An issue cell opens the PDF detail screen and any other cell opens the
                    // article detail screen, both receiving the cell's id and title as extras.
                    if(cell.type.equals("issue")){
                        Intent intent = new Intent(parentContext, PdfDetailActivity.class);

                        intent.putExtra("id", cell.id);
                        intent.putExtra("title", cell.title);

                        parentContext.startActivity(intent);
                    }else{
                        Intent intent = new Intent(parentContext, RelatedArticleDetailActivity.class);

                        intent.putExtra("id", cell.id);
                        intent.putExtra("title", cell.title);

                        parentContext.startActivity(intent);
                    }
                }
            });
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Every position reports its own view type, with a floor of one so an empty list still
        // returns a valid type count.
        return (getCount() < 1) ? 1 : getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    private class ViewHolder {
        public ImageView imageView;
        public TextView text_title;
        public TextView text_tag;
        public TextView text_writer;
    }
}
