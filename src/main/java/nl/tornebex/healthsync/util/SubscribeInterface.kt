package nl.tornebex.healthsync.util

/**
 * Implemented by a screen that shows the Withings subscription dialogs: told when the user has
 * acknowledged the subscription warning, or when the Withings connection was dropped (the
 * service's name).
 */
interface SubscribeInterface {
    fun onSuccess()

    fun onError(service: String)
}
