/*
 * Defines the SQLite schema for tracked products and their price history, and exposes the table
 * and column names as constants used in provider queries and cursor bindings. onCreate builds both
 * tables the first time the database file is opened. The history table links to a product only
 * through an integer ProductId column, with no foreign key declared.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    // Database constants
    public static final String DATABASE_NAME = "PriceDrop.db";
    /**
     * onUpgrade is called only when this number is higher than the version stored in an existing
     * database file.
     */
    public static final int DATABASE_VERSION = 1;

    // Field constants
    public static final String ID = "_id";

    // Table constant
    public static final String PRODUCT_TABLE_NAME = "Product";

    // Field constants
    public static final String PRODUCT_CODE = "ProductCode";
    public static final String PRODUCT_NAME = "ProductName";
    public static final String WEB_SITE = "WebSite";
    public static final String AFF_URL = "AffURL";
    public static final String MRP = "MRP";
    public static final String PRICE = "Price";
    public static final String DISCOUNT = "Discount";
    public static final String LOWEST_PRICE = "LowestPrice";
    public static final String WATCH_PRICE = "WatchPrice";
    public static final String PRE_WATCH_PRICE = "PreWatchPrice";
    public static final String PRODUCT_IMG = "ProductImage";
    public static final String NOTIFICATION = "Notification";

    // Table constant
    public static final String PRODUCT_HISTORY_TABLE_NAME = "ProductHistory";

    // Field constants
    public static final String PRODUCT_ID = "ProductId";
    public static final String PRICE_CHANGE_DATE = "PriceChangeDate";

    /**
     * The "_id" primary key is the column name that Android cursor adapters require. Prices are
     * REAL but are read back as strings and parsed by the list adapter.
     */
    private static final String
            SQL_CREATE_PRODUCT =
            "CREATE TABLE " + PRODUCT_TABLE_NAME +
                    " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                    + PRODUCT_CODE + " TEXT ,"
                    + PRODUCT_NAME + " TEXT ,"
                    + WEB_SITE + " TEXT ,"
                    + AFF_URL + " TEXT ,"
                    + MRP + " REAL ,"
                    + PRICE + " REAL ,"
                    + DISCOUNT + " REAL ,"
                    + LOWEST_PRICE + " REAL ,"
                    + WATCH_PRICE + " REAL ,"
                    + PRE_WATCH_PRICE + " REAL ,"
                    + PRODUCT_IMG + " TEXT ,"
                    + NOTIFICATION + " BOOLEAN"
                    + ")";
    private static final String
            SQL_CREATE_PRODUCT_HISTORY =
            "CREATE TABLE " + PRODUCT_HISTORY_TABLE_NAME +
                    " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT , "
                    + PRODUCT_ID + " INTEGER ,"
                    + PRICE + " REAL ,"
                    + PRICE_CHANGE_DATE + " DATE "
                    + ")";

    /**
     * Package-private, so only classes in this package can open the database through this helper.
     */
    DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once when the database file is first created, so later changes to these CREATE
        // statements do not reach existing installs.
        db.execSQL(SQL_CREATE_PRODUCT);
        db.execSQL(SQL_CREATE_PRODUCT_HISTORY);
    }

    private static final String SQL_DROP_PRODUCT =
            "DROP TABLE IF EXISTS " + PRODUCT_TABLE_NAME;
    private static final String SQL_DROP_PRODUCT_HISTORY =
            "DROP TABLE IF EXISTS " + PRODUCT_HISTORY_TABLE_NAME;

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
