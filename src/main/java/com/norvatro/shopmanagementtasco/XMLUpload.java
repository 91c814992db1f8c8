package com.norvatro.shopmanagementtasco;

import java.net.URL;

public class XMLUpload {

    // post the xml, return what the server answers ("" on failure)
    public String PerformUpload(URL url, String xml) {
        return HttpHelper.HttpPost(url.toString(), xml, "text/xml").Response.trim();
    }
}
