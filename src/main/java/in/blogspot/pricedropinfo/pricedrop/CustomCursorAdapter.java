/*
 * Binds tracked-product rows from a cursor to list items, adding formatting that plain
 * column-to-view binding lacks. bindView first lets the superclass fill the views, then highlights
 * a row whose price has fallen to or below its watch price. setViewText adds the currency symbol
 * to the price fields, and setViewImage turns column values into a site logo, a notification icon
 * or a product picture. Product pictures come from a static in-memory map, then from a file in the
 * app cache, and are downloaded only when neither has them.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class CustomCursorAdapter extends SimpleCursorAdapter {

    /**
     * Static bitmap cache keyed by image URL, shared by every adapter instance and kept for the
     * life of the process.
     */
    public static HashMap<String, Bitmap> map = new HashMap<String, Bitmap>();
    Context context;

    public CustomCursorAdapter(Context context, int layout, Cursor c,
                               String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        // The price columns are read as strings and parsed. For example, price 799 against watch
        // price 800 gets the price-drop background, and 801 gets the normal one.
        Double price = Double.valueOf(cursor.getString(cursor.getColumnIndex(DatabaseOpenHelper.PRICE)));
        Double watchprice = Double.valueOf(cursor.getString(cursor.getColumnIndex(DatabaseOpenHelper.WATCH_PRICE)));
        if (price <= watchprice) {
            view.findViewById(R.id.productheader).setBackgroundResource(R.drawable.list_item_price_drop_background);
        } else {
            view.findViewById(R.id.productheader).setBackgroundResource(R.drawable.list_item_header_background);
        }
    }

    @Override
    public void setViewText(TextView v, String value) {
        String currencySymbol = Utility.getCurrencyCode(context);

        switch (v.getId()) {
            case R.id.price:
                v.setText(currencySymbol + value);
                break;
            case R.id.lowestPrice:
                v.setText(currencySymbol + value);
                break;
            case R.id.watchPrice:
                v.setText(currencySymbol + value);
                break;
            default:
                super.setViewText(v, value);
                break;
        }
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        // Site names are checked first, so any image view whose value is a site name shows that
        // site's logo, whatever its id.
        if (value.equals("flipkart.com")) {
            v.setImageResource(R.drawable.ic_flipkart_color_logo);
        } else if (value.equals("amazon.in") || value.equals("amazon.com")) {
            v.setImageResource(R.drawable.ic_amazon_color_logo);
        } else if (v.getId() == R.id.notification) {
            // NOTIFICATION is stored as a SQLite boolean, so it reads back as "1" when on.
            if (value.equalsIgnoreCase("1")) {
                v.setImageResource(R.drawable.ic_notifications_active_black_24dp);
                v.setColorFilter(0xFFFD6048);
            } else {
                v.setImageResource(R.drawable.ic_notifications_off_black_24dp);
                v.setColorFilter(0xFF4D4A4A);
            }
        } else {
            // The placeholder is set first, so the view shows it until the cached or downloaded
            // bitmap replaces it, and also when loading fails.
            v.setImageResource(R.drawable.ic_image_black_24dp);
            try {
                if (map.get(value) == null) {
                    File cacheDir = context.getCacheDir();
                    // The disk cache file is named after the last path segment of the URL, for
                    // example ".../img/abc.jpg" becomes "abc.jpg" in the cache directory.
                    File file = new File(cacheDir.getAbsolutePath() + "/" + value.substring(value.lastIndexOf("/") + 1, value.length()));
                    if (file.exists()) {
                        InputStream is = new FileInputStream(file);
                        Bitmap b = BitmapFactory.decodeStream(is);
                        is.close();
                        // A bitmap decoded from disk is kept in the map, so later binds of the
                        // same URL skip file access.
                        map.put(value, b);
                        v.setImageBitmap(b);
                    } else {
                        // Neither cache holds the image, so an async task fetches it into this
                        // view.
                        DownloadProductImage imgDownloader = new DownloadProductImage(v);
                        imgDownloader.execute(value);
                    }
                } else {
                    v.setImageBitmap(map.get(value));
                }
            } catch (Exception e) {
            }
        }
    }
}
