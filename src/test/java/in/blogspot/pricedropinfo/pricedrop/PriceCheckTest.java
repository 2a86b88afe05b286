/*
 * Runs the scheduled price check synchronously and checks what it writes: product columns, history
 * rows, notifications and the rate time. alarmFires schedules through Utility.scheduleService,
 * takes the intent from the resulting alarm's pending intent and hands it to a freshly built
 * service's onHandleIntent on the test thread, so every write is done when it returns. Store data
 * is set with Stub.put or with lines appended to Stub.CATALOGUE before the check. Notifications
 * are looked up by the product's row id, which Products.add returns.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm starts PriceDropIntentService, which fetches the prices from the stores' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PriceCheckTest {
    /**
     * Shadow of the notification manager, set again by setUp for each test.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Stub.start();
        Products.setCountry("in");
        notifications = shadowOf(Products.context().getSystemService(NotificationManager.class));
    }

    /** Runs the service with the intent of the alarm that the app schedules. */
    private static void alarmFires() {
        // Schedules first, so the intent used is the one the app itself puts in the alarm.
        Utility.scheduleService(Products.context());
        Intent intent = shadowOf(shadowOf(Products.context().getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent();
        // onHandleIntent is called directly, so the work runs on this thread with no service
        // queue.
        Robolectric.buildService(PriceDropIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private String title(String id) {
        // Call only for products that were notified; the id is the product's row id.
        return notifications.getNotification(Integer.parseInt(id)).extras.getString(Notification.EXTRA_TITLE);
    }

    private String text(String id) {
        return notifications.getNotification(Integer.parseInt(id)).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void changedPricesAreStoredWithHistoryAndAlerts() throws Exception {
        // Each sixth argument lies 20 percent of the way from the watch price to the price, e.g.
        // 1500 + (1799 − 1500) × 20 / 100 = 1559.8 for the shoes.
        String phone = Products.add("MOBF3ZKGJZQHGV4Y", "Smartphone", "flipkart.com", "12999", "12000", "12199.8", true);
        String shoes = Products.add("SHOF6ZKH8RZWZGYN", "Shoes", "flipkart.com", "1799", "1500", "1559.8", false);
        String kettle = Products.add("B07HGJJ58K", "Kettle", "amazon.in", "1299", "1000", "1059.8", true);
        String mouse = Products.add("B01N6LJW2W", "Mouse", "amazon.in", "649", "600", "609.8", true);
        // The phone and the shoes fall below their watch prices, the kettle lands at 1050, between
        // its 1000 and 1059.8, and the mouse gets no new data.
        Stub.put("flipkart.com", "MOBF3ZKGJZQHGV4Y", "Smartphone", 16999, 11999);
        Stub.put("flipkart.com", "SHOF6ZKH8RZWZGYN", "Shoes", 2999, 1400);
        Stub.put("amazon.in", "B07HGJJ58K", "Kettle", 2495, 1050);
        // The main list's query, not read yet when the check writes.
        Cursor list = Products.context().getContentResolver().query(PriceDropProvider.PRODUCT_TABLE_URI, null, null, null, null);

        alarmFires();

        // The cursor opened before the check still counts four rows.
        assertEquals(4, list.getCount());
        list.close();

        assertEquals(11999, Products.number("MOBF3ZKGJZQHGV4Y", "Price"), 0.01);
        assertEquals(16999, Products.number("MOBF3ZKGJZQHGV4Y", "MRP"), 0.01);
        // (16999 − 11999) / 16999 ≈ 29.4 percent, stored as 29.
        assertEquals(29, Products.number("MOBF3ZKGJZQHGV4Y", "Discount"), 0.01);
        assertEquals(11999, Products.number("MOBF3ZKGJZQHGV4Y", "LowestPrice"), 0.01);
        // Two history rows: the one written by the add and one for the new price.
        assertEquals(2, Products.count(PriceDropProvider.PRODUCT_HISTORY_TABLE_URI, "ProductId=?", phone));
        // 11999 is under the 12000 watch price.
        assertEquals("Price Dropped at ₹11999.0", title(phone));
        assertEquals("Smartphone", text(phone));
        // After the check, a next rate time is stored.
        assertTrue(new PrefManager(Products.context()).getNextRateTime() > 0);

        assertEquals(1050, Products.number("B07HGJJ58K", "Price"), 0.01);
        // (2495 − 1050) / 2495 ≈ 57.9 percent, stored as 58.
        assertEquals(58, Products.number("B07HGJJ58K", "Discount"), 0.01);
        assertEquals(1050, Products.number("B07HGJJ58K", "LowestPrice"), 0.01);
        assertEquals(2, Products.count(PriceDropProvider.PRODUCT_HISTORY_TABLE_URI, "ProductId=?", kettle));
        // 1050 is above the 1000 watch price but below 1059.8, and gets this title with the price
        // in the text.
        assertEquals("Worth Giving A Look", title(kettle));
        assertEquals("₹1050.0 Kettle", text(kettle));

        // Notifications off: updated, not alerted; unchanged price: nothing written.
        assertEquals(1400, Products.number("SHOF6ZKH8RZWZGYN", "Price"), 0.01);
        // 1400 is under the 1500 watch price, yet no notification exists for the shoes' id.
        assertNull(notifications.getNotification(Integer.parseInt(shoes)));
        assertEquals(1, Products.count(PriceDropProvider.PRODUCT_HISTORY_TABLE_URI, "ProductId=?", mouse));
        // Only the phone and the kettle were notified.
        assertEquals(2, notifications.size());

        // A rise above the watch prices: the lowest price stays, and no new alert.
        Stub.put("flipkart.com", "MOBF3ZKGJZQHGV4Y", "Smartphone", 16999, 13500);
        // Cleared so the count below shows only what the second check posts.
        Products.context().getSystemService(NotificationManager.class).cancelAll();
        alarmFires();
        assertEquals(13500, Products.number("MOBF3ZKGJZQHGV4Y", "Price"), 0.01);
        // 13500 is above the stored 11999, which stays as the lowest price.
        assertEquals(11999, Products.number("MOBF3ZKGJZQHGV4Y", "LowestPrice"), 0.01);
        assertEquals(0, notifications.size());
    }

    @Test
    public void moreThanTenAmazonProductsAreFetchedInBatches() throws Exception {
        for (int i = 0; i < 11; i++) {
            // 10 + i gives ids ending 10 to 20, all of one length, for eleven products, one more
            // than ten.
            String asin = "B0BATCH0" + (10 + i);
            Stub.put("amazon.in", asin, "Item " + i, 900, 500);
            Products.add(asin, "Item " + i, "amazon.in", "600", "400", "420", false);
        }
        alarmFires();
        for (int i = 0; i < 11; i++) {
            // Each of the eleven got the new price, the one past the first ten included.
            assertEquals(500, Products.number("B0BATCH0" + (10 + i), "Price"), 0.01);
        }
    }

    @Test
    public void aProductThatFailsSkipsOnlyItself() throws Exception {
        // One gone from the store (a fetch error), one sold out (no offers), one with no list price.
        Products.add("MOBGONE000000000", "Gone from the store", "flipkart.com", "999", "900", "920", true);
        Products.add("B0SOLDOUT0", "Sold out", "amazon.in", "999", "900", "920", true);
        Products.add("B0NOLIST00", "No list price", "amazon.in", "600", "400", "420", false);
        Products.add("MOBF3ZKGJZQHGV4Y", "Smartphone", "flipkart.com", "12999", "12000", "12199.8", true);
        Stub.put("flipkart.com", "MOBF3ZKGJZQHGV4Y", "Smartphone", 16999, 11999);
        // Tab-separated lines in Stub.put's order: the sold-out item leaves the price field empty
        // and the other leaves the list price empty.
        Files.write(Stub.CATALOGUE, Arrays.asList("amazon.in\tB0SOLDOUT0\tSold out\t999\t\t-",
                "amazon.in\tB0NOLIST00\tNo list price\t\t500\t-"), StandardOpenOption.APPEND);

        alarmFires();

        // With no offer price, the stored 999 is kept.
        assertEquals(999, Products.number("B0SOLDOUT0", "Price"), 0.01);
        assertEquals(500, Products.number("B0NOLIST00", "Price"), 0.01);
        // With no list price, MRP takes the price of 500 and the discount is 0.
        assertEquals(500, Products.number("B0NOLIST00", "MRP"), 0.01);
        assertEquals(0, Products.number("B0NOLIST00", "Discount"), 0.01);
        // The failing products did not stop the phone's update.
        assertEquals(11999, Products.number("MOBF3ZKGJZQHGV4Y", "Price"), 0.01);
    }

    @Test
    public void offlineCheckChangesNothing() throws Exception {
        Products.add("MOBF3ZKGJZQHGV4Y", "Smartphone", "flipkart.com", "12999", "12000", "12199.8", true);
        Stub.put("flipkart.com", "MOBF3ZKGJZQHGV4Y", "Smartphone", 16999, 11999);
        // A null active network means the check sees no connection.
        shadowOf(Products.context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        alarmFires();

        // The price is unchanged and nothing was posted.
        assertEquals(12999, Products.number("MOBF3ZKGJZQHGV4Y", "Price"), 0.01);
        assertEquals(0, notifications.size());
    }
}
