/*
 * Turns a long URL into a short link through a web shortening service. shorten dispatches on the
 * type chosen at construction and returns "" on any failure, so callers must treat an empty string
 * as meaning no short link.
 */
package com.norvatro.shopmanagementtasco;

public class UrlShortener {

    private static final String BOLTON_SHORTEN_URL = "shorten.aspx";
    private static final String BOLTON_BASE_URL = "https://short.example/";

    private ShortenType type;

    public enum ShortenType {
        BITLY,
        BOLTON
    }

    public UrlShortener(ShortenType type) {
        this.type = type;
    }

    public String shorten(String url) {
        String shortenedUrl = "";
        try {
            switch(type) {
                case BOLTON:
                    shortenedUrl = boltonShorten(url);
                    break;
                case BITLY:
                    shortenedUrl = boltonShorten(url);
                    break;
            }

        } catch (Exception ignored) {
        }

        return shortenedUrl;
    }

    private String boltonShorten(String url) {
        String shortenedUrl = "";
        try {
            // The long URL is encoded into the query string and the POST body is empty. A
            // non-empty reply is taken as the short code and appended to the base URL, so a reply
            // of "abc12" gives the base URL followed by "abc12".
            String params = "?url=" + HttpHelper.UrlEncode(url);
            HttpHelper.HttpResponse result = HttpHelper.HttpPost(BOLTON_BASE_URL + BOLTON_SHORTEN_URL + params, "", "");
            if (!result.Response.equals("")) {
                shortenedUrl = BOLTON_BASE_URL + result.Response;
            }
        } catch (Exception ignored) {
        }

        return shortenedUrl;
    }

}
