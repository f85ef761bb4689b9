/*
 * Collects Core.spoken, passing each item to a SpokenCollector for this activity.
 */
package tech.dorravik.gstalk

class SpokenCollectionCoroutine(private val activity: MainActivity) {
    suspend fun run() {
        Core.spoken.collect(SpokenCollector(activity))
    }
}
