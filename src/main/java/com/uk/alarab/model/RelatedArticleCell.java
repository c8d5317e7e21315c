/*
 * A related article as ArticleCell lists it: id, title and image, with its tags and categories
 * kept as plain strings; both lists start empty.
 */
package com.uk.alarab.model;

import java.util.ArrayList;
import java.util.List;

public class RelatedArticleCell {
    public String id;
    public String title;
    public String image;
    /** Tag names. */
    public List<String> tags = new ArrayList<>();
    /** Category ids. */
    public List<String> categories = new ArrayList<>();
}
