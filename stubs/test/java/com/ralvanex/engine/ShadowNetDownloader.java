// Stand-in for the native engine (see Engine): the native of NetDownloader that receives each
// finished HTTP request.
package com.ralvanex.engine;

import com.ralvanex.acountry.NetDownloader;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NetDownloader.class)
public class ShadowNetDownloader {
    @Implementation
    protected int onHttpRequestExecute(long id, byte[] responseBytes, int status) {
        Engine.record("http " + id + " status=" + status + " body=" + (responseBytes == null ? "null" : "'" + new String(responseBytes, StandardCharsets.UTF_8) + "'"));
        return 0;
    }
}
