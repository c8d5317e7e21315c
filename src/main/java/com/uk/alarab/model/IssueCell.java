/*
 * Public fields only, with no behaviour; each starts null until filled.
 */
package com.uk.alarab.model;

/**
 * The latest issue, shown as the landing feed's issue row.
 */
public class IssueCell {
    public String id;
    public String title;
    public String image;
    public String url;
}
