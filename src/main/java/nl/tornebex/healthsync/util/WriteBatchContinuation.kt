/*
 * Keeps the suspended state of HealthConnectWriter.writeBatch in typed slots plus the last result
 * and resumeState. invokeSuspend records the result, flags resumeState and re-enters writeBatch
 * with this object as its continuation, passing null and false for the other arguments.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package nl.tornebex.healthsync.util

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class WriteBatchContinuation(private val writer: HealthConnectWriter, completion: Continuation<Any?>?) :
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
    var tempO: Long = 0
    var tempP = 0

    var result: Any? = null

    var resumeState = 0

    @Suppress("Since15")
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the top bit leaves the existing low bits of resumeState intact, so 1 becomes
        // 0x80000001.
        resumeState = resumeState or Integer.MIN_VALUE
        return writer.writeBatch(null, null, null, false, this)
    }
}
