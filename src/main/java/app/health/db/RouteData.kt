/*
 * One location point with coordinates, timestamp and optional altitude defaulting to 0.0.
 */
package app.health.db

data class RouteData(

    val id: Int = 0,

    val ownerIdentifier: String,

    val timestamp: Long = 0,

    val latitude: Double,

    val longitude: Double,

    val altitude: Double? = 0.0,
)
