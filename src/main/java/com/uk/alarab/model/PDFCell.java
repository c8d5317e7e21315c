/*
 * PDFListAdapter shows image and title and passes id and title on; SliderPagerItem shows image and
 * passes url.
 */
package com.uk.alarab.model;

/**
 * An issue of the PDF grid, or one page of an issue's slider; url is its PDF.
 */
public class PDFCell {
    public String id;
    public String title;
    public String image;
    public String url;
}
