/*
 * Displays one saved shopping list, passed in as the serializable "_list" extra, and lets the user
 * change quantities or move the whole list into the cart. The CartAdapter rows call back into
 * onClick for their plus and minus buttons, which start an AddListTask with the row's product
 * code, while the confirm button starts a CheckoutTask. Both tasks call DataService off the main
 * thread and, on success, call refresh(true) to rebuild the rows from ls.products.
 */
package com.renriza.coopshop;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renriza.coopshop.adapters.CartAdapter;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.SlidingMenuHelper;
import com.renriza.coopshop.model.CoopList;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.DataService;

import renriza.coop.R;

public class ListActivity extends FragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private CoopList ls;
	private CartAdapter ca;
	private ListView lv;
	private SlidingMenuHelper sm  = new SlidingMenuHelper();
	private ImageButton confirm;
	private TextView subtitle, total;
	/**
	 * Holds the running add or delete task, and is set back to null when that task finishes or is
	 * cancelled.
	 */
	private AddListTask task = null;
	private CheckoutTask task2 = null;
	private String pid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		Log.d("TESTING", "List Activity activity");

		// The list is required, because ls.products and ls.nome are read below without a null
		// check.
		ls = (CoopList)getIntent().getSerializableExtra("_list");
		// The "_pid" value is kept, but add and delete send the product of the tapped row.
		pid = getIntent().getStringExtra("_pid");
		ca = new CartAdapter(this, ls.products, this);
		
		subtitle = (TextView) findViewById(R.id.listTitle2);
		total = (TextView) findViewById(R.id.listTotal);		
		
		TextView t = (TextView) findViewById(R.id.listTile);
		t.setText(ls.nome);
		lv = (ListView) findViewById(R.id.listList);
		lv.setAdapter(ca);
		lv.setOnItemClickListener(this);
		
		confirm = (ImageButton) findViewById(R.id.listConfirmBtn);
		confirm.setOnClickListener(this);
	
		refresh(false);
    	sm.init(this);
    	sm.load();
	}

	private void refresh(boolean reload) {
		// A null product list counts as 0 products.
		int n = ls.products==null ? 0 : ls.products.size();
		subtitle.setText(n + " " + getString(R.string.cart_products));
		total.setText(getString(R.string.euro) + " " + AppHelper.format(0.0));		
		// Reloading clears the adapter and re-adds each product from ls.products, so this path
		// expects the list to be non-null.
		if(reload) {
			ca.clear();
			for(int i=0; i<ls.products.size(); i++)
				ca.add(ls.products.get(i));
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.menu, menu);
    	getMenuInflater().inflate(R.menu.exit_menu, menu);
    	return true;
    }
    
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.cart_item_plus) {
			// The plus button sits inside a row, so the row position comes from its parent view
			// and is used directly as an index into ls.products.
			task = new AddListTask(1, ls.products.get(lv.getPositionForView((View) view.getParent())).code);
			task.execute((Void)null);
		} else if(view.getId() == R.id.cart_item_minus) {
			int pos = lv.getPositionForView((View) view.getParent());		
			CoopProduct p = ls.products.get(pos);
			// Minus never takes a product below 1: quantity 3 starts a deleteFromList call, while
			// quantity 1 does nothing.
			if(p.quantity > 1) {
				task = new AddListTask(-1, p.code);
				task.execute((Void)null);
			}
		}
		else 
			if(view == confirm) {
			task2 = new CheckoutTask();
			task2.execute((Void)null);
		}
	}	

	public class CheckoutTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				// Moves the list, by id, into the shopping cart and then opens CartActivity. On
				// any Throwable the error is shown and false skips the refresh.
				ds.putAddListInShoppingCart(getString(R.string.url_putAddListInShoppingCart), ls.id);
				Intent intent = new Intent(ListActivity.this, CartActivity.class);
				startActivity(intent);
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
			if (success) {
				refresh(true);
			}
		}

		@Override
 		protected void onCancelled() {
			task = null;
		}
	}	

	public class AddListTask extends AsyncTask<Void, Void, Boolean> {
		private int qty;
		private String code;

		public AddListTask(int qty, String code) {
			this.qty = qty;
			this.code = code;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				// qty picks the call: 1 adds the code to the list, -1 deletes it, and any other
				// value sends nothing yet still reports success.
				if(qty == 1)
					ds.addToList(getString(R.string.url_addToList), ls.id, code);
				else if (qty == -1)
					ds.deleteFromList(getString(R.string.url_addToList), ls.id, code);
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
			if (success) {
				refresh(true);
			}
		}

		@Override
 		protected void onCancelled() {
			task = null;
		}
	}

}
