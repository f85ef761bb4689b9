/*
 * Hands each spoken item's text and important flag to the activity's speak method.
 */
package tech.dorravik.gstalk

import kotlinx.coroutines.flow.FlowCollector

class SpokenCollector(private val activity: MainActivity) : FlowCollector<Spoken> {
    override suspend fun emit(value: Spoken) {
        activity.speak(value.text, value.important)
    }
}
