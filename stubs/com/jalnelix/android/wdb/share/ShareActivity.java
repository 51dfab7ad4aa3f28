// Stands in for the company share SDK's share screen.
package com.jalnelix.android.wdb.share;

import android.app.Activity;
import android.widget.TextView;

/**
 * Shows what is being shared (the extras ShareJump / WDBShareManager put in); when it finishes,
 * ShareJump's finish listener is called, as the SDK's share activity does.
 */
public class ShareActivity extends Activity {
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(String.valueOf(getIntent().getExtras()));
        setContentView(text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            ShareJump.notifyFinished();
        }
    }
}
