package nl.tornebex.healthsync

import androidx.health.connect.client.HealthConnectClient
import app.health.StepRecord
import nl.tornebex.healthsync.util.HealthConnectWriter

/*
 * Small form of the HealthConnectWriter member that MessageWorker calls (branch `hc` brings it): until then the
 * log's Health Connect step read reports that Health Connect could not be read. It goes when the member is in.
 */
suspend fun HealthConnectWriter.readSteps(client: HealthConnectClient, startTime: Long, endTime: Long,
                                          ownOnly: Boolean): Pair<Boolean, List<StepRecord>> = Pair(false, emptyList())
