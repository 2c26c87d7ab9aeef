/*
 * Keeps the suspended state of HealthConnectWriter.writeBatchRetry in object, boolean, long and
 * int slots with the last result. invokeSuspend stores the result, flags resumeState and calls
 * writeBatchRetry again with this continuation, passing null and false for the other arguments.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package nl.tornebex.healthsync.util

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class WriteBatchRetryContinuation(private val writer: HealthConnectWriter, completion: Continuation<Any?>?) :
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
    var tempK = false
    var tempL: Long = 0
    var tempM: Long = 0
    var tempN: Long = 0
    var tempO = 0

    var result: Any? = null

    var resumeState = 0

    @Suppress("Since15")
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The OR sets only bit 31 of resumeState, so 0 becomes Integer.MIN_VALUE.
        resumeState = resumeState or Integer.MIN_VALUE
        return writer.writeBatchRetry(null, null, null, false, this)
    }
}
