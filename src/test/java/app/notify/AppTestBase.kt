package app.notify

import android.os.Looper
import notifyserver.NotificationServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Points DeviceApi at the server replacement before MainApplication starts, and lets each start register. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    companion object {
        @BeforeClass
        @JvmStatic
        fun pointAtServer() {
            // Set in @BeforeClass so that it is in place before Robolectric creates the
            // application, whose onCreate registers.
            System.setProperty("notify.baseUrl", NotificationServer.baseUrl)
        }
    }

    val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun awaitRegistration() = waitFor { DeviceStore().getDeviceId() != null }

    /**
     * Throws if the device id is not stored or the server does not know it.
     */
    fun device() = NotificationServer.devices.getValue(DeviceStore().getDeviceId()!!)

    fun waitFor(condition: () -> Boolean) {
        // Fails after 10 s. Each round idles the main looper so that posted callbacks run.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Gives a request that should not have been sent the time to arrive. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        // A fixed 500 ms; a request that arrives later goes unseen.
        Thread.sleep(500)
    }
}
