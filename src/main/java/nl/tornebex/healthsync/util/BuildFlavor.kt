package nl.tornebex.healthsync.util

/**
 * The store flavour of this build: the Google Play (GMS) one, whose purchases go through Play
 * Billing. The Huawei (HMS) flavour is not built here.
 */
object BuildFlavor {
    val isGMS = true
    val isHMS = false

    fun isHmsBuild(): Boolean = isHMS
}
