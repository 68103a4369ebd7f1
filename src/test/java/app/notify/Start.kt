package app.notify

import notifyserver.NotificationServer
import org.junit.Test

/** The start (README): MainApplication under Robolectric, registering with the server replacement. */
class Start : AppTestBase() {
    @Test
    fun start() {
        // Shows the server's devices beside the stored id and token, so one run shows whether
        // registration worked.
        for ((id, device) in NotificationServer.devices)
            println("server: device $id, token ${device.token}, platform ${device.platform}, appId ${device.appId}")
        println("SAVEDATA: device_id ${DeviceStore().getDeviceId()}, device_token ${DeviceStore().getDeviceToken()}")
    }
}
