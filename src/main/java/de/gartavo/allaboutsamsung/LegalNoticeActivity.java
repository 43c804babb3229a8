/*
 * Shows the legal notice and tells the caller, through the activity result, whether to go on or
 * close everything. Accepting records under firstrun, in the PREFERENCE file, that the notice was
 * accepted.
 */
package de.gartavo.allaboutsamsung;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;

import de.cbruegg.tech2.R;

/**
 * The legal notice. On the first run accepting stores firstrun false and returns RESULT_NOTHING;
 * declining or going back returns RESULT_CLOSE_ALL. With justClose it only closes.
 */
public class LegalNoticeActivity extends SherlockActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_notice);
        // Set before either button is wired, so a back press or a decline leaves RESULT_CLOSE_ALL.
        setResult(MainActivity.RESULT_CLOSE_ALL);
        final Button accept = (Button) findViewById(R.id.accept);
        final Button decline = (Button) findViewById(R.id.decline);
        if (getIntent().getBooleanExtra("justClose", false)) {
            accept.setVisibility(View.GONE);
            decline.setText(R.string.close);
        }
        accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // commit writes synchronously, so firstrun is stored before the result reaches the
                // caller.
                getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("firstrun", false).commit();
                setResult(MainActivity.RESULT_NOTHING);
                finish();
            }
        });
        decline.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                finish();
            }
        });
    }
}
