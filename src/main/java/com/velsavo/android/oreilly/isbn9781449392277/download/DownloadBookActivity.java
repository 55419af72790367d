/*
 * Passes a download request to DownloadBookService. It copies the launching intent's data URI and
 * extras into a service intent, starts the service, and finishes at once. If downloads are turned
 * off in AppConfiguration, or the download cache directory is unavailable, it shows one of two
 * error dialogs instead; every button and cancel path in them finishes the activity. The dialog
 * IDs are the message string resource IDs, so the showDialog calls and the onCreateDialog cases
 * must use the same values.
 */
package com.velsavo.android.oreilly.isbn9781449392277.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.LibraryIOUtilities;

/**
 * The Activity hands the requested book over to the background download
 * Service. If downloading is not available or there is no storage for the
 * download, an error dialog is shown instead.
 * 
 */
public class DownloadBookActivity extends Activity {
    private static final String TAG = "DownloadBookActivity";
    private static final boolean LOCAL_LOGV = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before any content is set. The activity only ever shows a dialog, so it
        // needs no title bar.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        // The configuration flag is checked before storage, so the disabled-download dialog wins
        // when both fail.
        if (!AppConfiguration.ENABLE_DOWNLOAD) {
            showDialog(R.string.error_download_not_available_message);
        } else if (!LibraryIOUtilities.isDownloadCacheDirAvailable()) {
            showDialog(R.string.error_failed_download_no_storage_message);
        } else {
            Intent intent = getIntent();

            // The data URI and all extras are copied, so the service sees the same request the
            // activity received.
            Intent i = new Intent(this, DownloadBookService.class);
            i.setData(intent.getData());
            i.putExtras(intent);
            startService(i);

            // The activity finishes as soon as the service starts, since it has nothing of its own
            // to show.
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret;

        // Each case matches the string resource ID passed to showDialog in onCreate.
        switch (id) {
        case R.string.error_download_not_available_message:
            ret = new AlertDialog.Builder(this).setTitle(R.string.error_download_not_available_title)
                    .setMessage(R.string.error_download_not_available_message)
                    .setPositiveButton(R.string.dialog_download_velsavo,
                            new DialogInterface.OnClickListener() {
                                // Starts the intent supplied by AppConfiguration, then closes this
                                // activity.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startActivity(AppConfiguration.downloadVelsavoIntent());
                                    finish();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Back or outside-touch cancellation also finishes, so no empty window
                        // stays open.
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).create();
            break;
        case R.string.error_failed_download_no_storage_message:
            ret = new AlertDialog.Builder(this).setTitle(R.string.error_failed_download_no_storage_title)
                    .setMessage(R.string.error_failed_download_no_storage_message)
                    .setNeutralButton(R.string.generic_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).create();
            break;

        // Any other ID is handled by the default Activity behavior.
        default:
            ret = super.onCreateDialog(id);
            break;
        }

        return ret;
    }
}
