/*
 * Holds one POST request's target, body, content type and extra headers for HttpHelper's httpPost
 * methods; headers starts empty.
 */
package com.norvatro.shopmanagementtasco;

import java.util.ArrayList;

public class HttpRequestParameters
{
	public String contentType;
	public ArrayList<GenericIdDescriptionPair> headers = new ArrayList<GenericIdDescriptionPair>();
	public String data;
	public String url;
}
