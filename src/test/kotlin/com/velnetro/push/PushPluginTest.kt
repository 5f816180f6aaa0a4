/*
 * Robolectric tests exercise the push plugin's handlers and message path. get_push_id is checked
 * before and after the push SDK is initialized, and the alias, tag and badge handlers are checked
 * for status 1 or -1 with an error msg. open_system_notification_setting must open the app's
 * notification settings. A payload given to AppPushServiceImpl is followed through
 * AppPushEventService to a registered PushMessageReceiver.
 */
package com.velnetro.push

import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.igexin.sdk.PushManager
import com.igexin.sdk.PushService
import lib.core.model.PushMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testutil.Page
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushPluginTest {
    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun getPushIdAnswersTheIdOnlyOnceThePushServiceIsInitialized() {
        val page = Page.open()
        // nothing in the app initializes push: no id (answered after a 2 s wait)
        page.api.callHandler("get_push_id", "before", "{}")
        // Advancing the main looper clock by 2 s runs the delayed answer.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val before = page.answer("before")!!
        // Status is 1 even though no push_id is included.
        assertEquals(1, before.status)
        assertFalse(before.json.has("push_id"))

        // an id assigned during the wait is answered
        page.api.callHandler("get_push_id", "waiting", "{}")
        // Initializing after the call but before the clock advances shows that the id is read when
        // the wait ends, not when the call arrives.
        PushManager.getInstance().initialize(app)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(PushManager.getInstance().getClientid(app), page.answer("waiting")!!.json.getString("push_id"))
        // A call made after initialization answers without advancing the clock, with the same
        // non-empty id the SDK reports.
        val after = page.call("get_push_id")!!.json
        assertTrue(after.getString("push_id").isNotEmpty())
        assertEquals(PushManager.getInstance().getClientid(app), after.getString("push_id"))
    }

    @Test
    fun aliasTagsAndBadgeAnswerSuccessEmptyValuesErrorAndNotificationSettingsOpen() {
        val page = Page.open()
        // Each valid call answers status 1.
        assertEquals(1, page.call("set_push_alias", """{"alias":"u7","sdkType":"getui"}""")!!.status)
        assertEquals(1, page.call("unbind_alias", """{"alias":"u7","sdkType":"getui"}""")!!.status)
        assertEquals(1, page.call("set_push_tags", """{"tags":"a,b","sdkType":"getui"}""")!!.status)
        assertEquals(1, page.call("set_badge_num", """{"num":3}""")!!.status)
        // An empty alias, a missing sdkType and missing tags each answer -1 with the same msg.
        for ((handler, args) in listOf("set_push_alias" to """{"alias":"","sdkType":"getui"}""",
                "unbind_alias" to """{"alias":"u7"}""", "set_push_tags" to """{"sdkType":"getui"}""")) {
            val answer = page.call(handler, args)!!
            assertEquals(handler, -1, answer.status)
            assertEquals("参数不能为空", answer.json.getString("msg"))
        }

        assertEquals(1, page.call("open_system_notification_setting")!!.status)
        // The settings intent is read from the application's shadow and carries this package in
        // EXTRA_APP_PACKAGE.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun aTransmittedMessageIsBroadcastByTheEventService() {
        val received = mutableListOf<PushMessage>()
        // An anonymous receiver that collects each delivered message once registered.
        object : PushMessageReceiver(app) {
            override fun onMessageReceived(context: Context, message: PushMessage) {
                received += message
            }
        }.register()
        // Per the final assertion, message maps to subtitle, from maps to app, and data stays a
        // JSON string.
        val payload = """{"title":"新订单","message":"M1","from":"erp","type":"order","data":"{\"id\":9}"}"""

        // Builds the service with the payload bytes under PushService.EXTRA_PAYLOAD and runs one
        // start command.
        Robolectric.buildService(AppPushServiceImpl::class.java,
            Intent().putExtra(PushService.EXTRA_PAYLOAD, payload.toByteArray())).create().startCommand(0, 1)
        // That service forwards the payload by starting AppPushEventService, whose intent is
        // replayed next.
        val delivered = shadowOf(app).nextStartedService
        assertEquals(AppPushEventService::class.java.name, delivered.component!!.className)
        Robolectric.buildService(AppPushEventService::class.java, delivered).create().startCommand(0, 1)
        // Idling lets the broadcast reach the receiver.
        ShadowLooper.idleMainLooper()
        // The broadcast is limited to this app's package.
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.last().`package`)

        val message = received.single()
        assertEquals(listOf("新订单", "M1", "erp", "order", "{\"id\":9}"),
            listOf(message.title, message.subtitle, message.app, message.type, message.data))
    }
}
