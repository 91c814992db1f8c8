/*
 * The host's part of every run and test (Robolectric uses TestApp in place of App): the
 * stand-ins (stubs/server/standins) start first, with a new empty shop database, and the app's
 * data service settings point at them, so nothing calls the app's default address. Each test's
 * app has new folders, so the FileProvider forgets the folders of the test before.
 */
package com.norvatro.shopmanagementtasco;

import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import standins.StandIns;

public class TestApp extends App {
    @Override
    public void onCreate() {
        try {
            Field folders = FileProvider.class.getDeclaredField("sCache");
            folders.setAccessible(true);
            ((Map<?, ?>) folders.get(null)).clear();
            StandIns.start(false);
        } catch (Exception ex) {
            throw new IllegalStateException("The stand-ins did not start", ex);
        }
        getSharedPreferences("MySettings", MODE_PRIVATE).edit()
                .putString("IpAddress", "127.0.0.1")
                .putString("Port", String.valueOf(StandIns.port))
                .commit();
        super.onCreate();
    }
}
