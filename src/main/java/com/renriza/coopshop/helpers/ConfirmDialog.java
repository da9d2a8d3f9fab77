/*
 * Shows a one-button message dialog whose title and message travel in the fragment arguments, so
 * the dialog can be rebuilt from them when the framework recreates the fragment.
 */
package com.renriza.coopshop.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import renriza.coop.R;

public class ConfirmDialog extends DialogFragment {

	private boolean hasResource;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		Bundle args = getArguments();
		// Read from the arguments rather than the field, since a recreated fragment gets only the
		// bundle; the String factory never stores the flag, so getBoolean's default false selects
		// the text message.
		hasResource = args.getBoolean("_hasResource");
		int title = args.getInt("_title");
		int message = args.getInt("_message");
		String messageText = args.getString("__message");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		if (hasResource)
			builder.setMessage(message);
		else
			builder.setMessage(messageText);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// getLocalClassName gives the name relative to the application package, so only
				// activities in that package match these names.
				if (getActivity().getLocalClassName().equals("DriveMenuActivity") 
						|| getActivity().getLocalClassName().equals("ProductActivity")
						|| getActivity().getLocalClassName().equals("AddressActivity")
						|| getActivity().getLocalClassName().equals("HomeDeliveryActivity")
						|| getActivity().getLocalClassName().equals("LoginActivity"))
					// chiudi l'activity alla chiusura del dialog solo su classi specifiche
					getActivity().finish();
				dialog.cancel();
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	public static ConfirmDialog getInstance(int title, int message) {
		ConfirmDialog dlg = new ConfirmDialog();
		// This field is replaced in onCreateDialog by the bundle value, which is set alongside it.
		dlg.hasResource = true;
		Bundle args = new Bundle();
		args.putInt("_title", title);
		args.putInt("_message", message);
		args.putBoolean("_hasResource", true);
		dlg.setArguments(args);
		return dlg;
	}

	public static ConfirmDialog getInstance(int title, String message) {
		ConfirmDialog dlg = new ConfirmDialog();
		Bundle args = new Bundle();
		args.putInt("_title", title);
		args.putString("__message", message);
		dlg.setArguments(args);
		return dlg;
	}
}
