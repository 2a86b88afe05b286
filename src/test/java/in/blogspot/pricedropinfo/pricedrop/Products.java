package in.blogspot.pricedropinfo.pricedrop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the device's SIM country and the products the app tracks, through its provider. */
class Products {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void setCountry(String iso) {
        shadowOf(context().getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
    }

    /** Holds the app's AsyncTasks until {@link #runBackground} runs them. */
    static PausedExecutorService holdBackground() {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        return background;
    }

    /** Runs the held AsyncTasks, then what they post back to the main thread. */
    static void runBackground(PausedExecutorService background) {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a product as AddFavouriteAsyncTask does, with its first history row; returns its _id. */
    static String add(String code, String name, String webSite, String price, String watchPrice, String preWatchPrice,
                      boolean notification) {
        ContentValues cv = new ContentValues();
        cv.put("ProductCode", code);
        cv.put("ProductName", name);
        cv.put("WebSite", webSite);
        cv.put("AffURL", "https://www." + webSite + "/dp/" + code);
        cv.put("Price", price);
        cv.put("MRP", "2000");
        cv.put("Discount", "10");
        cv.put("LowestPrice", price);
        cv.put("WatchPrice", watchPrice);
        cv.put("PreWatchPrice", preWatchPrice);
        cv.put("ProductImage", "https://images.stub.test/img/" + code + ".png");
        cv.put("Notification", notification);
        String id = context().getContentResolver().insert(PriceDropProvider.PRODUCT_TABLE_URI, cv).getPathSegments().get(1);
        ContentValues history = new ContentValues();
        history.put("ProductId", id);
        history.put("Price", price);
        history.put("PriceChangeDate", "2026-12-01 10:00:00");
        context().getContentResolver().insert(PriceDropProvider.PRODUCT_HISTORY_TABLE_URI, history);
        return id;
    }

    /** The named column of the product with the given code, or null when it is not stored. */
    static String column(String code, String column) {
        Cursor cur = context().getContentResolver().query(PriceDropProvider.PRODUCT_TABLE_URI, new String[]{column},
                "ProductCode=?", new String[]{code}, null);
        String value = cur.moveToFirst() ? cur.getString(0) : null;
        cur.close();
        return value;
    }

    static double number(String code, String column) {
        return Double.parseDouble(column(code, column));
    }

    static int count(android.net.Uri table, String selection, String... args) {
        Cursor cur = context().getContentResolver().query(table, new String[]{"_id"}, selection, args, null);
        int count = cur.getCount();
        cur.close();
        return count;
    }
}
