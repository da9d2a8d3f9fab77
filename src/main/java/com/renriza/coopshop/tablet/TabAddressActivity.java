/*
 * Guides the user through three dependent spinners (cap, then city, then address) to choose a
 * delivery address. A loader fills the cap spinner; each cap choice starts DownloadCityTask to
 * refill the city spinner, and each city choice starts DownloadAddressTask to refill the address
 * spinner for that cap and city. Confirm opens TabHomeDeliveryActivity with the chosen cap and
 * city codes, the address id and the SHOP_ID received from the intent. Failed downloads show an
 * error and leave the next spinner empty.
 */
package com.renriza.coopshop.tablet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.WrappedAsyncTaskLoader;
import com.renriza.coopshop.model.AddressItem;
import com.renriza.coopshop.model.CodDescrItem;
import com.renriza.coopshop.model.DataService;

import java.util.ArrayList;
import java.util.List;

import renriza.coop.R;

public class TabAddressActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<List<CodDescrItem>>, View.OnClickListener,
		AdapterView.OnItemSelectedListener {
	private Spinner cap, city, address;
	private ImageButton confirm;
	/**
	 * Only read from the intent and forwarded unchanged to TabHomeDeliveryActivity.
	 */
	private String shop_id;
	private ImageButton annulla;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_address);
		TextView titleMessageAddress=(TextView)findViewById(R.id.title_messageAdd);
		titleMessageAddress.setText("DOVE VUOI LA CONSEGNA?");

		AppHelper.showProgressDialog(TabAddressActivity.this, "Attendere prego");
		cap = ((Spinner) TabAddressActivity.this.findViewById(R.id.tab_deliveryCap));
		cap.setOnItemSelectedListener(this);
		city = ((Spinner) TabAddressActivity.this.findViewById(R.id.tab_deliveryCity));
		city.setOnItemSelectedListener(this);
		address = ((Spinner) TabAddressActivity.this.findViewById(R.id.tab_deliveryAddress));
		address.setOnItemSelectedListener(this);
		confirm = (ImageButton) findViewById(R.id.tab_deliveryConfirm);
		confirm.setEnabled(false);
		confirm.setOnClickListener(this);

		annulla = (ImageButton) findViewById(R.id.tab_buttonAnnulla);
		annulla.setOnClickListener(this);

		// Once the cap spinner gets a non-empty adapter, Spinner selects the first entry and calls
		// onItemSelected, so the city and address downloads follow on their own.
		getSupportLoaderManager().initLoader(0, null, this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// With no extras, shop_id stays null and is forwarded as null.
			shop_id = extras.getString("SHOP_ID");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_buttonAnnulla:
			this.onBackPressed();
			break;
		case R.id.tab_deliveryConfirm:
			// The casts below rely on confirm being enabled only while all three spinners hold a
			// selection.
			Intent i = new Intent(TabAddressActivity.this, TabHomeDeliveryActivity.class);
			i.putExtra("_zip_code", ((CodDescrItem) cap.getSelectedItem()).code);
			i.putExtra("_city", ((CodDescrItem) city.getSelectedItem()).code);
			i.putExtra("_street", ((AddressItem) address.getSelectedItem()).id);
			i.putExtra("SHOP_ID", shop_id);
			startActivity(i);
			break;
		}
	}

	@Override
	public Loader<List<CodDescrItem>> onCreateLoader(int id, Bundle args) {
		return new WrappedAsyncTaskLoader<List<CodDescrItem>>(this) {

			@Override
			public List<CodDescrItem> loadInBackground() {
				List<CodDescrItem> l;
				try {
					DataService ds = DataService.getInstance();
					l = ds.getCap(getString(R.string.url_cap));
				} catch (Throwable ex) {
					ex.printStackTrace();
					AppHelper.showError(getSupportFragmentManager(), ex);
					l = new ArrayList<CodDescrItem>();
				}
				return l;
			}

		};
	}

	@Override
	public void onLoadFinished(Loader<List<CodDescrItem>> loader,
			List<CodDescrItem> items) {
		ArrayAdapter<CodDescrItem> adapter = new ArrayAdapter<CodDescrItem>(
				TabAddressActivity.this, android.R.layout.simple_spinner_item,
				items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cap.setAdapter(adapter);
		AppHelper.dismissProgressDialog();
	}

	@Override
	public void onLoaderReset(Loader<List<CodDescrItem>> loader) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// A cap choice reloads the cities and a city choice reloads the addresses; an address
		// choice only affects the confirm button.
		if (parent == cap)
			loadCity();
		else if (parent == city) {
			loadAddress();
		}
		// Confirm is enabled only when all three spinners hold a selection, which lets onClick
		// cast them without null checks, and the address is the last one chosen: a cap or city
		// choice starts a download that refills the next spinner, and an empty list calls nothing
		// back, so confirm stays off until an address of the new choice is selected.
		confirm.setEnabled(parent == address && cap.getSelectedItem() != null
				&& city.getSelectedItem() != null
				&& address.getSelectedItem() != null);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void loadCity() {
		new DownloadCityTask().execute();
	}

	private void loadAddress() {
		new DownloadAddressTask().execute();
	}

	@Override
	public void onBackPressed() {
		// The cancel button also comes through here, so it behaves exactly like the system back
		// key.
		super.onBackPressed();
		return;
	}

	private class DownloadCityTask extends AsyncTask<Void, Void, Void> {
		private List<CodDescrItem> l;
		/**
		 * These fields are initialised when loadCity constructs the task on the main thread, so
		 * the download uses the cap selected at that moment, even if the selection changes later.
		 */
		CodDescrItem c = (CodDescrItem) cap.getSelectedItem();
		CodDescrItem x = (CodDescrItem) cap.getSelectedItem();
		CodDescrItem y = (CodDescrItem) city.getSelectedItem();

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// An exception leaves l null, and onPostExecute turns that into an empty list.
				l = DataService.getInstance().getTown(getString(R.string.url_town), c.code);
			} catch (Exception ex) {
				ex.printStackTrace();
				AppHelper.showError(getSupportFragmentManager(), ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// An empty city adapter selects nothing, so no address download starts from it.
			if (l == null) {
				l = new ArrayList<CodDescrItem>();
			}
			ArrayAdapter<CodDescrItem> adapter = new ArrayAdapter<CodDescrItem>(
					TabAddressActivity.this,
					android.R.layout.simple_spinner_item, l);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			city.setAdapter(adapter);
		}
	};

	private class DownloadAddressTask extends AsyncTask<Void, Void, Void> {
		private List<AddressItem> l;
		CodDescrItem x = (CodDescrItem) cap.getSelectedItem();
		CodDescrItem y = (CodDescrItem) city.getSelectedItem();

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... params) {
			// If either selection is missing, no request is made and l stays null.
			if (x != null && y != null)
				try {
					DataService ds = DataService.getInstance();
					// The last argument is sent as an empty string, so the search for addresses is
					// limited only by cap and city.
					l = ds.findAddress(getString(R.string.url_address), x.code, y.code, "");
				} catch (Exception ex) {
					ex.printStackTrace();
					AppHelper.showError(getSupportFragmentManager(), ex);
				}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// An empty address list leaves the address spinner without a selection, so confirm
			// stays disabled.
			if (l == null) {
				l = new ArrayList<AddressItem>();
			}
			ArrayAdapter<AddressItem> adapter = new ArrayAdapter<AddressItem>(
					TabAddressActivity.this,
					android.R.layout.simple_spinner_item, l);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			address.setAdapter(adapter);
		}
	};
}
