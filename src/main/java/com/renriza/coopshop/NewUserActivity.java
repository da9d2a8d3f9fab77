/*
 * Renders HTML passed under the "_html" extra in a WebView with JavaScript enabled, and offers a
 * back button along with the shared exit, cart and private-area menu. The page is loaded as UTF-8
 * text/html with a null base URL. A click on any view other than the back button calls submit,
 * which runs the page's __go function. getSubmitScript returns markup that defines such a
 * function, which switches the first form to GET and submits it.
 */
package com.renriza.coopshop;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renriza.coopshop.helpers.AppHelper;

import renriza.coop.R;

public class NewUserActivity extends SherlockFragmentActivity implements View.OnClickListener {
	private WebView wv;
	
	private ImageView back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		setContentView(R.layout.new_user);
		back = (ImageView) findViewById(R.id.title_btn_slide_back);
		back.setOnClickListener(this);
		String html = (String) getIntent().getSerializableExtra("_html");
		Log.i("[DEMO TEST] NEW USER ACT", "html: " + html);
		wv = (WebView) this.findViewById(R.id.new_us_web);
		load(html);
	}
	
	private void load(String html) {
		wv.getSettings().setJavaScriptEnabled(true);
		String id = "utf-8";
		// With a null base URL there is no origin against which relative links and resources in
		// the html could resolve.
		wv.loadDataWithBaseURL(null, html, "text/html", id, null);
	}
	
	private String getSubmitScript() {
		return "<script language='JavaScript' type='text/JavaScript'>\nfunction __go(){document.forms[0].method='get';document.forms[0].submit();}</script>" +
				"<input type='button' style='display:none' value='invia' onclick='__go()'/>";
	}
	
	private void submit() {
		// Calls __go in the current page, so it depends on the loaded html defining that function.
		wv.loadUrl("javascript:__go()");
	}


	@Override
	public void onClick(View v) {
		if(R.id.title_btn_slide_back == v.getId()){
			onBackPressed();	
		} else {		
		submit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mMenuInflater = getSupportMenuInflater();
		mMenuInflater.inflate(R.menu.exit_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for the exit, cart and private-area items, and the superclass result for
		// anything else.
		boolean r = false;
		if (item.getItemId() == R.id.exitMenuItem) {
			AppHelper.killApp(this);
		} else if (item.getItemId() == R.id.showCartItem) {
			AppHelper.showCart(this);
		} else if (item.getItemId() == R.id.showPrivateAreaItem) {
			AppHelper.showPrivateArea(this);
		} else {
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}
}
