/*
 * Holds one row of inspection history for the list, with defaults for every field until
 * FillInspectionTask sets the ones it reads.
 */
package com.norvatro.shopmanagementtasco;

public class InspectionItem {
    public String MPIID;
    public String InspectionDate;
    public int GreenTotal;
    public int YellowTotal;
    public int RedTotal;
    public int NoneTotal;
    public int TechnicianID;
    public String Technician;
    public String ReportTitle;
    public String InspectionStatus;
    
    /**
     * Empty strings and zeros mean that fields which are never read from the query are not null.
     */
    public InspectionItem() {
    	MPIID = "";
        InspectionDate = "";
        GreenTotal = 0;
        YellowTotal = 0;
        RedTotal = 0;
        NoneTotal = 0;
        TechnicianID = 0;
        Technician = "";
        ReportTitle = "";
        InspectionStatus = "";
        VehicleID = "";
        Customer = "";
        Vehicle = "";
    }
	public String VehicleID;
    public String Customer;
    public String Vehicle;
}
