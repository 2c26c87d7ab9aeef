/*
 * Holds one blood glucose reading with a timestamp, zone offset, free-text note and four
 * classification fields: category, scale, time slot and meal slot. The constructor's kind argument
 * chooses how init reads those arguments: as small indexes, as five-digit codes, or as values kept
 * exactly as given. The index getters and code getters convert stored values back for callers.
 * Readings sort by timestamp through compareTo.
 */
package app.health

import java.text.DateFormat
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Locale

/**
 * Defaults are already in stored form, so a reading built with only timestamp, kind and glucose
 * gets category 20, scale 10, time slot 101 and meal slot 10 whatever the kind. Offset defaults to
 * the system zone's offset at construction time, not at the timestamp.
 */
class BloodSugarData(val timestamp: Long, private val kind: Int, val glucose: Float, category: Int = 20,
                     scale: Int = 10, slot: Int = 101, mealSlot: Int = 10,
                     val offset: ZoneOffset = OffsetDateTime.now().offset) : Comparable<BloodSugarData> {
    /**
     * Starts as the raw argument, and init overwrites it only for kinds 1, 2 and 3. The private
     * setters make the mapping functions in this class its only writers.
     */
    var category = category
        private set
    var scale = scale
        private set
    var timeSlot = slot
        private set
    private var mealSlot = mealSlot
    var note="" //note or comment

    init {
        // convert the given indexes or codes to stored values, depending on the kind
        when (kind) {
            // Kind 1 reads all four arguments as indexes. For example, category 2, slot 3, scale 4
            // and mealSlot 1 give 50, 30, 20 and 60.
            1 -> {
                setCategoryValue(category)  // stored values 20-50
                setTimeSlot(slot)
                setScaleValue(scale)
                setMealSlotValue(mealSlot)
            }
            // Kind 3 reads codes and leaves scale as passed. Category 80002 with mealSlot 90001
            // and slot 90003 gives category 40, time slot 101 (80002 is not a time slot code) and
            // meal slot 30.
            3 -> {
                setCategoryByCode(category)
                // the time slot code is taken from the category argument
                setTimeSlotByCode(category)
                setMealSlotByCodes(mealSlot, slot)
            }
            // Kind 2 maps category, scale and meal slot like kind 1, but timeSlot keeps the raw
            // slot argument.
            2 -> {
                setCategoryLevel(category)  // 1 -> 20, 2 -> 50, 3 -> 30, 4 -> 40
                setScaleLevel(scale)
                setMealSlotLevel(mealSlot)
            }
            // A kind other than 1, 2, 3 and 6 matches no branch, so all four fields keep their
            // arguments unchanged.
            6 -> {
                //only timeslot changed for this kind
                setTimeSlotFromKind(slot)
            }
        }
    }

    /**
     * Any index outside 1 to 4, including 0 or a negative one, falls back to 20, the same value as
     * index 1.
     */
    private fun setCategoryLevel(categoryInt: Int) {
        //change index to category value
        category = when (categoryInt){
            1 -> 20
            2 -> 50
            3 -> 30
            4 -> 40
            else -> 20
        }
    }

    private fun setCategoryValue(categoryInt: Int) {
        //change index to category value
        category = when (categoryInt){
            1 -> 20
            2 -> 50
            3 -> 30
            4 -> 40
            else -> 20
        }
    }
    /**
     * Public, so a caller can re-map category after construction. Any unrecognised code, such as a
     * time slot code, gives 20.
     */
    fun setCategoryByCode(categoryInt: Int) {
        //change code to category value
        category = when (categoryInt){
            80001 -> 50
            80002 -> 40
            80011 -> 30
            else -> 20
        }
    }
    /**
     * Codes 80003 to 80008 and 80013 give 10 to 70. No code gives 80, and anything else gives 101.
     */
    fun setTimeSlotByCode(slotInt: Int) {
        //set timeslot
        timeSlot = when (slotInt){
            80003 -> 10
            80004 -> 20
            80005 -> 30
            80006 -> 40
            80007 -> 50
            80008 -> 60
            80013 -> 70
            else -> 101
        }
    }
    /**
     * Each index from 1 to 8 maps to ten times itself, so 5 gives 50. Any other index gives 101,
     * which getTimeSlotIndex reads back as 9.
     */
    private fun setTimeSlot(slotInt: Int) {
        //set timeslot
        timeSlot = when (slotInt){
            1 -> 10
            2 -> 20
            3 -> 30
            4 -> 40
            5 -> 50
            6 -> 60
            7 -> 70
            8 -> 80
            else -> 101
        }
    }

    private fun setTimeSlotFromKind(slotInt: Int) {
        //set timeslot
        timeSlot = when (slotInt){
            1 -> 10
            2 -> 20
            3 -> 30
            4 -> 40
            5 -> 50
            6 -> 60
            7 -> 70
            8 -> 80
            else -> 101
        }
    }

    /**
     * The order is reversed: index 1 gives 60 and index 5 gives 20. Any other value gives 10,
     * which getMealSlotIndex reads back as 6.
     */
    private fun setMealSlotLevel (mealSlot: Int) {
        // change index to meal slot value
        this.mealSlot = when(mealSlot) {
            1 -> 60
            2 -> 50
            3 -> 40
            4 -> 30
            5 -> 20
            else -> 10
        }
    }

    private fun setMealSlotValue (mealSlot: Int) {
        // change index to meal slot value
        this.mealSlot = when(mealSlot) {
            1 -> 60
            2 -> 50
            3 -> 40
            4 -> 30
            5 -> 20
            else -> 10
        }
    }
    /**
     * The first code sets a base of 60, 50 or 10, and a matching second code then replaces it.
     * (90002, 90002) gives 40, while (90002, 0) keeps 50.
     */
    fun setMealSlotByCodes (firstCode: Int, secondCode: Int) {
        // set meal slot value from the two codes
        this.mealSlot = when(firstCode) {
            90001 -> 60
            90002 -> 50
            else -> 10
        }

        this.mealSlot = when(secondCode) {
            90002 -> 40
            90003 -> 30
            else -> this.mealSlot
        }
    }


    /**
     * Index 2 gives 30 and index 4 gives 20, so stored order differs from index order.
     */
    private fun setScaleLevel (scale: Int) {
        //change index to scale value
        this.scale =  when (scale){
            1 -> 10
            2 -> 30
            3 -> 40
            4 -> 20
            else -> 10
        }
    }

    private fun setScaleValue (scale: Int) {
        //change index to scale value
        this.scale =  when (scale){
            1 -> 10
            2 -> 30
            3 -> 40
            4 -> 20
            else -> 10
        }
    }

    // get indexes 1 - 4 for the category
    fun getCategoryIndex() =
        when (category){
            // Inverse of the category setters, so a stored 50 reads back as 2. An unknown stored
            // value reads as 1.
            20 -> 1
            30 -> 3
            40 -> 4
            50 -> 2
            else -> 1
        }

    //same for mealslot (1-6)
    fun getMealSlotIndex() = when (mealSlot) {
        10 -> 6
        20 -> 5
        30 -> 4
        40 -> 3
        50 -> 2
        60 -> 1
        else -> 6
    }

    //and scale (1-4)
    fun getScaleIndex() = when (scale){
        10 -> 1
        20 -> 4
        30 -> 2
        40 -> 3
        else -> 1
    }

    //and timeslots (1-9)
    fun getTimeSlotIndex() = when (timeSlot){
        // Any stored value outside 10 to 80, such as 101, reads as 9.
        10 -> 1
        20 -> 2
        30 -> 3
        40 -> 4
        50 -> 5
        60 -> 6
        70 -> 7
        80 -> 8
        else -> 9
    }

    fun getTimeSlotCode() = when (timeSlot){
        // A time slot of 80 also gives 80003. With no recognised time slot, the code comes from
        // category instead: timeSlot 101 with category 40 gives 80002, and with category 20 gives
        // 80012.
        10 -> 80003
        20 -> 80004
        30 -> 80005
        40 -> 80006
        50 -> 80007
        60 -> 80008
        70 -> 80013
        80 -> 80003
        else -> when (category) {
            30 -> 80011
            40 -> 80002
            50 -> 80001
            else -> 80012
        }
    }

    /**
     * Stored 50 and 60 get a code only from getMealSlotCodeSecond, and stored 20 gets -1 from both
     * getters.
     */
    fun getMealSlotCodeFirst() = when (mealSlot) {
        10 -> 90001
        30 -> 90003
        40 -> 90002
        else -> -1
    }
    fun getMealSlotCodeSecond() = when (mealSlot) {
        50 -> 90002
        60 -> 90001
        else -> -1
    }

    override fun toString(): String {
        // Formats the epoch milliseconds in the JVM's default time zone, ignoring offset.
        val f= DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)
        return "BloodSugarData at: ${f.format(timestamp)} gluc: $glucose"
    }

    /**
     * Returns -1, 1 or 0 by timestamp alone, so readings with equal timestamps compare as 0
     * whatever their glucose.
     */
    fun compareByTimestamp(other: BloodSugarData): Int {
        try {
            if (timestamp < other.timestamp) return -1
            if (timestamp > other.timestamp) return 1
        } catch (e: ClassCastException) {
        }
        return 0
    }

    override fun compareTo(other: BloodSugarData): Int {
        return compareByTimestamp(other)
    }

    companion object {
        fun latestTimestamp(bsDataList: List<BloodSugarData>): Long {
            // Keeps the largest timestamp seen, so an empty list returns 0, and timestamps 5, 9
            // and 7 give 9.
            var latestTimestamp = 0.toLong()
            for (bs in bsDataList)
                if (latestTimestamp < bs.timestamp) latestTimestamp = bs.timestamp
            return latestTimestamp
        }
    }
}
