package com.norvatro.shopmanagementtasco;

// asks the licence plate service for the VIN of a plate
public class CarfaxHelper {
    private static final String DECODE_URL = "https://plates.example/decode?plate=%1$s&state=%2$s";

    // the VIN, "" when the plate is unknown
    public String DecodeLicense(String plate, String state) {
        return HttpHelper.HttpGet(String.format(DECODE_URL, HttpHelper.UrlEncode(plate), HttpHelper.UrlEncode(state)), "").trim();
    }
}
