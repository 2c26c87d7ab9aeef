package nl.tornebex.healthsync.util

/**
 * Which mobile services the app runs on, as the push token registrations report it: Google's (GMS) in
 * the Play build, Huawei's (HMS) in the Huawei build, other where neither.
 */
object PlatformDetector {
    fun isGms(): Boolean = BuildFlavor.isGMS

    fun isHms(): Boolean = BuildFlavor.isHMS

    fun isOther(): Boolean = !BuildFlavor.isGMS && !BuildFlavor.isHMS
}
