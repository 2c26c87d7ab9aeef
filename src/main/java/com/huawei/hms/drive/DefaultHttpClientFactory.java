/*
 * Builds one shared HttpClient for the process. newHttpClient creates it lazily under a class lock
 * and caches it in ClientHolder, so only the first call's timeout takes effect. The constructor
 * stores the Context in a static field that createTrustManager and createSocketFactory read. A
 * factory must therefore be constructed before a client is made, and each new instance replaces
 * that context.
 */
package com.huawei.hms.drive;

import android.content.Context;

import com.huawei.cloud.base.util.Logger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class DefaultHttpClientFactory implements HttpClientFactory {

    private static final Logger logger = Logger.getLogger("DefaultOkHttpClientFactory");

    /**
     * Shared by all instances; the latest constructor call wins, which matters only until the
     * cached client exists.
     */
    private static Context context;

    public DefaultHttpClientFactory(Context context) {
        DefaultHttpClientFactory.context = context;
    }

    private static Context getContext() {
        return context;
    }

    public HttpClient createClient(int connectTimeout, int readTimeout) {
        HttpClient.HttpClientBuilder builder = new HttpClient.HttpClientBuilder();
        builder.retryOnConnectionFailure(true);
        builder.followRedirects(true);
        builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        builder.readTimeout(readTimeout, TimeUnit.SECONDS);
        // Writes reuse the read timeout, so both are bounded by the same number of seconds.
        builder.writeTimeout(readTimeout, TimeUnit.SECONDS);
        builder.connectionPool(new ConnectionPool(8, 5L, TimeUnit.MINUTES));
        builder.pingInterval(59L, TimeUnit.SECONDS);

        // If creating the socket factory or trust manager throws, the error is only logged through
        // logger.d and the client is built without these SSL settings.
        try {
            SSLSocketFactory sslSocketFactory = createSocketFactory();
            X509TrustManager x509TrustManager = createTrustManager();
            builder.sslSocketFactory(sslSocketFactory, x509TrustManager);
            builder.hostnameVerifier(SslSocketFactories.hostnameVerifier);
        } catch (IOException | GeneralSecurityException | IllegalAccessException e) {
            logger.d(e.toString());
        }

        DispatcherConfig config = new DispatcherConfig();
        config.setMaxRequests(64);
        config.setMaxRequestsPerHost(8);
        config.setKeepAliveSeconds(10);
        config.setCorePoolSize(8);
        builder.dispatcher(config);

        return builder.build();
    }

    public X509TrustManager createTrustManager() throws IOException, GeneralSecurityException {
        return new ContextTrustManager(getContext());
    }

    public SSLSocketFactory createSocketFactory()
            throws IOException, GeneralSecurityException, IllegalAccessException {
        return SslSocketFactories.getSocketFactory(getContext());
    }

    @Override
    public HttpClient newHttpClient(int requestTimeout)
            throws IOException, ClassCastException {
        synchronized (DefaultHttpClientFactory.class) {
            if (ClientHolder.client == null) {
                ClientHolder.client = createClient(requestTimeout, requestTimeout);
            }
            return ClientHolder.client;
        }
    }

    /**
     * Holds the single cached client; it is read and written only inside the synchronized block in
     * newHttpClient.
     */
    static class ClientHolder {
        private static HttpClient client;
    }
}
