/*
 * A no-argument function that runs videoCall on its receiver. The receiver is cast to
 * MessagesScreen each time it is invoked.
 */
package tech.dorravik.gstalk

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MessagesScreenVideoCall(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, MessagesScreen::class.java, "videoCall", "videoCall()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as MessagesScreen).videoCall()
}
