package nl.tornebex.healthsync.util

import com.garmin.fit.Sport
import com.garmin.fit.SubSport

/** Garmin activity type names (upper case, e.g. RUNNING, INDOOR_CYCLING) to FIT sport and sub sport. */
object GarminDataHelper {

    /** The FIT sport of that name; a type named after a sub sport maps to its sport; else GENERIC. */
    fun toSport(activityType: String): Sport {
        Sport.entries.firstOrNull { it.name == activityType }?.let { return it }
        return when (toSubSport(activityType)) {
            SubSport.TREADMILL, SubSport.TRAIL, SubSport.TRACK, SubSport.STREET -> Sport.RUNNING
            SubSport.INDOOR_CYCLING, SubSport.ROAD, SubSport.MOUNTAIN, SubSport.GRAVEL_CYCLING, SubSport.VIRTUAL_ACTIVITY -> Sport.CYCLING
            SubSport.LAP_SWIMMING, SubSport.OPEN_WATER -> Sport.SWIMMING
            SubSport.STRENGTH_TRAINING, SubSport.CARDIO_TRAINING, SubSport.YOGA, SubSport.PILATES -> Sport.TRAINING
            SubSport.ELLIPTICAL, SubSport.STAIR_CLIMBING, SubSport.INDOOR_ROWING -> Sport.FITNESS_EQUIPMENT
            else -> Sport.GENERIC
        }
    }

    /** The FIT sub sport of that name, or null. */
    fun toSubSport(activityType: String): SubSport? {
        return SubSport.entries.firstOrNull { it.name == activityType }
    }
}
