/*
 * Shows the FAQ screen by inflating activity_pdfaq when the activity is created; it keeps no state
 * and reads no extras.
 */
package in.blogspot.pricedropinfo.pricedrop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Frequently asked questions on using the app.
 */
public class PDFAQ extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfaq);
    }
}
