// Stand-in for the web view's browser engine, which does not run under Robolectric: it fetches
// the page a dialog's WebView loaded from the server and follows the server's redirect through
// the WebView's client, as the page would once the user signed in.
package com.ralvanex.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

public class Browser {
    public static void followLogin(Dialog dialog) throws Exception {
        WebView web = find(dialog.getWindow().getDecorView());
        HttpURLConnection page = (HttpURLConnection)new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String next = page.getHeaderField("Location");
        page.disconnect();
        if (next != null)
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
    }

    static WebView find(View view) {
        if (view instanceof WebView)
            return (WebView)view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                WebView found = find(((ViewGroup)view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
