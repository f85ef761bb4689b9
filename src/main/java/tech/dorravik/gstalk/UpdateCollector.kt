/*
 * Runs an update check on the activity for each non-null value; null values are ignored.
 */
package tech.dorravik.gstalk

import kotlinx.coroutines.flow.FlowCollector

class UpdateCollector(private val activity: MainActivity) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) activity.checkUpdate(false, true)
    }
}
