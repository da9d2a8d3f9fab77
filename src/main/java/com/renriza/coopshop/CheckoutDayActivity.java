package com.renriza.coopshop;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.DataService;

import renriza.coop.R;

/**
 * Delivery-day step for the cart in the "cart" extra. It has no screen of its own: it starts the
 * server's checkout and opens the contract when there is one, else the delivery-band page.
 */
public class CheckoutDayActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new CheckoutTask().execute((Void) null);
	}

	public class CheckoutTask extends AsyncTask<Void, Void, Boolean> {
		private String contract;
		private String html;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				contract = ds.checkout(getString(R.string.url_checkout));
				if (contract == null || contract.length() == 0) {
					html = ds.goToDeliveryBandFromContract(getString(R.string.url_go_delivery));
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				AppHelper.showError(getSupportFragmentManager(), ex);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (success) {
				Intent intent;
				if (html == null) {
					intent = new Intent(CheckoutDayActivity.this, ContractActivity.class);
					intent.putExtra("_contract", contract);
				} else {
					intent = new Intent(CheckoutDayActivity.this, CheckoutWebActivity.class);
					intent.putExtra("_html", html);
				}
				startActivity(intent);
				finish();
			}
		}
	}
}
