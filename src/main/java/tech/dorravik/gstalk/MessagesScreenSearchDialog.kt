/*
 * A no-argument function that runs searchDialog on its receiver. The receiver is cast to
 * MessagesScreen each time it is invoked.
 */
package tech.dorravik.gstalk

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MessagesScreenSearchDialog(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, MessagesScreen::class.java, "searchDialog", "searchDialog()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as MessagesScreen).searchDialog()
}
