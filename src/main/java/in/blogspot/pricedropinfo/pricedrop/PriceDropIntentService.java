/*
 * Refreshes prices for every watched product while the network is up, recording changes and
 * notifying the user of drops. All Product rows are read once through the provider. A first pass
 * fetches Flipkart products one at a time and queues Amazon codes. Those codes are then fetched in
 * batches into a map keyed by product code, and a second pass over the same cursor applies the
 * same update-and-notify steps to Amazon rows. A changed price updates the row, adds a history row
 * and may post one notification.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class PriceDropIntentService extends IntentService {
    public PriceDropIntentService() {
        super("PriceDrop Product Update Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no connection the run does nothing, and nothing is retried from here.
        if(Utility.isNetworkConnected(getApplicationContext())) {
            Cursor watchList=null;
            try {
                ArrayList<String> amazonProductCodeList=new ArrayList<String>();
                HashMap<String,HashMap<String,String>> amazonProductMap=new HashMap<String,HashMap<String,String>>();
                // Only these columns are read; each pass rereads every one of them by name for
                // each row.
                watchList= getContentResolver().query(PriceDropProvider.PRODUCT_TABLE_URI, new String[]{"_id","ProductCode","ProductName","AffURL","Price","WatchPrice","WebSite","LowestPrice","Notification","PreWatchPrice"}, null, null, null);
                String productCode;
                String productName;
                String id;
                String lastprice;
                String watchPrice;
                String affURL;
                String webSite;
                boolean notification;
                String lowestPrice;
                double preWatchPrice;
                watchList.moveToFirst();
                do{
                    productCode=watchList.getString(watchList.getColumnIndex("ProductCode"));
                    productName=watchList.getString(watchList.getColumnIndex("ProductName"));
                    id=watchList.getString(watchList.getColumnIndex("_id"));
                    lastprice=watchList.getString(watchList.getColumnIndex("Price"));
                    watchPrice=watchList.getString(watchList.getColumnIndex("WatchPrice"));
                    affURL=watchList.getString(watchList.getColumnIndex("AffURL"));
                    webSite=watchList.getString(watchList.getColumnIndex("WebSite"));
                    lowestPrice=watchList.getString(watchList.getColumnIndex("LowestPrice"));
                    // Notification is stored as an integer, and any value above zero turns alerts
                    // on for that row.
                    if(watchList.getInt(watchList.getColumnIndex("Notification"))>0){
                        notification=true;
                    }else{
                        notification=false;
                    }
                    // PreWatchPrice is read as a double, and the float price is widened to double
                    // when the two are compared.
                    preWatchPrice=watchList.getDouble(watchList.getColumnIndex("PreWatchPrice"));
                    // Sites are matched by exact domain string. Rows whose WebSite matches none of
                    // the strings are skipped in both passes. A row that fails (a fetch error, a
                    // missing or unparsable price) is logged and skipped; the others go on.
                    try{
                    if(webSite.equals("flipkart.com")){
                        HashMap<String,String> productMap=Utility.getFlipkartProductDetails(productCode, getApplicationContext());
                        // Prices are compared as parsed floats, not as text, so "499" and "499.0"
                        // count as unchanged and cause no write, history row or alert.
                        if(!Float.valueOf(productMap.get("Price")).equals(Float.valueOf(lastprice))){
                            ContentValues cv=new ContentValues();
                            cv.put("Price", productMap.get("Price"));
                            cv.put("MRP", productMap.get("MRP"));
                            cv.put("Discount", productMap.get("Discount"));
                            // LowestPrice only moves down; with LowestPrice 500 and a new price
                            // 450 it becomes 450, while a new price of 520 leaves it at 500.
                            if(Float.valueOf(lowestPrice)>Float.valueOf(productMap.get("Price"))){
                                cv.put("LowestPrice",productMap.get("Price"));
                            }
                            // Only Price, MRP, Discount and possibly LowestPrice are written, to
                            // the single row whose _id matches.
                            getContentResolver().update(PriceDropProvider.PRODUCT_TABLE_URI, cv, "_id=?", new String[]{id});
                            Calendar calendar=Calendar.getInstance();
                            // The history timestamp is device local time, formatted to the second.
                            SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            ContentValues cvHistory=new ContentValues();
                            cvHistory.put("ProductId", id);
                            cvHistory.put("Price",productMap.get("Price"));
                            cvHistory.put("PriceChangeDate", df.format(calendar.getTime()));
                            getContentResolver().insert(PriceDropProvider.PRODUCT_HISTORY_TABLE_URI, cvHistory);
                            // The watch price is tested first and the pre-watch price only in the
                            // else branch, so a row gets at most one alert per run. With
                            // WatchPrice 400 and PreWatchPrice 450, a new price of 390 gives
                            // "Price Dropped" and 430 gives "Worth Giving A Look". Both need the
                            // price to have changed and the row's Notification to be on.
                            if(Float.valueOf(productMap.get("Price"))<=Float.valueOf(watchPrice) && notification){
                                NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(this);
                                // Before Lollipop the launcher icon is used; from Lollipop on a
                                // dedicated status icon is used with an accent colour.
                                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                }else{
                                    mBuilder.setSmallIcon(R.drawable.ic_stat_name);
                                    mBuilder.setColor(0x2873EF);
                                }
                                mBuilder.setContentTitle("Price Dropped at "+Utility.getCurrencyCode(getApplicationContext())+Float.valueOf(productMap.get("Price")));
                                mBuilder.setContentText(productName);
                                mBuilder.setAutoCancel(true);
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(affURL));
                                // Tapping opens the product's AffURL in whatever app handles
                                // ACTION_VIEW; FLAG_UPDATE_CURRENT reuses a matching existing
                                // PendingIntent and updates it instead of creating another.
                                PendingIntent browsePendingIntent=PendingIntent.getActivity(this,0,browserIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(browsePendingIntent);
                                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                                NotificationManager mNotificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                                // The row id is parsed to int and used as the notification id, so
                                // a later alert for the same product replaces the earlier one.
                                mNotificationManager.notify(Integer.valueOf(id), mBuilder.build());
                                PrefManager prefManager=new PrefManager(getApplicationContext());
                                // Only a watch-price alert touches the rate time. If rating is on
                                // and the stored time is already past, it is reset to now; the
                                // default of 0 means the first such alert always sets it.
                                if(prefManager.isRateEnable() && prefManager.getNextRateTime()<Calendar.getInstance().getTimeInMillis()){
                                    prefManager.setNextRateTime(Calendar.getInstance().getTimeInMillis());
                                }
                            }else if(Float.valueOf(productMap.get("Price"))<=preWatchPrice && notification){
                                NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(this);
                                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                }else{
                                    mBuilder.setSmallIcon(R.drawable.ic_stat_name);
                                    mBuilder.setColor(0x2873EF);
                                }
                                mBuilder.setContentTitle("Worth Giving A Look");
                                mBuilder.setContentText(Utility.getCurrencyCode(getApplicationContext())+Float.valueOf(productMap.get("Price"))+" "+productName);
                                mBuilder.setAutoCancel(true);
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(affURL));
                                PendingIntent browsePendingIntent=PendingIntent.getActivity(this,0,browserIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(browsePendingIntent);
                                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                                NotificationManager mNotificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                                mNotificationManager.notify(Integer.valueOf(id), mBuilder.build());
                            }
                        }
                    }else if(webSite.equals("amazon.in")||webSite.equals("amazon.com")){
                            amazonProductCodeList.add(productCode);
                    }
                    }catch (Exception e){
                        Log.w("PriceDropIntentService", "Price check failed for "+productCode, e);
                    }
                }while(watchList.moveToNext());
                // Fetch Amazon products in batches of up to 10 codes per request
                for(int i=0;i<amazonProductCodeList.size();){
                    int cnt=0;
                    String productIds="";
                    while(cnt<10 && i<amazonProductCodeList.size()){
                        productIds+=amazonProductCodeList.get(i)+",";
                        cnt++;
                        i++;
                    }
                    // Drops the trailing comma; each batch holds at least one code, so the string
                    // is never empty here.
                    productIds=productIds.substring(0,productIds.length()-1);
                    // A batch that fails leaves its products out of the map, so the second pass
                    // skips them and the other batches go on.
                    try{
                    HashMap<String,HashMap<String,String>> response=Utility.getAmazonProductDetails(productIds, getApplicationContext());
                    // Results from every batch are merged into one map, and the second pass looks
                    // rows up in it by ProductCode.
                    for(String key:response.keySet()){
                        amazonProductMap.put(key,response.get(key));
                    }
                    }catch (Exception e){
                        Log.w("PriceDropIntentService", "Price check failed for "+productIds, e);
                    }
                }
                // Rewinds the same cursor for the second pass; the values still hold the first
                // pass's final row and are reread for each row.
                watchList.moveToFirst();
                do{
                    productCode=watchList.getString(watchList.getColumnIndex("ProductCode"));
                    productName=watchList.getString(watchList.getColumnIndex("ProductName"));
                    id=watchList.getString(watchList.getColumnIndex("_id"));
                    lastprice=watchList.getString(watchList.getColumnIndex("Price"));
                    watchPrice=watchList.getString(watchList.getColumnIndex("WatchPrice"));
                    affURL=watchList.getString(watchList.getColumnIndex("AffURL"));
                    webSite=watchList.getString(watchList.getColumnIndex("WebSite"));
                    lowestPrice=watchList.getString(watchList.getColumnIndex("LowestPrice"));
                    if(watchList.getInt(watchList.getColumnIndex("Notification"))>0){
                        notification=true;
                    }else{
                        notification=false;
                    }
                    preWatchPrice=watchList.getDouble(watchList.getColumnIndex("PreWatchPrice"));
                    // As in the first pass, a row that fails, or has no result, is skipped alone.
                    try{
                    if (webSite.equals("amazon.in") || webSite.equals("amazon.com")){
                        HashMap<String,String> productMap=amazonProductMap.get(productCode);
                        if(!Float.valueOf(productMap.get("Price")).equals(Float.valueOf(lastprice))) {
                            ContentValues cv=new ContentValues();
                            cv.put("Price",productMap.get("Price"));
                            cv.put("MRP", productMap.get("MRP"));
                            cv.put("Discount", productMap.get("Discount"));
                            if(Float.valueOf(lowestPrice)>Float.valueOf(productMap.get("Price"))){
                                cv.put("LowestPrice",productMap.get("Price"));
                            }
                            getContentResolver().update(PriceDropProvider.PRODUCT_TABLE_URI, cv, "_id=?", new String[]{id});
                            Calendar calendar=Calendar.getInstance();
                            SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            ContentValues cvHistory=new ContentValues();
                            cvHistory.put("ProductId", id);
                            cvHistory.put("Price", productMap.get("Price"));
                            cvHistory.put("PriceChangeDate", df.format(calendar.getTime()));
                            getContentResolver().insert(PriceDropProvider.PRODUCT_HISTORY_TABLE_URI, cvHistory);
                            if(Float.valueOf(productMap.get("Price"))<=Float.valueOf(watchPrice) && notification){
                                NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(this);
                                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                }else{
                                    mBuilder.setSmallIcon(R.drawable.ic_stat_name);
                                    mBuilder.setColor(0x2873EF);
                                }
                                mBuilder.setContentTitle("Price Dropped at "+Utility.getCurrencyCode(getApplicationContext())+Float.valueOf(productMap.get("Price")));
                                mBuilder.setContentText(productName);
                                mBuilder.setAutoCancel(true);
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(affURL));
                                PendingIntent browsePendingIntent=PendingIntent.getActivity(this,0,browserIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(browsePendingIntent);
                                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                                NotificationManager mNotificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                                mNotificationManager.notify(Integer.valueOf(id), mBuilder.build());
                                // Same rate-time step as in the first pass.
                                PrefManager prefManager=new PrefManager(this);
                                if(prefManager.isRateEnable() && prefManager.getNextRateTime()<Calendar.getInstance().getTimeInMillis()){
                                    prefManager.setNextRateTime(Calendar.getInstance().getTimeInMillis());
                                }
                            }else if(Float.valueOf(productMap.get("Price"))<=preWatchPrice && notification){
                                NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(this);
                                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                }else{
                                    mBuilder.setSmallIcon(R.drawable.ic_stat_name);
                                    mBuilder.setColor(0x2873EF);
                                }
                                mBuilder.setContentTitle("Worth Giving A Look");
                                mBuilder.setContentText(Utility.getCurrencyCode(getApplicationContext())+Float.valueOf(productMap.get("Price"))+" "+productName);
                                mBuilder.setAutoCancel(true);
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(affURL));
                                PendingIntent browsePendingIntent=PendingIntent.getActivity(this,0,browserIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(browsePendingIntent);
                                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                                NotificationManager mNotificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                                mNotificationManager.notify(Integer.valueOf(id), mBuilder.build());
                            }
                        }
                    }
                    }catch (Exception e){
                        Log.w("PriceDropIntentService", "Price check failed for "+productCode, e);
                    }
                }while(watchList.moveToNext());
                // The cursor is closed on normal completion and in the catch. An exception outside
                // a row (the query, or an empty table) ends the pass.
                watchList.close();
            }catch (Exception e){
                watchList.close();
            }
        }
    }
}
