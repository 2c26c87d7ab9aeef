/*
 * Turns a JSON string into a PaymentMethod through PaymentMethodJsonParser. parse forwards to
 * parseOrNull, which catches failures and turns them into null.
 */
package app.di.link;

import com.stripe.android.model.PaymentMethod;

import json.JsonObject;

import parser.PaymentMethodJsonParser;

import runtime.Result;
import runtime.ResultUtils;

public abstract class PaymentMethodParser {
    public static final PaymentMethod parse(String str) {
        return parseOrNull(str);
    }

    // Returns null when the JSON cannot be parsed.
    private static final PaymentMethod parseOrNull(String str) {
        Object result;
        // Catching Throwable covers anything thrown while building the JsonObject or while parsing
        // it, so no exception escapes parse.
        try {
            Result.Companion companion = Result.Companion;
            result = Result.wrap(new PaymentMethodJsonParser().parse(new JsonObject(str)));
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            result = Result.wrap(ResultUtils.failure(th));
        }
        return (PaymentMethod) ((Result.isFailure(result) ? null : result));
    }
}
