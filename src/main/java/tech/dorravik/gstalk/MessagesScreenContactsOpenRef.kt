/*
 * A one-argument function that passes a Profile to openConversation. Its receiver is cast to
 * MainActivity, not MessagesScreen, so it must be a MainActivity.
 */
package tech.dorravik.gstalk

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MessagesScreenContactsOpenRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, MainActivity::class.java, "openConversation", "openConversation(Ltech/dorravik/gstalk/Profile;)V", 0),
    (Profile) -> Any? {
    override fun invoke(profile: Profile) = (receiver as MainActivity).openConversation(profile)
}
