/*
 * Receives a Cart in the "cart" extra and, when confirm is tapped, passes it on unchanged to
 * CheckoutDayActivity. The menu offers the exit, cart and private area items.
 */
package com.renriza.coopshop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.Cart;

import renriza.coop.R;

public class CheckoutActivity extends SherlockFragmentActivity {
	private Cart cart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		setContentView(R.layout.checkout);
		cart = (Cart) getIntent().getSerializableExtra("cart");

		findViewById(R.id.checkout_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startActivity returns at once, so the progress dialog is dismissed right after
				// it appears.
				AppHelper.showProgressDialog(CheckoutActivity.this, "Attendere prego");
				Intent intent = new Intent(CheckoutActivity.this, CheckoutDayActivity.class);
				intent.putExtra("cart", cart);
				startActivity(intent);
				AppHelper.dismissProgressDialog();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		inflater.inflate(R.menu.exit_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for the three handled items; any other item uses the superclass result.
		boolean ret = false;

		if (item.getItemId() == R.id.exitMenuItem) {
			AppHelper.killApp(this);
		} else if (item.getItemId() == R.id.showCartItem) {
			AppHelper.showCart(this);
		} else if (item.getItemId() == R.id.showPrivateAreaItem) {
			AppHelper.showPrivateArea(this);
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
}
