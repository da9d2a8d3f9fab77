/*
 * Shows one product that has a list of sizes, read from the launching Intent's "product" extra,
 * and lets the user pick a quantity and size, then add it to a list or to the cart. onCreate fills
 * the views and wires the buttons to onClick, which routes each tap by comparing the view with the
 * stored fields. The buy path may first ask for confirmation when the product needs points. buy()
 * then writes the choices onto the shared product p and sends it to the cart from an AsyncTask. A
 * second mode swaps the sheet for a WebView showing product info, and infoProductView lets the
 * back image close it first.
 */
package com.renriza.coopshop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.helpers.SlidingMenuHelper;
import com.renriza.coopshop.model.Cart;
import com.renriza.coopshop.model.CoopMenuItem;
import com.renriza.coopshop.model.CoopProduct;
import com.renriza.coopshop.model.CustomTextView;
import com.renriza.coopshop.model.DataService;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;

import renriza.coop.R;

/**
 * Details of a product
 */
public class ProductSheetGrActivity extends SherlockFragmentActivity implements View.OnClickListener, SearchView.OnQueryTextListener {

	/**
	 * The product on screen. onClick and buy() write the quantity, points and size into it before
	 * it is put into an Intent or sent to the cart call; onResume and the analytics hits read it
	 * without a null check.
	 */
	private CoopProduct p;
	private TextView qty;
	/**
	 * Quantity last set by the plus or minus button or by buy(); onCreate starts it at 1. onClick
	 * parses the TextView again rather than reading this value.
	 */
	private int vqty;
	private ImageButton plus;
    private ImageButton minus;
	Button addToList;
	Button buy;
	Button viewProductInfo;
	private TextView prezzoKg;
    private SlidingMenuHelper sm  = new SlidingMenuHelper();
	/**
	 * Boxed flag from the Intent. It is null when the extra is absent, and onPostExecute then
	 * treats it like false.
	 */
	private Boolean fromProductAct;
	private WebView productInfoWebView;
	private WebView promoWebView;
	private RelativeLayout productSheet;
	private ImageView btnIndietro;
	private ProgressBar loaderProductInfo;
	/**
	 * True while the info WebView covers the sheet. The back image in onClick uses it to choose
	 * between closing the WebView and leaving the activity.
	 */
	private Boolean infoProductView = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_sheet_gr);

        // getSerializableExtra returns null when the extra is missing, and the cast keeps that
        // null.
        fromProductAct = (Boolean) getIntent().getSerializableExtra("fromProductAct");
        p=(CoopProduct) getIntent().getSerializableExtra("product");

        DataService ds = DataService.getInstance();
        ds.synchCookies(this);
    	
        if (p!=null) {
    		ImageView rimg=(ImageView)findViewById(R.id.productSheetGrImg);
	   		if (p.image!=null && p.image.length()>0) {
	   			// The image URL is the url_img_prod string resource followed by the product's
	   			// image name. The not-found drawable is shown while loading and on error.
	   			Picasso.with(getApplicationContext()).load(getString(R.string.url_img_prod)+p.image).placeholder(R.drawable.img_not_found).error(R.drawable.img_not_found).into(rimg);
	   		}

			Spinner spinner = (Spinner) findViewById(R.id.productSheetComboGr);
			// Starts as an empty array so the spinner still gets an adapter when the product has
			// no size list; the loop then runs zero times.
			String[] pezzature = new String[0];
			if(p.pezzatureList != null) {
				pezzature = new String[p.pezzatureList.size()];
			}
			for (int i = 0; i < pezzature.length; i++) {
				// Each size entry is a map, and its "formatted" value is the label shown. buy()
				// later reads the "value" key of the entry at the selected index, so labels and
				// list must keep the same order.
				pezzature[i] = p.pezzatureList.get(i).get("formatted").toString();
				
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					this, R.layout.products_sheet_gr_item, pezzature);
			spinner.setAdapter(adapter);
    		
    		TextView name = (TextView)findViewById(R.id.productSheetGrName);
    		name.setText(p.nameFormatted);
    		
    		TextView pack = (TextView)findViewById(R.id.productSheetGrPackage);
    		pack.setText(p.confezione);
    		
    		prezzoKg = (TextView)findViewById(R.id.productSheetGrPriceFormatted);
    		// The per-unit price row is hidden when the text is null, empty or contains the
    		// substring "null". INVISIBLE keeps the row's space in the layout.
    		if(p.prezzoAlFormatted != null && ! p.prezzoAlFormatted.isEmpty() && ! p.prezzoAlFormatted.contains("null")) {
    			prezzoKg.setText(p.prezzoAlFormatted);
    		} else {
    			LinearLayout llPrezzoAlKg = (LinearLayout)findViewById(R.id.productSheetPriceAlKg);
    			llPrezzoAlKg.setVisibility(View.INVISIBLE);
    		}
    		
    		promoWebView = (WebView)findViewById(R.id.promoWebView);
    		// The promo WebView becomes visible only when there is non-empty HTML to load into it.
    		if(p.htmlPromo != null && ! p.htmlPromo.equals("")) {
    			Log.d("TESTING", "HTML: " + p.htmlPromo);
    			promoWebView.setVisibility(View.VISIBLE);
    			promoWebView.loadData(p.htmlPromo, "text/html", "UTF-8");
    		}
    		
    		TextView price = (TextView)findViewById(R.id.productSheetGrPrice);
    		price.setText(getString(R.string.euro)+" "+p.priceFormatted);

			TextView priceCrossed = (TextView)findViewById(R.id.productSheetPriceCrossed);
    		// The crossed-out price appears only for a promo product whose undiscounted price text
    		// differs from the current one. Both are compared as formatted strings, so "1,00" and
    		// "1.00" count as different. prodottoPromo and prezzoNonScontatoFormatted are
    		// dereferenced here, so they must not be null.
    		if(!p.prodottoPromo.equals("") && !p.prezzoNonScontatoFormatted.equals(p.priceFormatted)) {
    			priceCrossed.setVisibility(View.VISIBLE);
    			priceCrossed.setText(getString(R.string.euro)+" "+p.prezzoNonScontatoFormatted);
    			// OR-ing keeps the paint flags already on the view and adds strike-through.
    			priceCrossed.setPaintFlags(priceCrossed.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				price.setTextColor(getResources().getColor(R.color.red));
				// The overload that takes a colour is used only when a non-empty colour string is
				// given; otherwise the two-argument form is called.
				if(p.stringPromo != null && p.stringPromo.length > 0) {
					CustomTextView stringPromo = (CustomTextView)findViewById(R.id.promoTextView);
					if(p.stringPromoColor != null && ! p.stringPromoColor.equals("")) {
						stringPromo.SetupTextViews(p.stringPromo, 18, p.stringPromoColor);
					}
					else {
						stringPromo.SetupTextViews(p.stringPromo, 18);
					}
					stringPromo.setVisibility(View.VISIBLE);
				}
    		}
    		
    		qty = (TextView)findViewById(R.id.productSheetGrQty);
			// The quantity starts at 1 every time the sheet opens, whatever p.quantity held
			// before.
			vqty=1;
    		qty.setText(String.valueOf(vqty));
    		qty.clearFocus();

    		plus = (ImageButton)findViewById(R.id.productSheetGrPlus);
    		plus.setOnClickListener(this);
			minus = (ImageButton)findViewById(R.id.productSheetGrMinus);
			minus.setOnClickListener(this);
    		addToList= (Button)findViewById(R.id.addToListGrBtn);
    		addToList.setOnClickListener(this);
    		buy= (Button)findViewById(R.id.buyBtn);
    		buy.setOnClickListener(this);
    		btnIndietro=(ImageView) findViewById(R.id.btn_indietro_gr);
    		btnIndietro.setOnClickListener(this);
    		viewProductInfo = (Button)findViewById(R.id.viewProductInfo);
    		viewProductInfo.setOnClickListener(this);
    		productInfoWebView = (WebView)findViewById(R.id.productInfoWebView);
    		productSheet = (RelativeLayout)findViewById(R.id.productSheetGr);
    		loaderProductInfo = (ProgressBar)findViewById(R.id.productInfoLoader);
    		// The loader follows page loads: it is shown when a page starts and hidden when it
    		// finishes. It therefore also flashes for the about:blank page loaded when the info
    		// view is closed.
    		productInfoWebView.setWebViewClient(new WebViewClient() {
    			public void onPageFinished(WebView view, String url) {
    				loaderProductInfo.setVisibility(View.GONE);
    	           	Log.d("TESTING", "URL " + url);


    	        }
    			public void onPageStarted(WebView view, String url, Bitmap favicon) {
    				super.onPageStarted(view, url, favicon);
    				loaderProductInfo.setVisibility(View.VISIBLE);
    	        }
    		});
        }
    	// The add-to-list button is shown only when getCoopUser() returns a user.
    	addToList.setVisibility(DataService.getInstance().getCoopUser() == null ? View.INVISIBLE : View.VISIBLE);
    	
    	//Slide Menu
        sm.init(this);
        sm.load();
    	// Closes the progress dialog shown before this activity was started, such as the one
    	// ProductsActivity opens on a product tap.
    	AppHelper.dismissProgressDialog();
    }
    
    @Override
	protected void onResume() {
    	super.onResume();
        
        // The Application object is cast to DataService, so DataService must be the app's
        // Application class.
        DataService application = (DataService) getApplication();
        // Use the Product's data to build a GA "Product" object.
        Product product = new Product()
            .setId(p.code)
            .setName(p.name)
            .setPrice(p.price);

        // Build the ScreenViewBuilder with the product.
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
            .addImpression(product, "Lista Prodotti");

        Tracker t = application.getDefaultTracker();

        // The screen name is set on the shared tracker before send, so the impression hit is
        // recorded under "Scheda Prodotto". The tracker keeps that name for later hits too.
        t.setScreenName("Scheda Prodotto");
        t.send(builder.build());
    }
    
    @Override
    public boolean  onCreateOptionsMenu(Menu menu) {
        MenuInflater mMenuInflater = getSupportMenuInflater();

        mMenuInflater.inflate(R.menu.action_view, menu);
        final MenuItem menuItem = menu.findItem(R.id.abSearch);

        // The action bar background switches to menu_background while search is expanded and back
        // to header when it collapses.
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionCollapse(MenuItem item) {
            	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
                return true;
            }
            public boolean onMenuItemActionExpand(MenuItem item) {
            	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
                return true;
            }
        });

        //Cambio icona sul ActionBar
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.menu_background));
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));

        SearchView mSearchView = (SearchView) menu.findItem(R.id.abSearch).getActionView();
        mSearchView.setOnQueryTextListener(this);
        
        // exit_menu is inflated after action_view, so its items come after the search item.
        mMenuInflater.inflate(R.menu.exit_menu, menu);
        return true;
    }
    
    @Override
    public void onClick(View view) {
    	// Blank quantity text is read as "0": plus then gives 1 and buy shows the below-1 toast.
    	// Text that is not a number makes Integer.parseInt throw.
    	String s_qty=qty.getText().toString()==null||qty.getText().toString().equals("")?"0":qty.getText().toString();
		// Taps are routed by identity against the stored view fields, and the first match wins.
		if (view == plus) {
			// Plus adds one to the displayed number, so "3" becomes 4. The new value is written to
			// the TextView and p.quantity, and an analytics "add" action is sent.
			vqty = Integer.parseInt(s_qty)+1;
    		qty.setText(String.valueOf(vqty));
    		p.quantity=vqty;

    		DataService application = (DataService) getApplication();
            // Use the Product's data to build a GA "Product" object.
            Product product = new Product()
                .setId(p.code)
                .setName(p.name)
                .setPrice(p.price);

            ProductAction productAction = new ProductAction("add");

            // Build the ScreenViewBuilder with the product.
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction);

            Tracker t = application.getDefaultTracker();

            t.setScreenName("Scheda Prodotto");
            t.send(builder.build());
		}
		else if (view == minus) {
			// Minus lowers only values above 1: "2" gives 1, while "1" stays 1 and "0" stays 0.
			if(Integer.parseInt(s_qty)>1) {
				vqty = Integer.parseInt(s_qty)-1;
				qty.setText(String.valueOf(vqty));
				p.quantity=vqty;
			} else {
				vqty = Integer.parseInt(s_qty);
				qty.setText(String.valueOf(vqty));
				p.quantity=vqty;
			}
		}
		else if (view == addToList) {
			AppHelper.showProgressDialog(this, "Attendere prego");
			// The typed quantity is stored on p before p is put into the Intent, so the list
			// screen receives the chosen quantity.
			p.quantity=Integer.parseInt(s_qty);
	    	Intent intent = new Intent(this, AddToListActivity.class);
	    	intent.putExtra("product", p);
	    	startActivity(intent);
	    	// startActivity returns without waiting for the new screen, so the dialog is closed
	    	// almost at once.
	    	AppHelper.dismissProgressDialog();	    	
		}
		else if (view == btnIndietro) {
			// With the info WebView open, back restores the sheet and loads about:blank so the old
			// page is not visible next time. Otherwise it acts as the system back.
			if(infoProductView) {
				infoProductView = false;
				productSheet.setVisibility(View.VISIBLE);
				productInfoWebView.setVisibility(View.GONE);
				productInfoWebView.loadUrl("about:blank");
			}
			else {
				onBackPressed();
			}
		}
		else if (view == buy) {
			// A zero quantity is refused with a toast, and no cart request is made.
			if (Integer.parseInt(s_qty)==0) {
				Toast.makeText(this, "Non \u00e8 possibile indicare una quantit\u00e0 inferiore a 1", Toast.LENGTH_SHORT).show();
			
			} else if (p.puntiNecessari != 0) {
				// Copied into a final local so the dialog listeners can read it after onClick has
				// returned.
				final String quantity = s_qty;
				// Total shown in the message; for example, puntiNecessari 50 and quantity "3" give
				// 150.
				int puntiNecessariTot = p.puntiNecessari * Integer.parseInt(s_qty);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String msg = getString(R.string.utilizzoPuntiMessage, puntiNecessariTot);
				
				builder.setMessage(msg)
					.setTitle(R.string.utilizzoPuntiTitle);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						buy(quantity, p.puntiNecessari);
						dialog.dismiss();
					}
				});
				
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						buy(quantity, 0);
						dialog.dismiss();
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			else {
				buy(s_qty, 0);
			}
		} else if (view == viewProductInfo) {
			infoProductView = true;
			productSheet.setVisibility(View.GONE);
			productInfoWebView.setVisibility(View.VISIBLE);
			// The info URL is the url_infoProdotto resource followed directly by the product code.
			StringBuilder strBld = new StringBuilder(getString(R.string.url_infoProdotto)).append(p.code);
			
			productInfoWebView.loadUrl(strBld.toString());
		}
	}

	/**
	 * Sends p to the cart on a background thread. qty is the quantity text from onClick, and
	 * puntiUtilizzati is the number of points to use, 0 when none.
	 */
	private void buy(String qty, int puntiUtilizzati) {
		AppHelper.showProgressDialog(this, "Attendere prego");
		// The fields are set on p before the task starts, so the product passed to
		// addToShoppingCart carries the chosen points, quantity and size.
		p.puntiUtilizzati = puntiUtilizzati;
		p.quantity=Integer.parseInt(qty);
		// getSelectedItemPosition returns -1 when nothing is selected, as with an empty size list,
		// and p.pezzature is then left as it was. Otherwise the "value" key of the chosen entry is
		// sent, while the spinner shows "formatted".
		int size = ((Spinner) findViewById(R.id.productSheetComboGr)).getSelectedItemPosition();
		if (size >= 0) p.pezzature = p.pezzatureList.get(size).get("value").toString();
		try {
			AsyncTask<Integer, Void, Cart> t = new AsyncTask<Integer, Void, Cart>() {
				@Override
				protected Cart doInBackground(Integer... params) {
					Cart cart = null;
					try {
				        // params[0] is the quantity passed to execute. On failure the error is
				        // logged and reported, and null is returned, which onPostExecute shows as
				        // the not-added toast.
				        cart = DataService.getInstance().addToShoppingCart(getString(R.string.url_addToShoppingCart),params[0],
			    				p);
					} catch (Throwable th) {
						th.printStackTrace();
						AppHelper.showError(getSupportFragmentManager(), th);
					}
					return cart;
				}

		        @Override
		        protected void onPostExecute(final Cart result) {
		            // Any non-null cart counts as added. If it carries a faultString, the fault
		            // dialog is shown, and the analytics hit and success toast still follow.
		            if(result!=null) {
		            	try {
		            		if (result.commonResponse!=null && result.commonResponse.faultString!=null) {
		            			AppHelper.showDialog(getSupportFragmentManager(), R.string.attention, result.commonResponse.faultString);
		            		}
		            		// When the sheet was opened from the product list, it leaves after the
		            		// cart call returns a cart.
		            		if (fromProductAct!=null&&fromProductAct) {
								onBackPressed();
            		    	}

                            // Use the Product's data to build a GA "Product" object.
							DataService application = (DataService) getApplication();
				            Product product = new Product()
				                .setId(p.code)
				                .setName(p.name)
				                .setPrice(p.price);

				            ProductAction productAction = new ProductAction("click");

				            // Build the ScreenViewBuilder with the product.
				            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
		                        .addProduct(product)
		                        .setProductAction(productAction);

		                    Tracker t = application.getDefaultTracker();

		                    t.setScreenName("Scheda Prodotto");
		                    t.send(builder.build());

                            Toast.makeText(ProductSheetGrActivity.this, "Prodotto inserito nel carrello", Toast.LENGTH_SHORT).show();
		            	} catch (Exception e){
                            e.printStackTrace();
                        }
		            } else {
                        Toast.makeText(ProductSheetGrActivity.this, "Attenzione prodotto non inserito nel carrello", Toast.LENGTH_SHORT).show();
                    }

	            	// Runs on both the success and failure paths. Exceptions in the block above
	            	// are caught inside the if, so it is also reached after one of them.
	            	AppHelper.dismissProgressDialog();

		        }
		    };

	        // vqty is set to the bought quantity just before the task starts.
	        vqty = Integer.parseInt(qty);
    		t.execute(vqty);
		} catch (Throwable ex) {
			ex.printStackTrace();
			AppHelper.showDialog(getSupportFragmentManager(), R.string.attention, R.string.session_expired);
		}
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Private area, cart and exit return false. Search only recolours the action bar and home
        // does nothing, both returning true. Any other item goes to the superclass.
        boolean returnValue = true ;

    	switch (item.getItemId()) {
	        case android.R.id.home:
	        	break;
	        case R.id.abSearch:
	        	getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_background));
	        	break;
	        case R.id.showPrivateAreaItem:
	        	AppHelper.showPrivateArea(this);
	        	returnValue = false ;
				break;

			case R.id.showCartItem:
				AppHelper.showCart(this);
				returnValue = false ;
				break;

			case R.id.exitMenuItem:
				AppHelper.killApp(this);
				returnValue = false ;
				break;

			default:
				returnValue = super.onOptionsItemSelected(item) ;
	        	break;
        }

    	return returnValue ;
    }

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A label-only CoopMenuItem, with no children and hasArticles true, is built to carry the
		// search to ProductsActivitySearch.
		CoopMenuItem ci = new CoopMenuItem();
        ci.urlId = null;
   		// The trimmed query is URL-encoded into label, so " milk bar " becomes "milk+bar". urlId
   		// stays null.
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
		
		// The toast shows the raw query, not the encoded label.
		Toast.makeText(this, "Ricerca per " + query + "...", Toast.LENGTH_SHORT).show();
        return true;
	}
	
	private String clear(String text) {
		// The one-argument URLEncoder.encode uses the platform's default charset.
		return URLEncoder.encode(text.trim());
		
	}
}
