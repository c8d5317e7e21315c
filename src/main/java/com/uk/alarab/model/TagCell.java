/*
 * A tag of an article, as ArticleCell.tags holds it: its id and its name.
 */
package com.uk.alarab.model;

public class TagCell {
    public String id;
    public String name;
}
