package app.health

/* One weight measurement with its body composition, in the order the Samsung weight writer takes them */
class WeightRecord(
    val timestamp: Long,
    val weight: Float,
    val profileType: Int,
    val bodyFatMass: Float,
    val boneMass: Float,
    val height: Float,
    val muscleMass: Float,
    val bodyWaterPerc: Float,
    val bodyWaterMass: Float,
    val basalMetabolicRate: Float,
    val totalBodyWaterPerc: Float,
    val totalBodyWaterMass: Float,
    val measurementType: Int
)
