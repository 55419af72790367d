/*
 * Drives the download activity through its full start-up with a book URL, then checks the dialog
 * it shows. It also checks that no service has been started either before or after the button
 * press, and where the button sends the user.
 */
package com.velsavo.android.oreilly.isbn9781449392277.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 23: in this build the download screen only says that downloading is not available. */
@RunWith(RobolectricTestRunner.class)
public class DownloadBookActivityTest {

	@Test
	public void showsDownloadNotAvailableAndStartsNoDownload() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadBookActivity.class)
				.setData(Uri.parse("http://127.0.0.1/book.epub"));
		// setup runs the create, start and resume steps, so the dialog is already showing when the
		// test reads it.
		DownloadBookActivity activity = Robolectric.buildActivity(DownloadBookActivity.class, intent).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download not available", shadowOf(dialog).getTitle().toString());
		assertEquals("Downloading books is not available in this application.", shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// Its one button offers the reader app and closes the screen
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, so the started activity and the
		// finishing state are in place before they are checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The button's intent carries a market-scheme search URI as its data.
		assertEquals(Uri.parse("market://search?q=velsavo%20reader"), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
