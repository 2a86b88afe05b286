/*
 * Static helpers for a price-tracking app: they take a product id out of a shop URL, fetch product
 * details from Flipkart's affiliate JSON API or Amazon's signed XML product API, schedule a
 * repeating background service, and pick navigation items and a currency symbol by country. The
 * SIM country code from getCountryCode drives every country-dependent choice; only "IN" and "US"
 * are matched, and any other value leaves tags, hosts, menu items and symbols at their defaults.
 * Each network fetch sleeps one second and then blocks on the HTTP request, so a call takes at
 * least that long.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Menu;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Utility {

    /**
     * Returns an empty string when no supported pattern matches, because both indexes stay 0, or
     * when the URL ends before the id's fixed length.
     */
    public static String getProductId(String url) {
        String productId = "";
        int startIndex = 0;
        int endIndex = 0;
        // The Flipkart id runs from just after "pid=" to the next "&", or to the end of the URL;
        // for example "...?pid=ABC123&x=1" gives "ABC123".
        if (url.contains("flipkart.com") && url.contains("pid=")) {
            startIndex = url.indexOf("pid=") + 4;
            endIndex = url.indexOf("&", startIndex);
            if (endIndex < 0)
                endIndex = url.length();
        } else if ((url.contains("amazon.in") || url.contains("amazon.com")) && (url.contains("/d/") || url.contains("/dp/"))) {
            // "/d/" is checked first, so a URL holding both markers takes the id after "/d/".
            if (url.contains("/d/"))
                startIndex = url.indexOf("/d/") + 3;
            else
                startIndex = url.indexOf("/dp/") + 4;
            // Amazon ids are taken as exactly 10 characters after "/d/" or "/dp/"; a URL with fewer
            // after the marker gives no id.
            endIndex = startIndex + 10;
        } else if (url.contains("snapdeal.com") && url.contains("/product/")) {
            // The Snapdeal id is taken as the last 12 characters of the whole URL.
            endIndex = url.length();
            startIndex = endIndex - 12;
        } else if (url.contains("ebay.in") && url.contains("/itm/")) {
            // The eBay id is the 12 characters after the last "/"; for example
            // ".../itm/name/123456789012?x" gives "123456789012".
            startIndex = url.lastIndexOf("/") + 1;
            endIndex = startIndex + 12;
        }
        // The endIndex bound keeps substring from throwing on URLs that are too short.
        if (startIndex > 0 && endIndex > 0 && endIndex <= url.length())
            productId = url.substring(startIndex, endIndex);
        return productId;
    }

    public static void scheduleService(Context context) {
        // The interval is stored as a string of minutes with "15" as the default; Integer.valueOf
        // throws on non-numeric text, and 15 becomes 15*60*1000 = 900000 ms.
        String syncPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("pref_syncFrequency", "15");

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context.getApplicationContext(), PriceDropIntentService.class);
        // Request code 0 and an equal intent give the same PendingIntent on every call, so the
        // cancel below removes any earlier alarm and repeated calls never stack alarms.
        PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 0, intent, 0);
        alarm.cancel(pendingIntent);
        // The first run fires at once because the trigger time is the current elapsed time, and
        // the WAKEUP type wakes the device for it.
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), Integer.valueOf(syncPref) * 60 * 1000, pendingIntent);
    }

    /**
     * Fills ProductName, ProductCode, WebSite, AffURL, MRP, Price, Discount and ProductImage; a
     * missing JSON field throws JSONException and an HTTP error throws from getInputStream, so the
     * caller gets an exception, never a partial map.
     */
    public static HashMap<String, String> getFlipkartProductDetails(String productId, Context context) throws Exception {
        HashMap<String, String> productMap = new HashMap<>();
        Thread.sleep(1000);
        URL url = new URL("https://affiliate-api.flipkart.net/affiliate/1.0/product.json?id=" + productId);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // The affiliate id and token come from string resources and are sent as request headers.
        con.addRequestProperty("Fk-Affiliate-Id", context.getString(R.string.flipkart_id));
        con.addRequestProperty("Fk-Affiliate-Token", context.getString(R.string.flipkart_token));
        con.setRequestMethod("GET");
        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
            sb.append(line + "\r");
        reader.close();
        con.disconnect();
        String json = sb.toString();

        JSONObject productInfo = new JSONObject(json);
        JSONObject productBaseInfoV1 = productInfo.getJSONObject("productBaseInfoV1");
        JSONObject imageUrls = productBaseInfoV1.getJSONObject("imageUrls");
        JSONObject maximumRetailPrice = productBaseInfoV1.getJSONObject("maximumRetailPrice");
        JSONObject flipkartSpecialPrice = productBaseInfoV1.getJSONObject("flipkartSpecialPrice");

        productMap.put("ProductName", productBaseInfoV1.getString("title"));
        productMap.put("ProductCode", productId);
        productMap.put("WebSite", "flipkart.com");
        productMap.put("AffURL", productBaseInfoV1.getString("productUrl"));
        productMap.put("MRP", maximumRetailPrice.getString("amount"));
        productMap.put("Price", flipkartSpecialPrice.getString("amount"));
        productMap.put("Discount", productBaseInfoV1.getString("discountPercentage"));
        // Only the 400x400 image URL is kept.
        productMap.put("ProductImage", imageUrls.getString("400x400"));
        return productMap;
    }

    /**
     * Returns the nested maps that AmazonXmlParser builds from the XML reply, tagged with
     * "amazon.in" or "amazon.com" depending on the country.
     */
    public static HashMap<String, HashMap<String, String>> getAmazonProductDetails(String productId, Context context) throws Exception {

        Thread.sleep(1000);
        // The timestamp is formatted as UTC in the yyyy-MM-ddTHH:mm:ssZ form.
        SimpleDateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormate.setTimeZone(TimeZone.getTimeZone("GMT"));
        String requestDate = dateFormate.format(new Date());
        String awsHmac = "", requestUrl = "", website = "";
        String accessKey = context.getResources().getString(R.string.amazonaccessKey);
        String secretKey = context.getResources().getString(R.string.amazonsecretKey);

        String associateTag = "";
        if (getCountryCode(context).equalsIgnoreCase("IN")) {
            associateTag = context.getResources().getString(R.string.amazonassociateTag);
        } else if (getCountryCode(context).equalsIgnoreCase("US")) {
            associateTag = context.getResources().getString(R.string.amazonassociateTagUS);
        }
        String getParam = "";
        // Each value is URL-encoded before joining; the commas in the response group become %2C
        // and the colons in the timestamp become %3A.
        productId = URLEncoder.encode(productId, "UTF-8");
        String responseGroup = "Images,ItemAttributes,Offers";
        responseGroup = URLEncoder.encode(responseGroup, "UTF-8");
        requestDate = URLEncoder.encode(requestDate, "UTF-8");
        // Parameters are written in ascending name order because the signed string must be the
        // canonical, sorted query.
        getParam = "AWSAccessKeyId=" + accessKey + "&AssociateTag=" + associateTag + "&IdType=ASIN&ItemId=" + productId + "&Operation=ItemLookup&ResponseGroup=" + responseGroup + "&Service=AWSECommerceService&Timestamp=" + requestDate;

        String signString="";
        if (getCountryCode(context).equalsIgnoreCase("IN")) {
            website = "amazon.in";
            requestUrl = "https://webservices.amazon.in/onca/xml?";
            // The signed string is the method, host, path and query joined by newlines; its host
            // must match the host in requestUrl or the signature will not verify.
            signString = "GET\nwebservices.amazon.in\n/onca/xml\n" + getParam;
        } else if (getCountryCode(context).equalsIgnoreCase("US")) {
            website = "amazon.com";
            requestUrl = "https://webservices.amazon.com/onca/xml?";
            signString = "GET\nwebservices.amazon.com\n/onca/xml\n" + getParam;
        }

        // Sign the request string with HMAC-SHA256 and append the URL-encoded signature
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(secretKey.getBytes("UTF-8"), sha256_HMAC.getAlgorithm());
        sha256_HMAC.init(secret_key);
        byte[] rawHmac = sha256_HMAC.doFinal(signString.getBytes());
        // Base64.DEFAULT ends with a newline, which trim removes; URLEncoder then percent-encodes
        // any "+", "/" and "=".
        String signature = Base64.encodeToString(rawHmac, Base64.DEFAULT).trim();
        awsHmac = URLEncoder.encode(signature, "UTF-8");

        // The signature goes last and is not part of the string it signs.
        requestUrl = requestUrl + getParam + "&Signature=" + awsHmac;

        URL url = new URL(requestUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
            sb.append(line + "\r");
        reader.close();
        con.disconnect();
        String xmlResponse = sb.toString();
        AmazonXmlParser amzXmlObj = new AmazonXmlParser(website);
        return amzXmlObj.parse(xmlResponse);
    }


    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null active network, as when no network is available, yields false instead of a
        // NullPointerException.
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        return isConnected;
    }

    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Android returns the SIM's ISO code in lower case, which is why callers compare with
        // equalsIgnoreCase, and returns an empty string when no SIM country is available.
        return tm.getSimCountryIso();
    }

    /**
     * Only makes items visible and never hides any; India shows the Flipkart and Amazon items, the
     * US shows the amazonUS item, and the activity layout must contain nav_view.
     */
    public static void enableWebsite(AppCompatActivity activity) {
        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        Menu nav_Menu = navigationView.getMenu();
        if (getCountryCode(activity).equalsIgnoreCase("IN")) {
            nav_Menu.findItem(R.id.flipkart).setVisible(true);
            nav_Menu.findItem(R.id.amazon).setVisible(true);
        } else if (getCountryCode(activity).equalsIgnoreCase("US")) {
            nav_Menu.findItem(R.id.amazonUS).setVisible(true);
        }
    }

    public static String getCurrencyCode(Context context) {
        // Resolves to the R.string.rs or R.string.usDoller resource by country and stays empty for
        // other countries.
        String currencySymbol = "";
        if (getCountryCode(context).equalsIgnoreCase("IN")) {
            currencySymbol = context.getResources().getString(R.string.rs);
        } else if (getCountryCode(context).equalsIgnoreCase("US")) {
            currencySymbol = context.getResources().getString(R.string.usDoller);
        }
        return currencySymbol;
    }
}
