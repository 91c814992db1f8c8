/*
 * Holds one recommendation's display fields; the strings start empty and RecommendDate starts at
 * construction time.
 */
package com.norvatro.shopmanagementtasco;

import java.util.Date;

public class RecommendationItem {

	public String RecommendationID = "";
	public String RecommendText = "";
	public String CategoryDesc = "";
	public Date RecommendDate = new Date();
	public String CategoryID = "";

}
