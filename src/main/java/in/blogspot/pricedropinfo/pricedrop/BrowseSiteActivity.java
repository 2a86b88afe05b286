/*
 * Shows a product page from the incoming intent inside a WebView and lets the user add the shown
 * product to the tracklist or edit the watch price of one already tracked. onCreate loads the URL
 * passed as EXTRA_TEXT, and the integrated-browser preference decides whether the back, reload,
 * forward and home bar is visible. addToTracklist takes the product code from the WebView's
 * current URL and queries the product provider. A match opens an edit dialog that updates that
 * product's watch price, and no match hands the URL to AddFavouriteAsyncTask. onClick drives
 * WebView navigation from the button bar.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class BrowseSiteActivity extends AppCompatActivity {

    /**
     * Time in milliseconds of the last back press. It is static, so it is shared by every instance
     * of this activity and survives recreation, and it starts at 0, so the very first press can
     * never count as a double press.
     */
    private static long backPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_site);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(myToolbar);


        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // Loads the page passed by the launching intent before the preference check, so the page
        // opens whether or not the button bar is shown.
        openPage(getIntent().getStringExtra(Intent.EXTRA_TEXT));

        boolean prefBrowser = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("pref_integratedBrowser", true);

        // With the integrated browser turned off, the bar is hidden and the WebView's bottom
        // margin, which otherwise leaves room for the bar, is set to 0 so the page fills the
        // space.
        if (!prefBrowser) {
            View browserButtons = findViewById(R.id.browserButtons);
            browserButtons.setVisibility(View.GONE);

            WebView webView = (WebView) findViewById(R.id.webView);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            p.bottomMargin=0;
            webView.setLayoutParams(p);
        }

        ab.setTitle("Add Product");
    }

    /**
     * forcing back button to be pressed 2 times to go back
     */
    @Override
    public void onBackPressed() {
        // Navigates up only when this press comes within 2000 ms of the previous one. For example,
        // a press at 10000 and the next at 11500 gives 12000 > 11500, so it goes home, while a
        // next press at 12500 only shows the toast again. The stored time is updated on every
        // press, either way.
        if (backPressed + 2000 > System.currentTimeMillis())
            NavUtils.navigateUpFromSameTask(this);
        else
            Toast.makeText(getBaseContext(), R.string.backHomeToastMessage, Toast.LENGTH_SHORT).show();
        backPressed = System.currentTimeMillis();
    }


    /**
     * Open sites within app using webview
     *
     * @param url page to load
     */
    private void openPage(String url) {

        WebView wv = (WebView) findViewById(R.id.webView);
        // JavaScript is turned on and a mobile browser user-agent string is sent, so sites serve
        // the same script-driven mobile pages a phone browser would get.
        wv.getSettings().setJavaScriptEnabled(true);
        String USER_AGENT = "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36";
        wv.getSettings().setUserAgentString(USER_AGENT);
        // Setting any WebViewClient keeps link clicks loading inside this WebView instead of
        // handing them to an external browser.
        wv.setWebViewClient(new WebViewClient() {
        });

        wv.loadUrl(url);
    }

    public void addToTracklist(View v) {
        final WebView wv = (WebView) findViewById(R.id.webView);

        String[] queryColumn = {
                DatabaseOpenHelper.ID
                , DatabaseOpenHelper.PRODUCT_IMG
                , DatabaseOpenHelper.PRODUCT_NAME
                , DatabaseOpenHelper.PRICE
                , DatabaseOpenHelper.WATCH_PRICE
                , DatabaseOpenHelper.AFF_URL
                , DatabaseOpenHelper.WEB_SITE
                , DatabaseOpenHelper.LOWEST_PRICE
                , DatabaseOpenHelper.NOTIFICATION
                , DatabaseOpenHelper.MRP
                , DatabaseOpenHelper.DISCOUNT
        };

        // The product code comes from whatever page the WebView shows now, not the one first
        // opened, so the user can browse to a product and then add it.
        final String productCode = Utility.getProductId(wv.getUrl());

        if (productCode != null && !productCode.equals("")) {

            // Looks up tracked rows with this code. The cursor stays open past this method when
            // the edit dialog is shown, because the spinner reads MRP from it later.
            final Cursor cur = getContentResolver().query(PriceDropProvider.PRODUCT_TABLE_URI
                    , queryColumn
                    , DatabaseOpenHelper.PRODUCT_CODE + "=?"
                    , new String[]{productCode}
                    , null);

            // A non-empty result means the product is already tracked, so the user edits its watch
            // price instead of adding it a second time.
            if (cur.getCount() > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Edit");
                // Get the layout inflater
                LayoutInflater inflater = getLayoutInflater();
                View dialogview = inflater.inflate(R.layout.watch_price_alert, null);
                final EditText et = (EditText) dialogview.findViewById(R.id.dialog_watch_price);

                TextView watchPriceLable = (TextView) dialogview.findViewById(R.id.dialog_watch_priceLable);
                watchPriceLable.setText(watchPriceLable.getText() + Utility.getCurrencyCode(getApplicationContext()));

                final Spinner discountPercent = (Spinner) dialogview.findViewById(R.id.discountper);

                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                builder.setView(dialogview)
                        // Add action buttons
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ContentValues cv = new ContentValues();
                                cv.put(DatabaseOpenHelper.WATCH_PRICE, et.getText().toString());
                                // Updates every row whose product code matches, writing the typed
                                // text as the new watch price.
                                getContentResolver().update(PriceDropProvider.PRODUCT_TABLE_URI, cv,
                                        DatabaseOpenHelper.PRODUCT_CODE + "=?"
                                        , new String[]{productCode});
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog dialog = builder.create();
                // The spinner reads MRP from the cursor while the dialog is up; it is closed when
                // the dialog goes.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        cur.close();
                    }
                });

                // Display the dialog
                dialog.show();
                // The positive button exists only after show(), so it is fetched and disabled
                // here, which stops an empty watch price from being saved.
                final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setEnabled(false);
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The OK button stays enabled only while the field holds at least one
                        // character, so clearing the field disables it again.
                        if (et.getText().length() > 0) {
                            button.setEnabled(true);
                        } else {
                            button.setEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                discountPercent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                        String percentage = parent.getItemAtPosition(pos).toString();

                        // The "Select" entry clears the field, and that also disables OK through
                        // the text watcher.
                        if (percentage.equals("Select")) {
                            et.setText("");
                        } else {
                            cur.moveToFirst();
                            String mrp = cur.getString(cur.getColumnIndex(DatabaseOpenHelper.MRP));
                            // Watch price = MRP × (100 − percent) / 100, rounded to a whole
                            // number. For example, MRP 1000 at 20 gives 1000 × 80 / 100 = 800.
                            Double watchPrice = (Double.valueOf(mrp) * (100 - Float.valueOf(percentage))) / 100;
                            et.setText("" + Math.round(watchPrice));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                        // Do Nothing
                    }
                });
            } else {
                // The cursor is not needed on the add path, so it is closed at once.
                cur.close();
                FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.addToTrackList);
                // Disables the add button so a second tap cannot start another add task while this
                // one runs.
                addButton.setEnabled(false);

                AddFavouriteAsyncTask task = new AddFavouriteAsyncTask(wv, getApplicationContext(), this);
                task.execute(wv.getUrl());
            }
        } else {
            // No product code could be read from the URL, which means the page is not a product
            // detail page.
            Snackbar.make(wv, "Add to tracklist from product detail page.", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        WebView wv = (WebView) findViewById(R.id.webView);
        switch (id) {
            case R.id.backButton:
                if (wv.canGoBack()) {
                    wv.goBack();
                }
                break;
            case R.id.reloadButton:
                wv.reload();
                break;
            case R.id.forwardButton:
                if (wv.canGoForward()) {
                    wv.goForward();
                }
                break;
            case R.id.homeButton:
                String url = wv.getUrl();
                // Picks the site's home page by a substring of the current URL. "amazon.in" is
                // tested before "amazon.com", and a URL that matches none of them leaves the page
                // unchanged.
                if (url.contains("flipkart")) {
                    wv.loadUrl(getResources().getString(R.string.flipkartURL));
                } else if (url.contains("amazon.in")) {
                    wv.loadUrl(getResources().getString(R.string.amazonURL));
                } else if (url.contains("amazon.com")) {
                    wv.loadUrl(getResources().getString(R.string.amazonUSURL));
                }
                break;
        }
    }
}
