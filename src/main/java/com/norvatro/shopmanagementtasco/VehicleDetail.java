/*
 * Plain holder for one vehicle's identity, specification and shop data, with public fields that
 * are read and written directly. Every field starts as "", so an unset value reads as empty rather
 * than null.
 */
package com.norvatro.shopmanagementtasco;

@SuppressWarnings("WeakerAccess")
public class VehicleDetail {

    public String VehicleImage = "";
    public String ImageUnique = "";
    public String VIN = "";
    public String License = "";
    public String LicenseState = "";
    public String LicenseStateId = "";

    /**
     * Some attributes appear as separate pairs such as Make and MakeId; both are plain strings, so
     * setting one does not change the other.
     */
    public String Year = "";
    public String MakeId = "";
    public String Make = "";
    public String ModelId = "";
    public String Model = "";
    public String SubModel = "";
    public String Body = "";
    public String EngineId = "";
    public String Engine = "";
    public String Displacement = "";
    public String Transmission = "";
    public String DriveType = "";
    public String Brake = "";
    public String GVW = "";

    public String UnitNo = "";
    public String Memo = "";
    public String MfgDate = "";
    public String AAIA = "";
}
