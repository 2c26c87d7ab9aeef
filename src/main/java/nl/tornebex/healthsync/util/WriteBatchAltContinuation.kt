/*
 * Keeps the suspended state of HealthConnectWriter.writeBatchAlt across resumptions in object,
 * boolean, long, double and int slots, alongside the last result and an int resumeState. On
 * resumption, invokeSuspend stores the result, sets the sign bit of resumeState and calls
 * writeBatchAlt again, passing null and false for its other arguments and this object as the
 * continuation. The file-level Suppress lets it extend the standard library's internal
 * ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package nl.tornebex.healthsync.util

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class WriteBatchAltContinuation(private val writer: HealthConnectWriter, completion: Continuation<Any?>?) :
    ContinuationImpl(completion) {
    var tempA: Any? = null
    var tempB: Any? = null
    var tempC: Any? = null
    var tempD: Any? = null
    var tempE: Any? = null
    var tempF: Any? = null
    var tempG: Any? = null
    var tempH: Any? = null
    var tempI: Any? = null
    var tempJ: Any? = null
    var tempK: Any? = null
    var tempL: Any? = null
    var tempM: Any? = null
    var tempN: Any? = null
    var tempO: Any? = null
    var tempP = false
    var tempQ: Long = 0
    var tempR: Long = 0
    var tempS: Long = 0
    var tempT: Long = 0
    var tempU: Long = 0
    var tempV: Long = 0
    var tempW = 0.0
    var tempX = 0

    var result: Any? = null

    var resumeState = 0

    @Suppress("Since15")
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // OR with Integer.MIN_VALUE sets only the top bit and keeps the lower bits, so 2 becomes
        // 0x80000002.
        resumeState = resumeState or Integer.MIN_VALUE
        return writer.writeBatchAlt(null, null, null, false, this)
    }
}
