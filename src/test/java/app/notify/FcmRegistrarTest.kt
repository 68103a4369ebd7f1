/*
 * Checks, against the in-memory server, that startup registration stored the saved push token, and
 * that a token sync contacts the server only when the saved token differs from the current one.
 */
package app.notify

import org.junit.Assert.assertEquals
import org.junit.Test

class FcmRegistrarTest : AppTestBase() {
    @Test
    fun startRegistersTheDevice() {
        val device = device()
        assertEquals(DeviceStore().getDeviceToken(), device.token)
        assertEquals(2, device.platform)
        assertEquals("com.example.app", device.appId)
    }

    @Test
    fun syncSendsTheTokenOnlyWhenItChanged() {
        val token = DeviceStore().getDeviceToken()!!
        DeviceStore().setDeviceToken("old")
        device().token = "old"
        FcmRegistrar().syncTokenSafely("")
        waitFor { device().token == token }
        assertEquals(token, DeviceStore().getDeviceToken())

        // A marker value on the server record: any token PUT would overwrite it, so its survival
        // proves no request was sent.
        device().token = "untouched"
        FcmRegistrar().syncDeviceToken()
        settle()
        assertEquals("untouched", device().token)
    }
}
