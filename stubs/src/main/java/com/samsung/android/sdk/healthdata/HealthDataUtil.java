/*
 * Stand-in for the Samsung health data SDK (com.samsung.android.sdk.healthdata): reads a structured blob
 * property (binning_data, live_data, ...) as a list. A blob here is a JSON array of objects whose keys are
 * the fields of the given class (one object for getStructuredData), gzip-compressed or plain.
 */
package com.samsung.android.sdk.healthdata;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class HealthDataUtil {
    private HealthDataUtil() {
    }

    public static <T> List<T> getStructuredDataList(byte[] blob, Class<T> type) {
        if (blob == null || blob.length == 0) {
            return new ArrayList<>();
        }
        List<T> list = new Gson().fromJson(json(blob), TypeToken.getParameterized(List.class, type).getType());
        return list != null ? list : new ArrayList<>();
    }

    /** A blob that holds one JSON object, read as the given class; null for an empty blob. */
    public static <T> T getStructuredData(byte[] blob, Class<T> type) {
        if (blob == null || blob.length == 0) {
            return null;
        }
        return new Gson().fromJson(json(blob), type);
    }

    private static String json(byte[] blob) {
        byte[] json = blob;
        if (blob.length > 1 && (blob[0] & 0xff) == 0x1f && (blob[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(blob))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                json = out.toByteArray();
            } catch (IOException e) {
                throw new IllegalArgumentException("unreadable blob", e);
            }
        }
        return new String(json, StandardCharsets.UTF_8);
    }
}
