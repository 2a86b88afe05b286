/*
 * Shows the tracked products stored in PriceDropProvider's product table, newest first (_id DESC),
 * and switches between that list and an empty-wishlist message by row count. A CursorLoader feeds
 * CustomCursorAdapter at start, and onResume, swipe-to-refresh and every per-row action re-query
 * the whole table and hand the new cursor to the adapter. Row buttons call openMenu (edit watch
 * price, notification on or off, delete, price-history graph, share) and buyNow, which find their
 * row through the list position of the clicked view. onCreate also schedules the background
 * service, sets up the toolbar and navigation drawer, and may show a rate-us prompt whose buttons
 * call rateUsOptions.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the loader callbacks itself, so loader 0 started in onCreate reports back to
 * onCreateLoader, onLoadFinished and onLoaderReset here.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onCreate with no cursor, then given every cursor this activity obtains; getItem
     * and getItemId on it map a list position to the product row.
     */
    private CustomCursorAdapter mAdapter;

    /**
     * Time in milliseconds of the previous back press outside the drawer. Being static, it is
     * shared by every instance and outlives one. It starts at 0, so the first press always falls
     * outside the 2000 ms window.
     */
    private static long backPressed;
    private static boolean isLoad = true;
    /**
     * Holds this activity for the anonymous listeners, where a bare this would mean the listener
     * object.
     */
    private AppCompatActivity activity;

    /**
     * Paired by index with toViews: the n-th column is bound to the n-th view id, so both arrays
     * must stay the same length and in the same order.
     */
    private String[] fromColumns = {"ProductImage",
            "ProductName", "Price", "WatchPrice",
            "WebSite","LowestPrice","Notification",
            "Discount"
    };

    /**
     * Projection used by every product query here. CursorAdapter needs the _id column, and AffURL
     * and MRP are fetched for buyNow, share and the edit dialog even though no view is bound to
     * them.
     */
    private String[] queryColumn = {"_id", "ProductImage",
            "ProductName", "Price", "WatchPrice",
            "AffURL", "WebSite",
            "LowestPrice", "Notification","MRP",
            "Discount"
    };

    /**
     * Eight view ids, matching the eight entries of fromColumns one for one.
     */
    int[] toViews = {R.id.productImage,R.id.productName,
            R.id.price, R.id.watchPrice, R.id.webSiteLogo,
            R.id.lowestPrice,R.id.notification,R.id.discount};

    /**
     * Set only when onCreate shows the rate prompt; rateUsOptions cancels it.
     */
    private AlertDialog rateUsDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;

        // Called on every creation of the activity, so the schedule is set up again each time the
        // app starts.
        Utility.scheduleService(getApplicationContext());

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        // The up button is shown with a menu icon in place of the back arrow.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        ab.setHomeActionContentDescription("Navigate Home");


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar button; syncState then draws the indicator to
        // match whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, myToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // A null tint list keeps each navigation icon in its own colours.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(new NavigationMenu(this));

        Utility.enableWebsite(this);
        // This indeterminate spinner is registered below as the list's empty view, covering the
        // time the adapter has no rows.
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progressBar.setIndeterminate(true);

        ListView productListView = (ListView) findViewById(R.id.productListView);
        productListView.setEmptyView(progressBar);
        // Starts with a null cursor; onLoadFinished supplies the first data.
        mAdapter = new CustomCursorAdapter(this,R.layout.product_list_item,null,fromColumns,toViews,0);
        productListView.setAdapter(mAdapter);
        // initLoader reuses loader 0 if it already exists, for example after a configuration
        // change, rather than starting a new query.
        getLoaderManager().initLoader(0, null, this);

        final SwipeRefreshLayout swipeView = (SwipeRefreshLayout) findViewById(R.id.swipefresh);

        // startService returns at once and the service runs separately. The query that follows
        // therefore reads the table as it is now and does not wait for the service to finish.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                swipeView.setRefreshing(true);
                Intent serviceIntent = new Intent(getApplicationContext(), PriceDropIntentService.class);
                startService(serviceIntent);

                Cursor cur = getContentResolver().query(PriceDropProvider.PRODUCT_TABLE_URI, queryColumn,null,null
                        ,"_id DESC");

                mAdapter.swapCursor(cur);
                swipeView.setRefreshing(false);
            }
        });

        PrefManager prefManager = new PrefManager(getApplicationContext());
        Calendar calendar = Calendar.getInstance();

        // A next-rate time of 0 means no time has been set, so the prompt needs both an enabled
        // flag and a stored time that has already passed. For example, "later" stores now plus 7
        // days, and the first launch after that shows the dialog again.
        if(prefManager.isRateEnable() && prefManager.getNextRateTime() != 0
                && prefManager.getNextRateTime() < calendar.getTimeInMillis()){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // A non-cancelable dialog cannot be dismissed with back or an outside touch, so the
            // user has to pick one of the buttons in the layout, each of which calls
            // rateUsOptions.
            builder.setCancelable(false);

            LayoutInflater inflater = getLayoutInflater();
            View dialogview = inflater.inflate(R.layout.rate_us_alert,null);
            builder.setView(dialogview);
            rateUsDialog = builder.create();
            rateUsDialog.show();

        }


    }

    /**
     * Switches on the id of the clicked button. "never" turns the prompt off for good, "later"
     * pushes it 7 days ahead, and "yes" turns it off and opens the app's store page. The dialog is
     * cancelled whatever was chosen.
     */
    public void rateUsOptions(View v){

        PrefManager prefManager = new PrefManager(getApplicationContext());
        switch (v.getId()){

            case R.id.never:
                prefManager.setRateEnable(false);
                break;
            case R.id.later:

                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 7);

                prefManager.setNextRateTime(calendar.getTimeInMillis());
                break;
            case R.id.yes:
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);

                try {
                    // Rating is disabled before startActivity, so a failed launch still stops
                    // future prompts. ActivityNotFoundException, thrown when no app handles the
                    // market scheme, only produces a toast.
                    prefManager.setRateEnable(false);
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "Unable to find app page", Toast.LENGTH_LONG).show();
                }

                break;
        }

        rateUsDialog.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries on every resume so that changes made elsewhere, such as by the background
        // service, show up when the user comes back. Zero rows hides the list and shows the
        // wishlist message instead.
        Cursor cur = getContentResolver().query(PriceDropProvider.PRODUCT_TABLE_URI, queryColumn,null,null
                ,"_id DESC");
        if(cur.getCount()==0){
            findViewById(R.id.swipefresh).setVisibility(View.GONE);
            findViewById(R.id.wishlistMsg).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.swipefresh).setVisibility(View.VISIBLE);
            findViewById(R.id.wishlistMsg).setVisibility(View.GONE);

        }
        // changeCursor closes the cursor it replaces.
        mAdapter.changeCursor(cur);
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Exits only if the previous press was less than 2000 ms ago. For example, a press at
            // 10000 ms with backPressed 0 gives 2000 < 10000, so a toast shows; a second press at
            // 11500 gives 12000 > 11500, so the activity finishes.
            if(backPressed + 2000 > System.currentTimeMillis()) super.onBackPressed();
            else Toast.makeText(getBaseContext(), R.string.exitToastMessage, Toast.LENGTH_SHORT).show();
            // Updated after either branch, so each press opens a fresh 2000 ms window.
            backPressed = System.currentTimeMillis();
        }
    }

    /**
     * Returns true without inflating anything, so the options menu has no items of its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Same projection and order as the direct queries elsewhere, so adapter positions mean the
        // same rows whichever cursor is current.
        return new CursorLoader(this, PriceDropProvider.PRODUCT_TABLE_URI, queryColumn, null, null, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The same list-or-message switch as onResume, applied to the loader's result.
        if(data.getCount()==0){
            findViewById(R.id.swipefresh).setVisibility(View.GONE);
            findViewById(R.id.wishlistMsg).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.swipefresh).setVisibility(View.VISIBLE);
            findViewById(R.id.wishlistMsg).setVisibility(View.GONE);

        }
        // The cursor it replaces, onResume's at the first start, is closed.
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor hands back the old cursor without closing it, and the loader, which owns that
        // cursor, closes it.
        mAdapter.swapCursor(null);
    }

    /** Shows the popup menu for the product row containing the given view. */
    public void openMenu(final View view) {

        // The popup is anchored to the clicked row view. The click listener is attached first and
        // the menu inflated afterwards, before items are hidden.
        PopupMenu menu = new PopupMenu(this, view);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int id = item.getItemId();

                ListView lv = (ListView) findViewById(R.id.productListView);
                // The row is looked up when an item is clicked, from the anchor view's position in
                // the list; rowId is the adapter's _id for that position.
                final int position = lv.getPositionForView(view);
                final long rowId = mAdapter.getItemId(position);

                switch (id){

                    case R.id.edit:

                        // Queried once when the dialog opens; the spinner reads MRP from this
                        // cursor on every selection, and it is closed when the dialog goes.
                        final Cursor itemcur = getContentResolver().query(PriceDropProvider.PRODUCT_TABLE_URI,
                                queryColumn,"_id=?", new String[]{String.valueOf(rowId)},null);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Edit");
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View dialogview = inflater.inflate(R.layout.watch_price_alert,null);
                        final EditText et = (EditText) dialogview.findViewById(R.id.dialog_watch_price);
                        TextView watchPriceLable = (TextView) dialogview.findViewById(R.id.dialog_watch_priceLable);
                        // The label text gets the currency code appended, so it names the unit of
                        // the number being typed.
                        watchPriceLable.setText(watchPriceLable.getText()+ Utility.getCurrencyCode(getApplicationContext()));
                        final Spinner discountPercent = (Spinner) dialogview.findViewById(R.id.discountper);
                        builder.setView(dialogview);
                        // Reads the current price from the adapter row and a percentage from a
                        // string resource. It then stores the typed watch price as text together
                        // with a pre-watch price placed that far from the watch price toward the
                        // current price. For example, price 1000, watch 800 and 50 give 800 + 200
                        // × 50 / 100 = 900.
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                Cursor item = (Cursor) mAdapter.getItem(position);

                                double price = item.getDouble(item.getColumnIndex("Price"));
                                int preWatchPercentage = Integer.valueOf(activity.getResources().getString(R.string.prewatchpricepercentage));

                                // Double.valueOf would throw on an empty field; the watcher keeps
                                // OK disabled while the field is empty.
                                double watchPrice = Double.valueOf(et.getText().toString());
                                double preWatchPrice = watchPrice + (price - watchPrice) * preWatchPercentage/100;


                                ContentValues cv = new ContentValues();
                                cv.put("WatchPrice",et.getText().toString());
                                cv.put("PreWatchPrice",String.valueOf(preWatchPrice));

                                // Updates only the row with this _id, then re-reads the whole
                                // table so the list shows the new watch price.
                                getContentResolver().update(PriceDropProvider.PRODUCT_TABLE_URI,cv,"_id=?",new String[]{String.valueOf(rowId)});

                                Cursor cur = getContentResolver().query(PriceDropProvider.PRODUCT_TABLE_URI, queryColumn,null,null
                                        ,"_id DESC");

                                mAdapter.swapCursor(cur);

                            }

                        });

                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                itemcur.close();
                            }
                        });
                        dialog.show();
                        // getButton returns the button only once the dialog has been shown, so OK
                        // is disabled after show(). It stays disabled until the field holds text.
                        final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setEnabled(false);

                        et.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Enables OK for any non-empty text and disables it when the field
                                // is cleared, including when the spinner's "Select" entry clears
                                // it.
                                if(et.getText().length()>0){
                                    button.setEnabled(true);
                                }else {
                                    button.setEnabled(false);

                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });

                        // Picking a percentage fills the field with MRP discounted by that much,
                        // rounded to a whole number. For example, MRP 2000 and 15 give 2000 × 85 /
                        // 100 = 1700, shown as "1700". Setting the text fires the watcher, which
                        // enables OK.
                        discountPercent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                String percentage = parent.getItemAtPosition(pos).toString();

                                if(percentage.equals("Select")){
                                    et.setText("");
                                } else {

                                    // If the row is no longer in the table, the cursor is empty
                                    // and the field is left as it was.
                                    if(itemcur.getCount()>0){
                                        itemcur.moveToFirst();
                                        String mrp = itemcur.getString(itemcur.getColumnIndex("MRP"));
                                        double watchPrice = (Double.valueOf(mrp) * (100 - Float.valueOf(percentage)))/100;
                                        et.setText(""+Math.round(watchPrice));
                                    }

                                }
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        break;


                    case R.id.notificationOn:

                        ContentValues cv = new ContentValues();
                        // The flag is written as a boolean; openMenu reads it back as an integer
                        // and treats any value above zero as on.
                        cv.put("Notification",true);

                        getContentResolver().update(PriceDropProvider.PRODUCT_TABLE_URI,cv,"_id=?",new String[]{String.valueOf(rowId)});

                        Cursor cur = getContentResolver().query(PriceDropProvider.PRODUCT_TABLE_URI, queryColumn,null,null
                                ,"_id DESC");

                        mAdapter.swapCursor(cur);

                        break;

                    case R.id.notificationOff:

                        // Reuses the variable declared in the previous case, which is still in
                        // scope within the same switch block.
                        cv = new ContentValues();
                        cv.put("Notification",false);

                        getContentResolver().update(PriceDropProvider.PRODUCT_TABLE_URI,cv,"_id=?",new String[]{String.valueOf(rowId)});

                        cur = getContentResolver().query(PriceDropProvider.PRODUCT_TABLE_URI, queryColumn,null,null
                                ,"_id DESC");

                        mAdapter.swapCursor(cur);

                        break;

                    case R.id.delete:
                        builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Confirm");
                        builder.setMessage("Are you sure you want to delete this product from tracking list.");

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // _id and ProductImage are read from the adapter row before the
                                // deletes, since the re-query afterwards no longer contains this
                                // product.
                                Cursor selectedItem = (Cursor) mAdapter.getItem(position);
                                String productId = selectedItem.getString(selectedItem.getColumnIndex("_id"));
                                String imageURL = selectedItem.getString(selectedItem.getColumnIndex("ProductImage"));

                                // remove the cached product image
                                File cacheDir = getCacheDir();
                                // The cached image file is named after the last path segment of
                                // its URL; for a URL ending in /img/abc.jpg, the file is abc.jpg
                                // in the cache directory.
                                File file = new File(cacheDir.getAbsolutePath() + "/" +
                                        imageURL.substring(imageURL.lastIndexOf("/") + 1, imageURL.length()));
                                if(file.exists()) {
                                    file.delete();
                                }

                                getContentResolver().delete(PriceDropProvider.PRODUCT_TABLE_URI, "_id=?", new String[]{String.valueOf(rowId)});
                                // History rows are linked through ProductId equal to the product's
                                // _id, so they are removed along with the product.
                                getContentResolver().delete(PriceDropProvider.PRODUCT_HISTORY_TABLE_URI, "ProductId=?", new String[]{productId});

                                Cursor cur = getContentResolver().query(PriceDropProvider.PRODUCT_TABLE_URI, queryColumn,null,null
                                        ,"_id DESC");
                                // Only the empty case is handled, because a delete can only shrink
                                // the list.
                                if(cur.getCount()==0){
                                    findViewById(R.id.swipefresh).setVisibility(View.GONE);
                                    findViewById(R.id.wishlistMsg).setVisibility(View.VISIBLE);
                                }
                                mAdapter.swapCursor(cur);

                            }

                        });

                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        dialog = builder.create();
                        dialog.show();

                        break;

                    case R.id.history:

                        // Name, current price and _id come from the adapter row; the _id selects
                        // this product's history rows.
                        Cursor selectedItem = (Cursor) mAdapter.getItem(position);
                        String productName = selectedItem.getString(selectedItem.getColumnIndex("ProductName"));
                        String productPrice = selectedItem.getString(selectedItem.getColumnIndex("Price"));
                        String productId = selectedItem.getString(selectedItem.getColumnIndex("_id"));

                        builder = new AlertDialog.Builder(activity);

                        inflater = activity.getLayoutInflater();
                        dialogview = inflater.inflate(R.layout.price_history_graph,null);
                        TextView title = (TextView) dialogview.findViewById(R.id.historyTitle);
                        title.setText("Price history for "+productName);

                        GraphView graph = (GraphView) dialogview.findViewById(R.id.graph);
                        boolean showMsg = false;
                        // History is read oldest first, so the plotted x values rise from one
                        // point to the next.
                        Cursor priceHistory = getContentResolver().query(PriceDropProvider.PRODUCT_HISTORY_TABLE_URI,
                                new String[]{"PriceChangeDate", "Price"},
                                "ProductId=?", new String[]{productId},
                                "PriceChangeDate ASC");

                        priceHistory.moveToFirst();

                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        priceHistory.getString(priceHistory.getColumnIndex("PriceChangeDate"));
                        try {

                            // Two points per history row plus two closing points. For 3 rows that
                            // makes 8 slots: indexes 0 to 5 come from the loop, and 6 and 7 come
                            // from the points placed after it.
                            DataPoint[] dataPoints = new DataPoint[(priceHistory.getCount()+1)*2];

                            // Both bounds start at the current price, so the y range always covers
                            // today's price as well as the history.
                            Double minPrice = Double.valueOf(selectedItem.getString(selectedItem.getColumnIndex("Price")));
                            Double maxPrice = Double.valueOf(selectedItem.getString(selectedItem.getColumnIndex("Price")));

                            // Starts at the first history price, so the first step's "before"
                            // point is level with its "after" point.
                            double lastPrice = Double.valueOf(priceHistory.getString(priceHistory.getColumnIndex("Price")));

                            int i = 0;
                            // each price change is drawn as a step: the old price one minute before, the new price at the change
                            do {

                                Double historyPrice = Double.valueOf(priceHistory.getString
                                        (priceHistory.getColumnIndex("Price")));
                                // A date that fails to parse, or a price that fails to convert,
                                // jumps to the catch below. The series is then never added and the
                                // dialog opens with an empty graph.
                                Date chgDate = df.parse(priceHistory.getString
                                        (priceHistory.getColumnIndex("PriceChangeDate")));
                                calendar.setTime(chgDate);
                                calendar.add(Calendar.MINUTE, -1);
                                // Not before the previous change (two changes within a minute),
                                // as the graph takes its x values in order only.
                                dataPoints[i] = new DataPoint(Math.max(calendar.getTimeInMillis(), i > 0 ? dataPoints[i - 1].getX() : 0), lastPrice);
                                i++;

                                // The new price plotted at the exact time of the change; min and
                                // max are widened to include it.
                                dataPoints[i] = new DataPoint(chgDate, historyPrice);
                                if(minPrice >= historyPrice){
                                    minPrice = historyPrice;
                                }
                                if(maxPrice < historyPrice){
                                    maxPrice = historyPrice;
                                }

                                lastPrice = historyPrice;
                                i++;
                            } while (priceHistory.moveToNext());

                            // Two closing points at the current time: the last recorded price,
                            // then the row's current price. This draws a final vertical step when
                            // the two differ.
                            dataPoints[i] = new DataPoint(Calendar.getInstance().getTimeInMillis(), lastPrice);
                            i++;
                            dataPoints[i] = new DataPoint(Calendar.getInstance().getTimeInMillis(), Double.valueOf(productPrice));

                            LineGraphSeries<DataPoint> series = new LineGraphSeries<>(dataPoints);
                            graph.addSeries(series);

                            // set date label formatter
                            graph.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(activity));
                            // Only two x-axis labels are drawn, at the ends of the visible range.
                            graph.getGridLabelRenderer().setNumHorizontalLabels(2);

                            // show at most the last day; older history is reached by scrolling
                            double xAxisMin;
                            // The window is one day, 86,400,000 ms, before the last point. For
                            // example, history starting 3 days ago gives a minimum of now minus
                            // one day and sets showMsg, while history from 5 hours ago starts at
                            // its first point.
                            if(dataPoints[0].getX() > dataPoints[i].getX() - (1000*60*60*24)){
                                xAxisMin = dataPoints[0].getX();
                            } else {
                                xAxisMin = dataPoints[i].getX() - (1000*60*60*24);
                                showMsg=true;
                            }

                            graph.getViewport().setMinX(xAxisMin);
                            graph.getViewport().setMaxX(dataPoints[i].getX());
                            graph.getViewport().setXAxisBoundsManual(true);

                            // The lower y bound sits 50 below the minimum but never under 1. A
                            // minimum of 30 gives 1 and a minimum of 400 gives 350; the upper
                            // bound is the maximum plus 50.
                            if(minPrice < 50 ) graph.getViewport().setMinY(1);
                            else graph.getViewport().setMinY(minPrice - 50);

                            graph.getViewport().setMaxY(maxPrice + 50);
                            graph.getViewport().setYAxisBoundsManual(true);

                            graph.getViewport().setScrollable(true); // enables horizontal scrolling

                            // as we use dates as labels, the human rounding to nice readable numbers
                            // is not necessary
                            graph.getGridLabelRenderer().setHumanRounding(false);
                        } catch (Exception e) {

                        }
                        // Closed once the graph has been built, whether or not building it
                        // succeeded; nothing reads from it after this point.
                        priceHistory.close();

                        builder.setView(dialogview);
                        dialog = builder.create();
                        dialog.show();
                        // The history message view is looked up through the dialog after show(),
                        // and shown only when older history lies outside the one-day window.
                        if(showMsg) {
                            dialog.findViewById(R.id.historyMessage).setVisibility(View.VISIBLE);
                        }

                        break;

                    case R.id.share:

                        selectedItem = (Cursor) mAdapter.getItem(position);
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");

                        productName = selectedItem.getString(selectedItem.getColumnIndex("ProductName"));
                        String affiliateURL = selectedItem.getString(selectedItem.getColumnIndex("AffURL"));
                        productPrice = selectedItem.getString(selectedItem.getColumnIndex("Price"));
                        // The message combines name, currency code and price, the affiliate URL,
                        // and the app's own link from a string resource. It goes out as a
                        // plain-text ACTION_SEND intent.
                        String textMessage = productName+" is currently being sold at "+ Utility.getCurrencyCode(getApplicationContext())+productPrice+"\n"+affiliateURL
                                +"\n\nTrack product price using Price Drop App: \n"+getResources().getString(R.string.priceDropURL);

                        sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
                        startActivity(sendIntent);

                        break;
                }

                return true;
            }
        });
        menu.inflate(R.menu.popup_menu);

        ListView lv = (ListView) findViewById(R.id.productListView);


        // The position is taken when the menu opens, to decide which notification item to offer.
        int position = lv.getPositionForView(view);
        Cursor selectedItem = (Cursor) mAdapter.getItem(position);
        boolean notification;

        if(selectedItem.getInt(selectedItem.getColumnIndex("Notification")) > 0){
            notification = true;
        } else {
            notification = false;
        }

        // only offer the option that toggles the current notification state
        if(!notification) {
            menu.getMenu().findItem(R.id.notificationOff).setVisible(false);
        } else {
            menu.getMenu().findItem(R.id.notificationOn).setVisible(false);
        }

        // The popup is shown through MenuPopupHelper so that setForceShowIcon can show item icons;
        // menu.show() is not called.
        MenuPopupHelper menuHelper = new MenuPopupHelper(activity, (MenuBuilder) menu.getMenu(), view);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

    /**
     * Opens the affiliate URL of the row containing the clicked view with ACTION_VIEW, leaving the
     * choice of handler to the system.
     */
    public void buyNow(View view){

        ListView lv = (ListView) findViewById(R.id.productListView);
        int position = lv.getPositionForView(view);

        Cursor selectedItem = (Cursor) mAdapter.getItem(position);
        String affURL = selectedItem.getString(selectedItem.getColumnIndex("AffURL"));

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(affURL));
        startActivity(browserIntent);
    }

    /**
     * Closes the drawer at the start edge. The (View) signature is the form Android uses for click
     * handlers named in layout XML, and the view itself is not read.
     */
    public void closeMenu(View v){
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }


}
