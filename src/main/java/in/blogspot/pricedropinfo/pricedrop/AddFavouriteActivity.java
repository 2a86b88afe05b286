/*
 * Handles text shared into the app with ACTION_SEND. It takes the first link out of the shared
 * text and, if that link is on a store host accepted for the user's country, reads the product id
 * from it. If the product table already has a row with that code, an edit dialog opens, and its OK
 * button recomputes and stores the watch price and pre-watch price. Otherwise the link is handed
 * to AddFavouriteAsyncTask, which fetches the product and adds it. Rejected shares and both dialog
 * buttons finish the activity.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/*
    This activity gets started when URL is shared from browser or another app other than Price Drop,
    Extract product id and add to database or display values for editing
 */
public class AddFavouriteActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_favourit);

        // Only a send that carries a MIME type is handled; any other start leaves the activity
        // showing its layout and does nothing more.
        Intent intent = getIntent();
        // Get intent, action and MIME type
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
                String message = intent.getStringExtra(Intent.EXTRA_TEXT);
                // Shared text without a link cannot be tracked
                if (message == null || !message.contains("http")) {
                    finish();
                    return;
                }
                int startIndex = message.indexOf("http");
                int endIndex;
                String productURL;

                message = message.substring(startIndex);
                endIndex = message.indexOf(" ");

                if (endIndex < 0) {
                    productURL = message;
                } else {
                    productURL = message.substring(0, endIndex);
                }

                // flipkart.com links are accepted in any country. amazon.in links are accepted
                // only when the country code is IN, and amazon.com links only when it is US.
                // Anything else finishes the activity.
                if(productURL.contains("flipkart.com") ||
                        (productURL.contains("amazon.in") && Utility.getCountryCode(this).equalsIgnoreCase("IN")) ||
                        (productURL.contains("amazon.com") && Utility.getCountryCode(this).equalsIgnoreCase("US")) ) {
                    // Only Price and MRP are read back from this cursor, by the dialog callbacks.
                    final String[] queryColumn = new String[]{"_id", "ProductImage", "ProductName", "Price",
                            "WatchPrice", "AffURL", "WebSite", "LowestPrice", "Notification","MRP","Discount"};
                    final String productCode = Utility.getProductId(productURL);
                    // A null or empty product code finishes the activity without querying.
                    if(productCode!=null && !productCode.equals("")) {
                        // The cursor stays open while the dialog is up, because its callbacks below
                        // read Price and MRP from its first row; it is closed when the dialog goes.
                        final Cursor cur = getContentResolver().query(PriceDropProvider.PRODUCT_TABLE_URI, queryColumn, "ProductCode=?", new String[]{productCode}, null);
                        // A row with this code already exists, so its watch price is edited
                        // instead of a second row being added.
                        if (cur.getCount() > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Edit");

                            View dialogview = getLayoutInflater().inflate(R.layout.watch_price_alert, null);

                            final EditText et = (EditText) dialogview.findViewById(R.id.dialog_watch_price);
                            final TextView watchPriceLable = (TextView) dialogview.findViewById(R.id.dialog_watch_priceLable);
                            // Appends the currency code to the label's existing text.
                            watchPriceLable.setText(watchPriceLable.getText() + Utility.getCurrencyCode(getApplicationContext()));
                            final Spinner discountPercent = (Spinner) dialogview.findViewById(R.id.discountper);

                            builder.setView(dialogview);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // moveToFirst is needed because a fresh cursor sits before its
                                    // first row; if several rows share the code, only the first
                                    // one's price is used.
                                    cur.moveToFirst();
                                    double price = cur.getDouble(cur.getColumnIndex("Price"));
                                    int preWatchPercentage = Integer.valueOf(getResources().getString(R.string.prewatchpricepercentage));
                                    double watchPrice = Double.valueOf(et.getText().toString());
                                    // The pre-watch price lies the configured percentage of the
                                    // way from the watch price back up to the current price: price
                                    // 1000, watch price 800 and a percentage of 20 give 800 + 200
                                    // * 20 / 100 = 840. The arithmetic is done in double because
                                    // price is a double.
                                    double preWatchPrice = watchPrice + (price - watchPrice) * preWatchPercentage / 100;
                                    ContentValues cv = new ContentValues();
                                    // OK is enabled only while the field has text, so the
                                    // Double.valueOf above never receives an empty string.
                                    cv.put("WatchPrice", et.getText().toString());
                                    cv.put("PreWatchPrice", String.valueOf(preWatchPrice));
                                    // Updates every row that has this product code.
                                    getContentResolver().update(PriceDropProvider.PRODUCT_TABLE_URI, cv, "ProductCode=?", new String[]{productCode});
                                    finish();
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });

                            AlertDialog dialog = builder.create();
                            // The buttons dismiss the dialog only after their click handlers
                            // return, so the handlers can still read the cursor before it is
                            // closed here. A back press also ends up here.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    cur.close();
                                }
                            });
                            dialog.show();
                            // getButton only returns the button once the dialog has been shown. OK
                            // starts disabled because the field starts empty.
                            final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            button.setEnabled(false);
                            et.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void onTextChanged(CharSequence s, int start,
                                                          int before, int count) {
                                    // Enables OK exactly while the field has text, including text
                                    // filled in by the spinner below.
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

                                    // Clearing the field also disables OK through the text
                                    // watcher.
                                    if (percentage.equals("Select")) {
                                        et.setText("");
                                    } else {
                                        cur.moveToFirst();
                                        String mrp = cur.getString(cur.getColumnIndex("MRP"));
                                        // The suggested watch price is MRP less the chosen
                                        // percentage, rounded to a whole number: MRP 1000 with
                                        // "15" gives 1000 * 85 / 100 = 850, shown as "850".
                                        // Setting the text enables OK.
                                        double watchPrice = Double.valueOf(mrp) * (100 - Float.valueOf(percentage)) / 100;
                                        et.setText("" + Math.round(watchPrice));

                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });


                        } else {
                            // The task gets no WebView and this activity as host. On success,
                            // cancel or failure it therefore finishes this activity itself, by
                            // matching the class name.
                            cur.close();
                            new AddFavouriteAsyncTask(null, getApplicationContext(),this).execute(productURL);
                        }
                    }else{
                        finish();
                    }
                }else{
                    finish();
                }
        }
    }
}
