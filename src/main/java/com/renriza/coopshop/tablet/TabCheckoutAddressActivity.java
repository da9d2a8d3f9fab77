/*
 * Collects delivery, contact, invoice and payment details for checkout on the tablet and sends
 * them to the server to get an order summary. onCreate reads the current shop, shows the invoice
 * and delivery extras only for home-delivery shops, and fills the fields from the CheckoutForm
 * passed in the intent. Spinner, checkbox and tax-code listeners update that shared form and the
 * payment choices as the user edits; CheckBonifico decides whether bank transfer is offered.
 * Pressing confirm sets the payment fields, validates the inputs, and starts ConfirmTask, which
 * copies the fields into the form, fetches the summary HTML and opens SummaryWebActivity with it.
 */
package com.renriza.coopshop.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.renriza.coopshop.SummaryWebActivity;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.CheckoutForm;
import com.renriza.coopshop.model.CoopShop;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;

import renriza.coop.R;

public class TabCheckoutAddressActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private RadioGroup invoice_pay_row;
	/**
	 * The running summary request, or null; onPostExecute and onCancelled reset it to null.
	 */
	private ConfirmTask task = null;

	/**
	 * Reused: it first backs the delivery payment-card spinner, then it is replaced by the
	 * province adapter, which both province spinners share.
	 */
	private ArrayAdapter<String> adapter;
	/**
	 * Entries of the card-type spinner shown for payment on delivery; the chosen label is copied
	 * into form.tipoPagamentoConsegna on confirm.
	 */
	private String[] payType = new String[] { "Visa", "Bancomat", "Mastercard" };
	private Spinner invoice_paydeliv_type;
	private RadioButton invoice_pay_online;
	private RadioButton invoice_pay_deliv;
	private RadioButton invoice_pay_bonifico;
	private View invoice_paydeliv_type_lbl;
	/**
	 * The checkout model received in the "_form" extra; spinner listeners, validation and
	 * ConfirmTask all read and write this one instance, which is then forwarded to the summary
	 * screen.
	 */
	private CheckoutForm form;
	private EditText buyer_name;
	private EditText buyer_surname;
	private EditText buyer_city;
	private Spinner buyer_province;
	private EditText buyer_address;
	private EditText buyer_addnumber;
	private EditText buyer_cap;
	private EditText buyer_hometel;
	private EditText buyer_cell;
	private EditText buyer_officetel;
	private EditText buyer_email;
	private CheckBox liftRow;
	private CheckBox receptionRow;

	private View invoiceRow;
	private View invoice_title;
	private View invoice_name_lbl;
	private EditText invoice_name;
	private View invoice_surname_lbl;
	private EditText invoice_surname;
	private View invoice_city_lbl;
	private EditText invoice_city;
	private View invoice_province_lbl;
	private Spinner invoice_province;
	private View invoice_address_lbl;
	private EditText invoice_address;
	private View invoice_addressnum_lbl;
	private EditText invoice_addressnum;
	private View invoice_postal_code_lbl;
	private EditText invoice_postal_code;
	private View invoice_email_lbl;
	private EditText invoice_email;
	private View invoice_hometel_lbl;
	private EditText invoice_hometel;
	private View invoice_cell_lbl;
	private EditText invoice_cell;

	private CheckBox tab_nvoice_invoice;
	private View invoice_officetel_lbl;
	private EditText invoice_officetel;
	private View invoice_codifsc_lbl;
	private EditText invoice_codifsc;
	private View invoice_paymenttype_lbl;

	private LinearLayout btn;
	
	private View tab_receptionRow;
	private View tab_liftRow;
	/**
	 * Shop read once in onCreate; its isDrive, isDomicilio and shopVsId values choose which fields
	 * are shown, locked or required and which payment code is sent.
	 */
	CoopShop ls;
	
	private ImageView back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		setContentView(R.layout.tab_checkout_address);
		
		getSupportActionBar()
	      .setBackgroundDrawable(
	    		  getResources().getDrawable(R.drawable.header_tablet)
	      );
		
		ls = DataService.getInstance().getCurrentShop();

		// The invoice section, lift and reception checkboxes and payment radios all take this one
		// value, so they are present only for home-delivery shops.
		int visibilityDomicilio = View.GONE;

		if (ls.isDomicilio())
			visibilityDomicilio = View.VISIBLE;

		invoice_pay_row = (RadioGroup) findViewById(R.id.tab_invoice_pay_row);
		buyer_name = (EditText) findViewById(R.id.tab_buyer_name);
		buyer_surname = (EditText) findViewById(R.id.tab_buyer_surname);
		buyer_city = (EditText) findViewById(R.id.tab_buyer_city);
		buyer_province = (Spinner) findViewById(R.id.tab_buyer_province);
		buyer_address = (EditText) findViewById(R.id.tab_buyer_address);
		buyer_addnumber = (EditText) findViewById(R.id.tab_buyer_addnumber);
		buyer_cap = (EditText) findViewById(R.id.tab_buyer_cap);
		buyer_hometel = (EditText) findViewById(R.id.tab_buyer_hometel);
		buyer_cell = (EditText) findViewById(R.id.tab_buyer_cell);
		buyer_officetel = (EditText) findViewById(R.id.tab_buyer_officetel);
		buyer_email = (EditText) findViewById(R.id.tab_buyer_email);

		liftRow = (CheckBox) findViewById(R.id.tab_lift);
		liftRow.setVisibility(visibilityDomicilio);
		receptionRow = (CheckBox) findViewById(R.id.tab_reception);
		receptionRow.setVisibility(visibilityDomicilio);

		tab_liftRow = findViewById(R.id.tab_liftRow);
		tab_liftRow.setVisibility(visibilityDomicilio);
		tab_receptionRow = findViewById(R.id.tab_receptionRow);
		tab_receptionRow.setVisibility(visibilityDomicilio);
		
		
		invoice_title = findViewById(R.id.tab_invoice_title);
		invoice_title.setVisibility(visibilityDomicilio);

		invoice_name_lbl = findViewById(R.id.tab_invoice_name_lbl);
		invoice_name_lbl.setVisibility(visibilityDomicilio);
		invoice_name = (EditText) findViewById(R.id.tab_invoice_name);
		invoice_name.setVisibility(visibilityDomicilio);
		invoice_surname_lbl = findViewById(R.id.tab_invoice_surname_lbl);
		invoice_surname_lbl.setVisibility(visibilityDomicilio);
		invoice_surname = (EditText) findViewById(R.id.tab_invoice_surname);
		invoice_surname.setVisibility(visibilityDomicilio);

		invoice_city_lbl = findViewById(R.id.tab_invoice_city_lbl);
		invoice_city_lbl.setVisibility(visibilityDomicilio);
		invoice_city = (EditText) findViewById(R.id.tab_invoice_city);
		invoice_city.setVisibility(visibilityDomicilio);

		invoice_province_lbl = findViewById(R.id.tab_invoice_province_lbl);
		invoice_province_lbl.setVisibility(visibilityDomicilio);
		invoice_province = (Spinner) findViewById(R.id.tab_invoice_province);
		invoice_province.setVisibility(visibilityDomicilio);

		invoice_address_lbl = findViewById(R.id.tab_invoice_address_lbl);
		invoice_address_lbl.setVisibility(visibilityDomicilio);
		invoice_address = (EditText) findViewById(R.id.tab_invoice_address);
		invoice_address.setVisibility(visibilityDomicilio);

		invoice_addressnum_lbl = findViewById(R.id.tab_invoice_addressnum_lbl);
		invoice_addressnum_lbl.setVisibility(visibilityDomicilio);
		invoice_addressnum = (EditText) findViewById(R.id.tab_invoice_addressnum);
		invoice_addressnum.setVisibility(visibilityDomicilio);

		invoice_postal_code_lbl = findViewById(R.id.tab_invoice_postal_code_lbl);
		invoice_postal_code_lbl.setVisibility(visibilityDomicilio);
		invoice_postal_code = (EditText) findViewById(R.id.tab_invoice_postal_code);
		invoice_postal_code.setVisibility(visibilityDomicilio);

		invoice_email_lbl = findViewById(R.id.tab_invoice_email_lbl);
		invoice_email_lbl.setVisibility(visibilityDomicilio);
		invoice_email = (EditText) findViewById(R.id.tab_invoice_email);
		invoice_email.setVisibility(visibilityDomicilio);

		invoice_hometel_lbl = findViewById(R.id.tab_invoice_hometel_lbl);
		invoice_hometel_lbl.setVisibility(visibilityDomicilio);
		invoice_hometel = (EditText) findViewById(R.id.tab_invoice_hometel);
		invoice_hometel.setVisibility(visibilityDomicilio);

		invoice_cell_lbl = findViewById(R.id.tab_invoice_cell_lbl);
		invoice_cell_lbl.setVisibility(visibilityDomicilio);
		invoice_cell = (EditText) findViewById(R.id.tab_invoice_cell);
		invoice_cell.setVisibility(visibilityDomicilio);

		invoice_officetel_lbl = findViewById(R.id.tab_invoice_officetel_lbl);
		invoice_officetel_lbl.setVisibility(visibilityDomicilio);
		invoice_officetel = (EditText) findViewById(R.id.tab_invoice_officetel);
		invoice_officetel.setVisibility(visibilityDomicilio);

		invoiceRow = findViewById(R.id.tab_invoiceRow);
		invoiceRow.setVisibility(visibilityDomicilio);

		tab_nvoice_invoice = (CheckBox) findViewById(R.id.tab_nvoice_invoice);
		tab_nvoice_invoice.setVisibility(visibilityDomicilio);

		invoice_codifsc_lbl = findViewById(R.id.tab_invoice_codifsc_lbl);
		invoice_codifsc_lbl.setVisibility(visibilityDomicilio);
		invoice_codifsc = (EditText) findViewById(R.id.tab_invoice_codifsc);
		invoice_codifsc.setVisibility(visibilityDomicilio);

		invoice_paymenttype_lbl = findViewById(R.id.tab_invoice_paymenttype_lbl);
		invoice_paymenttype_lbl.setVisibility(visibilityDomicilio);

		invoice_pay_online = (RadioButton) findViewById(R.id.tab_invoice_pay_online);
		invoice_pay_online.setVisibility(visibilityDomicilio);
		// Online payment is the default choice; the bank-transfer radio is only unchecked here and
		// stays hidden or shown according to CheckBonifico.
		invoice_pay_online.setChecked(true);
		invoice_pay_deliv = (RadioButton) findViewById(R.id.tab_invoice_pay_deliv);
		invoice_pay_deliv.setVisibility(visibilityDomicilio);
		invoice_pay_deliv.setChecked(false);
		
		invoice_pay_bonifico = (RadioButton) findViewById(R.id.tab_invoice_pay_bonifico);
		invoice_pay_bonifico.setChecked(false);
		
		invoice_paydeliv_type_lbl = findViewById(R.id.tab_invoice_paydeliv_type_lbl);
		invoice_paydeliv_type_lbl.setVisibility(visibilityDomicilio);
		
		invoice_paydeliv_type = (Spinner) findViewById(R.id.tab_invoice_paydeliv_type);
		invoice_paydeliv_type.setVisibility(visibilityDomicilio);
		adapter = new ArrayAdapter<String>(this, R.layout.products_sheet_gr_item, payType);

		invoice_paydeliv_type.setAdapter(adapter);

		String[] province = getResources().getStringArray(R.array.provinces);
		
		// Both province spinners get the same adapter built from R.array.provinces, so modelToForm
		// can find a selection by the same index in that array.
		adapter = new ArrayAdapter<String>(this, R.layout.products_sheet_gr_item, province);
		
		buyer_province.setAdapter(adapter);
		invoice_province.setAdapter(adapter);

		// Shop type decides which delivery address fields the user may edit: drive and shop "304"
		// lock the whole address, home delivery keeps province and house number editable; the
		// "next" key chain then skips the locked fields.
		if (ls.isDrive()) {
			buyer_city.setEnabled(false);
			buyer_province.setEnabled(false);
			buyer_address.setEnabled(false);
			buyer_addnumber.setEnabled(false);
			buyer_cap.setEnabled(false);
			addNextListener(buyer_name, buyer_surname);
			addNextListener(buyer_surname, buyer_hometel);
		}
		else if (ls.isDomicilio()) {
			buyer_city.setEnabled(false);
			buyer_address.setEnabled(false);
			buyer_cap.setEnabled(false);
			addNextListener(buyer_name, buyer_surname);
			addNextListener(buyer_surname, buyer_addnumber);
			addNextListener(buyer_addnumber, buyer_hometel);
		}
		else if("304".equals(ls.shopVsId)){
			buyer_city.setEnabled(false);
			buyer_province.setEnabled(false);
			buyer_address.setEnabled(false);
			buyer_addnumber.setEnabled(false);
			buyer_cap.setEnabled(false);
			addNextListener(buyer_name, buyer_surname);
			addNextListener(buyer_surname, buyer_hometel);
		}
		// modelToForm runs only when a form came with the intent; its setSelection calls happen
		// before the province listeners below are attached.
		form = (CheckoutForm) getIntent().getSerializableExtra("_form");
		if (form != null) {
			modelToForm();
		}
		
		btn = (LinearLayout) findViewById(R.id.tab_checkoutAddrConfirmBtn);
		btn.setOnClickListener(this);
		invoice_pay_deliv.setOnClickListener(this);
		invoice_pay_online.setOnClickListener(this);
		invoice_pay_bonifico.setOnClickListener(this);
		
		back = (ImageView) this.findViewById(R.id.title_btn_slide_back);
		back.setOnClickListener(this);
		
		// Hidden again regardless of shop type: the card-type spinner appears only once payment on
		// delivery is picked in onClick.
		invoice_paydeliv_type.setVisibility(View.GONE);
		invoice_paydeliv_type_lbl.setVisibility(View.GONE);

		buyer_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapter, View arg1, int pos, long arg3) {
				// Each selection writes the chosen province into the shared form; the confirm
				// checks then test these form values, not the spinner.
				form.provinciaConsegna = (String) adapter.getItemAtPosition(pos);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		invoice_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapter, View arg1, int pos, long arg3) {
				form.provinciaAddebito = (String) adapter.getItemAtPosition(pos);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// A length of 11 or 16 characters matches an Italian VAT number or tax code; only then is
		// the server asked about bank transfer, and only if no check is already running, so text
		// typed during a running check is not checked again.
		invoice_codifsc.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (tab_nvoice_invoice.isChecked()) {
					if ((invoice_codifsc.length() == 11) || (invoice_codifsc.length() == 16)) {
						
						if(checkBonifico == null || checkBonifico.getStatus() != AsyncTask.Status.RUNNING) {
							checkBonifico = new CheckBonifico();
							checkBonifico.execute(invoice_codifsc.getText().toString());
						}
					}
					else {
						// Any other length hides bank transfer and moves a checked bank-transfer
						// choice back to online payment.
						invoice_pay_bonifico.setVisibility(View.GONE);
						if(invoice_pay_bonifico.isChecked()) {
							invoice_pay_bonifico.setChecked(false);
							invoice_pay_online.setChecked(true);
						}
					}
				}
			}
		});
		
		// Set before the listener below is attached, so this initial check does not trigger it.
		if(ls.isDomicilio())
			tab_nvoice_invoice.setChecked(true);
		
		tab_nvoice_invoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					// Home-delivery shops require an invoice: unchecking is undone and a dialog
					// explains why; the setChecked(true) call fires this listener again with
					// isChecked true, which runs the tax-code check below.
					if(ls.isDomicilio()) {
						tab_nvoice_invoice.setChecked(true);
						AlertDialog.Builder builder = new AlertDialog.Builder(TabCheckoutAddressActivity.this);
						
						builder.setMessage(R.string.dialog_fattura_text).setTitle(R.string.dialog_fattura_title).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						
						AlertDialog dialog = builder.create();
						dialog.show();
					}
					else {
						invoice_pay_bonifico.setVisibility(View.GONE);
						if(invoice_pay_bonifico.isChecked()) {
							invoice_pay_bonifico.setChecked(false);
							invoice_pay_online.setChecked(true);
						}
					}
				} else {
					// Rechecking the invoice box repeats the same tax-code rule as the text
					// watcher, so bank transfer can appear without editing the code.
					if ((invoice_codifsc.length() == 11) || (invoice_codifsc.length() == 16)) {
						if(checkBonifico == null || checkBonifico.getStatus() != AsyncTask.Status.RUNNING) {
							checkBonifico = new CheckBonifico();
							checkBonifico.execute(invoice_codifsc.getText().toString());
						}
					}
					else {
						invoice_pay_bonifico.setVisibility(View.GONE);
						if(invoice_pay_bonifico.isChecked()) {
							invoice_pay_bonifico.setChecked(false);
							invoice_pay_online.setChecked(true);
						}
					}
				}
			}
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Ecommerce tracking, step 2: checkout
		DataService application = (DataService)getApplication();
        // Reports checkout step 2 for the current shop name to the analytics tracker each time the
        // screen comes to the front.
        ProductAction productAction = new ProductAction("checkout")
                .setCheckoutStep(2)
                .setTransactionAffiliation(application.getCurrentShop().shopName);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .setProductAction(productAction);

        // Register checkout as a screen view.
        Tracker t = application.getDefaultTracker();
        t.setScreenName("checkoutStep2");
        t.send(builder.build());
        
	}


	/**
	 * Handles the back button, the three payment radios and the confirm button; the radios only
	 * show or hide the card-type spinner, which only payment on delivery needs.
	 */
	public void onClick(View v) {
		if(R.id.title_btn_slide_back==v.getId()) {
			this.onBackPressed();
		}
		else {
		switch (v.getId()) {
			case R.id.tab_invoice_pay_online :
				invoice_paydeliv_type.setVisibility(View.GONE);
				invoice_paydeliv_type_lbl.setVisibility(View.GONE);
				
				break;
			case R.id.tab_invoice_pay_deliv :
				invoice_paydeliv_type.setVisibility(View.VISIBLE);
				invoice_paydeliv_type_lbl.setVisibility(View.VISIBLE);
				
				break;
			case R.id.tab_invoice_pay_bonifico :
				invoice_paydeliv_type.setVisibility(View.GONE);
				invoice_paydeliv_type_lbl.setVisibility(View.GONE);
				
				break;
			case R.id.tab_checkoutAddrConfirmBtn :
				// Payment codes sent to the server: "0" online, "1" on delivery, "2" bank
				// transfer. Drive shops always send "1"; home-delivery shops use the checked
				// radio, with anything other than online or delivery treated as bank transfer;
				// shop "304" always sends "0"; other shops leave the form's payment fields as they
				// came.
				int selectedId = invoice_pay_row.getCheckedRadioButtonId();
				
				if (ls.isDrive()) {
					form.tipoPagamento = "1";
					form.tipoPagamentoDescrizione = invoice_pay_deliv.getText().toString();
					form.tipoPagamentoConsegna = "";
				} else if (ls.isDomicilio()) {
					if (selectedId == R.id.tab_invoice_pay_online) {
						form.tipoPagamento = "0";
						form.tipoPagamentoDescrizione = invoice_pay_online.getText().toString();
						form.tipoPagamentoConsegna = "";
					} else if (selectedId == R.id.tab_invoice_pay_deliv) {
						form.tipoPagamento = "1";
						form.tipoPagamentoDescrizione = invoice_pay_deliv.getText().toString();
						form.tipoPagamentoConsegna = invoice_paydeliv_type.getSelectedItem().toString();
						invoice_paydeliv_type.setVisibility(View.VISIBLE);
					} else {
						form.tipoPagamento = "2";
						form.tipoPagamentoDescrizione = invoice_pay_bonifico.getText().toString();
						form.tipoPagamentoConsegna = "";
					}
				} else if("304".equals(ls.shopVsId)){
					form.tipoPagamento = "0";
					form.tipoPagamentoDescrizione = invoice_pay_online.getText().toString();
					form.tipoPagamentoConsegna = "";
				}
				
				// Each failed check shows a toast and breaks out of the switch, so no request
				// starts until every check in order passes.
				if(buyer_name.getText().toString().equals("")){
					Toast.makeText(this, "Indicare il nome.", Toast.LENGTH_SHORT).show();
					break;
				}
				if(buyer_surname.getText().toString().equals("")){
					Toast.makeText(this, "Indicare il cognome.", Toast.LENGTH_SHORT).show();
					break;
				}
				if ((!buyer_email.getText().toString().contains("@")) || 
						buyer_email.getText().toString().indexOf(".", buyer_email.getText().toString().indexOf("@")) == -1){
					Toast.makeText(this, "Indicare un indirizzo e-mail corretto.", Toast.LENGTH_SHORT).show();
					break;
				}
				// At least one of the three phone fields must be filled.
				if(buyer_cell.getText().toString().equals("") && buyer_officetel.getText().toString().equals("")
						&& buyer_hometel.getText().toString().equals("")){
					Toast.makeText(this, "Indicare almeno un numero di telefono.", Toast.LENGTH_SHORT).show();
					break;
				}
				
				// Invoice fields, both provinces and the tax code are required only when an
				// invoice is requested; otherwise the request starts right after the delivery
				// checks.
				if(tab_nvoice_invoice.isChecked()){
					if (invoice_name.getText().length() == 0){
						Toast.makeText(this, "Indicare un nome nella sezione fattura", Toast.LENGTH_SHORT).show();
						break;
					}
					if (invoice_surname.getText().length() == 0){
						Toast.makeText(this, "Indicare un cognome nella sezione fattura", Toast.LENGTH_SHORT).show();
						break;
					}
					if (invoice_city.getText().length() == 0){
						Toast.makeText(this, "Indicare una città nella sezione fattura", Toast.LENGTH_SHORT).show();
						break;
					}
					if (invoice_address.getText().length() == 0){
						Toast.makeText(this, "Indicare un indirizzo nella sezione fattura", Toast.LENGTH_SHORT).show();
						break;
					}			
					if (invoice_postal_code.getText().length() == 0){
						Toast.makeText(this, "Indicare un CAP nella sezione fattura", Toast.LENGTH_SHORT).show();
						break;
					}
					
					if (invoice_email.getText().length() == 0){
						Toast.makeText(this, "Inserire un'e-mail nella sezione fattura", Toast.LENGTH_SHORT).show();
						break;
					}
					
					// Provinces are checked on the form, where the spinner listeners stored them,
					// rather than read from the spinners.
					if (form.provinciaConsegna.length() == 0){
						Toast.makeText(this, "Selezionare una provincia", Toast.LENGTH_SHORT).show();
						break;
					}
					
					if (form.provinciaAddebito.length() == 0){
						Toast.makeText(this, "Selezionare una provincia nella sezione fattura", Toast.LENGTH_SHORT).show();
						break;
					}
					
					if (invoice_codifsc.getText().length() == 0) {
						Toast.makeText(this, "Inserire Codice fiscale o Partita IVA sezione fattura", Toast.LENGTH_SHORT).show();
						break;
					}
					
					task	= new ConfirmTask();
					task.execute((Void)null);
				}
				else {
					task	= new ConfirmTask();
					task.execute((Void)null);
				}
				break;
		}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.exit_menu, menu);
		return true;
	}
	
	/**
	 * Private area opens only with a logged-in user; the cart is reopened by clearing the
	 * activities above it and is kept out of history; the exit item closes the app; any other item
	 * goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		
		switch (item.getItemId()) {
			case R.id.showPrivateAreaItem:
				CoopUser user = DataService.getInstance().getCoopUser();
				
				if(user != null) {
					Intent intent = new Intent(this, TabPrivateAreaActivity.class);
					this.startActivity(intent);
				} else {
					Toast.makeText(this, "Effettuare prima il login. Grazie", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.showCartItem:
				Intent intent = new Intent(this, TabCartActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY); 
				this.startActivity(intent);
				break;
			case R.id.exitMenuItem:
				AppHelper.killApp(this);
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		
		return retVal;
	}

	private String nullToEmpty(String s) {
		return (s == null) ? "" : s;
	}

	/**
	 * Returns the session value unless it is null or empty: "Anna" over "Luca" gives "Anna", while
	 * "" over "Luca" gives "Luca".
	 */
	private String preferSession(String sessionValue, String formValue) {
		return (sessionValue == null || sessionValue.length() <= 0) ? formValue : sessionValue;
	}

	/**
	 * With a logged-in user, the session name and surname take priority over the form's, and
	 * home-delivery shops get payment code "1".
	 */
	private void sessionToModel() {
		CoopUser user = DataService.getInstance().getCoopUser();
		
		if (user != null) {
			form.nomeConsegna = preferSession(user.name, form.nomeConsegna);
			form.cognomeConsegna = preferSession(user.surname, form.cognomeConsegna);
			
			CoopShop ls = DataService.getInstance().getCurrentShop();
			if (ls.isDomicilio()) {
				form.tipoPagamento = "1";
			}
		}
	}

	/**
	 * Copies the form into the screen: delivery fields come straight from the form, the invoice
	 * fields start from the delivery values, and the email comes from emailAddebito.
	 */
	private void modelToForm() {
		String[] province = getResources().getStringArray(R.array.provinces);
		
		buyer_name.setText(nullToEmpty(form.nomeConsegna));
		buyer_surname.setText(nullToEmpty(form.cognomeConsegna));
		buyer_city.setText(nullToEmpty(form.cittaConsegna));
		buyer_address.setText(nullToEmpty(form.indirizzoConsegna));
		buyer_addnumber.setText(nullToEmpty(form.civicoConsegna));
		buyer_cap.setText(nullToEmpty(form.capConsegna));
		buyer_hometel.setText(nullToEmpty(form.telefonoConsegna));
		buyer_cell.setText(nullToEmpty(form.cellulareConsegna));
		buyer_officetel.setText(nullToEmpty(form.telefonoUfficioConsegna));
		buyer_email.setText(nullToEmpty(form.emailAddebito));

		int i = 0;
		// Linear search for the stored province in the resource array; the matching index selects
		// the spinner item, and with no match or a null province the spinner keeps its current
		// item.
		for (String p : province) {
			if (p != null && p.equals(form.provinciaConsegna)) {
				buyer_province.setSelection(i);
				break;
			}
			++i;
		}

		invoice_name.setText(nullToEmpty(form.nomeConsegna));
		invoice_surname.setText(nullToEmpty(form.cognomeConsegna));
		invoice_city.setText(nullToEmpty(form.cittaConsegna));
		invoice_postal_code.setText(nullToEmpty(form.capAddebito));
		invoice_address.setText(nullToEmpty(form.indirizzoConsegna));
		invoice_addressnum.setText(nullToEmpty(form.civicoConsegna));
		invoice_postal_code.setText(nullToEmpty(form.capConsegna));
		invoice_email.setText(nullToEmpty(form.emailAddebito));
		
		i = 0;
		for (String p : province) {
			if (p != null && p.equals(form.provinciaAddebito)) {
				invoice_province.setSelection(i);
				break;
			}
			++i;
		}
	}

	/**
	 * Called from ConfirmTask.doInBackground, so the form reflects the fields at the moment
	 * confirm was pressed. Checkbox states are stored as the strings "true" or "false".
	 */
	private void formToModel() {
		form.nomeConsegna = buyer_name.getText().toString();
		form.cognomeConsegna = buyer_surname.getText().toString();
		form.cittaConsegna = buyer_city.getText().toString();
		form.indirizzoConsegna = buyer_address.getText().toString();
		form.civicoConsegna = buyer_addnumber.getText().toString();
		form.capConsegna = buyer_cap.getText().toString();
		form.telefonoConsegna = buyer_hometel.getText().toString();
		form.cellulareConsegna = buyer_cell.getText().toString();
		form.telefonoUfficioConsegna = buyer_officetel.getText().toString();
		form.emailAddebito = buyer_email.getText().toString();
		form.flagFattura = tab_nvoice_invoice.isChecked() + "";
		form.flagAscensore = liftRow.isChecked() + "";
		form.flagPortineria = receptionRow.isChecked() + "";

	    CoopShop ls = DataService.getInstance().getCurrentShop();
		// Drive shops have no invoice section, so only the payment code is set; every other shop
		// copies all invoice fields and the tax code.
		if (ls.isDrive()) {
			form.tipoPagamento = "1";
		} else
		{
			form.nomeAddebito = invoice_name.getText().toString();
			form.cognomeAddebito = invoice_surname.getText().toString();
			form.cittaAddebito = invoice_city.getText().toString();
			form.indirizzoAddebito = invoice_address.getText().toString();
			form.civicoAddebito = invoice_addressnum.getText().toString();
			form.capAddebito = invoice_postal_code.getText().toString();
			form.telefonoAddebito = invoice_hometel.getText().toString();
			form.cellulareAddebito = invoice_cell.getText().toString();
			form.telefonoUfficioAddebito = invoice_officetel.getText().toString();
			form.codiceFiscaleAddebito = invoice_codifsc.getText().toString();
		}
	}
	
	/**
	 * The single bank-transfer check in progress, or the last one; listeners start a new one only
	 * when it is null or no longer RUNNING.
	 */
	CheckBonifico checkBonifico; 
	/**
	 * Asks the server whether bank transfer is allowed for the given tax code. The result shows or
	 * hides the bank-transfer option; a hidden one that was checked falls back to online payment.
	 */
	public class CheckBonifico extends AsyncTask<String, Void, Boolean>
    {
    	/**
    	 * Any exception is printed and leaves the result false, which the post-execute step treats
    	 * as bank transfer not allowed.
    	 */
    	@Override
    	protected Boolean doInBackground(String... params)
    	{
    		Boolean checkBonifico = false;
    		
    		DataService	ds = DataService.getInstance();
    		String cf = params[0];
    		try
    		{
    			checkBonifico = ds.checkBonifico(TabCheckoutAddressActivity.this.getString(R.string.url_checkBonifico), cf);
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    		}
    		
    		return checkBonifico;
    	}
    	
    	@Override
    	protected void  onPreExecute()
    	{
    		AppHelper.showProgressDialog(TabCheckoutAddressActivity.this, "Attendere Prego");
    		super.onPreExecute();
    	}
    	
    	@Override
    	protected void  onPostExecute(Boolean result)
    	{
    		AppHelper.dismissProgressDialog();
    		Log.d("TESTING", "Result check "+result);
    		if(result){
    			invoice_pay_bonifico.setVisibility(View.VISIBLE);
			} else {
				invoice_pay_bonifico.setVisibility(View.GONE);
				if(invoice_pay_bonifico.isChecked()) {
					invoice_pay_bonifico.setChecked(false);
					invoice_pay_online.setChecked(true);
				}
			}
    		
    		super.onPostExecute(result);
    	}
    }

	/**
	 * Sends the completed form to the summary URL in the background and, on success, opens the
	 * summary web screen with the returned HTML.
	 */
	public class ConfirmTask extends AsyncTask<Void, Void, Boolean>
	{
		private String html;
		
		@Override
		protected void  onPreExecute()
		{
			super.onPreExecute();
			AppHelper.showProgressDialog(TabCheckoutAddressActivity.this, "Attendere Prego");
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean	success	= true;
			
			try
			{
				DataService	ds	= DataService.getInstance();
				formToModel();
				// formToModel must run before the request so the server receives the current field
				// values; html stays null if this throws.
				html = ds.goToSummary(getString(R.string.url_go_summary), form);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				success	= false;
				// On failure success becomes false, so onPostExecute starts no activity.
				AppHelper.showError(getSupportFragmentManager(), ex);
			}
			
			return	success;
		}
		
		@Override
		protected void onPostExecute(final Boolean success)
		{
			// Clearing the field marks that no summary request is in flight anymore.
			task	= null;
			
			if (success)
			{
				Intent intent	= new Intent(TabCheckoutAddressActivity.this, SummaryWebActivity.class);
				// The summary screen receives both the HTML and the same form instance, carried as
				// extras "_html" and "_form".
				intent.putExtra("_html", html);
				intent.putExtra("_form", form);
				startActivity(intent);
				AppHelper.dismissProgressDialog();
			}
		}
		
		@Override
		protected void onCancelled()
		{
			task	= null;
		}		    
	}
	
    /**
     * Moves focus from one field to the next when the keyboard's "next" action is pressed; the
     * listener returns true for every action, so other editor actions on the source field are
     * consumed without further handling.
     */
    private void addNextListener(final EditText from, final EditText to) {
    	from.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(EditorInfo.IME_ACTION_NEXT == actionId) {
					to.requestFocus();
				}
				
				return true;
			}
		});	
    }
}
