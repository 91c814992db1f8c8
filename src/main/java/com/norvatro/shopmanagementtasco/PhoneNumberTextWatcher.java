/*
 * Reformats an edited field as (xxx) xxx-xxxx once it holds exactly ten digits, ignoring any other
 * characters.
 */
package com.norvatro.shopmanagementtasco;

import android.text.Editable;
import android.text.TextWatcher;

public class PhoneNumberTextWatcher implements TextWatcher {

    @Override
    public void afterTextChanged(Editable HoldText) {
        String TempString = HoldText.toString().replaceAll("[^0-9]", "");

        //Format ten digits as (xxx) xxx-xxxx
        if(TempString.length()==10 && !HoldText.toString().matches("\\(\\d{3}\\) \\d{3}-\\d{4}")) {
            TempString = "(" +  TempString.substring(0,3) + ") " +
                    TempString.substring(3, 6) + "-" +
                    TempString.substring(6,10);
            HoldText.clear();
            HoldText.append(TempString);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
