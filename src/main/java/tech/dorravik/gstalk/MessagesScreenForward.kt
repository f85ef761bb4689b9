/*
 * Forwards this message through Core.forwardDm to list[i]. The index i must lie within list.
 */
package tech.dorravik.gstalk

@JvmName("forwardMessageFromMessagesScreen")
suspend fun Message.forwardMessage(list: List<Profile>, i: Int) {
    Core.forwardDm(this, list[i])
}
