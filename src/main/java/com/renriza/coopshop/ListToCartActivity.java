/*
 * Shows the CoopList passed under the "_list" intent extra as a cart, with plus and minus buttons
 * on each row and a confirm button. onCreate binds the list's products to a CartAdapter and calls
 * refresh to set the product count. Plus and minus clicks start an AddCartTask, whose success
 * calls refresh(true) to refill the adapter from cart.products. Confirm runs a CheckoutTask, which
 * either opens ContractActivity with a returned contract or fetches a delivery page for
 * CheckoutWebActivity. A submitted search query opens ProductsActivitySearch with a menu item
 * built to hold that query.
 */
package com.renriza.coopshop;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.renriza.coopshop.adapters.CartAdapter;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.SlidingMenuHelper;
import com.renriza.coopshop.model.CoopList;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.DataService;

import java.net.URLEncoder;

import renriza.coop.R;

public class ListToCartActivity extends SherlockFragmentActivity implements View.OnClickListener, SearchView.OnQueryTextListener {
	@SuppressWarnings("unused")
	private SlidingMenuHelper sm = new SlidingMenuHelper();
	private CoopList cart;
	private ListView lv;
	private CartAdapter ca;
	private AddCartTask task = null;
	private CheckoutTask task2 = null;
	private TextView subtitle, total;
	private ImageButton confirm;
	/**
	 * Written by CheckoutTask on its background thread with the text returned by the checkout
	 * call.
	 */
	private String contract;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cart);
		// The launching intent must carry a serializable CoopList under "_list", since the next
		// line reads its products.
		cart = (CoopList) getIntent().getSerializableExtra("_list");
		// The adapter works over the list's own product list, and this activity is passed in as
		// the third argument; the row button ids are then handled in onClick.
		ca = new CartAdapter(ListToCartActivity.this, cart.products, this);
		subtitle = (TextView) this.findViewById(R.id.cartTitle2);
		total = (TextView) this.findViewById(R.id.cartTotal);
		lv = (ListView) this.findViewById(R.id.cartList);
		lv.setAdapter(ca);
		confirm = (ImageButton) this.findViewById(R.id.cartConfirmBtn);
		confirm.setOnClickListener(this);
		// With false, only the count label is set, because the adapter already holds the products.
		refresh(false);
		sm.init(this);
		sm.load();
	}
	
	/**
	 * Sets the subtitle to the product count, or 0 when products is null, so three products give
	 * "3 " followed by the cart_products string. With reload true it clears the adapter and
	 * re-adds each product in list order; unlike the count, that branch expects products to be
	 * non-null.
	 */
	private void refresh(boolean reload) {
		int n = cart.products == null ? 0 : cart.products.size();
		subtitle.setText(n + " " + getString(R.string.cart_products));
		if(reload) {
			ca.clear();
			for(int i=0; i<cart.products.size(); i++)
				ca.add(cart.products.get(i));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mMenuInflater = getSupportMenuInflater();
	    mMenuInflater.inflate(R.menu.action_view, menu);
	    
	    MenuItem menuItem = menu.findItem(R.id.abSearch);		  
	    // Swaps the action bar background while search is open: menu_background on expand, then
	    // header again on collapse. Returning true lets the expand or collapse go ahead.
	    menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener(){
			@Override
	        public boolean onMenuItemActionCollapse(MenuItem item) {
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
				return true; 
	       }

	       @Override
	       public boolean onMenuItemActionExpand(MenuItem item) {
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
				return true;
	       }               
	    });
	    
		ActionBar ab = getSupportActionBar();
		ab.setIcon(getResources().getDrawable(R.drawable.menu_background));
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
		SearchView mSearchView = (SearchView) menu.findItem(R.id.abSearch).getActionView();
	    mSearchView.setOnQueryTextListener(this);		

		// exit_menu is inflated into the same menu after action_view, so its items follow the
		// search item.
		mMenuInflater.inflate(R.menu.exit_menu, menu);
		return true;
	}
	
	@Override
    public void onClick(View view) {
		// +/-
		if(view.getId() == R.id.cart_item_plus) {
			// find position
			int pos = lv.getPositionForView((View)view.getParent());
			task = new AddCartTask(1, pos);
			task.execute((Void) null);
		} else if(view.getId() == R.id.cart_item_minus) {
			// find position
			int pos = lv.getPositionForView((View)view.getParent());
			// get product
			CoopProduct p = cart.products.get(pos);
			// we need to have at least one item
			if(p.quantity > 1) {
				task = new AddCartTask(-1, pos);
				task.execute((Void) null);
			}
		} else if(view == confirm) {
			// intent: acquista
			task2 = new CheckoutTask();
			task2.execute((Void) null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Returns true for home and search, false for the three AppHelper actions, and the
		// superclass result for anything else.
		boolean r = true;
		if(itemId == android.R.id.home) {
			// consumed without action
		} else if(itemId == R.id.abSearch) {
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
		} else if (itemId == R.id.showPrivateAreaItem) {
			AppHelper.showPrivateArea(this);
			r = false;
		} else if (itemId == R.id.showCartItem) {
				AppHelper.showCart(this);
				r = false;
		} else if (itemId == R.id.exitMenuItem) {
				AppHelper.killApp(this);
				r = false;
		} else {
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}
	
	
	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The search is sent as a CoopMenuItem with no url id, no children, articles enabled and
		// type and res set to 0, passed under the "coopMenuItem" extra.
		CoopMenuItem ci = new CoopMenuItem();
		ci.urlId = null;
		// The label holds the encoded query, so " pasta fresca " becomes "pasta+fresca".
		ci.label = clear(query);
		ci.hasWideIcon = false;
		ci.hasArticles = true;
		ci.children = null;
		ci.allChildren = null;
		ci.type = 0;
		ci.res = 0;
		Intent intent = new Intent(this, ProductsActivitySearch.class);
		intent.putExtra("coopMenuItem", ci);
		startActivity(intent);
	
		Toast.makeText(this, "Ricerca per " + query + "...", Toast.LENGTH_SHORT).show();
		return true;
	}
	
	/**
	 * Trims first and then encodes with the one-argument URLEncoder.encode, which uses the
	 * platform default charset.
	 */
	private String clear(String text) {
		return URLEncoder.encode(text.trim());
	}

	
	/**
	 * Runs checkout off the UI thread. A non-empty contract opens ContractActivity straight from
	 * doInBackground and leaves html null, so onPostExecute opens nothing. An empty or null
	 * contract leads to a delivery request instead, and its html is shown in CheckoutWebActivity
	 * if it is non-null.
	 */
	public class CheckoutTask extends AsyncTask<Void, Void, Boolean> {
		private String html;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				// checkout
				contract = ds.checkout(getString(R.string.url_checkout));
				if(contract != null && contract.length() > 0) {
					// show contract
					Intent intent = new Intent(ListToCartActivity.this, ContractActivity.class);
					intent.putExtra("_contract", contract);
					startActivity(intent);
				} else {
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
			task = null;
			if(success && html != null) {
				// show web page
				Intent intent = new Intent(ListToCartActivity.this, CheckoutWebActivity.class);
				intent.putExtra("_html", html);
				startActivity(intent);
			}
		}

		@Override
		protected void onCancelled() {
			task = null;
		}
	}
	
	/**
	 * Stores the step (+1 or -1) and the row position chosen in onClick. Its background work only
	 * obtains the DataService instance. If that throws, the error goes to showError and no refresh
	 * happens; otherwise onPostExecute reloads the adapter.
	 */
	public class AddCartTask extends AsyncTask<Void, Void, Boolean> {
		private int qty;
		private int position;
		
		public AddCartTask(int qty, int position) {
			this.qty = qty;
			this.position = position;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService.getInstance();
			} catch (Exception ex) {
				ex.printStackTrace();
				AppHelper.showError(getSupportFragmentManager(), ex);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			task = null;
			if(success) { // refresh ui
				refresh(true);
			}
		}

		@Override
		protected void onCancelled() {
			task = null;
		}
	}

}
