package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standins.StandIns;

/** Test helpers: rows in the stand-in shop database, and waiting for the app's background work. */
class Shop {
    static final String VEHICLE = "6f1c7a3e-5b2d-4c1a-9e8f-0a1b2c3d4e5f";

    /** Runs SQL on the stand-in database; returns the rows of the last result. */
    @SuppressWarnings("unchecked")
    static List<String[]> sql(String sql, Object... params) {
        try {
            Map<String, Object> result = StandIns.database.run(sql, params);
            return result == null ? null : (List<String[]>) result.get("rows");
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static String value(String sql, Object... params) {
        List<String[]> rows = sql(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** A location, staff, a customer with a phone and a vehicle, and order 1 (approved) with a job of a labor and a part line. */
    static void order() {
        sql("INSERT INTO Location (LocationID, Description, Phone) VALUES (1, 'Main Street', '(555) 123-4567');"
                + "INSERT INTO SM.RepairOrderStatus (StatusID, StatusDescription) VALUES (0, 'Appointment'), (20, 'Estimate'), (30, 'Approved'), (90, 'Invoiced');"
                + "INSERT INTO State (StateId, StateAbbr) VALUES (1, 'OK'), (2, 'TX');"
                + "INSERT INTO Employee (LocationID, FirstName, LastName, EmployeeType) VALUES (1, 'Dana', 'Price', 'Service Writer'), (1, 'Luis', 'Ortega', 'Technician');"
                + "INSERT INTO Customer (LocationID, FirstName, LastName, Address, City, State, ZipCode, EmailAddress) VALUES (1, 'Jordan', 'Miller', '12 Elm St', 'Tulsa', 'OK', '74101', 'jordan@mail.example');"
                + "INSERT INTO CustomerPhone (CustID, Description, PhoneNum, Ext) VALUES (1, 'Cell', '5552013344', '');"
                + "INSERT INTO customervehicle (uniqueid, CustID, LocationID, [Year], Make, Model, Vin, License, LicenseStateId) VALUES ('" + VEHICLE + "', 1, 1, '2018', 'Ford', 'F-150', '1FTFW1E58JFA12345', 'ABC1234', 2);"
                + "INSERT INTO SrHeader (LocationID, CustID, VehicleID, StatusID, ServiceWriterID, TechnicianID, MileageIn) VALUES (1, 1, '" + VEHICLE + "', 30, 1, 2, 48210);"
                + "INSERT INTO SrDetail (SrOrderId, IsJobHeader, Title, Category) VALUES (1, 1, 'Oil Change', 'Maintenance');"
                + "INSERT INTO SrDetail (SrOrderId, JobID, LineType, Description, LaborHours) VALUES (1, 1, 0, 'Replace engine oil', 0.5);"
                + "INSERT INTO SrDetail (SrOrderId, JobID, LineType, Description, PartNo, Quantity) VALUES (1, 1, 2, 'Oil filter', 'FL-500S', 1)");
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        fail("Timed out waiting for " + what);
    }
}
