/*
 * Collects delivery and invoice details and a payment choice for the second checkout step, then
 * posts them to fetch a summary page. onCreate reads the current shop once. Its isDrive(),
 * isDomicilio() and shopVsId values decide which widgets show or can be edited, and the widgets
 * are then filled from the CheckoutForm passed in the "_form" extra. The invoice checkbox and a
 * watcher on the tax-code field start a CheckBonifico lookup, whose answer shows or hides the
 * bank-transfer option. The confirm button checks the fields, then ConfirmTask copies the widgets
 * back into the form, fetches the summary HTML and opens SummaryWebActivity with it.
 */
package com.renriza.coopshop;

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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.renriza.coopshop.helpers.AppHelper;
import com.renriza.coopshop.model.CheckoutForm;
import com.renriza.coopshop.model.CoopShop;
import com.renriza.coopshop.model.CoopUser;
import com.renriza.coopshop.model.DataService;

import renriza.coop.R;

/**
 * One onClick handles the back image, the three payment radio buttons and the confirm button, each
 * told apart by view id.
 */
public class CheckoutAddressActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private RadioButton invoice_pay_online;
	private RadioButton invoice_pay_deliv;
	private RadioButton invoice_pay_bonifico;
	private RadioGroup invoice_pay_row;
	/**
	 * Invoice request box. When the shop's isDomicilio() is true it starts checked, and its
	 * listener puts it back to checked if the user clears it.
	 */
	private CheckBox nvoice_invoice;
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
	private View invoice_officetel_lbl;
	/**
	 * Order data shared with ConfirmTask and passed on to SummaryWebActivity. It is null when the
	 * starting intent carries no "_form" extra.
	 */
	private CheckoutForm form;
	/**
	 * Non-null from the moment a confirm request starts until onPostExecute or onCancelled clears
	 * it, and onClick uses it to ignore repeated taps.
	 */
	private ConfirmTask task = null;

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
	private CheckBox lift;
	private CheckBox reception;
	private View invoiceRow;
	private View liftRow;
	private View receptionRow;
	private ImageButton btn;
	private ImageView back;

	private EditText invoice_codifsc;
	private EditText invoice_officetel;

	private View invoice_codifsc_lbl;
	private View invoice_paymenttype_lbl;
	private View invoice_paydeliv_type_lbl;

	private Spinner invoice_paydeliv_type;

	private ArrayAdapter<String> adapter;

	/**
	 * Entries for the card-type spinner shown under the pay-on-delivery option. On confirm, the
	 * selected entry goes into tipoPagamentoConsegna.
	 */
	private String[] payType = { "Visa", "Bancomat", "Mastercard" };

	/**
	 * Current shop, read once in onCreate and then used by the listeners and by onClick.
	 */
	CoopShop ls;

	/**
	 * Latest bank-transfer lookup. It is kept so that a new lookup starts only when none is
	 * running.
	 */
	CheckBonifico checkBonifico;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar gingerActionBar = getSupportActionBar();
		gingerActionBar.setDisplayShowHomeEnabled(false);
		gingerActionBar.setDisplayShowTitleEnabled(false);

		setContentView(R.layout.checkout_address);
		ls = DataService.getInstance().getCurrentShop();

		// This value is applied to the lift and reception rows, the whole invoice section and the
		// online and delivery radio buttons, so all of them are gone for shops whose isDomicilio()
		// is false.
		int visibilityDomicilio = (ls.isDomicilio() ? View.VISIBLE : View.GONE);

		invoice_pay_row = (RadioGroup) findViewById(R.id.invoice_pay_row);
		nvoice_invoice = (CheckBox) findViewById(R.id.nvoice_invoice);

		buyer_name = (EditText) findViewById(R.id.buyer_name);
		buyer_surname = (EditText) findViewById(R.id.buyer_surname);
		buyer_city = (EditText) findViewById(R.id.buyer_city);
		buyer_province = (Spinner) findViewById(R.id.buyer_province);
		buyer_address = (EditText) findViewById(R.id.buyer_address);
		buyer_addnumber = (EditText) findViewById(R.id.buyer_addnumber);
		buyer_cap = (EditText) findViewById(R.id.buyer_cap);
		buyer_hometel = (EditText) findViewById(R.id.buyer_hometel);
		buyer_cell = (EditText) findViewById(R.id.buyer_cell);
		buyer_officetel = (EditText) findViewById(R.id.buyer_officetel);
		buyer_email = (EditText) findViewById(R.id.buyer_email);

		liftRow = findViewById(R.id.liftRow);
		liftRow.setVisibility(visibilityDomicilio);
		lift = (CheckBox) findViewById(R.id.lift);
		reception = (CheckBox) findViewById(R.id.reception);
		receptionRow = findViewById(R.id.receptionRow);
		receptionRow.setVisibility(visibilityDomicilio);

		invoice_title = findViewById(R.id.invoice_title);
		invoice_title.setVisibility(visibilityDomicilio);
		invoice_name_lbl = findViewById(R.id.invoice_name_lbl);
		invoice_name_lbl.setVisibility(visibilityDomicilio);
		invoice_name = (EditText) findViewById(R.id.invoice_name);
		invoice_name.setVisibility(visibilityDomicilio);
		invoice_surname_lbl = findViewById(R.id.invoice_surname_lbl);
		invoice_surname_lbl.setVisibility(visibilityDomicilio);
		invoice_surname = (EditText) findViewById(R.id.invoice_surname);
		invoice_surname.setVisibility(visibilityDomicilio);
		invoice_city_lbl = findViewById(R.id.invoice_city_lbl);
		invoice_city_lbl.setVisibility(visibilityDomicilio);
		invoice_city = (EditText) findViewById(R.id.invoice_city);
		invoice_city.setVisibility(visibilityDomicilio);
		invoice_province_lbl = findViewById(R.id.invoice_province_lbl);
		invoice_province_lbl.setVisibility(visibilityDomicilio);
		invoice_province = (Spinner) findViewById(R.id.invoice_province);
		invoice_province.setVisibility(visibilityDomicilio);
		invoice_address_lbl = findViewById(R.id.invoice_address_lbl);
		invoice_address_lbl.setVisibility(visibilityDomicilio);
		invoice_address = (EditText) findViewById(R.id.invoice_address);
		invoice_address.setVisibility(visibilityDomicilio);
		invoice_addressnum_lbl = findViewById(R.id.invoice_addressnum_lbl);
		invoice_addressnum_lbl.setVisibility(visibilityDomicilio);
		invoice_addressnum = (EditText) findViewById(R.id.invoice_addressnum);
		invoice_addressnum.setVisibility(visibilityDomicilio);
		invoice_postal_code_lbl = findViewById(R.id.invoice_postal_code_lbl);
		invoice_postal_code_lbl.setVisibility(visibilityDomicilio);
		invoice_postal_code = (EditText) findViewById(R.id.invoice_postal_code);
		invoice_postal_code.setVisibility(visibilityDomicilio);
		invoice_email_lbl = findViewById(R.id.invoice_email_lbl);
		invoice_email_lbl.setVisibility(visibilityDomicilio);
		invoice_email = (EditText) findViewById(R.id.invoice_email);
		invoice_email.setVisibility(visibilityDomicilio);
		invoice_hometel_lbl = findViewById(R.id.invoice_hometel_lbl);
		invoice_hometel_lbl.setVisibility(visibilityDomicilio);
		invoice_hometel = (EditText) findViewById(R.id.invoice_hometel);
		invoice_hometel.setVisibility(visibilityDomicilio);
		invoice_cell_lbl = findViewById(R.id.invoice_cell_lbl);
		invoice_cell_lbl.setVisibility(visibilityDomicilio);
		invoice_cell = (EditText) findViewById(R.id.invoice_cell);
		invoice_cell.setVisibility(visibilityDomicilio);
		invoice_officetel_lbl = findViewById(R.id.invoice_officetel_lbl);
		invoice_officetel_lbl.setVisibility(visibilityDomicilio);
		
		invoice_officetel = (EditText)findViewById(R.id.invoice_officetel);
		invoice_officetel.setVisibility(visibilityDomicilio);

		invoiceRow = findViewById(R.id.invoiceRow);
		invoiceRow.setVisibility(visibilityDomicilio);

		invoice_codifsc_lbl = findViewById(R.id.invoice_codifsc_lbl);
		invoice_codifsc_lbl.setVisibility(visibilityDomicilio);

		invoice_codifsc = (EditText) findViewById(R.id.invoice_codifsc);
		invoice_codifsc.setVisibility(visibilityDomicilio);

		invoice_paymenttype_lbl = findViewById(R.id.invoice_paymenttype_lbl);
		invoice_paymenttype_lbl.setVisibility(visibilityDomicilio);

		invoice_pay_bonifico = (RadioButton) findViewById(R.id.invoice_pay_bonifico);

		// Bank transfer starts unchecked, and its visibility is not set here. Only CheckBonifico,
		// the tax-code watcher and the invoice listener show or hide it.
		invoice_pay_bonifico.setChecked(false);

		invoice_pay_online = (RadioButton) findViewById(R.id.invoice_pay_online);
		invoice_pay_online.setVisibility(visibilityDomicilio);
		// Online payment is the default choice when the screen opens.
		invoice_pay_online.setChecked(true);

		invoice_pay_deliv = (RadioButton) findViewById(R.id.invoice_pay_deliv);
		invoice_pay_deliv.setVisibility(visibilityDomicilio);
		invoice_pay_deliv.setChecked(false);

		invoice_paydeliv_type_lbl = findViewById(R.id.invoice_paydeliv_type_lbl);
		invoice_paydeliv_type_lbl.setVisibility(visibilityDomicilio);

		invoice_paydeliv_type = (Spinner) findViewById(R.id.invoice_paydeliv_type);
		invoice_paydeliv_type.setVisibility(visibilityDomicilio);

		adapter = new ArrayAdapter<String>(this, R.layout.products_sheet_gr_item, payType);
		invoice_paydeliv_type.setAdapter(adapter);

		// province
		String[] province = getResources().getStringArray(R.array.provinces);

		// One province adapter is shared by both spinners, so they list the same entries in the
		// same order. modelToForm relies on this when it turns a stored province name into a
		// position.
		adapter = new ArrayAdapter<String>(this, R.layout.products_sheet_gr_item, province);
		buyer_province.setAdapter(adapter);
		invoice_province.setAdapter(adapter);

		adapter = new ArrayAdapter<String>(this,R.layout.products_sheet_gr_item, payType);
		invoice_paydeliv_type.setAdapter(adapter);

		// isDrive() is tested first, so a shop with both flags takes the drive branch. Drive shops
		// and shop "304" lock the whole address, and Next on the surname jumps to the home phone.
		// isDomicilio() shops leave the street number editable and chain surname, then number,
		// then home phone. Any other shop keeps every field editable.
		if (ls.isDrive()) {
			buyer_city.setEnabled(false);
			buyer_province.setEnabled(false);
			buyer_address.setEnabled(false);
			buyer_addnumber.setEnabled(false);
			buyer_cap.setEnabled(false);
			addNextListener(buyer_surname, buyer_hometel);
		} else if (ls.isDomicilio()) {
			buyer_city.setEnabled(false);
			buyer_province.setEnabled(false);
			buyer_address.setEnabled(false);
			buyer_cap.setEnabled(false);
			addNextListener(buyer_surname, buyer_addnumber);
			addNextListener(buyer_addnumber, buyer_hometel);
		} else if ("304".equals(ls.shopVsId)) {				
			buyer_city.setEnabled(false);
			buyer_province.setEnabled(false);
			buyer_address.setEnabled(false);
			buyer_addnumber.setEnabled(false);
			buyer_cap.setEnabled(false);
			addNextListener(buyer_surname, buyer_hometel);
		}
		
		form = (CheckoutForm) getIntent().getSerializableExtra("_form");
		if (form != null) {
			// Runs before the tax-code watcher is added below, so filling invoice_codifsc from the
			// form does not start a lookup.
			modelToForm();
		}
		btn = (ImageButton) findViewById(R.id.checkoutAddrConfirmBtn);
		btn.setOnClickListener(this);

		invoice_pay_deliv.setOnClickListener(this);
		invoice_pay_online.setOnClickListener(this);
		invoice_pay_bonifico.setOnClickListener(this);

		back = (ImageView) findViewById(R.id.title_btn_slide_back);
		back.setOnClickListener(this);
		
		// Both are hidden whatever visibilityDomicilio set earlier. Only a click on the delivery
		// radio button shows them again.
		invoice_paydeliv_type.setVisibility(View.GONE);
		invoice_paydeliv_type_lbl.setVisibility(View.GONE);

		invoice_codifsc.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				
				// The tax code only matters while an invoice is requested, so edits with the box
				// cleared change nothing.
				if(nvoice_invoice.isChecked()){
					// A code of 10 characters hides bank transfer, and if bank transfer was
					// selected the choice moves to pay on delivery. A code of 11 or 16 characters
					// starts a server lookup instead.
					if (invoice_codifsc.length() != 11 && invoice_codifsc.length() != 16) {

						invoice_pay_bonifico.setVisibility(View.GONE);

						if (invoice_pay_bonifico.isChecked()) {

							invoice_pay_bonifico.setChecked(false);
							invoice_pay_deliv.setChecked(true);
						}
					}
					else {

						// Only one lookup runs at a time. Edits made while one is running start no
						// new lookup, so the answer reflects the text as it was when that lookup
						// began.
						if (checkBonifico == null || checkBonifico.getStatus() != AsyncTask.Status.RUNNING) {

							checkBonifico = new CheckBonifico();
							checkBonifico.execute(invoice_codifsc.getText().toString());
						}
					}
				}

			}
		});

		// Checked before the listener is attached below, so this call does not fire the listener.
		if (ls.isDomicilio()) {

			nvoice_invoice.setChecked(true);
		}
		
		nvoice_invoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(!isChecked) {
					if (ls.isDomicilio()) {

						// Re-checking fires this same listener again with isChecked true. That
						// call runs the code-length branch below and may start a lookup before the
						// dialog appears.
						nvoice_invoice.setChecked(true);
						AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutAddressActivity.this);
						builder.setMessage(R.string.dialog_fattura_text).setTitle(R.string.dialog_fattura_title).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// User clicked OK button
								dialog.dismiss();
							}
						});
						// Get the AlertDialog from create()
						AlertDialog dialog = builder.create();
						dialog.show();
					}
					else {
						// With no invoice requested, bank transfer is unavailable, and a selected
						// bank transfer falls back to pay on delivery.
						invoice_pay_bonifico.setVisibility(View.GONE);

						if (invoice_pay_bonifico.isChecked()) {

							invoice_pay_bonifico.setChecked(false);
							invoice_pay_deliv.setChecked(true);
						}
					}
				} 
				else {
					// Same length rule as the tax-code watcher, applied when the invoice box
					// becomes checked.
					if (invoice_codifsc.length() != 11 && invoice_codifsc.length() != 16) {

						invoice_pay_bonifico.setVisibility(View.GONE);

						if (invoice_pay_bonifico.isChecked()) {

							invoice_pay_bonifico.setChecked(false);
							invoice_pay_deliv.setChecked(true);
						}
					}
					else {

						if (checkBonifico == null || checkBonifico.getStatus() != AsyncTask.Status.RUNNING) {

							checkBonifico = new CheckBonifico();
							checkBonifico.execute(invoice_codifsc.getText().toString());
						}
					}
				}
			}
		});
	}



	@Override
	public void onClick(View v) {
		if (R.id.title_btn_slide_back == v.getId()) {
			onBackPressed();
		} else {
			switch (v.getId()) {
				case R.id.invoice_pay_deliv:
					// Only the pay-on-delivery choice shows the card-type spinner. The other two
					// options hide it.
					invoice_paydeliv_type.setVisibility(View.VISIBLE);
					invoice_paydeliv_type_lbl.setVisibility(View.VISIBLE);
					break;

				case R.id.invoice_pay_online:
					invoice_paydeliv_type.setVisibility(View.GONE);
					invoice_paydeliv_type_lbl.setVisibility(View.GONE);
					break;

				case R.id.invoice_pay_bonifico:
					invoice_paydeliv_type.setVisibility(View.GONE);
					invoice_paydeliv_type_lbl.setVisibility(View.GONE);
					break;

				case R.id.checkoutAddrConfirmBtn:
					// A second tap while the summary request is pending opens nothing more.
					if (task != null) {
						break;
					}
					// getCheckedRadioButtonId gives -1 when no button is checked, and for
					// isDomicilio() shops that case falls into the final else branch.
					int selectedId = invoice_pay_row.getCheckedRadioButtonId();
					// Payment fields are written before validation, so the form changes even when
					// a check below fails. Drive shops always get "1" with the delivery button's
					// label, whichever radio button is checked.
					if (ls.isDrive()) {
						form.tipoPagamento = "1";
						form.tipoPagamentoDescrizione = invoice_pay_deliv.getText().toString();
						form.tipoPagamentoConsegna = "";
					} else if (ls.isDomicilio()) {
						// Codes follow the selection: online is "0", pay on delivery is "1", and
						// any other id is "2" with the bank-transfer label. Only "1" carries a
						// card type.
						if (selectedId == R.id.invoice_pay_online) {
							form.tipoPagamento = "0";
							form.tipoPagamentoDescrizione = invoice_pay_online.getText().toString();
							form.tipoPagamentoConsegna = "";
						} else if (selectedId == R.id.invoice_pay_deliv) {
							form.tipoPagamento = "1";
							form.tipoPagamentoDescrizione = invoice_pay_deliv.getText().toString();
							form.tipoPagamentoConsegna = invoice_paydeliv_type.getSelectedItem().toString();
							invoice_paydeliv_type.setVisibility(View.VISIBLE);
						} else {
							form.tipoPagamento = "2";
							form.tipoPagamentoDescrizione = invoice_pay_bonifico.getText().toString();
							form.tipoPagamentoConsegna = "";
						}
					} else if ("304".equals(ls.shopVsId)) {
						form.tipoPagamento = "0";
						form.tipoPagamentoDescrizione = invoice_pay_online.getText().toString();
						form.tipoPagamentoConsegna = "";
					}

					// Checks run in order, and the first failure shows its toast and stops.
					// Nothing is sent until every check passes.
					if (buyer_name.getText().toString().equals("")) {
						Toast.makeText(this, "Indicare il nome.", Toast.LENGTH_SHORT).show();
					} else if (buyer_surname.getText().toString().equals("")) {
						Toast.makeText(this, "Indicare il cognome.", Toast.LENGTH_SHORT).show();
					} else if (!buyer_email.getText().toString().contains("@")
							|| buyer_email.getText().toString().indexOf(".", buyer_email.getText().toString().indexOf("@")) == -1) {
						Toast.makeText(this, "Indicare un indirizzo e-mail corretto.", Toast.LENGTH_SHORT).show();

					 } else if (buyer_cell.getText().toString().equals("") 
					 		&& buyer_officetel.getText().toString().equals("")
							&& buyer_hometel.getText().toString().equals("")) {
						// Any one of the three buyer phone numbers is enough.
						Toast.makeText(this, "Indicare almeno un numero di telefono.", Toast.LENGTH_SHORT).show();
					}
					else if(invoice_pay_bonifico.isChecked() && invoice_codifsc.length()==0) {
								// Bank transfer needs a non-empty tax code. Length is not checked
								// here, because the watcher and CheckBonifico already decide
								// whether the option is offered.
								Toast.makeText(this, "Inserire il codice fiscale o la partita iva", Toast.LENGTH_SHORT).show();
							}
					else {

						// The invoice fields are checked only when an invoice is requested. The
						// invoice phone numbers and street number are never required.
						if (nvoice_invoice.isChecked()) {

								if (invoice_name.getText().length() == 0) {

									Toast.makeText(this, "Indicare un nome nella sezione fattura", Toast.LENGTH_SHORT).show();
								} else if (invoice_surname.getText().length() == 0) {

									Toast.makeText(this, "Indicare un cognome nella sezione fattura", Toast.LENGTH_SHORT).show();
								} else if (invoice_city.getText().length() == 0) {

									Toast.makeText(this, "Indicare una citt\u00e0 nella sezione fattura", Toast.LENGTH_SHORT).show();
								} else if (invoice_address.getText().length() == 0) {

									Toast.makeText(this, "Indicare un indirizzo nella sezione fattura", Toast.LENGTH_SHORT).show();
								} else if (invoice_postal_code.getText().length() == 0) {

									Toast.makeText(this, "Indicare un CAP nella sezione fattura", Toast.LENGTH_SHORT).show();
								} else if (invoice_email.getText().length() == 0) {

									Toast.makeText(this, "Inserire un'e-mail nella sezione fattura", Toast.LENGTH_SHORT).show();
								} else if (buyer_province.getSelectedItem().toString().length() == 0) {

									Toast.makeText(this, "Selezionare una provincia", Toast.LENGTH_SHORT).show();
								} else if (invoice_province.getSelectedItem().toString().length() == 0) {

									Toast.makeText(this, "Selezionare una provincia nella sezione fattura", Toast.LENGTH_SHORT).show();
								} else if (invoice_codifsc.getText().length() == 0) {

									Toast.makeText(this, "Inserire Codice fiscale o Partita IVA sezione fattura", Toast.LENGTH_SHORT).show();
								} else {

									// This is the only path to a request when an invoice is
									// requested, reached after every invoice field has passed.
									task = new ConfirmTask();
									task.execute((Void) null);
								}
						}
						else {

							// Without an invoice, the invoice section is not checked at all.
							task = new ConfirmTask();
							task.execute((Void) null);
						}
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// The Application object is the DataService, which supplies both the current shop and the
		// analytics tracker.
		DataService application = (DataService) getApplication();

		ProductAction pa = new ProductAction("checkout");
		// Reports this screen as checkout step 2, with the shop name as the affiliation, each time
		// the activity resumes.
		pa.setCheckoutStep(2);
		pa.setTransactionAffiliation(application.getCurrentShop().shopName);
		HitBuilders.ScreenViewBuilder vi = new HitBuilders.ScreenViewBuilder();
		vi.setProductAction(pa);
		Tracker t = application.getDefaultTracker();
		t.setScreenName("checkoutStep2");
		t.send(vi.build());
	}

	public class ConfirmTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Set in doInBackground and read in onPostExecute to pass the summary page to the next
		 * screen.
		 */
		private String html;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataService ds = DataService.getInstance();
				// Copies the widgets into the form just before posting, so the request matches
				// what is on screen after validation.
				formToModel();
				html = ds.goToSummary(getString(R.string.url_go_summary), form);
			} catch (Exception ex) {
				ex.printStackTrace();
				AppHelper.showError(getSupportFragmentManager(), ex);
				// A failed request returns false, so onPostExecute opens nothing and leaves the
				// user on this screen.
				return false;
			}
			return true;
		};

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the task lets the confirm button start a new request, whether or not this
			// one succeeded.
			task = null;
			if (success) {
				Intent i = new Intent(CheckoutAddressActivity.this, SummaryWebActivity.class);
				i.putExtra("_html", html);
				i.putExtra("_form", form);
				startActivity(i);
			}
			AppHelper.dismissProgressDialog();
		};

		@Override
		protected void onCancelled() {
			task = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.exit_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Each handled item returns false. Any other item goes to the superclass.
		if (item.getItemId() == R.id.exitMenuItem) {
			AppHelper.killApp(this);
		} else if (item.getItemId() == R.id.showCartItem) {
			AppHelper.showCart(this);
		} else if (item.getItemId() == R.id.showPrivateAreaItem) {
			AppHelper.showPrivateArea(this);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Lets modelToForm pass "" to setText for fields the form never filled.
	 */
	private String valueOrEmpty(String value) {
		return (value == null ? "" : value);
	}
	
	private String sessionOrForm(String sessionInfo, String formInfo) {
		return sessionInfo == null || sessionInfo.length() <= 0 ? formInfo : sessionInfo;
	}
	
	private void sessionToModel() {
		CoopUser user = DataService.getInstance().getCoopUser();
		if (user != null) {
			form.nomeConsegna = sessionOrForm(user.name, form.nomeConsegna);
			form.cognomeConsegna = sessionOrForm(user.surname, form.cognomeConsegna);
			if (DataService.getInstance().getCurrentShop().isDomicilio()) {
				form.tipoPagamento="1";
			}
		}
	}
	
	/**
	 * Fills the widgets from form. It does not touch the payment radio buttons, the lift and
	 * reception boxes or the invoice checkbox.
	 */
	private void modelToForm() {
		String[] province = getResources().getStringArray(R.array.provinces);
		
		// consegna
		buyer_name.setText(valueOrEmpty(form.nomeConsegna));
		buyer_surname.setText(valueOrEmpty(form.cognomeConsegna));
		buyer_city.setText(valueOrEmpty(form.cittaConsegna));
		buyer_address.setText(valueOrEmpty(form.indirizzoConsegna));
		buyer_addnumber.setText(valueOrEmpty(form.civicoConsegna));
		buyer_cap.setText(valueOrEmpty(form.capConsegna));
		buyer_hometel.setText(valueOrEmpty(form.telefonoConsegna));
		buyer_cell.setText(valueOrEmpty(form.cellulareConsegna));
		buyer_officetel.setText(valueOrEmpty(form.telefonoUfficioConsegna));
		buyer_email.setText(valueOrEmpty(form.emailAddebito));
		invoice_codifsc.setText(valueOrEmpty(form.codiceFiscaleAddebito));

		int i = 0;
		// Linear search for the stored province name. With no match, or a null stored name, the
		// spinner stays on its current selection.
		for (String l: province) {
			if (l != null && l.equals(form.provinciaConsegna)) {
				buyer_province.setSelection(i);
				break;
			}
			i++;
		}
		
		// addebito
		invoice_name.setText(valueOrEmpty(form.nomeConsegna));
		// The invoice fields are prefilled from the delivery values, and the invoice e-mail from
		// emailAddebito. Only the province reads the invoice value, provinciaAddebito.
		invoice_surname.setText(valueOrEmpty(form.cognomeConsegna));
		invoice_city.setText(valueOrEmpty(form.cittaConsegna));
		invoice_address.setText(valueOrEmpty(form.indirizzoConsegna));
		invoice_addressnum.setText(valueOrEmpty(form.civicoConsegna));
		invoice_postal_code.setText(valueOrEmpty(form.capConsegna));
		invoice_email.setText(valueOrEmpty(form.emailAddebito));

		i = 0;
		for (String l: province) {
			if (l != null && l.equals(form.provinciaAddebito)) {
				invoice_province.setSelection(i);
				break;
			}
			i++;
		}
	}
	
	/**
	 * Copies the widgets into form. It is called from ConfirmTask after onClick has set the
	 * payment fields, and it overwrites tipoPagamento only for drive shops.
	 */
	private void formToModel() {
		// consegna
		form.nomeConsegna = buyer_name.getText().toString();
		form.cognomeConsegna = buyer_surname.getText().toString();
		form.cittaConsegna = buyer_city.getText().toString();
		form.provinciaConsegna = buyer_province.getSelectedItem().toString();
		form.indirizzoConsegna = buyer_address.getText().toString();
		form.civicoConsegna = buyer_addnumber.getText().toString();
		form.capConsegna = buyer_cap.getText().toString();
		form.telefonoConsegna = buyer_hometel.getText().toString();
		form.cellulareConsegna = buyer_cell.getText().toString();
		form.telefonoUfficioConsegna = buyer_officetel.getText().toString();
		form.emailAddebito = buyer_email.getText().toString();
		// Boolean flags are stored as the strings "true" or "false".
		form.flagFattura = nvoice_invoice.isChecked() + "";
		form.flagAscensore = lift.isChecked() + "";
		form.flagPortineria = reception.isChecked() + "";
		// addebito
		CoopShop ls = DataService.getInstance().getCurrentShop();
		// For drive shops, none of the invoice fields are copied, so form keeps whatever invoice
		// values it held before.
		if (ls.isDrive()) {
			form.tipoPagamento = "1";
		} else {
			form.nomeAddebito = invoice_name.getText().toString();
			form.cognomeAddebito = invoice_surname.getText().toString();
			form.cittaAddebito = invoice_city.getText().toString();
			form.provinciaAddebito = invoice_province.getSelectedItem().toString();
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
	 * Moves focus from one field to another when the keyboard's Next action fires. It replaces any
	 * editor-action listener already on the field.
	 */
	private void addNextListener(final EditText from, final EditText to) {
		from.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (EditorInfo.IME_ACTION_NEXT == actionId) {
					to.requestFocus();
				}
				// Returns true for every action, so the field consumes all editor actions and not
				// only Next.
				return true;
			}
		});
	}

	/**
	 * Asks the server whether the given tax code allows bank transfer, then shows or hides that
	 * radio button.
	 */
	public class CheckBonifico extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			// Starts as false, so a lookup that throws an exception reports false and hides bank
			// transfer.
			Boolean checkBonifico = false;

			DataService ds = DataService.getInstance();

			String cf = params[0];

			try {

				checkBonifico = ds.checkBonifico(getString(R.string.url_checkBonifico), cf);
			}
			catch (Exception e) {

				e.printStackTrace();
			}

			return checkBonifico;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// Shows a progress dialog for the length of the lookup, and onPostExecute dismisses
			// it.
			AppHelper.showProgressDialog(CheckoutAddressActivity.this, "Attendere Prego");
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);

			AppHelper.dismissProgressDialog();

			Log.d("TESTING", "Result chech " + result);

			// A refused code hides bank transfer and, if it was selected, moves the choice to pay
			// on delivery, as the watcher and the invoice listener do.
			if (result == true) {

				// An accepted code shows bank transfer but does not select it.
				invoice_pay_bonifico.setVisibility(View.VISIBLE);
			}
			else {

				invoice_pay_bonifico.setVisibility(View.GONE);

				if (invoice_pay_bonifico.isChecked()) {

					invoice_pay_bonifico.setChecked(false);
					invoice_pay_deliv.setChecked(true);
				}
			}
		}
	}
}
