/*
 * Sets up the shared image loader and fills productKey off the main thread when the app starts.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class App extends Application {
    // the shop's product key, read from the location settings of the shop database
    public static String productKey = "";

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        new Thread(new Runnable() {
            public void run() {
                // Runs on a worker thread; productKey keeps its initial value until this
                // assignment completes.
                productKey = new SettingsHelper(App.this).getLocationSetting("ProductKey");
            }
        }).start();
    }
}
