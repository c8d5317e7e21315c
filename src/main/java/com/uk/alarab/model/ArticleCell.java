/*
 * Holds an article as public fields with no behaviour. The four collections start empty rather
 * than null, so code that fills or reads them needs no null check. tags holds TagCell objects with
 * id and name, while RelatedArticleCell keeps its tags as names only.
 */
package com.uk.alarab.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * One article as the lists, the pagers and the offline tables hold it.
 */
public class ArticleCell {
    /**
     * Row kind for the list adapters: "featured", "news", "opinion", "cartoonist", "issue",
     * "footer", ...
     */
    public String type;
    public String id;
    public String base_url;
    public String created;
    public String updated;
    public String show_date;
    public String title;
    public String titleTrim;
    public String subTitle;
    public String summary;
    public String featuredImage;
    public String scaleFeaturedImage;
    public String focusedImage;
    public String imageSquare;
    public String thumbnail;
    public List<String> categories = new ArrayList<>();
    public List<TagCell> tags = new ArrayList<>();
    public String writerId;
    public String writer;
    public String writerBio;
    public String writerPicture;
    /**
     * A raw JSONArray rather than a typed list, so readers depend on the form of whatever fills
     * it.
     */
    public JSONArray paragraphs = new JSONArray();
    public String articleUrl;
    public List<RelatedArticleCell> relatedArticleCells = new ArrayList<>();
    /** Picks the news row's layout: 0 or 1 shows the image row, any other the text row. */
    public int count;
}
