/*
 * Checks a remote text file for a newer app version, then either downloads and launches the
 * installer or posts a notification. Constructing it starts a Handler loop that runs the
 * notify-only check every three hours, while PerformCheck runs the check that leads to
 * StartDownload. Both checks read one line, accept it only if it is 1 to 9 digits, and compare it
 * with 19, the version written into the code. The download task shows a progress dialog on the
 * given activity, saves the file into the app's external files directory and starts the install
 * Intent once the file is written.
 */
package com.norvatro.shopmanagementtasco;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateCheck extends Activity {

    /**
     * Supplies the context for the dialog, the file path, notifications and the install Intent.
     */
    private Activity activity;
    /**
     * Shared by onPreExecute, onProgressUpdate and onPostExecute of DownloadUpdate; each
     * StartDownload creates a new dialog and stores it here.
     */
    private ProgressDialog DownloadDialog;

    private Handler handler;

    /**
     * 1000 ms × 60 × 60 × 3 = 10,800,000 ms, i.e. three hours.
     */
    private static final int UPDATE_INTERVAL = 1000 * 60 * 60 * 3;
    private Runnable runnable = new Runnable() {
        public void run() {
            PerformCheckAndNotify();
            handler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    public UpdateCheck(Activity app) {
        this.activity = app;
        handler = new Handler();
        // The Handler binds to the constructing thread's Looper, so the object must be built on a
        // thread that has one, such as the main thread. The first check runs one full interval
        // after construction, not at once, and the runnable then reposts itself each time.
        handler.postDelayed(runnable, UPDATE_INTERVAL);
    }

    public void PerformCheck() {
        CheckUpdateVersion task = new CheckUpdateVersion();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    public void PerformCheckAndNotify() {
        CheckUpdateVersionAndNotify task = new CheckUpdateVersionAndNotify();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    private void StartDownload() {
        DownloadUpdate DownloadAsync = new DownloadUpdate();
        DownloadAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class DownloadUpdate extends AsyncTask<String, Integer, String> {
        private int backPressCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            DownloadDialog = new ProgressDialog(activity);
            // Starts indeterminate because the file length is unknown until the first progress
            // update.
            DownloadDialog.setIndeterminate(true);
            DownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            DownloadDialog.setTitle("Mobile Manager Pro");
            DownloadDialog.setMessage("Downloading Update...");
            DownloadDialog.setProgressNumberFormat(null);
            // Not cancelable, so an ordinary back press does not close it; the key listener below
            // counts presses instead.
            DownloadDialog.setCancelable(false);
            DownloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // Allow the dialog to be dismissed after ten back presses
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        backPressCount += 1;

                        if (backPressCount >= 10) {
                            DownloadDialog.dismiss();
                        }
                    }
                    return false;
                }
            });

            DownloadDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The path never changes, so each download overwrites the previous update.apk.
                // getExternalFilesDir returns null when external storage is unavailable, and the
                // resulting exception ends up in the catch block below.
                String fileName = activity.getExternalFilesDir(null).getAbsolutePath() + "/update.apk";
                URL url = new URL("https://updates.example/updates/mobilemanager.apk");

                HttpURLConnection c = HttpHelper.getConnection(url);
                c.connect();

                // might be -1: server did not report the length
                int fileLength = c.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(fileName);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // total is a long, so total * 100 cannot overflow for large files; e.g.
                    // 512,000 of 2,048,000 bytes gives 25. Progress is published only when the
                    // server reported a positive length, so otherwise the dialog stays
                    // indeterminate.
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));

                    output.write(data, 0, count);
                }

                // The file is flushed and closed before the installer starts, so the installer
                // sees the complete file.
                output.flush();
                output.close();
                input.close();

                // launch update apk
                File apk = new File(fileName);
                Uri apkUri;
                Intent intent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkUri = FileProvider.getUriForFile(activity, "com.norvatro.shopmanagementtasco.provider", apk);
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(apkUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                else
                {
                    apkUri = Uri.fromFile(apk);
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // Called from the background thread, before onPostExecute dismisses the dialog.
                activity.startActivity(intent);

            } catch (Exception e) {
                // Any failure in the download or launch is only logged, and onPostExecute still
                // dismisses the dialog.
                Log.w("", e);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // if we get here, length is known, now set indeterminate to false
            if (DownloadDialog != null) {
                DownloadDialog.setIndeterminate(false);
                DownloadDialog.setMax(100);
                DownloadDialog.setProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (DownloadDialog != null) {
                DownloadDialog.dismiss();
            }
        }
    }


    public class CheckUpdateVersionAndNotify extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            // getting the latest version number from URL
            int CurrentVersion = 19;
            String LatestVersion = String.valueOf(CurrentVersion);

            try {
                URL url = new URL("https://updates.example/updates/mobilemanager.txt");

                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                String line = in.readLine();
                // Accepting only 1 to 9 digits keeps Integer.parseInt in onPostExecute within int
                // range (at most 999,999,999). A blank, missing or non-numeric line leaves the
                // default "19".
                if (line != null && line.matches("[0-9]{1,9}")) {
                    LatestVersion = line;
                }

                in.close();
            } catch (MalformedURLException e) {
                // the URL is not in a valid form
            } catch (java.io.IOException e) {
                // the connection couldn't be established
            }

            return LatestVersion;
        }

        protected void onPostExecute(String result) {
            // Only a strictly greater number counts: "20" posts the notification, while "19" or
            // the default does nothing.
            if (Integer.parseInt(result) > 19) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(activity)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Mobile Manager Pro")
                        .setContentText("Press to download a new update.");

                // Play the default notification sound
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                // Tapping the notification opens MainActivity and does not start the download
                // itself. The notification is issued with the fixed ID 0, so a newer one replaces
                // an older one instead of stacking.
                Intent notificationIntent = new Intent(activity, MainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); //Set the intent that fires when the user taps the notification.
                builder.setContentIntent(contentIntent);

                // Gets an instance of the NotificationManager service
                NotificationManager mNotifyMgr = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);

                // Builds the notification and issues it.
                mNotifyMgr.notify(0, builder.build());
            }
        }
    }

    public class CheckUpdateVersion extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            // getting the latest version number from URL
            int CurrentVersion = 19;
            String LatestVersion = String.valueOf(CurrentVersion);

            try {
                URL url = new URL("https://updates.example/updates/mobilemanager.txt");

                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                String line = in.readLine();
                if (line != null && line.matches("[0-9]{1,9}")) {
                    LatestVersion = line;
                }

                in.close();
            } catch (MalformedURLException e) {
                // the URL is not in a valid form
            } catch (java.io.IOException e) {
                // the connection couldn't be established
            }

            return LatestVersion;
        }

        protected void onPostExecute(String result) {
            // Same version check as the notifying task, but a newer version starts the download
            // and install directly.
            if (Integer.parseInt(result) > 19) {
                StartDownload();
            }
        }
    }
}
