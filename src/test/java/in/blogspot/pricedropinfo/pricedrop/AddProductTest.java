/*
 * Drives adding a product end to end: a shared text or a browser page leads to a background fetch,
 * a confirm dialog, and rows in the product and history tables, read back through Products.
 * Background work waits in a paused executor, so each step runs the queued fetch with
 * Products.runBackground before looking at the dialog. The confirm helper needs the watch-price
 * field empty on entry. The country is set before sharing because it decides which store links are
 * accepted and which currency label the dialog shows.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a product from a shared link and from the in-app browser, with the stores' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddProductTest {
    /**
     * Queues the background fetches the activities start until a test runs them, so no dialog or
     * toast appears before runBackground.
     */
    private PausedExecutorService background;

    @Before
    public void setUp() throws Exception {
        Stub.start();
        // Held from setup on, so each test decides when a fetch finishes.
        background = Products.holdBackground();
    }

    /** Shares the text as another app does: the system picks the activity from the manifest. */
    private AddFavouriteActivity share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // resolveActivity matches the intent against the manifest's filters, so the next check
        // fails if AddFavouriteActivity stops accepting text/plain sends.
        ComponentName target = send.resolveActivity(Products.context().getPackageManager());
        assertEquals(AddFavouriteActivity.class.getName(), target.getClassName());
        // setup() drives create, start and resume; the fetch the activity starts is only queued
        // here.
        AddFavouriteActivity activity = Robolectric.buildActivity(AddFavouriteActivity.class, send.setComponent(target)).setup().get();
        // Runs the queued fetch, so on return the confirm dialog or the failure toast is already
        // up.
        Products.runBackground(background);
        return activity;
    }

    /**
     * Types the watch price into the latest dialog and presses OK. The field must be empty on
     * entry, because the first check expects the button disabled. After the click the main looper
     * is idled, so the save and the activity's finish have run before the caller asserts.
     */
    private static void confirm(String watchPrice) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = dialog.findViewById(R.id.dialog_watch_price);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        field.setText(watchPrice);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void sharedStoreLinkIsFetchedConfirmedAndStored() {
        Products.setCountry("in");
        AddFavouriteActivity activity = share("Look at this https://www.flipkart.com/smartphone/p/itm?pid=MOBF3ZKGJZQHGV4Y&lid=1 now");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm", shadowOf(dialog).getTitle());
        // With country in, the label carries the rupee sign.
        assertEquals("Watch price in ₹", ((TextView) dialog.findViewById(R.id.dialog_watch_priceLable)).getText().toString());
        // 10 percent off the MRP of 15999
        ((Spinner) dialog.findViewById(R.id.discountper)).setSelection(2);
        // Idling delivers the spinner's selection, which fills the watch-price field.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        EditText field = dialog.findViewById(R.id.dialog_watch_price);
        // 15999 × 0.9 = 14399.1, shown without the fraction.
        assertEquals("14399", field.getText().toString());
        // Emptied because confirm expects an empty field with the button disabled.
        field.setText("");
        confirm("12000");

        assertTrue(activity.isFinishing());
        assertEquals("Smartphone 64 GB, black", Products.column("MOBF3ZKGJZQHGV4Y", "ProductName"));
        assertEquals(12999.0, Products.number("MOBF3ZKGJZQHGV4Y", "Price"), 0.01);
        assertEquals(15999.0, Products.number("MOBF3ZKGJZQHGV4Y", "MRP"), 0.01);
        // (15999 − 12999) / 15999 ≈ 18.75 percent, stored as 19.
        assertEquals(19.0, Products.number("MOBF3ZKGJZQHGV4Y", "Discount"), 0.01);
        assertEquals(12999.0, Products.number("MOBF3ZKGJZQHGV4Y", "LowestPrice"), 0.01);
        assertEquals(12000.0, Products.number("MOBF3ZKGJZQHGV4Y", "WatchPrice"), 0.01);
        // 12000 + (12999 - 12000) * 20 / 100
        assertEquals(12199.8, Products.number("MOBF3ZKGJZQHGV4Y", "PreWatchPrice"), 0.01);
        String id = Products.column("MOBF3ZKGJZQHGV4Y", "_id");
        // The new row's _id keys its history; adding writes one entry at the fetched price.
        assertEquals(1, Products.count(PriceDropProvider.PRODUCT_HISTORY_TABLE_URI, "ProductId=? AND Price=12999", id));

        // Sharing it again edits its watch price.
        share("https://www.flipkart.com/smartphone/p/itm?pid=MOBF3ZKGJZQHGV4Y");
        // The same pid without the lid parameter matches the stored product, so the dialog edits
        // instead of adding.
        assertEquals("Edit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        confirm("11000");
        assertEquals(11000.0, Products.number("MOBF3ZKGJZQHGV4Y", "WatchPrice"), 0.01);
        // Still one row: editing inserts nothing.
        assertEquals(1, Products.count(PriceDropProvider.PRODUCT_TABLE_URI, null));

        // The id after dp/ keys the row; the ref segment after it does not end up in the id.
        share("https://www.amazon.in/Electric-Kettle/dp/B07HGJJ58K/ref=sr_1_1");
        confirm("1000");
        assertEquals("Electric kettle 1.5 L", Products.column("B07HGJJ58K", "ProductName"));
        assertEquals(1299.0, Products.number("B07HGJJ58K", "Price"), 0.01);
        assertEquals(48.0, Products.number("B07HGJJ58K", "Discount"), 0.01);
        assertEquals("amazon.in", Products.column("B07HGJJ58K", "WebSite"));

        // Under country us the amazon.com link is accepted, while the next test shows the same
        // link turned away under in.
        Products.setCountry("us");
        share("https://www.amazon.com/dp/B00X4WHP5E");
        confirm("12");
        assertEquals(15.0, Products.number("B00X4WHP5E", "Price"), 0.01);
        assertEquals("amazon.com", Products.column("B00X4WHP5E", "WebSite"));
    }

    @Test
    public void untrackableSharesCloseAndFailedFetchShowsToast() {
        Products.setCountry("in");
        // With country in, none of these three reaches a dialog: text with no link, a US store
        // link, and a site the app does not track.
        assertTrue(share("no link in this text").isFinishing());
        assertTrue(share("https://www.amazon.com/dp/B00X4WHP5E").isFinishing());
        assertTrue(share("https://www.example.com/item/1").isFinishing());
        // Not one dialog was shown for the three.
        assertEquals(0, ShadowAlertDialog.getShownDialogs().size());

        // A pid the store has no product for: the fetch fails, a toast shows and the activity
        // finishes.
        AddFavouriteActivity unknown = share("https://www.flipkart.com/p/itm?pid=NOSUCHPRODUCT");
        assertEquals("Something wrong happened.", ShadowToast.getTextOfLatestToast());
        assertTrue(unknown.isFinishing());
        // An id the store returns no item for fails the same way.
        assertTrue(share("https://www.amazon.in/dp/B0NOSUCHID").isFinishing());
        // Only the two failed fetches toast; the three shares turned away earlier close without
        // one.
        assertEquals(2, ShadowToast.shownToastCount());
        // None of these shares stored a product.
        assertEquals(0, Products.count(PriceDropProvider.PRODUCT_TABLE_URI, null));
    }

    /**
     * Opens the in-app browser directly on the URL passed as EXTRA_TEXT, without the drawer.
     */
    private BrowseSiteActivity browse(String url) {
        Intent intent = new Intent(Products.context(), BrowseSiteActivity.class).putExtra(Intent.EXTRA_TEXT, url);
        return Robolectric.buildActivity(BrowseSiteActivity.class, intent).setup().get();
    }

    @Test
    public void inAppBrowserAddsTheShownProduct() {
        Products.setCountry("in");
        BrowseSiteActivity activity = browse("https://www.amazon.in/Wireless-Mouse/dp/B01N6LJW2W");
        View add = activity.findViewById(R.id.addToTrackList);
        add.performClick();
        // Disabled at once on click, before the queued fetch runs; it is enabled again after the
        // confirm below.
        assertFalse(add.isEnabled());
        Products.runBackground(background);
        confirm("600");
        assertTrue(add.isEnabled());
        assertEquals("Wireless mouse", Products.column("B01N6LJW2W", "ProductName"));
        assertEquals(600.0, Products.number("B01N6LJW2W", "WatchPrice"), 0.01);

        // A tracked product: its watch price is edited.
        add.performClick();
        // No runBackground is needed here: the Edit dialog is up right after the click on a
        // tracked product.
        assertEquals("Edit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        confirm("550");
        assertEquals(550.0, Products.number("B01N6LJW2W", "WatchPrice"), 0.01);

        // Not a product page: a snackbar asks for one.
        ((WebView) activity.findViewById(R.id.webView)).loadUrl("https://www.amazon.in/gp/bestsellers");
        add.performClick();
        // Idling lets the snackbar show before the view tree is searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(activity.getWindow().getDecorView(), "Add to tracklist from product detail page."));
        // column gives null for an id with no row, so nothing was stored for this page.
        assertNull(Products.column("bestsellers", "_id"));
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals text exactly; it finds
     * the snackbar message under the decor view, where no id is at hand.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
