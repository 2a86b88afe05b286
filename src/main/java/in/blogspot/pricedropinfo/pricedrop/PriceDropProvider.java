/*
 * Exposes two tables of a SQLite database opened through DatabaseOpenHelper as content URIs,
 * product and producthistory. A UriMatcher turns each URI into a code, and query, insert, update
 * and delete pick the table from that code. An unknown URI yields a null cursor, a null URI or a
 * count of 0. Write methods swallow exceptions and report them the same way.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class PriceDropProvider extends ContentProvider{
    /**
     * URIs built from this authority reach this provider only if the manifest declares the same
     * authority string.
     */
    private static final String PROVIDER_NAME="in.blogsport.pricedropinfo.pricedrop.provider";
    public static final Uri PRODUCT_TABLE_URI=Uri.parse("content://"+PROVIDER_NAME+"/product");
    public static final Uri PRODUCT_HISTORY_TABLE_URI=Uri.parse("content://"+PROVIDER_NAME+"/producthistory");
    private static final UriMatcher uriMatcher;
    private static final int PRODUCT=1;
    private static final int PRODUCT_HISTORY=2;
    static{
        // NO_MATCH makes any URI other than the two registered paths match neither code.
        uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME,"product",PRODUCT);
        uriMatcher.addURI(PROVIDER_NAME,"producthistory",PRODUCT_HISTORY);
    }
    private DatabaseOpenHelper dbOpenHelper=null;
    @Override
    public boolean onCreate() {
        Context context=getContext();
        // One helper is created per provider instance and shared by all four operations.
        dbOpenHelper=new DatabaseOpenHelper(context);
        return true;
    }
    @Override
    public String getType(Uri uri) {
        // An unknown URI gets an empty string, not null. Both known URIs report a dir type, since
        // no single-row path is registered.
        String whatType="";
        switch (uriMatcher.match(uri)){
            case PRODUCT:
                whatType="vnd.android.cursor.dir/vnd."+PROVIDER_NAME+".product";
                break;
            case PRODUCT_HISTORY:
                whatType="vnd.android.cursor.dir/vnd."+PROVIDER_NAME+".producthistory";
                break;
        }
        return whatType;
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor=null;
        // A fresh builder is made per call, so the table set for one URI never carries over to
        // another.
        SQLiteQueryBuilder sqliteQueryBuilder=new SQLiteQueryBuilder();
        SQLiteDatabase db=dbOpenHelper.getReadableDatabase();
        if(uriMatcher.match(uri)==PRODUCT){
            sqliteQueryBuilder.setTables("Product");
            // Projection, selection, arguments and sort order pass straight through, with no
            // grouping or having clause.
            cursor=sqliteQueryBuilder.query(db,projection,selection,selectionArgs,null,null,sortOrder);
        }else if(uriMatcher.match(uri)==PRODUCT_HISTORY){
            sqliteQueryBuilder.setTables("ProductHistory");
            cursor=sqliteQueryBuilder.query(db,projection,selection,selectionArgs,null,null,sortOrder);
        }
        return cursor;
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result=null;
        SQLiteDatabase db =dbOpenHelper.getWritableDatabase();
        if(uriMatcher.match(uri)==PRODUCT) {
            try {
                // SQLiteDatabase.insert reports failure as -1 rather than throwing, so the
                // returned URI then ends in -1. Null comes back only for an unknown URI or an
                // exception.
                long id = db.insert("Product", "", values);
                result = ContentUris.withAppendedId(PRODUCT_TABLE_URI, id);
                // The database stays open after a write: the helper shares one handle, which
                // cursors from earlier queries and other threads' queries still read through.
            } catch (Exception e) {
            }
        }else if (uriMatcher.match(uri)== PRODUCT_HISTORY) {
            try {
                long id = db.insert("ProductHistory", "", values);
                result = ContentUris.withAppendedId(PRODUCT_HISTORY_TABLE_URI, id);
            } catch (Exception e) {
            }
        }
        return result;
    }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row of the matched table, since it is passed straight to
        // SQLiteDatabase.delete.
        SQLiteDatabase db =dbOpenHelper.getWritableDatabase();

        if(uriMatcher.match(uri)==PRODUCT){
            try {
                // Returns the number of rows deleted, and 0 on exception or an unknown URI.
                return db.delete("Product", selection, selectionArgs);
            }catch(Exception e){
                return 0;
            }
        }else if(uriMatcher.match(uri)==PRODUCT_HISTORY){
            try {
                return db.delete("ProductHistory",selection,selectionArgs);
            }catch(Exception e){
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Values are applied to every row that matches the selection; callers such as the price
        // service limit it with "_id=?" and the row id.
        SQLiteDatabase db =dbOpenHelper.getWritableDatabase();
        if(uriMatcher.match(uri)==PRODUCT){
            try {
                // Returns the number of rows updated, and 0 on exception or an unknown URI.
                return db.update("Product",values,selection,selectionArgs);
            }catch(Exception e){
                return 0;
            }
        }else if(uriMatcher.match(uri)==PRODUCT_HISTORY){
            try {
                return db.update("ProductHistory", values, selection, selectionArgs);
            }catch(Exception e){
                return 0;
            }
        }
        return 0;
    }
}
