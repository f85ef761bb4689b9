package tech.dorravik.gstalk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : AppTest() {
    @Test
    fun rememberedSessionResumesAfterCoreIsCleared() {
        signIn()
        restartCore()
        assertTrue(await { Core.resume() })
        assertEquals("ana", Core.me.value?.username)
    }
}
