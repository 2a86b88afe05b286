/*
 * Checks the main list built from rows that Products inserts, and the caching of row images.
 * launch builds MainActivity through its whole start-up and idles the main looper; the other test
 * classes reuse it and text. Row order, currency prefix, header background and store logo are read
 * from views the adapter builds. The image test holds background work so that it controls when the
 * download runs, then checks the file cache and CustomCursorAdapter.map.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.app.AlarmManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher starts MainActivity, which lists the tracked products and schedules the price check. */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    /**
     * Shared by the other test classes; idling after setup lets work posted during start-up finish
     * before callers look at the screen.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    /**
     * The id must name a TextView inside row, or the cast fails.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsProductsNewestFirstWithCurrencyAndMarksReachedWatchPrice() {
        Products.setCountry("in");
        Products.add("FKPHONE001", "Phone", "flipkart.com", "900", "1000", "1020", true);
        // Added after the phone, so it is the newest and comes first.
        Products.add("B00AMAZON1", "Kettle", "amazon.in", "1500", "1000", "1100", false);

        MainActivity activity = launch();

        ListView list = activity.findViewById(R.id.productListView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swipefresh).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.wishlistMsg).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        View oldest = list.getAdapter().getView(1, null, list);
        assertEquals("Kettle", text(newest, R.id.productName));
        // The ₹ prefix follows country in.
        assertEquals("₹1500", text(newest, R.id.price));
        assertEquals("₹1000", text(newest, R.id.watchPrice));
        assertEquals("Phone", text(oldest, R.id.productName));
        assertEquals("₹900", text(oldest, R.id.lowestPrice));
        // The kettle's 1500 is above its 1000 watch price and gets the plain header; the phone's
        // 900 is below its 1000 and gets the price-drop header.
        assertEquals(R.drawable.list_item_header_background,
                shadowOf(newest.findViewById(R.id.productheader).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.list_item_price_drop_background,
                shadowOf(oldest.findViewById(R.id.productheader).getBackground()).getCreatedFromResId());
        // An amazon.in row shows the Amazon logo.
        assertEquals(R.drawable.ic_amazon_color_logo,
                shadowOf(((android.widget.ImageView) newest.findViewById(R.id.webSiteLogo)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rowImageIsDownloadedOnceThenReadFromTheCache() throws Exception {
        Stub.start();
        Products.setCountry("in");
        // map is static, so entries left by an earlier test in the same run are removed before
        // this download is checked.
        CustomCursorAdapter.map.clear();
        PausedExecutorService background = Products.holdBackground();
        Products.add("B07HGJJ58K", "Kettle", "amazon.in", "1299", "1000", "1100", true);
        // The image is saved under the URL's last segment, B07HGJJ58K.png, as DownloadProductImage
        // names its file.
        String url = "https://images.stub.test/img/B07HGJJ58K.png";

        MainActivity activity = launch();
        // Runs the queued download, whose result goes into map and into the row's view.
        Products.runBackground(background);

        assertTrue(new File(activity.getCacheDir(), "B07HGJJ58K.png").length() > 0);
        Bitmap image = CustomCursorAdapter.map.get(url);
        assertNotNull(image);
        ListView list = activity.findViewById(R.id.productListView);
        ImageView shown = list.getChildAt(0).findViewById(R.id.productImage);
        // The shown bitmap is the very object held in map.
        assertSame(image, ((BitmapDrawable) shown.getDrawable()).getBitmap());

        // Later binds read the saved file, with no download.
        CustomCursorAdapter.map.clear();
        // With map empty again, binding row 0 fills it from the saved file.
        list.getAdapter().getView(0, null, list);
        assertNotNull(CustomCursorAdapter.map.get(url));
        // No task was queued, so the bind started no download.
        assertFalse(background.hasQueuedTasks());
    }

    @Test
    public void emptyListShowsWishlistMessageAndSchedulesPriceCheck() {
        // Country us with no rows: the empty-state path.
        Products.setCountry("us");
        MainActivity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.wishlistMsg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.swipefresh).getVisibility());
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // 15 × 60 × 1000 = 900,000 ms, the default frequency.
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(PriceDropIntentService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
