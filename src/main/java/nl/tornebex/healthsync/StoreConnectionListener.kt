/*
 * Connects a Samsung Health store to a suspended coroutine. When the store connects, it reads
 * steps, exercise, sleep, weight and nutrition for the startTime to endTime range through the
 * worker. Each result is appended to the shared builder in that order, and the continuation
 * resumes with the builder's text. A failed connection resumes the continuation with an exception
 * instead. The resumed flag, shared by reference, lets only the first of these outcomes resume it.
 */
package nl.tornebex.healthsync

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataStore
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlin.jvm.internal.Ref
import nl.tornebex.healthsync.util.Utilities.Companion.log

/**
 * Connection listener for Samsung Health store
 */
class StoreConnectionListener(
    private val storeRef: Ref.ObjectRef<*>,
    private val worker: MessageWorker,
    private val startTime: Long,
    private val endTime: Long,
    private val builder: StringBuilder,
    private val continuation: CancellableContinuation<String>,
    private val resumed: Ref.BooleanRef,
) : HealthDataStore.ConnectionListener {
    override fun onConnected() {

        // With no store set, nothing is read, and the continuation still resumes with whatever the
        // builder already holds.
        if (storeRef.element != null) {
            log(worker.context, "connected sh store for log")
            val store = storeRef.element as HealthDataStore

            val dailySteps = worker.readSamsungSteps(store, startTime, endTime)
            builder.append(dailySteps)
            val dailyActivity =
                worker.readSamsungExercise(store, startTime, endTime)
            builder.append(dailyActivity)
            val dailySleep = worker.readSamsungSleep(store, startTime, endTime)
            builder.append(dailySleep)

            val weight =
                worker.readSamsungWeight(store, startTime, endTime)
            builder.append(weight)
            val nutrition =
                worker.readSamsungNutrition(store, startTime, endTime)
            builder.append(nutrition)
        } else {
            log(worker.context, "sh temp store is null: error")
        }
        // Skips a cancelled continuation and any second resume, which would throw
        // IllegalStateException.
        if (continuation.isActive) {
            if (!resumed.element) {
                resumed.element = true
                continuation.resume(builder.toString())
            }
        }
    }

    override fun onConnectionFailed(error: HealthConnectionErrorResult) {
        log(
            worker.context,
            "SH data service is not available, error code: ${error.errorCode} resolution: ${error.hasResolution()}"
        )
        if (continuation.isActive) {
            if (!resumed.element) {
                resumed.element = true
                continuation.resumeWithException(Exception("SH on connection for log failed"))
            }
        }
    }

    /**
     * Only logs; it neither resumes the continuation nor touches the resumed flag.
     */
    override fun onDisconnected() {
        log(worker.context, "SH data service is disconnected")
    }
}
