/*
 * Gathers the route strings that requests are built from, plus one helper for closing screens. The
 * two settings are read from system properties once, when the class is first used, and stay public
 * and writable afterwards. A menu request, for example, is baseUrl + apiMenuItem + Token.
 */
package com.uk.alarab.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * The news server's address and routes. Each request is built as baseUrl + route pieces +
 * Token, so every route piece that precedes the token ends in "key=".
 */
public class Api {
    /** Setting alarab.baseUrl: the server's root, ending in "/". It points at this machine. */
    public static String baseUrl = System.getProperty("alarab.baseUrl", "http://localhost:8080/");
    /** Setting alarab.token: the API key, sent as the key parameter and the X-CSRF-Token header. */
    public static String Token = System.getProperty("alarab.token", "");

    public static final String apiMenuItem = "api/menu?_format=json&key=";
    public static final String apiLanding = "api/landing?_format=json&key=";
    /** Followed by "/limit/offset" and, for the archive, "/month/year". */
    public static final String apiIssue = "api/issues";
    /** Followed by "/id/". */
    public static final String apiIssueDetail = "api/issue";
    /** Followed by "categoryOrTagId/count/start". */
    public static final String apiMenuClick = "api/articles/";
    /**
     * Comes after the apiMenuClick path pieces and right before Token.
     */
    public static final String apimenuClickprofix = "?_format=json&key=";
    /** Followed by the article id. */
    public static final String apiRelated = "api/article/";
    /**
     * The same text as apimenuClickprofix; it follows the article id after apiRelated.
     */
    public static final String apiRelated1 = "?_format=json&key=";
    /** Followed by "keyword/count/start". */
    public static final String apiSearch = "api/search/";
    /** Followed by "writerId/count/page". */
    public static final String apiWriterInfo = "api/writer/";

    /** Cancels every request of a closing screen's queue, so none calls back into it, and stops its threads. */
    public static void release(RequestQueue queue) {
        // A screen that never made a queue can call this with null.
        if (queue == null) return;
        // The filter accepts every request, so all of them are cancelled, and Volley delivers no
        // response for a cancelled request.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        // stop ends the queue's cache and network dispatcher threads.
        queue.stop();
    }
}
