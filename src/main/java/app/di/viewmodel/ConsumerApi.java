/*
 * Consumer operations written as Kotlin suspend functions seen from Java. Each takes a trailing
 * Continuation and returns Object, which holds either the result or the coroutine suspension
 * marker.
 */
package app.di.viewmodel;

import com.stripe.android.financialconnections.ElementsSessionContext;

import consumer.SignUpRequest;

import kotlin.coroutines.Continuation;

public interface ConsumerApi {
    Object createConsumer(String str, String str2, ElementsSessionContext.a_2 sessionContext, Continuation continuation);

    Object lookupConsumer(String str, String str2, Continuation continuation);

    Object signUp(SignUpRequest request, Continuation continuation);

    Object startVerification(String str, String str2, Continuation continuation);

    Object fetchSession(String str, Continuation continuation);
}
