/*
 * A one-argument function that passes a Profile to contactOptions on its receiver. A receiver that
 * is not a MessagesScreen throws a cast error on invoke.
 */
package tech.dorravik.gstalk

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MessagesScreenContactOptionsRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, MessagesScreen::class.java, "contactOptions", "contactOptions(Ltech/dorravik/gstalk/Profile;)V", 0),
    (Profile) -> Any? {
    override fun invoke(profile: Profile) = (receiver as MessagesScreen).contactOptions(profile)
}
