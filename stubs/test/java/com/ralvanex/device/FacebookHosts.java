// Stand-in for the device's route to Facebook's hosts, which cannot be reached here: HTTPS requests
// to *.facebook.com (the SDK's Graph API calls, the login and dialog pages a web view loads) go to
// the servers that install is given (SocialServers' /fb) over plain HTTP, through Android's own
// HTTP stack as on the device; every other URL opens as usual. Without servers they are refused.
package com.ralvanex.device;

import com.android.okhttp.HttpHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class FacebookHosts {
    private static volatile String servers = "http://127.0.0.1:1";
    private static boolean routed;

    public static synchronized void install(String serversUrl) {
        servers = serversUrl != null ? serversUrl : "http://127.0.0.1:1";
        if (routed)
            return;
        try {
            URL usual = new URL("https://localhost/");
            URLStreamHandler android = new HttpHandler();
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (url.getHost().equals("facebook.com") || url.getHost().endsWith(".facebook.com"))
                        return new URL(null, servers + url.getFile(), android).openConnection();
                    return new URL(usual, url.toExternalForm()).openConnection();
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        routed = true;
    }
}
