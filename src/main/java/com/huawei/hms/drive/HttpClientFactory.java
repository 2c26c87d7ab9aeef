package com.huawei.hms.drive;

import java.io.IOException;

/**
 * The default implementation hands back one client shared by all callers.
 */
public interface HttpClientFactory {

    /**
     * How to make a Http client.
     *
     * @param timeout timeout value
     * @return http client
     * @throws IOException       ioException
     * @throws ClassCastException classCastException
     */
    HttpClient newHttpClient(int timeout) throws IOException, ClassCastException;
}
