/*
 * A one-argument function that passes a Message to messageOptions on its receiver. A receiver that
 * is not a MessagesScreen throws a cast error on invoke.
 */
package tech.dorravik.gstalk

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MessagesScreenMessageOptionsRef(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, MessagesScreen::class.java, "messageOptions", "messageOptions(Ltech/dorravik/gstalk/Message;)V", 0),
    (Message) -> Any? {
    override fun invoke(message: Message) = (receiver as MessagesScreen).messageOptions(message)
}
