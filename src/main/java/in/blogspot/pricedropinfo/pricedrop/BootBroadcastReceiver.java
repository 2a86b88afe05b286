/*
 * Calls Utility.scheduleService with the received context on every broadcast, whatever the
 * intent's action.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.scheduleService(context);
    }
}
