/*
 * Adapts the HttpClient from DefaultHttpClientFactory to the HttpTransport API. buildRequest
 * checks the method against a fixed list, then wraps the factory's cached client in an
 * OkHttpRequest along with the Context, method and URL.
 */
package com.huawei.hms.drive;

import android.content.Context;

import com.huawei.cloud.base.http.HttpTransport;
import com.huawei.cloud.base.http.LowLevelHttpRequest;
import com.huawei.cloud.base.util.Preconditions;
import com.huawei.cloud.client.okhttp.OkHttpRequest;
import com.huawei.cloud.client.util.CommonUtil;

import java.io.IOException;
import java.util.Arrays;

public final class OkHttpTransport extends HttpTransport {

    /**
     * Must stay sorted for the binary search in supportsMethod; the static block sorts it at class
     * load.
     */
    private static final String[] allowedMethods = {"DELETE", "GET", "HEAD", "POST", "PUT", "PATCH"};
    private final HttpClientFactory clientFactory;
    private Context context;

    public OkHttpTransport(Context context) {
        this.context = context;
        clientFactory = new DefaultHttpClientFactory(context);
    }

    protected OkHttpRequest createRequest(String method, String url) throws IOException {
        Preconditions.checkArgument(supportsMethod(method), "HTTP method %s not supported", method);

        // This timeout only matters on the first call, since the factory caches its client.
        HttpClient httpClient = clientFactory.newHttpClient(CommonUtil.getRequestTimeoutSeconds());
        return new OkHttpRequest(context, httpClient, method, url);
    }

    @Override
    public LowLevelHttpRequest buildRequest(String method, String url) throws IOException {
        return createRequest(method, url);
    }

    @Override
    public boolean supportsMethod(String method) {
        return Arrays.binarySearch(allowedMethods, method) >= 0;
    }

    static {
        Arrays.sort(allowedMethods);
    }
}
