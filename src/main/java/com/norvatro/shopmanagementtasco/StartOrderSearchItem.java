/*
 * Holds one search result row; each field starts empty until SearchTask fills it from the matching
 * column.
 */
package com.norvatro.shopmanagementtasco;

public class StartOrderSearchItem{

    public String CustID = "";
    public String VehicleIDunique = "";
    public String VehicleID = "";
    public String CustomerName = "";
    public String Address = "";
    public String YMM ="";
    public String License = "";
    public String Vin = "";

}
