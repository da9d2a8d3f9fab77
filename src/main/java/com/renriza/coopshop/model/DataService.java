/*
 * Keeps the app-wide shopping session state and turns each server call into model objects. As the
 * Application subclass it builds one HttpClient and a random _dc value in init and publishes
 * itself through getInstance. Most request methods append query fields to a method URL prefix,
 * fetch it with getData (GET) or the two-argument getData (POST), parse the JSON body, and usually
 * check its "common" ack before the static opt helpers map it. Categories, cart, current shop,
 * user, lists, points and the chosen menu levels are cached in fields for later screens. The
 * shared client's cookies carry the server session, which is why synchCookies copies them to the
 * WebView store and isInSession calls init again when a probe fails.
 */
package com.renriza.coopshop.model;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import renriza.coop.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance returns null until Android has called onCreate on this object, because the static
 * instance field is assigned only there.
 */
public class DataService  extends Application{

    /**
     * One client serves every request, so its cookie store carries the server session from one
     * call to the next; init replaces it, and later requests then go out without the earlier
     * cookies.
     */
    private HttpClient client;
    /**
     * Sent as the _dc query value on most GET requests; it stays fixed until init or setDc
     * replaces it.
     */
    private String dc;
    /**
     * Filled from the "jsessionid" field when getCategories parses an address answer, or through
     * setSessionId.
     */
    private String sessionId;
    private static DataService instance;

    /**
     * Stays null until setCurrentShop finds a shop whose shopVsId matches; isShopSelected tests
     * exactly this field.
     */
    private CoopShop currentShop=null;
    /**
     * Must be set through setShopsList before any method that calls setCurrentShop, or that call
     * throws NullPointerException.
     */
    private CoopShopList shopsList=null;
    private CoopUser user;
    /**
     * Holds the last cart returned by a cart-changing call; showShoppingCart and searchArticles
     * return their cart without storing it here.
     */
    private Cart cart;
    /**
     * Top of the menu tree, replaced by setShopForCoopDrive, getAddress and setGroup; the
     * level-one position indexes into it.
     */
    private List<CoopMenuItem> categories;
    private String street;
    private String zipCode;
    private String city;
    private List<CoopList> lists;
    private List<String> punti;

    /**
     * -1 means no first-level category is selected; otherwise it indexes categories directly,
     * without the leading menu rows that the FromMenu setter and getLevel1Position add or remove.
     */
    private int level1Position=-1;
    /**
     * Index into level1Item.children, or -1 when nothing is selected at level two.
     */
    private int level2Position=-1;
    private CoopMenuItem level1Item ;
    private CoopMenuItem level2Item ;
    /**
     * Created lazily by getDefaultTracker and then reused for every later call.
     */
    private Tracker mTracker;

    /**
     * Synchronized so that two threads asking at the same time cannot each create a tracker; the
     * tracker is configured from the global_tracker XML resource.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    /**
     * Home lists the categories with no leading rows, so the index is used as given. An index
     * outside categories throws IndexOutOfBoundsException before either field changes, and the
     * level-two selection is not reset here.
     */
    public void setLevel1PositionFromHome(int level1Position) {
        level1Item = categories.get(level1Position);
        this.level1Position = level1Position;
    }
    /**
     * Converts a drawer row into a categories index by removing the leading rows: one in every
     * case, and one more on a phone-capable device with a user logged in. Example: row 3 on a
     * phone with a user gives index 1, while row 1 there gives -1 and clears the selection.
     */
    public void setLevel1PositionFromMenu(int level1Position) {
        int pos = level1Position;
        pos--;
        // On telephony devices with a logged-in user the menu has one more leading entry
        TelephonyManager telephonyManager = ((TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        // PHONE_TYPE_NONE is what devices without a telephony radio report, so tablets without a
        // radio skip the extra row.
        if(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            if(null!=user)
                pos--;
        }
        // A row inside the leading part is not a category, so the selection is cleared instead of
        // indexing categories with a negative number.
        if(pos<0)
        {
            level1Item = null;
            this.level1Position = -1;
        }
        else
        {
            this.level1Position = pos;
            level1Item = categories.get(pos);
        }
    }


    /**
     * The level-two index is used as given, with no offset. A negative value, or no first level
     * selected, clears it. When level1Item has no children list the position is still stored but
     * the item is null. An index past the child list throws after level2Position has already been
     * stored.
     */
    public void setLevel2PositionFromMenu(int level2Position) {
        if(level2Position<0 || level1Position<0){
            this.level2Item = null;
            this.level2Position=-1;
            return;
        }
        this.level2Position = level2Position;
        if(level1Item!=null && level1Item.children!=null)
            this.level2Item =  level1Item.children.get(level2Position);
        else
            this.level2Item = null;

    }

    /**
     * Clears both menu levels together so that no level-two item is left pointing into an old
     * level-one item.
     */
    public void cleanLevels()
    {
        level2Position=-1;
        level1Position=-1;
        level2Item=null;
        level1Item=null;
    }

    /**
     * Reverses setLevel1PositionFromMenu by adding back the same leading rows, so a selected row
     * maps back to itself. With nothing selected (-1) it returns 0, or 1 on a phone with a
     * logged-in user. A position set from home comes back as a menu row too.
     */
    public int getLevel1Position() {
        int res = level1Position;
        res++;
        TelephonyManager telephonyManager = ((TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        if(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            if(null!=user)
                res++;
        }
        return res;
    }

    public CoopMenuItem getLevel1Item() {
        return level1Item;
    }

    public int getLevel2Position() {
        return level2Position;
    }

    public CoopMenuItem getLevel2Item() {
        return level2Item;
    }

    /**
     * init runs before instance is published, so any code that reaches getInstance finds the
     * client and _dc already set.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
        init();
    	instance=this;
}

	/**
	 * Builds a fresh client and a new _dc value. Calling it again drops every cookie, but cached
	 * fields such as user, cart and categories keep their values.
	 */
	public void init()
	{
        client = new DefaultHttpClient();
        Random r = new Random( );
        // Mixing the object's hash into the clock seed makes it likely that two instances seeded
        // in the same millisecond still get different numbers.
        r.setSeed(System.currentTimeMillis() + (long)hashCode());
        // Math.abs makes the value non-negative for every long except Long.MIN_VALUE, which stays
        // negative; the result is the decimal text of that number.
        dc =  Long.valueOf(Math.abs(r.nextLong())).toString();
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStreet() {
		return street;
	}
	
	   /**
	    * Clears all three address parts together so a new address search starts empty.
	    */
	   public void clearZipStreetCity() {
			this.street = null;
			this.zipCode = null;
		    this.city = null;

	}

	public void setStreet(String street) {
		this.street = street;
	}
	
    public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	/**
	 * Static access for code without a Context; it returns null before onCreate has run.
	 */
	public static DataService getInstance()
	{
		return instance;
	}

    public boolean isShopSelected()
    {
        return currentShop!=null;
    }

    public CoopUser getCoopUser() {
        return user;
    }

    public void setUser(CoopUser user) {
        this.user = user;
    }

	public String getDc() {
		return dc;
	}


	public void setDc(String dc) {
		this.dc = dc;
	}

    /**
     * Builds one menu node. When hasArticles is false the node must carry a "children" array,
     * since getJSONArray throws JSONException otherwise; each child is built by recursion and
     * linked back through parent. Nodes with articles do not get children assigned here, which
     * setLevel2PositionFromMenu treats as having no level two.
     */
    private static CoopMenuItem getItem(JSONObject jsonObject) throws JSONException {
        CoopMenuItem categoryItem = new CoopMenuItem();
        categoryItem.urlId = optString(jsonObject, "urlId");
        categoryItem.label = optString(jsonObject, "label");
        categoryItem.hasWideIcon = optBoolean(jsonObject, "hasWideIcon");
        categoryItem.hasArticles = optBoolean(jsonObject, "hasArticles");
        if(!categoryItem.hasArticles)
        {
            JSONArray children = jsonObject.getJSONArray("children");
            int n = children.length();
            ArrayList<CoopMenuItem> ch = new ArrayList<CoopMenuItem>();
            for (int i = 0; i < n; i++) {
                CoopMenuItem item = getItem(children.getJSONObject(i));
                item.parent=categoryItem;
                ch.add(item);
            }
            categoryItem.children=ch;
        }
        return categoryItem;
    }

    /**
     * A missing key or a JSON null gives null, the literal text "null" gives "", and any other
     * value comes from getString, which also turns numbers and booleans into text. Example:
     * {"a":"null"} gives "", and {"a":3} gives "3".
     */
    private static String optString(JSONObject jsonObject, String name) throws JSONException {
        String res = null;
        if(!jsonObject.isNull(name))
        {
        	if(jsonObject.getString(name).equals("null"))
        		res=""; 
        	else
        		res = jsonObject.getString(name); 
        }
        return res;

    }


    /**
     * Never returns null: a missing or null key gives an empty array. Each element is cast to
     * String, so a number inside the array throws ClassCastException.
     */
    private static String[] optStringArray(JSONObject jsonObject, String name) throws JSONException {
        ArrayList<String> res = new ArrayList<String>();
        if(!jsonObject.isNull(name))
        {
        	JSONArray infos = jsonObject.getJSONArray(name);
	        if(infos.length()>0)
	        {
	        	for(int i=0;i<infos.length();i++){
	        		String currentInfo = (String)infos.get(i);
	        		res.add(currentInfo);
	        	}
	        }
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * A missing key or a JSON null reads as false; otherwise getBoolean decides, and it throws
     * JSONException for a value it cannot read as a boolean.
     */
    private static boolean optBoolean(JSONObject jsonObject, String name) throws JSONException {
        return !jsonObject.isNull(name)&&jsonObject.getBoolean(name);
    }

    /**
     * A missing key or a JSON null reads as 0, the same default that optInt uses.
     */
    private static double optDouble(JSONObject jsonObject, String name) throws JSONException {
        return jsonObject.isNull(name)? 0 :jsonObject.getDouble(name);
    }

    private static int optInt(JSONObject jsonObject, String name) throws JSONException {
        return jsonObject.isNull(name)?0: jsonObject.getInt(name);
    }

    /**
     * Turns an array of objects into maps whose values are all strings. A missing or null key
     * gives null. The array needs at least one element, every element must hold each key of the
     * first, and any extra keys in later elements are ignored.
     */
    private static ArrayList<HashMap<String,Object>> optHashMapList(JSONObject jsonObject, String name) throws JSONException{
    	ArrayList<HashMap<String, Object>> payLoad; 
    	if(!jsonObject.isNull(name))
    	{
	    	payLoad= new ArrayList<HashMap<String, Object>>();
	    	JSONArray jsonList = jsonObject.getJSONArray(name);
	    	// The keys of the first element are used for every element
	    	JSONObject firstPiece = jsonList.getJSONObject(0);
	    	ArrayList<String> keys = new ArrayList<String>();
	    	for(Iterator iterator = firstPiece.keys(); iterator.hasNext();) {

	    		  String curentkey = (String) iterator.next();
	    		  keys.add(curentkey);
	    	}

	    	for(int i=0;i<jsonList.length();i++)
	    	{
	    		JSONObject currentJsonPiece = jsonList.getJSONObject(i);
	    		HashMap<String, Object> payLoadPiece = new HashMap();
	    		for(int j=0;j<keys.size();j++)
	    		{
	    			String currentKey = keys.get(j);
	    			// getString turns numbers into text, so each map value is a String even though
	    			// the map is typed to Object.
	    			String currentValue = currentJsonPiece.getString(keys.get(j));
	    			payLoadPiece.put(currentKey, currentValue);
	    		}
	    		payLoad.add(payLoadPiece);
	    	}
    	}else
    		payLoad = null;
    	
    	return payLoad;
    }
    
    /**
     * Maps one product object field by field, with the rules of the opt helpers: missing strings
     * become null, missing numbers 0 and missing flags false. Some JSON names differ from the
     * field names, for example priceNoPromo to prezzoNonScontato, promos to prodottoPromo and
     * puntiUtilizzati to puntiNecessari.
     */
    private static CoopProduct getProduct(JSONObject jsonObject) throws JSONException {
        CoopProduct categoryItem = new CoopProduct();
        categoryItem.puntiSoci = optString(jsonObject, "puntiSoci");
        categoryItem.promotion = optString(jsonObject, "promotion");
        categoryItem.confezione= optString(jsonObject, "confezione");
        categoryItem.value2= optString(jsonObject, "value2");
        categoryItem.mondoCoop= optString(jsonObject, "mondoCoop");
        categoryItem.prodottoCoop= optBoolean(jsonObject, "prodottoCoop");
        categoryItem.prezzoNonScontato= optString(jsonObject, "priceNoPromo");
        categoryItem.prezzoNonScontatoFormatted= optString(jsonObject, "priceNoPromoFormatted");
        categoryItem.prodottoPromo= optString(jsonObject, "promos");
        categoryItem.puntiNecessari= optInt(jsonObject, "puntiUtilizzati");
        categoryItem.htmlPromo= optString(jsonObject, "htmlPromo");
        // "info" is read as an array of strings; getCart reads it again into the separate info
        // field for cart lines.
        categoryItem.stringPromo= optStringArray(jsonObject, "info");
        categoryItem.stringPromoColor= optString(jsonObject, "infoColor");
        categoryItem.name= optString(jsonObject, "name");
        categoryItem.value= optString(jsonObject, "value");
        categoryItem.variableWeight= optString(jsonObject, "variableWeight");
        categoryItem.nameFormatted= optString(jsonObject, "nameFormatted");
        categoryItem.maxItems= optString(jsonObject, "maxItems");
        categoryItem.member= optString(jsonObject, "member");
        categoryItem.pezzature= optString(jsonObject, "pezzature");
        categoryItem.priceKg= optString(jsonObject, "priceKg");
        categoryItem.priceFormatted= optString(jsonObject, "priceFormatted");
        categoryItem.prezzoAlFormatted= optString(jsonObject, "prezzoAlFormatted");
        categoryItem.weightUnit= optString(jsonObject, "weightUnit");
        categoryItem.promotionImage= optString(jsonObject, "promotionImage");
        categoryItem.memberPoints= optString(jsonObject, "memberPoints");
        categoryItem.image= optString(jsonObject, "image");
        categoryItem.code= optString(jsonObject, "code");
        categoryItem.disponible= optBoolean(jsonObject, "disponible");
        // Null when the product has no "pezzatureList"; otherwise one map per size entry, keyed by
        // the names in the first entry.
        categoryItem.pezzatureList= optHashMapList(jsonObject, "pezzatureList");
        categoryItem.hasPezzature= optBoolean(jsonObject, "hasPezzature");
        categoryItem.nonVendibileGiorniSettimana= optString(jsonObject, "nonVendibileGiorniSettimana");
        categoryItem.replaceable= optString(jsonObject, "replaceable");
        categoryItem.price= optDouble(jsonObject, "price");
        categoryItem.anabel= optString(jsonObject, "anabel");
        categoryItem.nonConsegnaFasceSpeciali= optString(jsonObject, "nonConsegnaFasceSpeciali");
        categoryItem.pesoSgocciolato= optString(jsonObject, "pesoSgocciolato");
        categoryItem.puntiSociImage= optString(jsonObject, "puntiSociImage");
        categoryItem.esclusioneConsegna= optString(jsonObject, "esclusioneConsegna");
        categoryItem.priceDiscount= optString(jsonObject, "priceDiscount");
        
        return categoryItem;
    }


    /**
     * Appends the shop and paging fields to methodName, which must already contain the '?' of its
     * query so the leading '&' joins correctly. The top-level "children" array is parsed into menu
     * trees, and this answer is not checked for an ack.
     */
    private List<CoopMenuItem> setShopForCoopDrive(String methodName, String vsId, String node, String page, String start,String limit) throws Exception {
        StringBuilder str = new StringBuilder();
        str.append(methodName);
        str.append("&vsId=").append(vsId);
        str.append("&_dc=").append(dc);
        str.append("&node=").append(node);
        str.append("&page=").append(page);
        str.append("&start=").append(start);
        str.append("&limit=").append(limit);
        String data = getData(str.toString());
        JSONObject jsonObject = new JSONObject(data);
        // The cast throws ClassCastException when "children" is not an array, and get throws
        // JSONException when the key is missing.
        JSONArray children = (JSONArray) jsonObject.get("children");
        int n = children.length();
        ArrayList<CoopMenuItem> categories = new ArrayList<CoopMenuItem>();
        for (int i = 0; i < n; i++) {
            categories.add(getItem(children.getJSONObject(i)));
        }

        return categories;

    }

    /**
     * Loads the whole tree from node root with limit 99999, caches it, then selects the shop.
     * categories is already replaced before setCurrentShop runs, so a missing shopsList throws
     * after the new tree is stored.
     */
    public List<CoopMenuItem> setShopForCoopDrive(String methodName, String shop_id) throws Exception {
        categories =setShopForCoopDrive(methodName, shop_id,"root","1","0","99999");
        setCurrentShop(shop_id);
        return categories;
    }


    /**
     * Reads the nested "common" object and throws CoopResponseException with ack, code and text
     * unless ack is exactly "OK"; a lowercase "ok" also fails. A missing "common" throws
     * JSONException instead.
     */
    private void checkResponse(JSONObject jsonObject) throws JSONException,CoopResponseException
    {
        jsonObject = jsonObject.getJSONObject("common");
        CommonResponse c = new CommonResponse();
        c.ack = optString(jsonObject, "ack");
        c.faultCode = optString(jsonObject, "faultCode");
        c.faultString = optString(jsonObject, "faultString");
        if(!"OK".equals(c.ack))
            throw new CoopResponseException(c);
    }
    /**
     * Reads the same "common" block as checkResponse, but a non-OK ack is only logged and the
     * caller carries on.
     */
    private void checkResponsePromo(JSONObject jsonObject) throws JSONException,CoopResponseException
    {
        jsonObject = jsonObject.getJSONObject("common");
        CommonResponse c = new CommonResponse();
        c.ack = optString(jsonObject, "ack");
        c.faultCode = optString(jsonObject, "faultCode");
        c.faultString = optString(jsonObject, "faultString");
        if(!"OK".equals(c.ack))
            Log.d("TESTING", "Exception check resp");
    }
    /**
     * For answers that keep ack, faultCode and faultString at the top level rather than inside
     * "common".
     */
    private void checkResponse2(JSONObject jsonObject) throws JSONException,CoopResponseException
    {
        CommonResponse c = new CommonResponse();
        c.ack = optString(jsonObject, "ack");
        c.faultCode = optString(jsonObject, "faultCode");
        c.faultString = optString(jsonObject, "faultString");
        if(!"OK".equals(c.ack))
            throw new CoopResponseException(c);
    }

    
    
    /**
     * Accepts either layout by moving into "common" when it exists and otherwise reading ack at
     * the top. It returns false instead of throwing, which lets showShoppingCart return null.
     */
    private boolean isOkResponse(JSONObject jsonObject) throws JSONException
    {
    	if(jsonObject.has("common"))
    		jsonObject = jsonObject.getJSONObject("common");
    	String ack = optString(jsonObject, "ack"); 
        return "OK".equals(ack);
    }
    
    /**
     * Reads the top-level fields without throwing, so login can look at faultCode before it picks
     * which exception to raise.
     */
    private CommonResponse getCheckResponse(JSONObject jsonObject) throws JSONException,CoopResponseException
    {
        CommonResponse c = new CommonResponse();
        c.ack = optString(jsonObject, "ack");
        c.faultCode = optString(jsonObject, "faultCode");
        c.faultString = optString(jsonObject, "faultString");
        return c;
    }

    /**
     * Numeric cart fields default to 0 when missing. A missing "products" array, "common" block or
     * common.faultString throws JSONException. Each cart line is a full product plus the line
     * fields read below.
     */
    private Cart getCart(JSONObject jsonObject) throws Exception {
    	Cart cart = new Cart();
        cart.count = optInt(jsonObject, "count");
        cart.total = optDouble(jsonObject, "total");
        cart.subTotal =  optDouble(jsonObject, "subTotal");
        cart.subTotalForIncrease = optDouble(jsonObject, "subTotalForIncrease");
        cart.deliveryCostWithoutBand = optDouble(jsonObject, "deliveryCostWithoutBand");
        cart.minOrderImport = optDouble(jsonObject, "minOrderImport");
        cart.maxOrderImport = optDouble(jsonObject, "maxOrderImport");

        JSONArray arr = jsonObject.getJSONArray("products");
        if (arr != null) {
            int n = arr.length();
            List<CoopProduct> products = new ArrayList<CoopProduct>();
            for (int i = 0; i < n; i++) {
            	JSONObject item = arr.getJSONObject(i);
                CoopProduct product = getProduct(item);
                product.quantity =  optInt(item, "quantity");
                product.position = optInt(item, "position");
                product.pricePerQuantity = optDouble(item, "pricePerQuantity");
                product.pricePerQuantityFormatted = optString(item, "pricePerQuantityFormatted");
                product.hasPromo = optBoolean(item, "hasPromo");
                product.hasPuntiUtilizzati = optBoolean(item, "hasPuntiUtilizzati");
                // Cart lines read "info" a second time into info, next to the stringPromo copy
                // that getProduct filled.
                product.info = optStringArray(item, "info");
                products.add(product);
            }
            cart.products = products;
        }
        CommonResponse c = new CommonResponse();
        JSONObject common = jsonObject.getJSONObject("common");
        // getString returns the text "null" for a JSON null, so that literal means no fault. Any
        // other text, the empty string included, is attached to the cart as a warning. Only
        // faultString is filled in this CommonResponse.
        c.faultString = common.getString("faultString");
        if(c.faultString!=null && !c.faultString.equals("null"))
        	cart.commonResponse = c;
        else
        	cart.commonResponse  = null;

        return cart;
    }
    
    
    /**
     * Maps the user object field by field; missing fields stay null. The key conumeVsDesc is read
     * exactly as spelled here.
     */
    public CoopUser getUser(JSONObject jsonObject) throws Exception {
    	CoopUser user = new CoopUser();
    	
    	user.name = optString(jsonObject, "name");
    	user.surname = optString(jsonObject, "surname");
    	user.comuneVsId = optString(jsonObject, "comuneVsId");
    	user.indirizzoServito = optString(jsonObject, "indirizzoServito");
    	user.cap = optString(jsonObject, "cap");
    	user.indirizzo = optString(jsonObject, "indirizzo");
    	user.comune = optString(jsonObject, "comune");
    	user.provincia = optString(jsonObject, "provincia");
    	user.provinciaSigla = optString(jsonObject, "provinciaSigla");
    	user.numeroCivico = optString(jsonObject, "numeroCivico");
    	user.viaDesc = optString(jsonObject, "viaDesc");
    	user.conumeVsDesc = optString(jsonObject, "conumeVsDesc");
    	user.group = optString(jsonObject, "group");
    	user.groupName = optString(jsonObject, "groupName");
    	user.groupVsId = optString(jsonObject, "groupVsId");

    	return user;
    }
    
    /**
     * Flags default to false when missing, so a shop without "disabled" counts as enabled.
     */
    public CoopShop getShop(JSONObject jsonObject) throws Exception {
    	CoopShop shop = new CoopShop();
    	
    	shop.paymentAtDeliveryEnabled = optBoolean(jsonObject, "paymentAtDeliveryEnabled");
    	shop.paymentOnlineEnabled = optBoolean(jsonObject, "paymentOnlineEnabled");
    	shop.isCoopDrive = optBoolean(jsonObject, "isCoopDrive");
    	shop.disabled = optBoolean(jsonObject, "disabled");
    	shop.shopVsId = optString(jsonObject, "shopVsId");
    	shop.shopName = optString(jsonObject, "shopName");
    	shop.storeImage = optString(jsonObject, "storeImage");
    	return shop;
    }

    
    /**
     * Reads the cart with one page of up to 999999 lines. A non-OK ack returns null instead of
     * throwing, and the parsed cart does not replace the cached cart field.
     */
    public Cart showShoppingCart(String methodName) throws Exception {
        StringBuilder str = new StringBuilder();
        str.append(methodName);
        str.append("&_dc=").append(dc);
        str.append("&page=1");
        str.append("&start=0");
        str.append("&rpp=999999");
        String data = getData(str.toString());

        JSONObject jsonObject = new JSONObject(data);
            if (!isOkResponse(jsonObject)) {
                return null;
            } else {
                return getCart(jsonObject);
            }
    }

    /**
     * Works in two steps. It first posts the credentials to the ticket method, and on OK it
     * appends the returned ticket to methodAuthName and fetches the user. Fault code "905" becomes
     * AUTH_ERROR so callers can tell that case apart from other faults. The user is returned but
     * not stored; setUser does that.
     */
    public CoopUser login(String methodTicketName, String methodAuthName, String login, String password) throws Exception {
        // The "service" form value comes from a string resource, so it can change without touching
        // this code.
        String data = getData(methodTicketName, new String[][]{{"username", login}, {"password", password}, {"service", getString(R.string.url_ticketServiceParam)}});

        JSONObject jsonObject = new JSONObject(data);
        CommonResponse c = getCheckResponse(jsonObject);
        if ("OK".equals(c.ack)) {
            String ticket = optString(jsonObject, "ticket");
            // The ticket is appended unencoded, so methodAuthName must end exactly where the
            // ticket value belongs.
            data = getData(methodAuthName + ticket);
            jsonObject = new JSONObject(data);
            checkResponse(jsonObject);
            JSONObject user = (JSONObject) jsonObject.get("user");
            return getUser(user);
        } else if ("905".equals(c.faultCode)) {
            throw new CoopResponseException(c, CoopResponseException.AUTH_ERROR);
        } else {
            throw new CoopResponseException(c);
        }
    }

    /**
     * A non-OK ack throws before any parsing. The result is null when there is no "shops" key and
     * an empty list for an empty array, so callers must handle both.
     */
    public List<CoopShop> getShops(String getShopsMethodName) throws Exception {
        // The method name is the full request URL; nothing is appended, not even _dc.
        String data = getShopsMethodName;
        data = getData(data);

        JSONObject jsonObject = new JSONObject(data);
        checkResponse(jsonObject);

        List<CoopShop> shops = null;

        if (jsonObject.has("shops")) {
            JSONArray arr = (JSONArray) jsonObject.get("shops");
            if (arr != null) {
                int n = arr.length();
                shops= new ArrayList<CoopShop>();
                for (int i = 0; i < n; i++) {
                    CoopShop shop = getShop(((JSONObject) arr.get(i)));
                    shops.add(shop);
                }
            }
        }
        return shops;
    }

    /**
     * Maps value to code, text to description and selected to a flag that defaults to false,
     * keeping the array order.
     */
    private List<CodDescrItem> getItems(JSONArray arr) throws JSONException {
        ArrayList<CodDescrItem> items = new ArrayList<CodDescrItem>();
        int n = arr.length();
        for (int i = 0; i < n; i++) {
            JSONObject obj = arr.getJSONObject(i);
            CodDescrItem item = new CodDescrItem();
            item.code = optString(obj, "value");
            item.description =  optString(obj, "text");
            item.selected =  optBoolean(obj, "selected");
            items.add(item);
        }

        return items;
    }


    /**
     * Same null-versus-empty rule as getShops: null without a "list" key, and an empty list for an
     * empty array.
     */
    public List<CodDescrItem> getCap(String methodCapName) throws Exception {
        String data = methodCapName;
        data = getData(data);

        JSONObject jsonObject = new JSONObject(data);
        checkResponse(jsonObject);

        List<CodDescrItem> list=null;

        if (jsonObject.has("list")) {
            JSONArray arr = (JSONArray) jsonObject.get("list");
            if (arr != null) {
                list = getItems(arr);

            }
        }
        return list;
    }

    /**
     * The prefix must end with '?' or '&', because the paging part is appended with no separator.
     * The answer is a bare JSON array with no common block, so no ack is checked. zipCode must be
     * non-null because URLEncoder throws on null.
     */
    public List<CodDescrItem> getTown(String methodTownName, String zipCode) throws Exception {
        StringBuilder str = new StringBuilder(methodTownName);
        str.append("page=1&start=0&limit=99999");
        str.append("&_dc=").append(dc);
        str.append("&zipCode=");
        str.append(encode(zipCode));
        String data = str.toString();
        data = getData(data);
        JSONArray arr = new JSONArray(data);
        return getItems(arr);
    }


    /**
     * Same prefix rule as getTown. zipCode, town and street are URL-encoded and must be non-null.
     * The %7B and %7D pairs are the percent-encoded braces around each form field name.
     */
    public List<AddressItem> findAddress(String methodFindAddressName, String zipCode, String town, String street) throws Exception {
        StringBuilder str = new StringBuilder(methodFindAddressName);
        str.append("page=1&start=0&limit=99999");
        str.append("&").append("_dc").append('=').append(dc);
        str.append("&").append("%7BactionForm.zipCode%7D").append("=").append(encode(zipCode));
        str.append("&").append("%7BactionForm.town%7D").append('=').append(encode(town));
        str.append("&").append("%7BactionForm.street%7D").append('=').append(encode(street));
        // The order clause is sent already percent-encoded, with %20 standing for each space.
        str.append("&").append("%7BactionForm.orderBy%7D").append('=').append("ORDER%20BY%20ST_NOME_VIA");
        if(street!=null && street.length()>0) {
            // The filter JSON is built as text and then encoded as a whole, so the server receives
            // it as one query value. It is sent only when a street was typed.
            String filter = encode("[{\"property\":\"text\",\"value\":\"" + street + "\"}]");
            str.append("&").append("filter").append('=').append(filter);
        }
        String data = str.toString();
        data = getData(data);

        JSONObject jsonObject = new JSONObject(data);
        // This answer reports problems through a top-level "error" text instead of an ack; a
        // non-empty error becomes an exception with ack "ERR" and faultCode "1".
        String error =optString(jsonObject, "error");
        if(error!=null && error.length()>0) {
            CommonResponse response =new CommonResponse();
            response.ack = "ERR";
            response.faultCode = "1";
            response.faultString = error;
            throw new CoopResponseException(response);
        }

        List<AddressItem> list=null;

        // A missing "items" key gives null, while an empty array gives an empty list.
        if (jsonObject.has("items")) {
            list = new ArrayList<AddressItem>();
            JSONArray arr = jsonObject.getJSONArray("items");
            if (arr != null) {
                int n = arr.length();
                for (int i = 0; i < n; i++) {
                    AddressItem address = new AddressItem();
                    JSONObject obj = arr.getJSONObject(i);
                    address.id = optString(obj, "id");
                    address.prefix = optString(obj, "prefix");
                    address.desc = optString(obj, "desc");
                    address.shop = optString(obj, "shop");
                    list.add(address);
                }
            }
        }
        return list;
    }

    /**
     * Besides parsing the menu tree, this stores the answer's "jsessionid" in sessionId; a missing
     * jsessionid throws JSONException before any category is parsed.
     */
    private List<CoopMenuItem> getCategories(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        JSONArray children = (JSONArray) jsonObject.get("children");
        sessionId = jsonObject.getString("jsessionid");

        int n = children.length();
        ArrayList<CoopMenuItem> categories = new ArrayList<CoopMenuItem>();
        for (int i = 0; i < n; i++) {
            categories.add(getItem(children.getJSONObject(i)));
        }
        return categories;
    }

    /**
     * zipCode, town and street are URL-encoded and must be non-null. Replaces the cached
     * categories, then selects the shop from shopsList.
     */
    public List<CoopMenuItem> getAddress(String methodAddressName, String shop_id, String zipCode, String town, String street) throws Exception {

        // methodAddressName must already contain its '?' because every field is joined with '&'.
        // The vsId sent in the query is the fixed value here and does not depend on shop_id, which
        // only selects currentShop locally.
        StringBuilder str = new StringBuilder();
        str.append(methodAddressName);
        str.append("&").append("%7BactionForm.zipCode%7D").append("=").append(encode(zipCode));
        str.append("&").append("%7BactionForm.town%7D").append('=').append(encode(town));
        str.append("&").append("%7BactionForm.street%7D").append('=').append(encode(street));
        str.append("&").append("%7BactionForm.submitFlag%7D").append("=").append("true");
        str.append("&vsId=301").append("&_dc=").append(dc);
        str.append("&node=root").append("&page=1").append("&start=0");
        str.append("&limit=99999");
        String data = str.toString();
        data = getData(data);

        // categories is replaced before setCurrentShop, so if shopsList is unset the new tree
        // stays cached even though the method throws.
        categories =getCategories(data);
        setCurrentShop(shop_id);


            return categories;
    }


    /**
     * "UTF8" is a Java alias of UTF-8. Spaces become '+', reserved characters become %XX, and null
     * input throws NullPointerException.
     */
    private String encode(String str) throws Exception {
        return URLEncoder.encode(str, "UTF8");
    }

    /**
     * Sends the product's own fields back as form fields in the query. nameFormatted, image,
     * promotion, member, variableWeight, memberPoints, weightUnit, pezzature and prodottoPromo
     * must be non-null, since encode and equals throw on null. Other fields go in raw, so a null
     * one is sent as the text "null".
     */
    public Cart addToShoppingCart(String addToCartMethodName, int qty, CoopProduct product) throws Exception {
        StringBuilder str = new StringBuilder();
        str.append(addToCartMethodName);
        str.append("&_dc=").append(dc);
        str.append("&").append("%7BactionForm.quantity%7D").append("=").append(qty);

        str.append("&page=page");
       
        str.append("&jpfScopeID=listaProdotti");
        str.append("&ANCHOR=").append(product.code);
        str.append("&").append("%7BactionForm.articleCodeThatSubstitute%7D").append("=undefined");        
        str.append("&").append("%7BactionForm.article%7D").append("=").append(product.code);
        str.append("&").append("%7BactionForm.name%7D").append("=").append(encode(product.nameFormatted));
        str.append("&").append("%7BactionForm.image%7D").append("=").append(encode(product.image));
        str.append("&").append("%7BactionForm.price%7D").append("=").append(product.price);
        str.append("&").append("%7BactionForm.promotion%7D").append("=").append(encode(product.promotion));
        str.append("&").append("%7BactionForm.value%7D").append("=").append(product.value);
        str.append("&").append("%7BactionForm.value2%7D").append("=").append(product.value2);
        str.append("&").append("%7BactionForm.member%7D").append("=").append(encode(product.member));
        str.append("&").append("%7BactionForm.replaceble%7D").append("=undefined");
        str.append("&").append("%7BactionForm.variableWeight%7D").append("=").append(encode(product.variableWeight));
        str.append("&").append("%7BactionForm.memberPoint%7D").append("=").append(encode(product.memberPoints));
        str.append("&").append("%7BactionForm.attribute%7D").append("=undefined");
        str.append("&").append("%7BactionForm.weightUnit%7D").append("=").append(encode(product.weightUnit));
        str.append("&").append("%7BactionForm.maxItem%7D").append("=").append(product.maxItems);
        str.append("&").append("%7BactionForm.esclusioneConsegna%7D").append("=").append(product.esclusioneConsegna);
        str.append("&").append("%7BactionForm.pezzature%7D").append("=").append(encode(product.pezzature));
        str.append("&").append("%7BactionForm.priceKg%7D").append("=").append(product.priceKg);


        str.append("&").append("%7BactionForm.nonConsegnaFasceSpeciali%7D").append("=").append(product.nonConsegnaFasceSpeciali);
        str.append("&").append("%7BactionForm.punti%7D").append("=").append(product.puntiUtilizzati);

        // The promo fields are sent only when the promos text is non-empty. The one-argument
        // URLEncoder.encode uses the platform default charset rather than the explicit UTF8 of
        // encode.
        if(!product.prodottoPromo.equals("")) {
            str.append("&").append("%7BactionForm.priceNoPromo%7D").append("=").append(product.prezzoNonScontato);
            str.append("&").append("%7BactionForm.promos%7D").append("=").append(URLEncoder.encode(product.prodottoPromo));
            str.append("&").append("%7BactionForm.puntiUtilizzati%7D").append("=").append(product.puntiUtilizzati);
        }
        str.append("&start=0&rpp=10");
        // For goods sold by size, the weight select value is the part of pezzature before the
        // first dot; for example "500.0" gives "500".
        if (product.hasPezzature) {
            str.append("&wlw-select_key%3A%7BactionForm.weight%7DOldValue=true");
            str.append("&wlw-select_key%3A%7BactionForm.weight%7D=").append(product.pezzature.split("\\.")[0]);
        }


        String data = getData(str.toString());

        JSONObject jsonObject = new JSONObject(data);
        // The ack is checked before the cart is parsed, so a refused add keeps the previously
        // cached cart.
        checkResponse(jsonObject);

            cart = getCart(jsonObject);
            return cart;
    }


    /**
     * Needs a cart already cached, since cart.products is read first. When that cart has no
     * product list, no request is sent and the same cart is returned. position is the server-side
     * line position from the cart, sent as articlePosition.
     */
    public Cart delToShoppingCart(String delToCartMethodName, int position) throws Exception {
        List<CoopProduct> prs=cart.products;
        if (prs != null) {
            String str = delToCartMethodName +
                    "&articlePosition=" + position;
            String data = getData(str);
            JSONObject jsonObject = new JSONObject(data);
            checkResponse(jsonObject);

                cart = getCart(jsonObject);
        }
        return cart;
    }

    /**
     * On OK the answer carries the now-empty cart, which replaces the cached one.
     */
    public Cart deleteShoppingCart(String deleteShoppingCartMethodName) throws Exception {
        StringBuilder str = new StringBuilder();
        str.append(deleteShoppingCartMethodName);
        str.append("&_dc=").append(dc);
        String data = getData(str.toString());
        JSONObject jsonObject = new JSONObject(data);
        checkResponse(jsonObject);

            cart = getCart(jsonObject);
            return cart;
    }

    /**
     * Returns null without a "products" key and an empty list for an empty array; every element is
     * parsed by getProduct.
     */
    public List<CoopProduct> getProducts(JSONObject jsonObject) throws JSONException {
        List<CoopProduct> products = null;
        if (jsonObject.has("products")) {
            JSONArray children = (JSONArray) jsonObject.get("products");
            if (children != null) {
                int n = children.length();
                products = new ArrayList<CoopProduct>();
                for (int i = 0; i < n; i++) {

                    products.add(getProduct(children.getJSONObject(i)));
                }
            }
        }
        return products;
    }

    /**
     * Uses one page from start 0 with limit 9999 and the fixed category filter shown.
     */
    public List<CoopProduct> viewChildrenSearch(String viewChildrenMethodName, String pid, String selectedProducts) throws Exception {
        return viewChildrenSearch(viewChildrenMethodName, pid, selectedProducts, "1", "0", "9999", "[{\"property\":\"category_id\",\"value\":\"ext-record-56\"}]");
    }

    /**
     * selectedProducts is appended raw, so the caller must URL-encode it. The filter, by contrast,
     * is encoded here, and it is left out when null or empty.
     */
    public List<CoopProduct> viewChildrenSearch(String viewChildrenSearchMethodName, String pid, String selectedProducts, String page, String start, String limit, String filter) throws Exception {
        StringBuilder str = new StringBuilder();
        str.append(viewChildrenSearchMethodName);
        str.append("&_dc=").append(dc);
        str.append("&").append("%7BactionForm.description%7D").append("=").append(selectedProducts);
        str.append("&").append("%7BactionForm.brand%7D").append("=");
        str.append("&").append("%7BactionForm.type%7D").append("=1");
        str.append("&").append("%7BactionForm.mondo%7D").append("=");
        str.append("&page=").append(page);
        str.append("&start=").append(start);
        str.append("&limit=").append(limit);
        if (filter != null && filter.length() > 0) {
            str.append("&filter=").append(URLEncoder.encode(filter, "UTF8"));
        }
        String data = str.toString();
        
        
        
        data = getData(data);
        JSONObject jsonObject = new JSONObject(data);
        checkResponse(jsonObject);
        return getProducts(jsonObject);
    }

    /**
     * Returns null when the answer has no "products" key; otherwise the first product, so a
     * present array must not be empty.
     */
    public CoopProduct searchByTag(String searchByTagMethodName, String tagId) throws Exception {
        String data = "http://www.shop.example/virtualShop/pageflow/prodotti/searchByTag.do?json=true&jpfScopeID=listaProdotti&tag_id=33333";
        data = getData(data);
        JSONObject jsonObject = new JSONObject(data);
        checkResponse(jsonObject);
        List<CoopProduct> products = getProducts(jsonObject);
        return products==null?null:products.get(0);
    }

    /**
     * pid and selectedLevel are appended raw, and the answer is checked for an OK ack before the
     * products are parsed.
     */
    public List<CoopProduct> viewChildren(String viewChildrenMethodName, String pid, String selectedLevel, String page, String start, String limit, String filter) throws Exception {
        StringBuilder str = new StringBuilder();
        str.append(viewChildrenMethodName);
        str.append("&_dc=").append(dc);
        str.append("&").append("pid").append("=").append(pid);
        str.append("&").append("SELECTED_LEVEL_ID").append("=").append(selectedLevel);
        str.append("&page=").append(page);
        str.append("&start=").append(start);
        str.append("&limit=").append(limit);
        if (filter != null && filter.length() > 0) {
            str.append("&filter=").append(URLEncoder.encode(filter, "UTF8"));
        }
        String data = str.toString();
        data = getData(data);
       
        
        JSONObject jsonObject = new JSONObject(data);
        checkResponse(jsonObject);
        return getProducts(jsonObject);
    }


    /**
     * Uses the same page, start, limit and filter defaults as the short viewChildrenSearch.
     */
    public List<CoopProduct> viewChildren(String viewChildrenMethodName, String pid, String selectedLevel) throws Exception {
        return viewChildren(viewChildrenMethodName, pid, selectedLevel, "1", "0", "9999", "[{\"property\":\"category_id\",\"value\":\"ext-record-56\"}]");
    }

    /**
     * Runs a GET on the shared client and returns the body with its lines joined and no line
     * breaks, which JSON parsing accepts. Any status other than 200 throws "server error" after
     * the body has been read, so callers get no content in that case.
     */
    private String getData(String url) throws Exception {
        // Only the part before the query is logged, the query may carry tickets or personal data
        int queryStart = url.indexOf('?');
        Log.i("[ANOKI TEST]","DATASERVICE " + (queryStart >= 0 ? url.substring(0, queryStart) : url));
        StringBuilder builder = new StringBuilder();
        HttpGet httpGet = new HttpGet(url);
        InputStream content = null;
        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    // readLine strips line breaks, so any newline inside a text value is lost
                    // rather than kept.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
            } else {
                // The error body is read to the end so the entity is consumed before the next
                // request on the same client.
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
                throw new Exception("server error");
            }
        } finally {
            if (content != null) {
                try {
                    content.close();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    /**
     * Posts values as a UTF-8 form, where each inner array is a name and value pair and only its
     * first two entries are read. The answer is returned as joined lines, like the GET version,
     * and a non-200 status throws "server error".
     */
    private String getData(String urlString, String[][] values) throws Exception {
        StringBuilder builder = new StringBuilder();
        HttpPost httpPost = new HttpPost(urlString);
        
        httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD"), "UTF-8", false));

        InputStream content = null;
        try {
        	httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
            ArrayList<BasicNameValuePair> l = new ArrayList<BasicNameValuePair>();
            for (int i = 0; i < values.length; i++) {
                String[] v = values[i];
                l.add(new BasicNameValuePair(v[0], v[1]));
            }

            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(l, "utf-8");
            
            
            httpPost.setEntity(urlEncodedFormEntity);
            HttpResponse response = client.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);

                }
                
            } else {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
                throw new Exception("server error");
            }

        } finally {
            if (content != null) {
                try {
                    content.close();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

	/**
	 * Returns the page text as fetched, with no JSON parsing or ack check.
	 */
	public String getPageNewUser(String newUserUrl) throws Exception {
		return getWebPage(newUserUrl);
	}
	
	/**
	 * Sends a POST with no body through the shared client, so session cookies go with it; the
	 * result is read and errors are handled the same way as in getData.
	 */
	private String getWebPage(String urlString) throws Exception {
        StringBuilder builder = new StringBuilder();
        HttpPost httpPost = new HttpPost(urlString);
        InputStream content = null;
        try {
            HttpResponse response = client.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
		            HttpEntity entity = response.getEntity();
	                content = entity.getContent();
	                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	                String line;
	                while ((line = reader.readLine()) != null) {
	                    builder.append(line);
	
	                }
            }
            else {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);

                    }
                }
                throw new Exception("server error");
            }
        } finally {
            if (content != null) {
                try {
                    content.close();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        }
        return builder.toString();

	}
	
    
    /**
     * Builds an object outside Android, so onCreate and init do not run and its client stays null.
     */
    public static void main(String[] args) throws Exception {

        DataService r = new DataService();
        r.setDc("1360486455859");
    }


    /**
     * Formats the three CommonResponse fields into a single line of text.
     */
    private static String debug(CommonResponse common) {
        return "{ack=" + common.ack + ", faultCode=" + common.faultCode + ", faultString=" + common.faultString + "}";
    }


    public List<CoopMenuItem> getCategories() {
        return categories;
    }


    public Cart getCart() {
        return cart;
    }

	/**
	 * Returns the "contract" text, or null when it is missing or JSON null. The cast throws
	 * ClassCastException when the contract is not a string.
	 */
	public String checkout(String checkoutUrl) throws Exception {
        String str=checkoutUrl + "&_dc=" + dc;
        String data;
            data = getData(str);
        JSONObject jsonObject = new JSONObject(data);
        checkResponse(jsonObject);
        return jsonObject.has("contract") && !jsonObject.isNull("contract")?(String)jsonObject.get("contract"):null;
	}

	/**
	 * Sends only the line position along with paging for one page of 10 lines; on OK the cached
	 * cart is replaced by the answer.
	 */
	public Cart modifyQuantity(String modifyQuantityMethodUrl, int position) throws Exception {
        StringBuilder str = new StringBuilder(modifyQuantityMethodUrl);
        str.append("&_dc=").append(dc);
        
        	str.append('&').append(encode("articlePosition")).append('=').append(position);

        str.append("&page=1");
        str.append("&start=0");
        str.append("&rpp=10");
        String data = str.toString();
        data = getData(data);

        JSONObject jsonObject = new JSONObject(data);
        checkResponse(jsonObject);
            cart = getCart(jsonObject);
            return cart;
	}

	/**
	 * The search response is parsed as a Cart, so it must carry "products" and
	 * "common.faultString". The cached cart is not changed, and query is URL-encoded here.
	 */
	public Cart searchArticles(String searchUrl, String query) throws Exception {
        StringBuilder str = new StringBuilder(searchUrl);
        str.append("&_dc=").append(dc);
        str.append("&").append("%7BactionForm.description%7D=").append(encode(query));
        str.append("&").append("%7BactionForm.brand%7D=");
        str.append("&").append("%7BactionForm.type%7D=").append("1");
        str.append("&").append("%7BactionForm.mondo%7D=");
        str.append("&page=1");
        str.append("&start=0");
        str.append("&limit=20");
        // This filter is already percent-encoded in the source, unlike viewChildren, which encodes
        // its filter at run time.
        str.append("&filter=%5B%7B%22property%22%3A%22category_id%22%2C%22value%22%3A%22ext-record-65%22%7D%5D");

        String data = str.toString();
        data = getData(data);
       
        
        JSONObject jsonObject = new JSONObject(data);
        checkResponse(jsonObject);
        return getCart(jsonObject);
	}

	/**
	 * Needs currentShop to be set for its shopVsId. The answer is returned as raw text, with no
	 * parsing or ack check.
	 */
	public String goToDeliveryBandFromContract(String url) throws Exception {
		  StringBuilder str = new StringBuilder(url);
		   str.append("&mini=NO");
		   str.append("&interactive=YES");
		   str.append("&vsId=").append(currentShop.shopVsId);
		   // encode turns the braces into %7B and %7D at run time, giving the same form that other
		   // methods write out by hand.
		   str.append('&').append(encode("{actionForm.accettazione}")).append("=YES");
		   str.append("&_dc=").append(dc);
		   return getData(str.toString());

	}

	
    /**
     * Never returns null: without a "checkoutForm" key the form comes back with its fields unset.
     * Every field is read as text through optString.
     */
    private CheckoutForm getCheckoutForm(JSONObject jsonObject) throws JSONException {
        CheckoutForm form = new CheckoutForm();


        if(jsonObject.has("checkoutForm"))
        {
            JSONObject j = jsonObject.getJSONObject("checkoutForm");
            form.flagAscensore= optString(j, "flagAscensore");
            form.emailAddebito= optString(j, "emailAddebito");
            form.fasciaConsegna= optString(j, "fasciaConsegna");
            form.tipoPagamentoDescrizione= optString(j, "tipoPagamentoDescrizione");
            form.tipoPagamentoConsegna= optString(j, "tipoPagamentoConsegna");
            form.tipoPagamento= optString(j, "tipoPagamento");
            form.pianoConsegna= optString(j, "pianoConsegna");
            form.internoScalaConsegna= optString(j, "internoScalaConsegna");
            form.codiceFiscaleAddebito= optString(j, "codiceFiscaleAddebito");
            form.scalaConsegna= optString(j, "scalaConsegna");
            form.citofonoConsegna= optString(j, "citofonoConsegna");
            form.cellulareConsegna= optString(j, "cellulareConsegna");
            form.telefonoConsegna= optString(j, "telefonoConsegna");
            form.telefonoUfficioConsegna= optString(j, "telefonoUfficioConsegna");
            form.capConsegna= optString(j, "capConsegna");
            form.civicoConsegna= optString(j, "civicoConsegna");
            form.indirizzoConsegna= optString(j, "indirizzoConsegna");
            form.provinciaConsegna= optString(j, "provinciaConsegna");
            form.cittaConsegna= optString(j, "cittaConsegna");
            form.cognomeConsegna= optString(j, "cognomeConsegna");
            form.nomeConsegna= optString(j, "nomeConsegna");
            form.partitaIvaAddebito= optString(j, "partitaIvaAddebito");
            form.flagFattura= optString(j, "flagFattura");
            form.cellulareAddebito= optString(j, "cellulareAddebito");
            form.telefonoAddebito= optString(j, "telefonoAddebito");
            form.telefonoUfficioAddebito= optString(j, "telefonoUfficioAddebito");
            form.capAddebito= optString(j, "capAddebito");
            form.civicoAddebito= optString(j, "civicoAddebito");
            form.indirizzoAddebito= optString(j, "indirizzoAddebito");
            form.provinciaAddebito= optString(j, "provinciaAddebito");
            form.cittaAddebito= optString(j, "cittaAddebito");
            form.cognomeAddebito= optString(j, "cognomeAddebito");
            form.nomeAddebito= optString(j, "nomeAddebito");

            form.orderId= optString(j, "orderId");
            form.orderNotes= optString(j, "orderNotes");
            form.maxOrderImport= optString(j, "maxOrderImport");
            form.flagPortineria = optString(j, "flagPortineria");

        }
        return form;

    }


    /**
     * No ack is checked here; an answer without "checkoutForm" gives an empty form instead of an
     * error.
     */
    public CheckoutForm goToAddressContract(String methodUrl) throws Exception {

        String data = methodUrl + "&_dc=" + dc;

        data = getData(data);
        JSONObject jsonObject = new JSONObject(data);

        return getCheckoutForm(jsonObject);
    }

	public CoopShop getCurrentShop() {
		return currentShop;
	}
	
	/**
	 * Linear search by shopVsId. When nothing matches, currentShop keeps its previous value
	 * instead of becoming null; an unset shopsList, or a shop whose shopVsId is null, throws
	 * NullPointerException.
	 */
	public void setCurrentShop(String shop_id){
        for(int i=0; i<shopsList.list.size(); i++){
        	CoopShop shop = shopsList.list.get(i);
        	if(shop.shopVsId.equals(shop_id)){
        		currentShop = shop;
        		break;
        	}
        }
    }
		
	public void setShopsList(CoopShopList list){
		this.shopsList = list;
	}

	/**
	 * Posts the form's parameters as a UTF-8 form and returns the raw answer without checking an
	 * ack.
	 */
	public String goToSummary(String methodUrl,CheckoutForm checkoutForm) throws Exception {
	   return getData(methodUrl,checkoutForm.toParams());
	}

	/**
	 * Fetches one page starting at 0 and checks the ack first. The lists are then built, but if
	 * common still carries a fault text the exception below discards them.
	 */
	public List<CoopList> getListe(String methodListUrl) throws Exception {
        String data = methodListUrl + "&_dc=" + dc+"&page=1"+"&start=0"+"&rpp=100";
        data = getData(data);
        JSONObject jsonObject = new JSONObject(data);
        checkResponse(jsonObject);
        ArrayList<CoopList> lists = new ArrayList<CoopList>();
        if (jsonObject.has("liste")) {
            JSONArray arr = jsonObject.getJSONArray("liste");
            if (arr != null) {
                int n = arr.length();
                for (int i = 0; i < n; i++) {
                	JSONObject listJson = arr.getJSONObject(i);
        			CoopList cl = new CoopList();
        			cl.vsId = optString(listJson, "vsId");
        			cl.id = optString(listJson, "id");
        			cl.idCliente = optString(listJson, "idCliente");
        			cl.username = optString(listJson, "username");
        			cl.nome = optString(listJson, "nome");
        			cl.dataCreazione = optString(listJson, "dataCreazione");
        			cl.dataModifica = optString(listJson, "dataModifica");
        			cl.numProducts = optString(listJson, "totaleProdotti");

                    lists.add(cl);
                }
            }
        }
        
        // a non-empty fault string is raised as an error; JSON null and "null" mean no fault
        JSONObject common = jsonObject.getJSONObject("common");
        if(optString(common, "faultString")!=null && optString(common, "faultString").length()>0)
        {
            CommonResponse c = new CommonResponse();
            c.ack = "KO";
            c.faultCode = "";
            c.faultString = common.getString("faultString");
            throw new CoopResponseException(c);
        }
        
        return lists;		
	}
	
	/**
	 * Replaces the cached lists only after getListe returns, so a failure keeps the old ones.
	 */
	public void loadListe(String methodListUrl, String body) throws Exception{
		List<CoopList> l = getListe(methodListUrl);
		this.lists = l;
	}
	
	/**
	 * Same rule as loadListe: the cached points change only when getPunti succeeds.
	 */
	public void loadPunti(String methodPuntiUrl) throws Exception{
		List<String> l = getPunti(methodPuntiUrl);
		this.punti = l;
	}
	
	/**
	 * Missing or null "saldoPunti" gives an empty list. Each element is cast to String, so a
	 * numeric entry throws ClassCastException.
	 */
	public List<String> getPunti(String methodPuntiUrl) throws Exception {
		String data = methodPuntiUrl + "&_dc=" + dc+"&page=1"+"&start=0"+"&rpp=100";
        data = getData(data);
        JSONObject jsonObject = new JSONObject(data);
        checkResponse(jsonObject);
        ArrayList<String> punti = new ArrayList<String>();
        if (jsonObject.has("saldoPunti") && !jsonObject.isNull("saldoPunti")) {
            JSONArray arr = jsonObject.getJSONArray("saldoPunti");
            int n = arr.length();
            if(n>0){
	        	for(int i=0;i<n;i++){
	        		String currentElement = (String)arr.get(i);
	        		punti.add(currentElement);
	        	}
            }
        }
		return punti;
    }
	
	
	public List<CoopList> getLists(){
		return lists;
	}
	
	public List<String> getPunti(){
		return punti;
	}
	
	
		/**
		 * Returns false when "enableBonifico" is missing. A value that is not a JSON boolean
		 * throws ClassCastException. cf is URL-encoded, and the wall-clock time keeps each
		 * request's URL new.
		 */
		public Boolean checkBonifico(String url, String cf) throws Exception {
			long currentTime = System.currentTimeMillis();
			String data = url+"&_antiCach="+currentTime+"&codice="+encode(cf);
			JSONObject jsonData = new JSONObject(getData(data));
			return jsonData.has("enableBonifico")?(Boolean)jsonData.get("enableBonifico"):Boolean.valueOf(false);
		}
	
	/**
	 * Attaches the products to the first cached list whose id matches. Nothing happens when no
	 * lists are loaded or no id matches, and a list with a null id throws NullPointerException.
	 */
	public void updateList(String listId, List<CoopProduct> p){
		if(lists != null){
			for(CoopList c : lists){
				if(c.id.equals(listId)){
					c.products = p;
					break;
				}
			}
		}
	}
	
	/**
	 * Empties the cached list in place, so a list already handed out by getLists empties too.
	 */
	public void clearLists(){
		if(lists != null){
			lists.clear();
		}
	}

	/**
	 * listId is appended raw. The "root" category filter is encoded here, and all items come in
	 * one page of up to 9999.
	 */
	public List<CoopProduct> getLista(String methodAddListUrl, String listId) throws Exception {
        StringBuilder str=new StringBuilder(methodAddListUrl);
        str.append("&_dc=").append(dc);
        str.append("&").append("listId").append("=").append(listId);
        str.append("&").append("page=1&start=0&limit=9999");
        str.append("&").append("filter=").append(encode("[{\"property\":\"category_id\",\"value\":\"root\"}]"));

        String data = str.toString();
        data = getData(data);
        JSONObject jsonObject = new JSONObject(data);
        checkResponse(jsonObject);
        return getProducts(jsonObject);
	}

	/**
	 * Unlike goToSummary, sends the form as query fields on a GET, with every name and value
	 * encoded, so no value may be null. The checked answer supplies the form together with
	 * orderNumber and codTrans when they are present.
	 */
	public CheckoutForm captureOrderWithPaymentAtDelivery(String methodCaptureUrl, CheckoutForm checkoutForm) throws Exception {
		StringBuilder str=new StringBuilder(methodCaptureUrl);
        str.append("&_dc=").append(dc);
        String[][] values = checkoutForm.toParams();
        int l = values.length;
        for(int i=0;i<l;i++){
            str.append('&').append(encode(values[i][0])).append('=').append(encode(values[i][1]));    	
        }
            
        String data = str.toString();
        
        data = getData(data);
        JSONObject jsonObject = new JSONObject(data);
        checkResponse(jsonObject);
		CheckoutForm f = getCheckoutForm(jsonObject);
		if(jsonObject.has("orderNumber")){
			f.orderNumber = jsonObject.getString("orderNumber");
		}
		if(jsonObject.has("codTrans")){
			f.codTrans = jsonObject.getString("codTrans");
		}
		return f;
	}

	/**
	 * Posts the given pairs as a UTF-8 form and returns the raw answer.
	 */
	public String goToPaymentResult(String methodPaymentResultUrl,String[][] values) throws Exception {
		return getData(methodPaymentResultUrl,values);
	 }

    /**
     * This answer has its ack at the top level, so checkResponse2 is used. The list and article
     * ids are appended raw under LISTA_ID and ARTICLE_ID.
     */
    public void addToList(String addToListUrl, String list, String prod) throws Exception {
    	String data = addToListUrl+"&LISTA_ID="+list+"&ARTICLE_ID="+prod;
        data = getData(data);
        JSONObject jsonObject = new JSONObject(data);
        checkResponse2(jsonObject);
    }
    
    /**
     * The answer is not parsed, so only HTTP failures surface as exceptions; here the list id goes
     * under LIST_ID.
     */
    public void deleteFromList(String deleteFromListUrl, String list, String prod) throws Exception {
    	String data = deleteFromListUrl+"&LIST_ID="+list+"&ARTICLE_ID="+prod;
        data = getData(data);
    }

    /**
     * Adds a whole saved list to the cart; on OK the answer's cart replaces the cached one.
     */
    public Cart putAddListInShoppingCart(String addListUrl, String list) throws Exception {
    	String data = addListUrl+"&LIST_ID="+list+"&_dc="+dc+"&start=0&rpp=10&SUBSTITUTE=1";
    	data = getData(data);
    	
        JSONObject jsonObject = new JSONObject(data);
        checkResponse(jsonObject);


            cart = getCart(jsonObject);
            return cart;
    }


    /**
     * user is cleared only after the request succeeds, so a failed logout keeps the user; the
     * client's cookies are left as they are.
     */
    public void logout(String logoutUrl) throws Exception {
		String data = getData(logoutUrl);
        user = null;
		return;
		
	}
	
	
	/**
	 * Clears only the local cache; no request is sent.
	 */
	public void emptyCart() {
		cart = null;

	}


	/**
	 * The brace field names are sent unencoded, and the form entity encodes them on the POST. A
	 * non-OK ack in the answer's "common" block throws, so a refused list is not taken as made.
	 */
	public void createUpdateList(String url,String description, String listId, String operation) throws Exception {
       StringBuilder data=new StringBuilder(url);
       data.append("?jpfScopeID=listaProdotti&json=true");
       String[][] params = new String[][] { { "{actionForm.description}", description },
               { "{actionForm.listId}", listId },{"{actionForm.operation}",operation} };
       
	    // Lifts StrictMode checks for the calling thread, so the network call below does not throw
	    // NetworkOnMainThreadException on the main thread; the relaxed policy stays in place after
	    // the method returns.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
	    
       JSONObject jsonObject = new JSONObject(getData(data.toString(),params));
       checkResponse(jsonObject);
	}
	
	/**
	 * x, y and p are appended raw and no ack is checked. The answer must carry "products", since a
	 * missing key leaves prodotti null before size is called.
	 */
	public CoopProduct searchByTag(String searchByTagUrl,String x,String y,String p) throws Exception{
		StringBuilder str = new StringBuilder(searchByTagUrl);
		str.append("&").append("x").append("=").append(x); 
		str.append("&").append("y").append("=").append(y); 
		str.append("&").append("p").append("=").append(p); 
		String data = str.toString();
		data = getData(data);
		JSONObject jsonObject = new JSONObject(data);
        List<CoopProduct> prodotti = getProducts(jsonObject);
        if(prodotti.size()>0){
        	return prodotti.get(0);
        }
        else return null;
		
	}

	/**
	 * Needs a logged-in user, because group and groupName are read from it; groupName is encoded
	 * with the platform default charset. The menu tree is replaced before setCurrentShop runs.
	 */
	public List<CoopMenuItem> setGroup(String methodToCoopUrl, String shopId) throws Exception {
        StringBuilder str = new StringBuilder();
        str.append(methodToCoopUrl);

        str.append("&").append("%7BactionForm.group%7D").append("=").append(user.group);
        str.append("&").append("%7BactionForm.groupName%7D").append('=').append(URLEncoder.encode(user.groupName));
        String data = str.toString();
        data = getData(data);
        JSONArray children = (JSONArray) new JSONObject(data).get("children");
        int n = children.length();
        ArrayList<CoopMenuItem> items = new ArrayList<CoopMenuItem>();
        for (int i = 0; i < n; i++) {
            items.add(getItem(children.getJSONObject(i)));
        }
        this.categories = items;
        
        setCurrentShop(shopId);
        return categories;
	}

	/**
	 * Copies each cookie of the shared client into the WebView cookie store under the resource
	 * domain, so pages shown in a WebView use the same server session. Only the name, value and
	 * domain are carried over, and the store is synced after each cookie.
	 */
	public void synchCookies(Context ctx) {
        // The cast holds because init always creates a DefaultHttpClient.
        DefaultHttpClient dclient = (DefaultHttpClient)(client);
        List<Cookie> cookies = dclient.getCookieStore().getCookies();
        if (cookies != null && cookies.size() > 0) {
            CookieSyncManager.createInstance(ctx);
            CookieManager cookieManager = CookieManager.getInstance();
            for (Cookie cookie : cookies) {
                String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
                cookieManager.setCookie(ctx.getString(R.string.cookies_domain), cookieString);
                CookieSyncManager.getInstance().sync();
            }
        }
    }


    /**
     * Probes the session with getShops on the given URL. Any failure, whether network, HTTP
     * status, JSON or a non-OK ack, counts as no session, and init then resets the client and _dc
     * so the next request starts with no old cookies.
     */
    public boolean isInSession(String methodFindAddressName) {
       try {
            getShops(methodFindAddressName);
            return true;
    }
       catch (Exception ex) {
            ex.printStackTrace();
            init();
            return false;
   }

    }
}
