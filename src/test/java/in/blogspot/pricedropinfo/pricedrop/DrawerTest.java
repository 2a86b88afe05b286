/*
 * Exercises MainActivity's navigation drawer, the screens its entries open, and the boot receiver.
 * tap opens the drawer without animation and fires a menu entry. It then advances the looper and
 * the drawer's scroll in steps so the slide settles, and returns the intent the entry started.
 * start checks that intent names the expected activity before building it, so each screen is
 * reached only through its drawer entry. Country and preference changes are followed by a fresh
 * MainListTest.launch before their effect is checked.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's entries, the screens they open, and the boot broadcast. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * The main screen launched by the current test; tap and drawerOpen work on it.
     */
    private MainActivity main;

    /** Opens the drawer, taps the entry, lets the drawer settle and returns the activity it started. */
    private Intent tap(int entry) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false skips the opening animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(entry, 0);
        // Robolectric draws no frames: the drawer's slide is moved on here, as each frame would.
        for (int i = 0; i < 20; i++) {
            // 20 steps of 50 ms give the drawer one second of looper time, and each computeScroll
            // moves its slide on by what that step allows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        // Runs anything still posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the entry started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    private boolean drawerOpen() {
        return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    /**
     * Fails unless the tapped entry's intent names type, then builds that activity from the intent
     * and brings it to resumed.
     */
    private static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void storeEntriesFollowTheCountryAndOpenTheInAppBrowser() throws Exception {
        // Under us, both India store entries are hidden and only the US one shows.
        Products.setCountry("us");
        main = MainListTest.launch();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.flipkart).isVisible());
        assertFalse(menu.findItem(R.id.amazon).isVisible());
        assertTrue(menu.findItem(R.id.amazonUS).isVisible());

        // The menu is read again from a new launch after the country change.
        Products.setCountry("in");
        main = MainListTest.launch();
        menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.flipkart).isVisible());
        assertTrue(menu.findItem(R.id.amazon).isVisible());
        assertFalse(menu.findItem(R.id.amazonUS).isVisible());

        // Tapping amazon opens the browser on the store's home for country in, and the drawer
        // closes behind it.
        BrowseSiteActivity browser = start(BrowseSiteActivity.class, tap(R.id.amazon));
        assertFalse(drawerOpen());
        WebView web = browser.findViewById(R.id.webView);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals("https://www.amazon.in", shadowWeb.getLastLoadedUrl());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browserButtons).getVisibility());
        // With the bar shown, the web view keeps a bottom margin for it.
        assertTrue(((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin > 0);

        web.loadUrl("https://www.amazon.in/dp/B07HGJJ58K");
        // canGoBack is set on the shadow so the back button reaches goBack; canGoForward is left
        // false, which is why the forward click below counts zero.
        shadowWeb.setCanGoBack(true);
        browser.findViewById(R.id.backButton).performClick();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        browser.findViewById(R.id.reloadButton).performClick();
        assertEquals(1, shadowWeb.getReloadInvocations());
        browser.findViewById(R.id.forwardButton).performClick();
        assertEquals(0, shadowWeb.getGoForwardInvocations());
        browser.findViewById(R.id.homeButton).performClick();
        // Home returns to the store's start URL rather than the product page loaded above.
        assertEquals("https://www.amazon.in", shadowWeb.getLastLoadedUrl());

        // Back: a toast; again after 2 s a toast; a second press within 2 s goes up to the list instead.
        browser.onBackPressed();
        assertEquals(browser.getString(R.string.backHomeToastMessage), ShadowToast.getTextOfLatestToast());
        // 2100 ms of real time puts the next press just past the 2 s window.
        Thread.sleep(2100);
        browser.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        browser.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        // NavUtils reads the up target from the activity's parent declaration in the manifest.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(browser).getComponent().getClassName());
    }

    @Test
    public void settingsChangeTheCheckIntervalAndTheBrowserBar() {
        Products.setCountry("in");
        main = MainListTest.launch();
        SettingsActivity settings = start(SettingsActivity.class, tap(R.id.settings));
        assertFalse(drawerOpen());
        ListPreference frequency = (ListPreference) settings.findPreference("pref_syncFrequency");
        CheckBoxPreference browserBar = (CheckBoxPreference) settings.findPreference("pref_integratedBrowser");
        // Defaults before any change: a 15 minute check and the bar on.
        assertEquals("15", frequency.getValue());
        assertTrue(browserBar.isChecked());

        ListView list = settings.getListView();
        // Row 0 is the frequency list; clicking it opens the choice dialog, and the third choice
        // (index 2) stores 60.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("60", frequency.getValue());
        // Row 1 is the bar checkbox; one click turns it off.
        list.performItemClick(null, 1, 1);
        assertFalse(browserBar.isChecked());

        // Relaunched so the alarm is scheduled again with the new frequency; main still holds the
        // earlier activity and is used only to reach the alarm service.
        MainListTest.launch();
        // 60 min × 60 s × 1000 ms = 3,600,000 ms.
        assertEquals(60 * 60 * 1000, shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getIntervalMs());
        Intent intent = new Intent(main, BrowseSiteActivity.class).putExtra(Intent.EXTRA_TEXT, "https://www.flipkart.com");
        BrowseSiteActivity browser = Robolectric.buildActivity(BrowseSiteActivity.class, intent).setup().get();
        // With the preference off, the bar is gone and the web view has no bottom margin.
        assertEquals(View.GONE, browser.findViewById(R.id.browserButtons).getVisibility());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) browser.findViewById(R.id.webView).getLayoutParams()).bottomMargin);
    }

    @Test
    public void bootReschedulesThePriceCheck() {
        // commit() writes synchronously, so the value is in place before the broadcast.
        android.preference.PreferenceManager.getDefaultSharedPreferences(Products.context()).edit()
                .putString("pref_syncFrequency", "30").commit();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The boot intent must resolve to BootBroadcastReceiver through the manifest, or the
        // broadcast below reaches nothing.
        assertEquals(BootBroadcastReceiver.class.getName(),
                Products.context().getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        Products.context().sendBroadcast(boot);
        // Idling delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = Products.context().getSystemService(AlarmManager.class);
        // 30 × 60 × 1000 = 1,800,000 ms, taken from the preference written above.
        assertEquals(30 * 60 * 1000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void faqFeedbackAndRateUs() {
        Products.setCountry("in");
        main = MainListTest.launch();
        PDFAQ faq = start(PDFAQ.class, tap(R.id.faq));
        // The FAQ entry closes the drawer, as the store and settings entries do.
        assertFalse(drawerOpen());
        assertTrue(((TextView) faq.findViewById(R.id.faqText)).getText().toString().contains("How do I add a product?"));

        Intent mail = tap(R.id.feedback);
        // Unlike the entries that open a screen, feedback leaves the drawer open.
        assertTrue(drawerOpen());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{main.getString(R.string.feedbackEmail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(main.getString(R.string.feedbackSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body ends with a separator line and then the device's manufacturer, model and
        // Android release, each on its own line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("-----------------------------\n"
                + Build.MANUFACTURER + "\n" + Build.MODEL + "\n" + Build.VERSION.RELEASE));

        Intent market = tap(R.id.rateUs);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link carries the app's package name as its id.
        assertEquals("market://details?id=in.blogspot.pricedropinfo.pricedrop", market.getDataString());

        // No app can open the market link.
        shadowOf(main.getApplication()).checkActivities(true);
        tap(R.id.rateUs);
        // Each failure shows its own toast text.
        assertEquals("Unable to find app page", ShadowToast.getTextOfLatestToast());
        tap(R.id.feedback);
        assertEquals("Unable to find a mail app", ShadowToast.getTextOfLatestToast());
    }
}
