/*
 * Checks that the one action of the notification from HmxNotifications.build, once its saved
 * intent reaches HmxNotificationActionReceiver, starts HmxProxyService with ACTION_DISCONNECT.
 */
package org.galvono.hmx.android

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HmxNotificationActionReceiverTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun notificationDisconnectActionDisconnects() {
        ProxyStatusStore.write(app, ProxyPhase.RUNNING)
        // single() also asserts that the notification carries exactly one action.
        val action = HmxNotifications.build(app, false).actions.single().actionIntent
        HmxNotificationActionReceiver().onReceive(app, shadowOf(action).savedIntent)
        assertEquals(HmxProxyService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
    }
}
