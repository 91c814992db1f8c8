/*
 * Holds one work-in-progress order row; a list fill sets its fields, and opening an order copies
 * them into a bundle.
 */
package com.norvatro.shopmanagementtasco;

import java.util.Date;

public class WIPItem
{
    public int icon = R.drawable.photo;
    public String CustID = "";
    public String VehicleID = "";
    public String RepairOrderID = "";
    public String WorkOrder = "";
    public String Customer = "";
    public String Vehicle = "";
    public String License = "";
    public String UnitNo = "";
    public String Status = "";
    /**
     * Starts as the creation time until a fill reads the Promised timestamp.
     */
    public Date Promised = new Date();
    public String VehicleImage = "";
    public String ImageUnique = "";
    public String Type = "";
}
