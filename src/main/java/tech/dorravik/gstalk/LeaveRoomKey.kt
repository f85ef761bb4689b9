/*
 * Forwards the leave-room key action to Core.leaveRoom.
 */
package tech.dorravik.gstalk

suspend fun leaveRoomKey() = Core.leaveRoom()
