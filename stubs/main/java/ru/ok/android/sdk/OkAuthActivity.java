// Stand-in for the Odnoklassniki Android SDK 1.x (only 2.x, with another API, is served): the
// SDK's activity that opens the app's web view activity on OK's authorization page and hands its
// result to the SDK, finishing once the SDK's listener has the answer.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OkAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            startActivityForResult(new Intent().setClassName(this, getIntent().getStringExtra("webview"))
                    .putExtra("URL", getIntent().getStringExtra("URL")), Odnoklassniki.AUTH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!Odnoklassniki.getInstance().onActivityResult(requestCode, resultCode, data, this::finish))
            finish();
    }
}
