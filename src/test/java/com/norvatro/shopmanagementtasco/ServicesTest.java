/*
 * Calls the web-service and SQL helpers directly and collects every listener callback in answers,
 * which next() drains in arrival order after waiting. Service addresses are ServiceAddress rows
 * pointing at localhost on StandIns.port. StandIns.received lists the requests sent, so the tests
 * can check their bodies and fields. Because answer asserts it runs on the main thread, every
 * helper tested here must deliver its results there.
 */
package com.norvatro.shopmanagementtasco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.StandIns;

/** The catalog and package services, and the helpers of the web services. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callback values in arrival order: answer appends to the end and next removes from the front.
     */
    private final List<Object> answers = new ArrayList<>();

    @Test
    public void catalogListsYearsMakesModelsAndDecodesAVin() {
        Shop.order();
        // Registers both service URLs; without them the helpers have no address to call, as the
        // failure test shows.
        serviceAddresses();
        // Location 1's default supplier must appear as supplierId in every catalog request body.
        Shop.sql("INSERT INTO SharedSettings (LocationID, [Key], [Value]) VALUES (1, 'WcDefaultSupplier', 'SUP7')");
        WebServiceHelper catalog = new WebServiceHelper(context);
        catalog.setRequestCompleteListener(this::answer);
        catalog.setVinDecodeCompleteListener(this::answer);

        catalog.getVehicleYears();
        // Results arrive as KeyValue lists, which pairs flattens into key=value text for
        // comparison.
        assertEquals("2014=2014 2015=2015 2016=2016 2017=2017 2018=2018 2019=2019 2020=2020 2021=2021 2022=2022", pairs(next()));
        catalog.getVehicleMakes("2018");
        assertEquals("22=Chevrolet 29=Honda 54=Ford 76=Toyota", pairs(next()));
        catalog.getVehicleModels("2018", "54");
        assertEquals("1541=F-150", pairs(next()));
        catalog.getVinDecode("1FTFW1E58JFA12345");
        VehicleDetail v = (VehicleDetail) next();
        // All seven fields are joined into one string so that a single assert shows the whole
        // decoded vehicle.
        assertEquals("2018 Ford F-150 5.0L V8 54 1541 5001", String.join(" ", v.Year, v.Make, v.Model, v.Engine, v.MakeId, v.ModelId, v.EngineId));
        for (Map<String, String> request : StandIns.received("catalog")) {
            assertTrue(request.get("body").contains("<supplierId>SUP7</supplierId>"));
        }
    }

    @Test
    public void addPackageCopiesTheCannedJobIntoTheOrder() {
        Shop.order();
        serviceAddresses();
        // Canned job 1 has one line of labor; adding it to order 1 must copy a header row and a
        // line row.
        Shop.sql("INSERT INTO CannedJob (LocationID, Description, Category) VALUES (1, 'Brake Service', 'Brakes');"
                + "INSERT INTO CannedJobLine (CannedJobID, LineType, Description, LaborHours) VALUES (1, 0, 'Replace front pads', 1.2)");
        WebServiceHelper packages = new WebServiceHelper(context);
        packages.setAddPackageCompleteListener(this::answer);
        packages.addPackageToOrder("1", "1");
        assertEquals(true, next());
        // The header becomes LineItemID 4, and the copied line, LineItemID 5, has JobID 4, which
        // links it to that header.
        assertArrayEquals(new String[] {"1", "Brake Service"}, Shop.sql("SELECT IsJobHeader, Title FROM SrDetail WHERE LineItemID = 4").get(0));
        assertArrayEquals(new String[] {"4", "Replace front pads"}, Shop.sql("SELECT JobID, Description FROM SrDetail WHERE LineItemID = 5").get(0));
        assertTrue(StandIns.received("package").get(0).get("body").contains("<locationId>1</locationId>"));
    }

    /** Failures reach the listeners as an empty list, null or false; a missing address is looked up again. */
    @Test
    public void serviceFailuresReachTheListeners() {
        Shop.order();
        WebServiceHelper helper = new WebServiceHelper(context);
        helper.setRequestCompleteListener(this::answer);
        helper.setVinDecodeCompleteListener(this::answer);
        helper.setAddPackageCompleteListener(this::answer);
        // No ServiceAddress rows exist yet, so the years request fails and the listener receives
        // an empty list.
        helper.getVehicleYears();
        assertEquals("", pairs(next()));

        serviceAddresses();
        helper.getVehicleMakes("2018");
        assertEquals("22=Chevrolet 29=Honda 54=Ford 76=Toyota", pairs(next()));
        // An unknown VIN reaches the decode listener as null, and an unknown package id (99)
        // reaches the package listener as false.
        helper.getVinDecode("JH4KA7650MC000000");
        assertNull(next());
        helper.addPackageToOrder("1", "99");
        assertEquals(false, next());
    }

    /** ImageUpload needs the shop phone, and fills the key only into the row that has none. */
    @Test
    public void imageUploadStoresTheKeyOnTheRowWithoutOne() {
        byte[] picture = {1, 2, 3, 4};
        // Before Shop.order() no shop phone exists, so the upload gives an empty key and sends no
        // request.
        upload("2", picture);
        assertEquals("", next());
        assertTrue(StandIns.received("imageupload").isEmpty());

        Shop.order();
        // The rows get ImageIDs 1 and 2 in insert order; the checks below read them by those ids.
        Shop.sql("INSERT INTO dbo.BOT_Mobile_LineItemImage (LineItemID, ImageUnique) VALUES (2, 'earlier'), (2, NULL)");
        upload("2", picture);
        String key = (String) next();
        assertArrayEquals(picture, StandIns.images.get(key));
        // The body carries the shop phone's digits, the item id, and the type 1 passed to the
        // constructor, in that order.
        assertTrue(StandIns.received("imageupload").get(0).get("body").contains("<shopphone>5551234567</shopphone><itemid>2</itemid><type>1</type>"));
        Shop.waitFor("the key on the new row", () -> key.equals(Shop.value("SELECT ImageUnique FROM dbo.BOT_Mobile_LineItemImage WHERE ImageID = 2")));
        assertEquals("earlier", Shop.value("SELECT ImageUnique FROM dbo.BOT_Mobile_LineItemImage WHERE ImageID = 1"));
    }

    /** A shortened link leads to its address (HttpHelper); a mobile action carries the shop phone. */
    @Test
    public void shortLinkOpensAndMobileActionIsReported() {
        Shop.order();
        StandIns.images.put("pic", "the picture".getBytes());
        // Getting the short link returns the stored picture's bytes as text, which shows the
        // request ends at the image address.
        String link = new UrlShortener(UrlShortener.ShortenType.BOLTON).shorten("https://images.example/images/pic.png");
        assertEquals("https://short.example/1", link);
        HttpHelper http = new HttpHelper(context);
        http.setRequestCompleteListener(this::answer);
        http.HttpGetAsync(link, "");
        assertEquals("the picture", next());

        // MobileAction reports to no listener, so the test polls the received requests instead.
        new URLExecute(context).MobileAction(URLExecute.MOBILE_ACTION_NEW_IMAGE_DRAWING);
        Shop.waitFor("the mobile action", () -> !StandIns.received("mobileaction").isEmpty());
        Map<String, String> action = StandIns.received("mobileaction").get(0);
        assertEquals("5551234567", action.get("ShopPhone"));
        assertEquals("29", action.get("ActionTypeID"));
    }

    /** SQLHelper runs its statements in the background and reports back; settings of the location. */
    @Test
    public void sqlHelperAndLocationSettings() {
        Shop.order();
        Shop.sql("INSERT INTO Location (LocationID, Description) VALUES (2, 'North');"
                + "INSERT INTO SharedSettings (LocationID, [Key], [Value]) VALUES (2, 'TaxRate', '9.5'), (1, 'TaxRate', '8.25')");
        // With no LocationID setting, location 1's TaxRate is read; an unknown key gives an empty
        // string.
        assertEquals("8.25", new SettingsHelper(context).getLocationSetting("TaxRate"));
        assertEquals("", new SettingsHelper(context).getLocationSetting("NoSuchSetting"));

        SQLHelper sql = new SQLHelper(context);
        sql.setQueryCompleteListener(this::answer);
        // {LocationID} is filled in before execution, so only location 1 is renamed; the listener
        // receives null for an execute.
        sql.execute("UPDATE Location SET Description = 'Downtown' WHERE LocationID = {LocationID}");
        assertNull(next());
        sql.fill("SELECT LocationID, Description FROM Location ORDER BY LocationID");
        // fill hands the listener a ResultSet, turned here into id=description pairs.
        assertEquals("1=Downtown 2=North", pairs(SQLHelper.resultSetToKeyValueList((ResultSet) next())));
    }

    private void serviceAddresses() {
        Shop.sql("INSERT INTO ServiceAddress (ServiceName, ServiceUrl) VALUES ('CATWCFService', ?), ('BoltOnInterfaceService', ?)",
                "http://localhost:" + StandIns.port + "/CATWCFService.svc", "http://localhost:" + StandIns.port + "/BoltOnInterfaceService.svc");
    }

    private void upload(String lineItem, byte[] picture) {
        // The picture is sent as Base64 with Android's DEFAULT flags, which wrap the text in
        // lines.
        ImageUpload upload = new ImageUpload(context, lineItem, 1, Base64.encodeToString(picture, Base64.DEFAULT));
        upload.setOnUploadCompleteListener(this::answer);
        upload.ExecuteUpload();
    }

    /** Listeners must be called on the main thread. */
    private void answer(Object value) {
        assertTrue("a listener off the main thread", Looper.myLooper() == Looper.getMainLooper());
        answers.add(value);
    }

    /**
     * Waits until at least one answer exists, then removes the oldest, so each call consumes
     * exactly one callback in order.
     */
    private Object next() {
        Shop.waitFor("the listener", () -> !answers.isEmpty());
        return answers.remove(0);
    }

    @SuppressWarnings("unchecked")
    private static String pairs(Object items) {
        List<String> pairs = new ArrayList<>();
        for (KeyValue item : (List<KeyValue>) items) {
            pairs.add(item.Key + "=" + item.Value);
        }
        return String.join(" ", pairs);
    }
}
