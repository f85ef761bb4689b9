/*
 * Each emitted value switches to the login screen, then speaks the value unless it is null or
 * blank.
 */
package tech.dorravik.gstalk

import kotlinx.coroutines.flow.FlowCollector

class LoginStateCollector(private val activity: MainActivity) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        activity.showLogin()
        if (!value.isNullOrBlank()) Core.say(value, true)
    }
}
