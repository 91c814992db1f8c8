/*
 * One row of the order list shown by OrderItemAdapter. Every string defaults to empty rather than
 * null, so the adapter can call equals and toUpperCase on them directly.
 */
package com.norvatro.shopmanagementtasco;

public class OrderItem {
		
        public boolean IsJobHeader = false;
        public boolean IsIncluded = true;
        public boolean IsComplete = false;
        public String Title = "";
        public String Description = "";
        public String Category = "";
        public String Technician = "";
        public String Type = "";
        public String LineItemID = "";
        public String part_labor = "";
        public int ImageCount = 0;
    
}
