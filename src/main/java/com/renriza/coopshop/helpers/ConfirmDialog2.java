/*
 * Asks the user to confirm a cart action and reports the choice back to the hosting cart screen,
 * passing along the position given at creation. The host is taken to be the tablet cart activity
 * when the device has no phone radio and the phone cart activity otherwise, so the dialog must
 * only be shown from the matching one.
 */
package com.renriza.coopshop.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;

import com.renriza.coopshop.CartActivity;
import com.renriza.coopshop.tablet.TabCartActivity;

import renriza.coop.R;

public class ConfirmDialog2 extends DialogFragment {

	private boolean hasResource;
	private int pos;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		Bundle args = getArguments();
		hasResource = args.getBoolean("_hasResource");
		int title = args.getInt("_title");
		int message = args.getInt("_message");
		// getInt returns 0 when the key is absent, so the resource-message factory, which stores
		// no position, reports 0 to okClicked.
		pos = args.getInt("_pos");
		String messageText = args.getString("__message");
		// A resource message is resolved to text here so both factories feed one setMessage call.
		if (hasResource)
			messageText = getString(message);
		return new AlertDialog.Builder(getActivity())
		.setTitle(title)
		.setMessage(messageText)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				FragmentActivity activity = ConfirmDialog2.this.getActivity();
				TelephonyManager manager = (TelephonyManager) activity.getSystemService(activity.TELEPHONY_SERVICE);
				// The cast fails with ClassCastException if the host is not the cart activity
				// matching this device type.
				if(manager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE)
					((TabCartActivity) getActivity()).okClicked(pos);
				else
					((CartActivity) getActivity()).okClicked(pos);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				FragmentActivity activity = ConfirmDialog2.this.getActivity();
				TelephonyManager manager = (TelephonyManager) activity.getSystemService(activity.TELEPHONY_SERVICE);
				// Cancel follows the same device check and calls cancelClicked, which receives no
				// position.
				if(manager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE)
					((TabCartActivity) getActivity()).cancelClicked();
				else
					((CartActivity) getActivity()).cancelClicked();
			}
		})
		.create();	
	}
	
	public static ConfirmDialog2 getInstance(int title, int message) {
		ConfirmDialog2 dlg = new ConfirmDialog2();
		dlg.hasResource = true;
		Bundle args = new Bundle();
		args.putInt("_title", title);
		args.putInt("_message", message);
		args.putBoolean("_hasResource", true);
		dlg.setArguments(args);
		return dlg;
	}

	public static ConfirmDialog2 getInstance(int title, String message, int pos) {
		ConfirmDialog2 dlg = new ConfirmDialog2();
		Bundle args = new Bundle();
		args.putInt("_title", title);
		args.putString("__message", message);
		args.putInt("_pos", pos);
		dlg.setArguments(args);
		return dlg;
	}
}
