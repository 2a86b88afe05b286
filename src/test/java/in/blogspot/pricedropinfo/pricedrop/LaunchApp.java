/*
 * Prints a text snapshot of the main screen for manual runs: the action bar title, the titles of
 * the visible drawer entries, the empty-list message when it shows, and one line per product row.
 * Rows are built through the list adapter's getView with no recycled view, so every row is read
 * even if it is off screen. Their fields are read with MainListTest.text.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test: starts the app as the launcher does, with the stores'
 * stand-in up and the SIM country from -Dcountry (IN or US), and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        Stub.start();
        // Falls back to IN when no country property is given.
        Products.setCountry(System.getProperty("country", "IN"));
        MainActivity activity = MainListTest.launch();

        StringBuilder screen = new StringBuilder("\n== " + activity.getSupportActionBar().getTitle() + " ==\n");
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        screen.append("Drawer:");
        for (int i = 0; i < drawer.size(); i++) {
            // Hidden entries, such as the other country's stores, are skipped.
            if (drawer.getItem(i).isVisible()) screen.append(" [").append(drawer.getItem(i).getTitle()).append("]");
        }
        screen.append("\n");
        if (activity.findViewById(R.id.wishlistMsg).getVisibility() == View.VISIBLE) {
            screen.append(((TextView) activity.findViewById(R.id.wishlistMsg)).getText()).append("\n");
        }
        ListView list = activity.findViewById(R.id.productListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            screen.append("- ").append(MainListTest.text(row, R.id.productName))
                    .append(" | price ").append(MainListTest.text(row, R.id.price))
                    .append(" | watch ").append(MainListTest.text(row, R.id.watchPrice))
                    .append(" | lowest ").append(MainListTest.text(row, R.id.lowestPrice))
                    .append(" | ").append(MainListTest.text(row, R.id.discount)).append("% off\n");
        }
        System.out.println(screen);
    }
}
