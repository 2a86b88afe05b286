/*
 * Refreshes nothing itself; it routes taps in a navigation drawer for one host activity. Each
 * known menu id opens a store site in BrowseSiteActivity, the FAQ or settings screen, a prefilled
 * feedback email, or this app's market page. The host activity is given once and used for
 * resources, for starting activities and for finding the drawer. That activity must therefore hold
 * a DrawerLayout with id drawer_layout for the browse, FAQ and settings paths, which close it
 * after starting their screen.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

public class NavigationMenu implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Host activity supplying resources, the drawer view and the context for every intent; it is
     * held for as long as this listener lives.
     */
    private AppCompatActivity parentActivity;
    public NavigationMenu(AppCompatActivity parAct) {
        super();
        parentActivity=parAct;
    }
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Ids not listed here fall through with no action.
        switch (id) {
            case R.id.flipkart:
                browseSite(parentActivity.getResources().getString(R.string.flipkartURL));
                break;
            case R.id.amazon:
                browseSite(parentActivity.getResources().getString(R.string.amazonURL));
                break;
            case R.id.amazonUS:
                browseSite(parentActivity.getResources().getString(R.string.amazonUSURL));
                break;
            case R.id.faq:
                showFAQ();
                break;
            case R.id.settings:
                showSettings();
                break;
            case R.id.feedback:
                sendFeedback();
                break;
            case R.id.rateUs:
                rateUs();
                break;
        }
        // True is returned for every id, including unknown ones, so the tapped item is always
        // shown as selected.
        return true;
    }
    /**
     * The URL comes from a string resource and travels to BrowseSiteActivity in the EXTRA_TEXT
     * extra.
     */
    private void browseSite(String url){
        Intent menuIntent = new Intent(parentActivity, BrowseSiteActivity.class);
        menuIntent.putExtra(Intent.EXTRA_TEXT, url);
        parentActivity.startActivity(menuIntent);
        // The drawer is looked up on each call, so a host layout without drawer_layout fails here
        // after the new screen has already been started.
        DrawerLayout drawer = (DrawerLayout)parentActivity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }
    private void sendFeedback(){
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; the recipient
        // goes in EXTRA_EMAIL instead of the URI.
        Intent sendFeedback = new Intent(Intent.ACTION_SENDTO);
        sendFeedback.setType("text/plain");
        sendFeedback.setData(Uri.parse("mailto:"));
        String manuf=android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        String version=android.os.Build.VERSION.RELEASE;
        // The body opens with nine blank lines for the user's text, then a dashed separator, then
        // manufacturer, model and OS release, each on its own line.
        String message="\n\n\n\n\n\n\n\n\n-----------------------------\n"+ manuf +"\n"+model +"\n"+version;
        // EXTRA_EMAIL takes an array of addresses, so the single configured address is wrapped in
        // a one-element array.
        sendFeedback.putExtra(Intent.EXTRA_EMAIL, new String[]{parentActivity.getResources().getString(R.string.feedbackEmail)});
        sendFeedback.putExtra(Intent.EXTRA_SUBJECT,parentActivity.getResources().getString(R.string.feedbackSubject));
        sendFeedback.putExtra(Intent.EXTRA_TEXT, message);
        try {
            parentActivity.startActivity(sendFeedback);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(parentActivity, "Unable to find a mail app", Toast.LENGTH_LONG).show();
        }
    }
    private void rateUs(){
        // Uses the market scheme. If no installed app handles it, startActivity throws
        // ActivityNotFoundException, and the catch below turns that into a toast, as feedback
        // does. Feedback and rating leave the drawer open.
        Uri uri = Uri.parse("market://details?id=" + parentActivity.getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            parentActivity.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(parentActivity, "Unable to find app page", Toast.LENGTH_LONG).show();
        }
    }
    private void showSettings(){
        Intent settings = new Intent(parentActivity, SettingsActivity.class);
        parentActivity.startActivity(settings);
        DrawerLayout drawer = (DrawerLayout)parentActivity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }
    private void showFAQ(){
        Intent faq = new Intent(parentActivity, PDFAQ.class);
        parentActivity.startActivity(faq);
        DrawerLayout drawer = (DrawerLayout)parentActivity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }
}
