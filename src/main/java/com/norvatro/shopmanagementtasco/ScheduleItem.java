package com.norvatro.shopmanagementtasco;

import java.util.Date;

/**
 * ScheduleItem is used to store data about the appointments the user is scheduled to work.
 */
public class ScheduleItem {
    String AppointmentID = "";
    String CustID = "";
    String VehicleID = "";
    String CustomerName = "";
    String ScheduleTime = "";
    String ScheduledHours = "";
    String Category = "";
    String Note = "";
    String YMM = "";// year make model
    Date ScheduleDate;
}
