/*
 * Wraps the app's default SharedPreferences to keep three values: a first-launch flag, a
 * rate-prompt flag and a next rate time in milliseconds. The constructor also applies the defaults
 * declared in R.xml.preferences; with readAgain false they are not reapplied once applied. Each
 * setter commits synchronously. Getters fall back to true, true and 0 when a key is absent.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefManager {
    SharedPreferences pref;
    /**
     * One editor, created once, is shared by every setter; each setter commits right after its own
     * put.
     */
    SharedPreferences.Editor editor;
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private static final String IS_RATE_ENABLE = "IsRateEnable";
    private static final String NEXT_RATE_TIME = "NextRateTime";

    public PrefManager(Context context) {
        pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        PreferenceManager.setDefaultValues(context,R.xml.preferences, false);
        editor=pref.edit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setRateEnable(boolean rateUs) {
        editor.putBoolean(IS_RATE_ENABLE, rateUs);
        editor.commit();
    }
    public boolean isRateEnable() {
        return pref.getBoolean(IS_RATE_ENABLE, true);
    }

    public void setNextRateTime( long nexttime) {
        editor.putLong(NEXT_RATE_TIME, nexttime);
        editor.commit();
    }
    public long getNextRateTime(){
        return pref.getLong(NEXT_RATE_TIME,0);
    }
}
