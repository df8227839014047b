/*
 * Checks MainActivity under Robolectric by playing the Dart side. launch builds and sets up the
 * activity with an intent, call invokes a method on a channel through the engine's DartExecutor
 * and returns the answer at once, and coldStarts reads the arguments of what the activity sent on
 * notification_cold_start. The obrarix/notifications channel answers device and settings
 * questions, and notification_extras reads the intent and cancels notifications. Each test sets
 * device state such as the manufacturer, permissions, enabled notifications or resolvable
 * activities around launch.
 */
package com.obrarix.notification

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import io.flutter.embedding.engine.dart.DartExecutor.NOT_IMPLEMENTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so onCreate has built the
     * engine and run configureFlutterEngine before any call.
     */
    private fun launch(intent: Intent = Intent()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.call(channel: String, method: String, arguments: Any? = null) =
        flutterEngine.dartExecutor.invokeMethod(channel, method, arguments)

    /**
     * Casts each call's arguments to a map, so a cold start sent with arguments of another type
     * fails the test with ClassCastException.
     */
    private fun MainActivity.coldStarts() =
        flutterEngine.dartExecutor.received("notification_cold_start").map { it.arguments as Map<*, *> }

    private fun MainActivity.compat(method: String) = call("obrarix/notifications", method)

    private val notificationManager
        get() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun startCreatesTheThreeChannelsWithTheirSounds() {
        val activity = launch().get()
        val sounds = mapOf(
            "88dec966-8176-446e-acac-1064f9592958" to R.raw.notification_sound,
            "obrarix_goal_channel" to R.raw.notification_but,
            "obrarix_match_event_channel" to R.raw.notification_siffle,
        )
        // Exactly these three channel ids must exist, each at IMPORTANCE_HIGH.
        assertEquals(sounds.keys, notificationManager.notificationChannels.map { it.id }.toSet())
        for ((id, raw) in sounds) {
            val channel = notificationManager.getNotificationChannel(id)
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
            val sound = channel.sound!!
            assertEquals("com.obrarix.notification", sound.authority)
            // The sound URI's authority is the package, its first path segment the resource type
            // and its last the name, so getIdentifier maps it back to the expected raw id.
            assertEquals(raw, activity.resources.getIdentifier(sound.lastPathSegment, sound.pathSegments[0], sound.authority))
        }
    }

    @Test
    fun localNotificationPayloadSkipsExtrasAndDeepLink() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("obrarix://match/7"))
            .putExtra("payload", "{\"fixture_id\":7}").putExtra("match_id", "7")
        val events = launch(intent).get().coldStarts()
        assertEquals(listOf("local_notification_payload"), events.map { it["source"] })
        assertEquals("{\"fixture_id\":7}", events[0]["value"])
        assertEquals("obrarix://match/7", events[0]["data_uri"])
    }

    @Test
    fun payloadNotJsonFallsThroughToExtras() {
        // The payload goal is not JSON, so the extras are scanned instead, and custom, not
        // payload, is the key reported.
        val events = launch(Intent().putExtra("payload", "goal").putExtra("custom", "{}")).get().coldStarts()
        assertEquals(listOf("intent_extra"), events.map { it["source"] })
        assertEquals("custom", events[0]["key"])
    }

    @Test
    fun onlyTheFirstMatchingExtraIsSent() {
        val intent = Intent().putExtra("fixture_id", "1").putExtra("match_id", "2").putExtra("title", "Goal")
        // Bundle key order need not follow insertion order, so the expected key comes from the
        // same keySet iteration; only one event is sent, though both ids match.
        val first = intent.extras!!.keySet().first { it == "fixture_id" || it == "match_id" }
        val events = launch(intent).get().coldStarts()
        assertEquals(listOf("intent_extra"), events.map { it["source"] })
        assertEquals(listOf(first), events.map { it["key"] })
    }

    @Test
    fun matchDeepLinkIsSentBesideAnExtrasKey() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://obrarix.com/match/9")).putExtra("onesignal_id", "x")
        val events = launch(intent).get().coldStarts()
        // An extras key and a match deep link both give events, extras first; an https link whose
        // path is not a match link gives none.
        assertEquals(listOf("intent_extra", "deep_link"), events.map { it["source"] })
        assertEquals("https://obrarix.com/match/9", events[1]["uri"])
        assertTrue(launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://obrarix.com/news/1"))).get().coldStarts().isEmpty())
    }

    @Test
    fun newIntentBecomesTheIntentAndIsChecked() {
        val controller = launch()
        val activity = controller.get()
        val next = Intent(Intent.ACTION_VIEW, Uri.parse("obrarix://match/3")).putExtra("title", "Goal")
        // The bare launch intent sent no cold start, so the one deep_link event comes from the new
        // intent, which getIntentExtras then also reads.
        controller.newIntent(next)
        assertEquals(listOf("deep_link"), activity.coldStarts().map { it["source"] })
        val extras = activity.call("notification_extras", "getIntentExtras") as Map<*, *>
        assertEquals("Goal", extras["notification_title"])
        assertEquals("obrarix://match/3", extras["intent_data"])
    }

    @Test
    fun getDeviceManufacturer() {
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals("Xiaomi", launch().get().compat("getDeviceManufacturer"))
    }

    @Test
    fun requestAndroidPermissionsAnswersTheStateAndAsksWhenNotGranted() {
        val asked = launch().get()
        // Without POST_NOTIFICATIONS the call answers false and asks for that permission; once
        // granted it answers true and asks for nothing.
        assertEquals(false, asked.compat("requestAndroidPermissions"))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(asked).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val granted = launch().get()
        assertEquals(true, granted.compat("requestAndroidPermissions"))
        assertNull(shadowOf(granted).lastRequestedPermission)
    }

    @Test
    fun openAppSettingsStartsTheAppDetailsPage() {
        val activity = launch().get()
        assertEquals(true, activity.compat("openAppSettings"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:com.obrarix.notification", started.dataString)
    }

    @Test
    fun openNotificationSettingsStartsTheAppNotificationPage() {
        val activity = launch().get()
        assertEquals(true, activity.compat("openNotificationSettings"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        // The notification settings page names the package in EXTRA_APP_PACKAGE, not in the data.
        assertEquals("com.obrarix.notification", started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun openNotificationSettingsFallsBackToAppDetailsThenFalse() {
        val activity = launch().get()
        // checkActivities(true) makes startActivity throw ActivityNotFoundException for intents no
        // activity resolves; with neither settings page resolvable the call answers false.
        shadowOf(activity.application).checkActivities(true)
        assertEquals(false, activity.compat("openNotificationSettings"))

        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.obrarix.notification"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(details,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Details" } })
        // Once only the app details intent resolves, the call falls back to it and answers true.
        assertEquals(true, activity.compat("openNotificationSettings"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun areNotificationsEnabled() {
        shadowOf(notificationManager).setNotificationsEnabled(false)
        assertEquals(false, launch().get().compat("areNotificationsEnabled"))
    }

    @Test
    fun needsSpecialPermissionsForAggressiveManufacturers() {
        ShadowBuild.setManufacturer("POCO")
        // POCO counts as a manufacturer needing special permissions; Google does not.
        assertEquals(true, launch().get().compat("needsSpecialPermissions"))
        ShadowBuild.setManufacturer("Google")
        assertEquals(false, launch().get().compat("needsSpecialPermissions"))
    }

    @Test
    fun getIntentExtrasMapsTheExtrasAndNamedKeys() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("obrarix://match/5"))
            .putExtra("custom", "{\"a\":1}").putExtra("fixture_id", "5").putExtra("body", "2-1")
        // Named extras are renamed (custom to onesignal_custom, body to notification_body),
        // fixture_id keeps its key, and the intent's action and data are added.
        val extras = launch(intent).get().call("notification_extras", "getIntentExtras") as Map<*, *>
        assertEquals("{\"a\":1}", extras["onesignal_custom"])
        assertEquals("5", extras["fixture_id"])
        assertEquals("2-1", extras["notification_body"])
        assertEquals(Intent.ACTION_VIEW, extras["intent_action"])
        assertEquals("obrarix://match/5", extras["intent_data"])
    }

    @Test
    fun getIntentExtrasWithoutExtrasIsNull() {
        // With no extras the answer is null even though the intent has an action and data.
        assertNull(launch(Intent(Intent.ACTION_VIEW, Uri.parse("obrarix://match/5"))).get()
            .call("notification_extras", "getIntentExtras"))
    }

    @Test
    fun cancelNotificationsByTagPrefixCancelsOnlyMatchingTags() {
        val activity = launch().get()
        val notification = Notification.Builder(activity, "obrarix_goal_channel").setSmallIcon(R.mipmap.ic_launcher).build()
        // Tags match_1_goal, match_1_end and match_2_goal get ids 0, 1 and 2; id 3 is posted
        // without a tag.
        listOf("match_1_goal", "match_1_end", "match_2_goal").forEachIndexed { id, tag -> notificationManager.notify(tag, id, notification) }
        notificationManager.notify(3, notification)

        // An empty prefix, which every tag starts with, and null arguments both cancel nothing and
        // answer 0.
        assertEquals(0, activity.call("notification_extras", "cancelNotificationsByTagPrefix", mapOf("prefix" to "")))
        assertEquals(0, activity.call("notification_extras", "cancelNotificationsByTagPrefix", null))
        // match_1 cancels the two match_1 tags and answers 2, leaving match_2_goal and the
        // untagged notification, whose tag is null.
        assertEquals(2, activity.call("notification_extras", "cancelNotificationsByTagPrefix", mapOf("prefix" to "match_1")))
        assertEquals(setOf("match_2_goal", null), notificationManager.activeNotifications.map { it.tag }.toSet())
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        val activity = launch().get()
        // Both channels have handlers, as the other tests show, so this NOT_IMPLEMENTED comes from
        // the handler's notImplemented answer.
        assertEquals(NOT_IMPLEMENTED, activity.compat("vibrate"))
        assertEquals(NOT_IMPLEMENTED, activity.call("notification_extras", "vibrate"))
    }
}
