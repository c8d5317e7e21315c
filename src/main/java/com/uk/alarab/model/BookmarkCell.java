/*
 * MyAsyncStorage stores and reads back exactly these five fields, as JSON keys with the same
 * names.
 */
package com.uk.alarab.model;

/**
 * A bookmarked article, and a search result row (the author card has the id "author_info").
 */
public class BookmarkCell {
    public String id;
    public String title;
    public String featuredImage;
    public String imageSquare;
    public String thumbnail;
}
