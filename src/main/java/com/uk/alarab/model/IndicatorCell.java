/*
 * Public fields only, no behaviour; its id is a long, unlike the string ids elsewhere.
 */
package com.uk.alarab.model;

/**
 * One section of an issue's article list: its name, its header id and the list position of its
 * first article.
 */
public class IndicatorCell {
    public long id;
    public String indicator;
    public int start_position;
}
