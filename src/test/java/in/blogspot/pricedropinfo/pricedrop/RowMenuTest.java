package in.blogspot.pricedropinfo.pricedrop;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A row's menu and buy now, pull to refresh, and the rate prompt, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {
    private MainActivity activity;
    private ListView popup;

    @Before
    public void setUp() {
        Products.setCountry("in");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        ListView list = activity.findViewById(R.id.productListView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    /** Taps the row's menu control and returns the entries the popup shows. */
    private List<String> openMenu(int position) {
        row(position).findViewById(R.id.menuButton).performClick();
        idle();
        popup = null;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            ListView found = root == null ? null : find(root);
            if (found != null && found.getAdapter() != null && found.isShown()) popup = found;
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getAdapter().getCount(); i++) titles.add(popup.getAdapter().getItem(i).toString());
        return titles;
    }

    private static ListView find(View view) {
        if (view instanceof ListView && view.getId() != R.id.productListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void choose(int position, String title) {
        List<String> titles = openMenu(position);
        int i = titles.indexOf(title);
        assertTrue(title + " in " + titles, i >= 0);
        popup.performItemClick(popup.getAdapter().getView(i, null, popup), i, popup.getAdapter().getItemId(i));
        idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rowMenuAndBuyNowActOnTheirOwnProduct() throws Exception {
        String phone = Products.add("MOBF3ZKGJZQHGV4Y", "Smartphone", "flipkart.com", "12999", "12000", "12199.8", true);
        Products.add("B07HGJJ58K", "Kettle", "amazon.in", "1299", "1000", "1059.8", true);
        ContentValues history = new ContentValues();
        history.put("ProductId", phone);
        history.put("Price", "14000");
        history.put("PriceChangeDate", "2026-12-05 10:00:00");
        Products.context().getContentResolver().insert(PriceDropProvider.PRODUCT_HISTORY_TABLE_URI, history);
        activity = MainListTest.launch();

        // Row 1 is the older product, the phone. Edit: spinner and typed price, OK off while empty.
        choose(1, "Edit watch price");
        EditText field = dialog().findViewById(R.id.dialog_watch_price);
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((Spinner) dialog().findViewById(R.id.discountper)).setSelection(2);
        idle();
        assertEquals("1800", field.getText().toString());
        assertTrue(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((Spinner) dialog().findViewById(R.id.discountper)).setSelection(0);
        idle();
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        field.setText("11000");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(11000, Products.number("MOBF3ZKGJZQHGV4Y", "WatchPrice"), 0.01);
        assertEquals(11399.8, Products.number("MOBF3ZKGJZQHGV4Y", "PreWatchPrice"), 0.01);
        assertEquals(1000, Products.number("B07HGJJ58K", "WatchPrice"), 0.01);

        // Notifications: only the other choice is offered, and the bell follows.
        assertFalse(openMenu(1).contains("Notifications on"));
        choose(1, "Notifications off");
        assertEquals(0, Products.number("MOBF3ZKGJZQHGV4Y", "Notification"), 0.01);
        assertEquals(R.drawable.ic_notifications_off_black_24dp,
                shadowOf(((ImageView) row(1).findViewById(R.id.notification)).getDrawable()).getCreatedFromResId());
        assertTrue(openMenu(1).contains("Notifications on"));
        choose(1, "Notifications on");
        assertEquals(1, Products.number("MOBF3ZKGJZQHGV4Y", "Notification"), 0.01);

        // History: the graph of this product's prices only.
        choose(1, "Price history");
        assertEquals("Price history for Smartphone", ((TextView) dialog().findViewById(R.id.historyTitle)).getText().toString());
        GraphView graph = dialog().findViewById(R.id.graph);
        assertEquals(14000, graph.getSeries().get(0).getHighestValueY(), 0.01);
        assertEquals(12999, graph.getSeries().get(0).getLowestValueY(), 0.01);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.historyMessage).getVisibility());
        dialog().dismiss();

        choose(1, "Share");
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Smartphone is currently being sold at ₹12999"));
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.flipkart.com/dp/MOBF3ZKGJZQHGV4Y"));

        row(1).findViewById(R.id.buyNow).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https://www.flipkart.com/dp/MOBF3ZKGJZQHGV4Y", buy.getDataString());

        // Delete, after its confirm: the product, its history and its cached image go.
        File image = new File(activity.getCacheDir(), "MOBF3ZKGJZQHGV4Y.png");
        assertTrue(image.createNewFile());
        choose(1, "Delete");
        assertEquals("Confirm", shadowOf(dialog()).getTitle());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(Products.column("MOBF3ZKGJZQHGV4Y", "_id"));
        assertEquals(0, Products.count(PriceDropProvider.PRODUCT_HISTORY_TABLE_URI, "ProductId=?", phone));
        assertFalse(image.exists());
        assertEquals(1, ((ListView) activity.findViewById(R.id.productListView)).getAdapter().getCount());
        choose(0, "Delete");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wishlistMsg).getVisibility());
    }

    @Test
    public void pullToRefreshStartsThePriceCheckAndReloadsTheList() throws Exception {
        Products.add("MOBF3ZKGJZQHGV4Y", "Smartphone", "flipkart.com", "12999", "12000", "12199.8", true);
        activity = MainListTest.launch();
        Products.add("B07HGJJ58K", "Kettle", "amazon.in", "1299", "1000", "1059.8", true);
        ListView list = activity.findViewById(R.id.productListView);
        assertEquals(1, list.getAdapter().getCount());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipefresh);
        long now = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 100, 0));
        for (int y = 150; y <= 1500; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 1600, MotionEvent.ACTION_UP, 500, 1500, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(swipe.isRefreshing());
        // Robolectric draws no frames, so the spinner view's animation end, which starts the refresh, is called here.
        View spinner = swipe.getChildAt(0) == list ? swipe.getChildAt(1) : swipe.getChildAt(0);
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(PriceDropIntentService.class.getName(), service.getComponent().getClassName());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void ratePromptAfterAnAlertOffersNeverLaterAndYes() {
        PrefManager prefs = new PrefManager(Products.context());
        activity = MainListTest.launch();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // A watch-price alert sets the next rate time to its own time.
        prefs.setNextRateTime(System.currentTimeMillis() - 1000);
        activity = MainListTest.launch();
        assertTrue(dialog().isShowing());
        dialog().findViewById(R.id.later).performClick();
        assertFalse(dialog().isShowing());
        long week = 7L * 24 * 60 * 60 * 1000;
        assertTrue(Math.abs(prefs.getNextRateTime() - System.currentTimeMillis() - week) < 60000);
        MainListTest.launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        prefs.setNextRateTime(System.currentTimeMillis() - 1000);
        activity = MainListTest.launch();
        dialog().findViewById(R.id.yes).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=in.blogspot.pricedropinfo.pricedrop", market.getDataString());
        assertFalse(prefs.isRateEnable());
        MainListTest.launch();
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        prefs.setRateEnable(true);
        activity = MainListTest.launch();
        dialog().findViewById(R.id.never).performClick();
        assertFalse(prefs.isRateEnable());
        assertFalse(dialog().isShowing());
    }
}
