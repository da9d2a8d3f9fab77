/*
 * Collects a delivery address through three dependent spinners, CAP, city and street, and hands
 * the chosen codes to HomeDeliveryActivity. A loader fetches the CAP list through DataService.
 * Each later selection starts an AsyncTask that downloads the next level for the current
 * selections and replaces the adapter of the spinner below it. The confirm panel starts disabled
 * and becomes clickable only once the chain has reached a street. The SHOP_ID extra received here
 * is passed on unchanged.
 */
package com.renriza.coopshop;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.WrappedAsyncTaskLoader;
import com.renriza.coopshop.model.AddressItem;
import com.renriza.coopshop.model.CodDescrItem;
import com.renriza.coopshop.model.DataService;

import java.util.ArrayList;
import java.util.List;

import renriza.coop.R;

public class AddressActivity extends SherlockFragmentActivity implements
		LoaderManager.LoaderCallbacks<List<CodDescrItem>>, OnClickListener,
		OnItemSelectedListener {

	private Spinner cap;
	private Spinner city;
	private Spinner address;
	private LinearLayout confirm;
	/**
	 * Stays null when the activity is started without extras, and is then forwarded as null.
	 */
	private String shop_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final ActionBar ab = getSupportActionBar();
		// hide logo and title
		ab.setDisplayShowHomeEnabled(false);
ab.setDisplayShowTitleEnabled(false);
		setContentView(R.layout.address);

		cap = (Spinner) findViewById(R.id.deliveryCap);
		cap.setOnItemSelectedListener(this);

		city = (Spinner) findViewById(R.id.deliveryCity);
		city.setOnItemSelectedListener(this);

		address = (Spinner) findViewById(R.id.deliveryAddress);
		address.setOnItemSelectedListener(this);

		confirm = (LinearLayout) findViewById(R.id.deliveryConfirm);
		// Stays disabled until onItemSelected sees a street selection with all three spinners set.
		confirm.setEnabled(false);
		confirm.setOnClickListener(this);

		// Starts the CAP download; its result reaches onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			shop_id = extras.getString("SHOP_ID");
		}
	}

	@Override
	public void onClick(View v) {

		// Reached only while confirm is enabled, so all three spinners have a selection and none
		// of the casts below sees null; CAP and city are sent as codes, the street as its address
		// id.
		Intent i = new Intent(this, HomeDeliveryActivity.class);
		i.putExtra("_zip_code", ((CodDescrItem) cap.getSelectedItem()).code);
		i.putExtra("_city", ((CodDescrItem) city.getSelectedItem()).code);
		i.putExtra("_street", ((AddressItem) address.getSelectedItem()).id);
		i.putExtra("SHOP_ID", shop_id);

		// The dialog is shown just before HomeDeliveryActivity starts.
		AppHelper.showProgressDialog(this, "attendere prego");
		
		startActivity(i);

	}

	/* ********** MENU OPTIONS ***** */

	public boolean onCreateOptionsMenu(
			Menu menu) {

		getSupportMenuInflater().inflate(R.menu.exit_menu, menu);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		if (item.getItemId() == R.id.exitMenuItem) {
			AppHelper.killApp(this);
			retValue = false;
		} else if (item.getItemId() == R.id.showCartItem) {
			AppHelper.showCart(this);
			retValue = false;
		} else if (item.getItemId() == R.id.showPrivateAreaItem) {
			AppHelper.showPrivateArea(this);
			retValue = false;
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	@Override
	public Loader<List<CodDescrItem>> onCreateLoader(int id,
			Bundle args) {
		return new WrappedAsyncTaskLoader<List<CodDescrItem>>(this) {
			@Override
			public List<CodDescrItem> loadInBackground() {
				List<CodDescrItem> l;
				try {
					DataService ds = DataService.getInstance();

					// Any Throwable, even an Error, becomes an empty list, so onLoadFinished never
					// gets null; an empty CAP spinner selects nothing, and the city and street
					// downloads never start.
					l = ds.getCap(getString(R.string.url_cap));
				} catch (Throwable ex) {
					ex.printStackTrace();
					AppHelper.showError(getSupportFragmentManager(), ex);
					l = new ArrayList<CodDescrItem>();
				}

				return (l);
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<CodDescrItem>> loader,
			List<CodDescrItem> items) {
		// This is where the chain starts: a non-empty CAP list selects its first entry, which
		// leads to loadCity through onItemSelected.
		ArrayAdapter<CodDescrItem> dataAdapter = new ArrayAdapter<CodDescrItem>(
				this, android.R.layout.simple_spinner_item, items);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cap.setAdapter(dataAdapter);
	}

	/**
	 * Nothing is cleared here; the CAP spinner keeps its current adapter.
	 */
	@Override
	public void onLoaderReset(Loader<List<CodDescrItem>> loader) {

	}

	/**
	 * A CAP change reloads cities and a city change reloads addresses. Each new adapter selects
	 * its first item and fires this method again, so the chain runs down to the street. A CAP or
	 * city selection disables confirm while its downloads run; only a street selection, the end
	 * of the chain, enables it again, when all three spinners have a selection. An empty city or
	 * street list fires no street selection, so confirm stays disabled.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		if (parent == cap) {
			loadCity();
		} else if (parent == city) {
			loadAddress();
		}

		// False for every CAP or city selection, because only the street spinner can enable
		// confirm.
		boolean enabled = ((parent == address) && (cap.getSelectedItem() != null)
				&& (city.getSelectedItem() != null) && (address
				.getSelectedItem() != null));
		confirm.setEnabled(enabled);

	}

	/**
	 * Confirm keeps whatever state it had.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Each call starts its own task, and earlier tasks are not cancelled, so each one sets the
	 * city adapter when it finishes.
	 */
	private void loadCity() {
		DownloadCityTask task = new DownloadCityTask();
		task.execute();

	}

	private void loadAddress() {
		DownloadAddressTask task = new DownloadAddressTask();
		task.execute();

	}

	private class DownloadAddressTask extends AsyncTask<Void, Void, Void> {

		/**
		 * These initializers run when loadAddress constructs the task on the UI thread, so the
		 * download uses the CAP and city selected at that moment.
		 */
		CodDescrItem x = (CodDescrItem) cap.getSelectedItem();
		CodDescrItem y = (CodDescrItem) city.getSelectedItem();
		private List<AddressItem> l;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// When either selection is missing nothing is fetched, l stays null, and onPostExecute
			// clears the street spinner.
			if (x != null && y != null) {
				try {
					// The fourth argument is always an empty string here.
					l = DataService.getInstance().findAddress(
							getString(R.string.url_address), x.code, y.code, "");
				} catch (Exception ex) {
					ex.printStackTrace();
					AppHelper.showError(getSupportFragmentManager(), ex);
				}
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A failed or skipped download becomes an empty list, so the adapter is never built on
			// null.
			if (l == null) {
				l = new ArrayList<AddressItem>();
			}

			ArrayAdapter<AddressItem> dataAdapter = new ArrayAdapter<AddressItem>(
					AddressActivity.this,
					android.R.layout.simple_spinner_item, l);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			address.setAdapter(dataAdapter);

		}

	}

	/**
	 * The selected CAP is captured at construction on the UI thread. An empty result clears the
	 * city spinner; the old streets stay listed, but confirm stays disabled.
	 */
	private class DownloadCityTask extends AsyncTask<Void, Void, Void> {

		private List<CodDescrItem> l;
		CodDescrItem c = (CodDescrItem) cap.getSelectedItem();

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// c is the CAP captured at construction; after an exception l stays null and
				// onPostExecute shows an empty city list.
				l = DataService.getInstance().getTown(
						getString(R.string.url_town), c.code);
			} catch (Exception ex) {
				ex.printStackTrace();
				AppHelper.showError(getSupportFragmentManager(), ex);
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (l == null) {
				l = new ArrayList<CodDescrItem>();
			}

			ArrayAdapter<CodDescrItem> dataAdapter = new ArrayAdapter<CodDescrItem>(
					AddressActivity.this,
					android.R.layout.simple_spinner_item, l);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			city.setAdapter(dataAdapter);

		}

	}

}
