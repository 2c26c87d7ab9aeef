package app.health

/* A pool swim: the pool and each length swum, with the rest after it */
class SwimmingData(
    val poolLength: Float,
    val poolUnit: String,
    val durationMs: Long,
    val lengths: List<Length>) {

    class Length(val durationMs: Long, val restingMs: Long, val strokes: Int)
}
