/*
 * Decides whether to open MobileUserActivity so an employee can be chosen for this device. The
 * check runs in the background and starts the activity only if the BOT_Mobile_Version table
 * exists.
 */
package com.norvatro.shopmanagementtasco;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

public class MobileUser {
    private Context context;

    public MobileUser(Context c) {
        context = c;
    }

    /**
     * With OnlyIfBlankUser false the check always runs; with true it runs only while no employee
     * name is saved. The condition reduces to !OnlyIfBlankUser || name empty.
     */
    public void PromptForUser(Boolean OnlyIfBlankUser) {
        SharedPreferences settings = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        String MobileUser = settings.getString("MobileUserEmployeeName", "");

        if (!OnlyIfBlankUser || (OnlyIfBlankUser && MobileUser.equals(""))) {
            CheckUserTask task = new CheckUserTask();
            task.execute("", "");
        }
    }

    private class CheckUserTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // "TRUE"/"FALSE" strings carry the result; any exception during the check leaves
            // "FALSE", so no prompt appears.
            String IsExists = "FALSE";

            try {
                SQLConnection sql = new SQLConnection(context);
                if (sql.TableExists("BOT_Mobile_Version")) {
                    IsExists = "TRUE";
                }
            } catch (Exception e) {
            }

            return IsExists;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("TRUE")) {
                Intent intent = new Intent(context, MobileUserActivity.class);
                context.startActivity(intent);
            }
        }
    }
}
