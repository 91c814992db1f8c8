/*
 * Holds one phone entry's fields as strings, each empty by default.
 */
package com.norvatro.shopmanagementtasco;

public class PhoneItem {
	String PhoneID = "";
	String PhoneNum = "";
	String PhoneExt = "";
	String Description = "";
}
