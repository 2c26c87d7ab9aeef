/*
 * Classifies a Stripe PaymentIntent or SetupIntent as terminal by matching its status against a
 * fixed list, and turns an exception thrown by IntentResultHolder.fromIntent into an error value.
 */
package app.payment

import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.SetupIntent
import com.stripe.android.model.StripeIntent
import com.stripe.android.paymentsheet.state.m_2
import com.stripe.android.paymentsheet.state.n_2

fun isPaymentIntentTerminal(paymentIntent: PaymentIntent): Boolean {
    return hasTerminalPaymentStatus(paymentIntent)
}

fun isSetupIntentTerminal(setupIntent: SetupIntent): Boolean {
    return hasTerminalSetupStatus(setupIntent)
}

/**
 * RequiresCapture counts as terminal only for payments, and any other status, including null,
 * returns false.
 */
private fun hasTerminalPaymentStatus(paymentIntent: PaymentIntent): Boolean {
    val terminalStatuses = listOf(
        StripeIntent.Status.Succeeded,
        StripeIntent.Status.Canceled,
        StripeIntent.Status.RequiresCapture
    )
    return terminalStatuses.contains(paymentIntent.status)
}

private fun hasTerminalSetupStatus(setupIntent: SetupIntent): Boolean {
    val terminalStatuses = listOf(
        StripeIntent.Status.Succeeded,
        StripeIntent.Status.Canceled
    )
    return terminalStatuses.contains(setupIntent.status)
}

/**
 * Maps a failure of [IntentResultHolder.fromIntent] to an error state; null when it succeeds.
 */
fun StripeIntent.toErrorStateOrNull(): m_2? {
    // The successful result is discarded, so only a thrown exception reaches n_2.a.
    return runCatching { IntentResultHolder.fromIntent(this) }
        .exceptionOrNull()
        ?.let { n_2.a(it) }
}
