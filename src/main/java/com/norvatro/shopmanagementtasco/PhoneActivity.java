/*
 * Shows the dialog_phone layout and nothing more; it reads no extras and has no handlers.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.os.Bundle;

public class PhoneActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_phone);
    
    }

}
