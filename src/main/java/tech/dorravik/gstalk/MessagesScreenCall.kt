/*
 * A no-argument function that runs call() on its receiver. The receiver is cast to MessagesScreen
 * on each invoke, so any other receiver throws.
 */
package tech.dorravik.gstalk

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MessagesScreenCall(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, MessagesScreen::class.java, "call", "call()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as MessagesScreen).call()
}
