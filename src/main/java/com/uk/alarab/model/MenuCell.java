/*
 * Holds just an id and a title as public fields, both null until set.
 */
package com.uk.alarab.model;

/**
 * One category of the side menu, and one tab of the home pager.
 */
public class MenuCell {
    public String id;
    public String title;
}
