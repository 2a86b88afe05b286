/*
 * Fetches a product's details from its store in the background. On success it shows a
 * non-cancelable confirm dialog where the user types or picks a watch price. The task is its own
 * button listener: OK inserts the product row and a first price-history row, and Cancel writes
 * nothing. At the end it finishes the hosting activity if that is AddFavouriteActivity; otherwise
 * it re-enables the host's addToTrackList button. After a failed fetch, that button is re-enabled
 * only if a WebView was passed in. The host's layout must contain a progressBar view, which is
 * shown while the fetch runs.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class AddFavouriteAsyncTask extends AsyncTask<String, Intent, String> implements DialogInterface.OnClickListener{
    /**
     * Only checked for null, after a failed fetch, to decide whether to re-enable the add button.
     */
    WebView wv;
    /**
     * Supplies the views, the dialogs and the class name that decides between finishing and
     * re-enabling the button; context is used for the fetch, the currency code and the content
     * resolver.
     */
    AppCompatActivity activity;
    Context context;
    /**
     * The current dialog's watch-price field, kept as a field so that onClick can read it.
     */
    EditText et;
    ProgressBar pb;
    /**
     * Written in doInBackground and read later on the UI thread by onPostExecute, the spinner
     * listener and onClick; AsyncTask makes the background write visible there. Null means no
     * product was found.
     */
    HashMap<String, String> productMap;

    public AddFavouriteAsyncTask(WebView wv, Context context, AppCompatActivity activity){
        this.wv=wv;
        this.context=context;
        this.activity=activity;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        // onPostExecute hides this bar again on both success and failure.
        pb=(ProgressBar) activity.findViewById(R.id.progressBar);
        pb.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(String... params) {
        String s ="";

        try {
            // Only params[0], the product URL, is used. Its host picks the fetcher, and a URL on
            // neither host leaves productMap null.
            if(params[0].contains("flipkart.com")) {
                productMap = Utility.getFlipkartProductDetails(Utility.getProductId(params[0]), context);
            }else{
                if(params[0].contains("amazon.in")||params[0].contains("amazon.com")) {
                    HashMap<String,HashMap<String, String>> amazonProductMap = Utility.getAmazonProductDetails(Utility.getProductId(params[0]), context);
                    // That fetch returns items keyed by product id, so the entry for this URL's id
                    // is picked out.
                    productMap=amazonProductMap.get(Utility.getProductId(params[0]));
                }
            }

            // Any exception above skips this line and leaves s empty, which onPostExecute treats
            // as failure; so does an id the store returned no item for.
            if(productMap!=null) s="Success";
        }catch (Exception e){
            s="";
        }
        return s;
    }

    @Override
    protected void onPostExecute(String result){
        super.onPostExecute(result);
        pb.setVisibility(View.GONE);
        // Any result other than "Success" goes to the failure branch.
        if(result.equals("Success")) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Confirm");
                // Not cancelable, so the dialog closes only through OK or Cancel, and onClick then
                // runs.
                builder.setCancelable(false);
                View dialogview = activity.getLayoutInflater().inflate(R.layout.watch_price_alert, null);

                et = (EditText) dialogview.findViewById(R.id.dialog_watch_price);
                final TextView watchPriceLable = (TextView) dialogview.findViewById(R.id.dialog_watch_priceLable);
                watchPriceLable.setText(watchPriceLable.getText() + Utility.getCurrencyCode(context));
                final Spinner discountPercent = (Spinner) dialogview.findViewById(R.id.discountper);

                builder.setView(dialogview);
                // This task listens for both buttons; onClick tells them apart by the button id.
                builder.setPositiveButton("OK", this);
                builder.setNegativeButton("Cancel", this);

                AlertDialog dialog = builder.create();
                dialog.show();
                // getButton works only after show(). OK stays disabled until the field has text,
                // which is what keeps onClick's Double.valueOf off an empty string.
                final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setEnabled(false);
                et.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        if (et.getText().length() > 0) {
                            button.setEnabled(true);
                        } else {
                            button.setEnabled(false);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                discountPercent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        String percentage = parent.getItemAtPosition(pos).toString();

                        if (percentage.equals("Select")) {
                            et.setText("");
                        } else {
                            // MRP comes from the fetched map: MRP "1000" with "20" gives 1000 * 80
                            // / 100 = 800.
                            String mrp = productMap.get("MRP");
                            double watchPrice = Double.valueOf(mrp) * (100 - Float.valueOf(percentage)) / 100;
                            et.setText("" + Math.round(watchPrice));
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                });
            }catch (Exception ex){
                // The dialog could not be shown: handled as a failed fetch.
                onPostExecute("");
            }


        }else{
            Toast.makeText(activity,"Something wrong happened.", Toast.LENGTH_SHORT).show();
            if(wv!=null) {
                FloatingActionButton fb = (FloatingActionButton) activity.findViewById(R.id.addToTrackList);
                fb.setEnabled(true);
            }

            // The host is recognised by its class name; a share-launched host is finished, and
            // other hosts stay open.
            if(activity.getComponentName().getClassName().contains("AddFavouriteActivity")){
                activity.finish();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        if(id== DialogInterface.BUTTON_POSITIVE) {
            ContentValues cv = new ContentValues();
            // Every column except WatchPrice and PreWatchPrice comes from the fetched map or is
            // fixed.
            cv.put("ProductCode", productMap.get("ProductCode"));
            cv.put("ProductName", productMap.get("ProductName"));
            cv.put("WebSite", productMap.get("WebSite"));
            cv.put("AffURL", productMap.get("AffURL"));
            cv.put("Price", productMap.get("Price"));
            cv.put("MRP", productMap.get("MRP"));
            cv.put("Discount", productMap.get("Discount"));
            // The lowest price seen so far starts at the current price.
            cv.put("LowestPrice", productMap.get("Price"));
            cv.put("ProductImage", productMap.get("ProductImage"));
            cv.put("Notification", true);
            cv.put("WatchPrice",et.getText().toString());
            int preWatchPercentage =Integer.valueOf( activity.getResources().getString(R.string.prewatchpricepercentage));
            double price= Double.valueOf( productMap.get("Price"));
            double watchPrice =Double.valueOf(et.getText().toString());
            // Same formula as the edit dialog: price 500, watch price 400 and a percentage of 10
            // give 400 + 100 * 10 / 100 = 410.
            cv.put("PreWatchPrice",String.valueOf(watchPrice+(price-watchPrice)*preWatchPercentage/100));
            Uri productRec = context.getContentResolver().insert(PriceDropProvider.PRODUCT_TABLE_URI, cv);
            // The new row's id is the second path segment of the returned URI, e.g. "42" from a
            // path of the form /table/42; it links the history row to the product.
            String productId=productRec.getPathSegments().get(1);
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ContentValues cvHistory = new ContentValues();
            cvHistory.put("ProductId", productId);
            cvHistory.put("Price", productMap.get("Price"));
            // The first history entry records the current price at the device's local time, in
            // yyyy-MM-dd HH:mm:ss form.
            cvHistory.put("PriceChangeDate", df.format(calendar.getTime()));
            context.getContentResolver().insert(PriceDropProvider.PRODUCT_HISTORY_TABLE_URI, cvHistory);

            Toast.makeText(activity, "Product added to tracklist", Toast.LENGTH_SHORT).show();
            if(activity.getComponentName().getClassName().contains("AddFavouriteActivity")){
                activity.finish();
            }else{
                FloatingActionButton fb = (FloatingActionButton)activity.findViewById(R.id.addToTrackList);
                fb.setEnabled(true);
            }
        }else {

            // Cancel writes nothing to the database.
            dialog.cancel();
            if(activity.getComponentName().getClassName().contains("AddFavouriteActivity")){
                activity.finish();
            }else{
                FloatingActionButton fb = (FloatingActionButton)activity.findViewById(R.id.addToTrackList);
                fb.setEnabled(true);
            }
        }
    }
}
