/*
 * Shows the shopping cart held by DataService: its products with plus, minus and delete buttons,
 * the totals, the delivery cost and a confirm button, plus the shared search and exit menu. Each
 * quantity change, and each deletion from a row button or a confirmed long press, starts an
 * AsyncTask. The task asks DataService for an updated Cart on a worker thread and assigns the
 * result to the cart field. Its onPostExecute then calls refresh(true) to redraw the labels and
 * refill the adapter. Confirm starts CheckoutTask, which opens either ContractActivity with a
 * contract text or CheckoutWebActivity with delivery HTML.
 */
package com.renriza.coopshop;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.renriza.coopshop.adapters.CartAdapter;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.ConfirmDialog2;
import com.renriza.coopshop.helpers.SlidingMenuHelper;
import com.renriza.coopshop.model.Cart;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.CoopResponseException;
import com.renriza.coopshop.model.DataService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import renriza.coop.R;

public class CartActivity extends SherlockFragmentActivity implements View.OnClickListener, SearchView.OnQueryTextListener, AdapterView.OnItemLongClickListener {
	private SlidingMenuHelper sm = new SlidingMenuHelper();
	private ListView lv;
	private TextView subtitle, total, costDelivery, subTotal, varMax;
	private Cart cart;
	private CartAdapter ca;
	private ImageButton confirm;
	/**
	 * Every task clears this field in its onPostExecute and onCancelled, including
	 * RemoveToCartTask and CheckoutTask.
	 */
	private AddCartTask task = null;
	private RemoveToCartTask delTask = null;
	private CheckoutTask task2 = null;
	/**
	 * Written on CheckoutTask's worker thread with the text returned by checkout.
	 */
	private String contract;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		setContentView(R.layout.cart);
		cart = DataService.getInstance().getCart();
		// With no cart in DataService, an empty cart is built so the adapter and refresh get a
		// non-null list and zero amounts; maxOrderImport is preset to 99.
		if (cart == null) {
			cart = new Cart();
			List<CoopProduct> products = new ArrayList<CoopProduct>();
			cart.total = 0d;
			cart.subTotal = 0d;
			cart.subTotalForIncrease = 0d;
			cart.deliveryCostWithoutBand = 0d;
			cart.minOrderImport = 0d;
			cart.maxOrderImport = 99d;
			cart.products = products;
		}
		// Passing this as the listener routes the plus, minus and delete buttons inside each row
		// to onClick.
		ca = new CartAdapter(this, cart.products, this);
		subtitle = (TextView) findViewById(R.id.cartTitle2);
		total = (TextView) findViewById(R.id.cartTotal);
		lv = (ListView) findViewById(R.id.cartList);
		lv.setAdapter(ca);
		lv.setOnItemLongClickListener(this);
		subTotal = (TextView) findViewById(R.id.cart_Sub_Total);
		varMax = (TextView) findViewById(R.id.var_Max);
		costDelivery = (TextView) findViewById(R.id.spese_consegna);
		confirm = (ImageButton) findViewById(R.id.cartConfirmBtn);
		confirm.setOnClickListener(this);
		// Only the labels need setting here, because the adapter was just built from the same
		// product list.
		refresh(false);
		sm.init(this);
		sm.load();
		AppHelper.dismissProgressDialog();
	}

	/**
	 * Rewrites the product count and the four euro amounts from the current cart. With reload true
	 * it empties the adapter and re-adds every product, because the tasks replace the cart field
	 * and the adapter still refers to the list it was built with.
	 */
	private void refresh(boolean reload) {
		// The count tolerates a null list, but the reload loop below reads cart.products without a
		// null check.
		int n = cart.products == null ? 0 : cart.products.size();
		subtitle.setText(n + " " + getString(R.string.cart_products));
		total.setText(getString(R.string.euro) + " " + AppHelper.format(cart.total));
		subTotal.setText(getString(R.string.euro) + " " + AppHelper.format(cart.subTotal));
		varMax.setText(getString(R.string.euro) + " " + AppHelper.format(cart.subTotalForIncrease));
		costDelivery.setText(getString(R.string.euro) + " " + AppHelper.format(cart.deliveryCostWithoutBand));
		if (reload) {
			ca.clear();
			for (int i = 0; i < cart.products.size(); i++) {
				ca.add(cart.products.get(i));
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mMenuInflater = getSupportMenuInflater();
		mMenuInflater.inflate(R.menu.action_view, menu);
		MenuItem menuItem = menu.findItem(R.id.abSearch);
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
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

		// The header background is the default, and the expand listener swaps it while the search
		// view is open.
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.menu_background));
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));

		SearchView mSearchView = (SearchView) menu.findItem(R.id.abSearch).getActionView();
		mSearchView.setOnQueryTextListener(this);

		mMenuInflater.inflate(R.menu.exit_menu, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cart_item_plus) {
			// The button's parent is the row view, so its list position identifies the product.
			int pos = lv.getPositionForView((View) v.getParent());
			CoopProduct p = cart.products.get(pos);
			DataService application = (DataService) getApplication();
			// Records an analytics screen view named "Scheda Prodotto" carrying an "add" product
			// action before the increment request is sent.
			Product product = new Product().setId(p.code).setName(p.name).setPrice(p.price);
			ProductAction productAction = new ProductAction("add");
			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().addProduct(product).setProductAction(productAction);
			Tracker t = application.getDefaultTracker();
			t.setScreenName("Scheda Prodotto");
			t.send(builder.build());
			// The index sent to the server counts from the end of the list: with 5 rows, tapping
			// row 0 sends 4 and row 4 sends 0.
			task = new AddCartTask(true, lv.getCount() - pos - 1);
			task.execute((Void) null);
		} else if (v.getId() == R.id.cart_item_minus) {
			int pos = lv.getPositionForView((View) v.getParent());
			CoopProduct p = cart.products.get(pos);
			// Minus is ignored at quantity 1, so a product never drops below one here; removal
			// goes through the delete button.
			if (p.quantity > 1) {
				task = new AddCartTask(false, lv.getCount() - pos - 1);
				task.execute((Void) null);
			}
		} else if (v.getId() == R.id.cart_item_delete) {
			int pos = lv.getPositionForView((View) v.getParent());
			CoopProduct p = cart.products.get(pos);
			if (p.quantity > 0) {
				delTask = new RemoveToCartTask(lv.getCount() - pos - 1);
				delTask.execute((Void) null);
			}
		} else if (v == confirm) {
			// Checkout needs cart.count above zero; otherwise an error dialog is shown and no
			// request is made.
			if (cart.count > 0) {
				task2 = new CheckoutTask();
				task2.execute((Void) null);
			} else {
				AppHelper.showDialog(getSupportFragmentManager(), R.string.error, R.string.no_products);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		int pos = lv.getPositionForView(view);
		// The dialog carries the product's own position field, not the reversed row index used by
		// the buttons.
		ConfirmDialog2 d = ConfirmDialog2.getInstance(R.string.delete_product, "Confermi l'eliminazione del prodotto?", cart.products.get(pos).position);
		d.show(getSupportFragmentManager(), "_dialog");
		// Returning false leaves the long click unconsumed.
		return false;
	}

	/**
	 * Deletes with the value it is given; onItemLongClick hands the product's position field to
	 * the confirmation dialog. RemoveToCartTask also opens a progress dialog in onPreExecute.
	 */
	public void okClicked(int pos) {
		AppHelper.showProgressDialog(this, "attendere prego");
		delTask = new RemoveToCartTask(pos);
		delTask.execute((Void) null);
	}

	public void cancelClicked() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to true; the actions that move to another screen or close the app return false.
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			break;
		case R.id.abSearch:
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
			break;
		case R.id.showPrivateAreaItem:
			AppHelper.showPrivateArea(this);
			ret = false;
			break;
		case R.id.showCartItem:
			AppHelper.showCart(this);
			ret = false;
			break;
		case R.id.exitMenuItem:
			AppHelper.killApp(this);
			ret = false;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {

		// Builds a menu item with no urlId or children, hasArticles true and the encoded query as
		// its label, which ProductsActivitySearch receives as "coopMenuItem".
		CoopMenuItem ci = new CoopMenuItem();
		ci.urlId = null;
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
	 * Trims, then URL-encodes with the platform default charset: " latte intero " becomes
	 * "latte+intero".
	 */
	private String clear(String text) {
		return URLEncoder.encode(text.trim());
	}

	/**
	 * Removes one product on a worker thread and redraws the cart when the server replies.
	 */
	public class RemoveToCartTask extends AsyncTask<Void, Void, Boolean> {
		private int position;

		public RemoveToCartTask(int position) {
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppHelper.showProgressDialog(CartActivity.this, "Attendere prego");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception is reported and yields false, so onPostExecute skips the refresh and
			// the old cart stays on screen.
			try {
				DataService ds = DataService.getInstance();
				cart = ds.delToShoppingCart(getString(R.string.url_delToShoppingCart), position);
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
			AppHelper.dismissProgressDialog();
			if (success) {
				refresh(true);
			}
		}

		@Override
		protected void onCancelled() {
			task = null;
		}
	}

	/**
	 * Raises or lowers one product's quantity by one, choosing the increment or decrement URL from
	 * increment.
	 */
	public class AddCartTask extends AsyncTask<Void, Void, Boolean> {
		private Boolean increment;
		private int position;

		public AddCartTask(Boolean increment, int position) {
			this.increment = increment;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppHelper.showProgressDialog(CartActivity.this, "Attendere prego");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				if (increment) {
					cart = ds.modifyQuantity(getString(R.string.url_incrementQuantity), position);
				} else {
					cart = ds.modifyQuantity(getString(R.string.url_decrementQuantity), position);
				}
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
			AppHelper.dismissProgressDialog();
			if (success) {
				// A fault string in the response is shown as a warning, but the returned cart is
				// still displayed.
				if (cart.commonResponse != null && cart.commonResponse.faultString != null) {
					AppHelper.showDialog(getSupportFragmentManager(), R.string.attention, cart.commonResponse.faultString);
				}
				refresh(true);
			}
		}

		@Override
		protected void onCancelled() {
			task = null;
		}
	}

	/**
	 * Starts checkout. A non-empty contract opens ContractActivity straight from the worker
	 * thread; otherwise the delivery HTML is fetched for onPostExecute to show.
	 */
	public class CheckoutTask extends AsyncTask<Void, Void, Boolean> {
		private String html;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AppHelper.showProgressDialog(CartActivity.this, "Attendere prego");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				contract = ds.checkout(getString(R.string.url_checkout));
				if (contract != null && contract.length() > 0) {
					Intent intent = new Intent(CartActivity.this, ContractActivity.class);
					intent.putExtra("_contract", contract);
					startActivity(intent);
				} else {
					html = ds.goToDeliveryBandFromContract(getString(R.string.url_go_delivery));
				}
				AppHelper.dismissProgressDialog();
			} catch (Throwable ex) {
				ex.printStackTrace();
				AppHelper.dismissProgressDialog();
				// Only CoopResponseException is shown as a server error; any other Throwable is
				// reported as an expired session.
				if (ex instanceof CoopResponseException) {
					AppHelper.showError(getSupportFragmentManager(), ex);
				} else {
					AppHelper.showDialog(getSupportFragmentManager(), R.string.attention, R.string.session_expired);
				}
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			task = null;
			if (success) {
				// html stays null when the contract path was taken, so no web checkout screen
				// opens then.
				if (html != null) {
					Intent intent = new Intent(CartActivity.this, CheckoutWebActivity.class);
					intent.putExtra("_html", html);
					startActivity(intent);
				}
			}
			AppHelper.dismissProgressDialog();
		}

		@Override
		protected void onCancelled() {
			task = null;
		}
	}
}
