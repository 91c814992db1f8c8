/*
 * Holds one multi-point inspection report. It groups work order, customer, vehicle, service writer
 * and technician records with a list of inspection points. Each constructor sets its String fields
 * to "" and creates nested objects and an empty list, so callers can read or append without null
 * checks. Integer fields are left null until assigned.
 */
package com.norvatro.shopmanagementtasco;

import java.util.ArrayList;

public class Inspection {
    public String title;
    public String dateTimeStamp;
    public WorkOrder workOrder;
    public Customer customer;
    public Vehicle vehicle;
    /**
     * serviceWriter and technician get separate Employee instances, so setting a field on one
     * never changes the other.
     */
    public Employee serviceWriter;
    public Employee technician;

    /**
     * These Integer fields start null, so unboxing one before it is assigned throws a
     * NullPointerException.
     */
    public Integer mPIID;
    public Integer odometer;
    public Integer greenTotal;
    public Integer yellowTotal;
    public Integer redTotal;
    public Integer noneTotal;
    public Integer viewCount;

    /**
     * Starts empty rather than null, so points can be added right after construction.
     */
    public ArrayList<InspectionPoint> inspectionPoints;

    public static class WorkOrder{
        public String workOrderID;
        public String locationID;

        public WorkOrder(){
            this.workOrderID = "";
            this.locationID = "";
        }
    }

    public static class Customer{
        public String customerID;
        public String locationID;
        public String company;
        public String firstName;
        public String lastName;

        public Customer(){
            this.customerID = "";
            this.locationID = "";
            this.company = "";
            this.firstName = "";
            this.lastName = "";
        }
    }

    public static class Vehicle{
        public String vehicleID;
        public String locationID;
        public String year;
        public String make;
        public String model;
        public String vIN;
        public String license;

        public Vehicle(){
            this.vehicleID = "";
            this.locationID = "";
            this.year = "";
            this.make = "";
            this.model = "";
            this.vIN = "";
            this.license = "";
        }
    }

    public static class Employee{
        public String employeeID;
        public String locationID;
        public String lastName;
        public String firstName;
        public String name;

        public Employee(){
            this.employeeID = "";
            this.locationID = "";
            this.lastName = "";
            this.firstName = "";
            this.name = "";
        }
    }

    /**
     * Holds one checked item of the inspection. Text fields start as "", while every Integer
     * field, including decision and the interval and percent values, stays null until filled.
     */
    public static class InspectionPoint{
        public Integer mPIDetailID;
        public String description;
        public String category;
        public String categoryID;
        public String groupName;
        public String recommendText;
        public String note;
        public Integer decision;
        public Integer sequence;
        public Integer mPIID;
        public Integer calculatedDecision;
        public Integer monthInterval;
        public Integer mileInterval;
        public Integer datePercent;
        public Integer milesPercent;
        public Integer finalPercent;
        public Integer lastMiles;
        /**
         * Held as text rather than a date type. It starts as "" until set.
         */
        public String lastDate;

        public InspectionPoint(){
            this.description = "";
            this.category = "";
            this.categoryID = "";
            this.groupName = "";
            this.recommendText = "";
            this.note = "";
            this.lastDate = "";
        }
    }

    /**
     * Every nested record is a fresh instance with empty strings. An unfilled report therefore
     * shows blank values instead of null.
     */
    public Inspection(){
        this.title = "";
        this.dateTimeStamp = "";
        this.workOrder = new WorkOrder();
        this.customer = new Customer();
        this.vehicle = new Vehicle();
        this.serviceWriter = new Employee();
        this.technician = new Employee();
        this.inspectionPoints = new ArrayList<>();
    }
}
