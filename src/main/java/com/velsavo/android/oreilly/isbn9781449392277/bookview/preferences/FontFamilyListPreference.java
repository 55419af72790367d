package com.velsavo.android.oreilly.isbn9781449392277.bookview.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The font family list: its dialog shows each entry in its own font through
 * FontFamilySingleChoiceAdapter, with the stored value's row checked. A picked row is stored at
 * once and closes the dialog.
 */
public class FontFamilyListPreference extends ListPreference {

	public FontFamilyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// -1 when the stored value is not among the entry values; then no row is checked.
		final int currentValueIndex = findIndexOfValue(getValue());
		builder.setSingleChoiceItems(
				new FontFamilySingleChoiceAdapter(getContext(), getEntries(), getEntryValues(), currentValueIndex),
				currentValueIndex, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final String value = getEntryValues()[which].toString();
						// A change listener can refuse the value; the dialog closes either way.
						if (callChangeListener(value)) {
							setValue(value);
						}
						dialog.dismiss();
					}
				});
		// No OK button: picking a row is the answer
		builder.setPositiveButton(null, null);
	}
}
