/*
 * Exposes a notification_extras method channel that lets Dart read the extras of the activity's
 * current intent and dismiss posted notifications by tag prefix. Attaching to the engine stores
 * the application context and installs the handler. The activity callbacks keep a reference to the
 * current activity, which is null while detached or between configuration changes. Reading extras
 * needs that activity, while cancelling prefers the application context and falls back to the
 * activity.
 */
package com.obrarix.notification

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NotificationExtrasPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private var channel: MethodChannel? = null
    private var activity: Activity? = null
    private var appContext: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel?.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getIntentExtras" -> getIntentExtras(result)
            "cancelNotificationsByTagPrefix" -> cancelNotificationsByTagPrefix(call, result)
            else -> result.notImplemented()
        }
    }

    /** Fait disparaître les bannières de la barre de statut dont le tag commence par [prefix]. */
    private fun cancelNotificationsByTagPrefix(call: MethodCall, result: MethodChannel.Result) {
        // Returns the number of notifications cancelled. A null or empty prefix cancels nothing
        // and returns 0 instead of matching every tag. Any exception also yields 0, even if some
        // notifications were already cancelled.
        try {
            val prefix = call.argument<String>("prefix")
            if (prefix.isNullOrEmpty()) {
                result.success(0)
                return
            }
            val ctx = appContext ?: activity ?: run {
                result.success(0)
                return
            }
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            var removed = 0
            // activeNotifications lists this app's own posted notifications, and untagged ones are
            // skipped. With tags match_12, match_13 and news_1 and the prefix "match_", two are
            // cancelled and 2 is returned.
            for (sbn in nm.activeNotifications) {
                val tag = sbn.tag
                if (tag != null && tag.startsWith(prefix)) {
                    nm.cancel(tag, sbn.id)
                    removed++
                }
            }
            result.success(removed)
        } catch (e: Exception) {
            result.success(0)
        }
    }

    /**
     * Returns null when there is no activity, intent or extras, or when the map ends up empty.
     * Otherwise it returns a string map of every non-null extra, followed by the aliased keys
     * below.
     */
    private fun getIntentExtras(result: MethodChannel.Result) {
        val act = activity
        if (act == null) {
            result.success(null)
            return
        }

        val intent: Intent? = act.intent
        if (intent == null) {
            result.success(null)
            return
        }

        val extras: Bundle? = intent.extras
        if (extras == null) {
            result.success(null)
            return
        }

        // Bundle order comes first. A later put for an existing key replaces its value in place.
        val map = LinkedHashMap<String, String>()
        for (key in extras.keySet()) {
            val value = extras.get(key)
            if (value != null) {
                map[key] = value.toString()
            }
        }

        // Clés OneSignal possibles
        intent.getStringExtra("custom")?.let { map["onesignal_custom"] = it }
        // These add second entries under new names, so the same value appears both under its own
        // key and under the alias.
        intent.getStringExtra("additionalData")?.let { map["onesignal_additional"] = it }
        intent.getStringExtra("notification_data")?.let { map["notification_data"] = it }

        // Clés directes fixture_id/match_id
        intent.getStringExtra("fixture_id")?.let { map["fixture_id"] = it }
        // Only string extras are copied here. A fixture_id or match_id of another type keeps the
        // text written by the loop, and a string one is rewritten with the same value.
        intent.getStringExtra("match_id")?.let { map["match_id"] = it }
        intent.getStringExtra("fixtureId")?.let { map["fixtureId"] = it }
        intent.getStringExtra("matchId")?.let { map["matchId"] = it }

        // Autres clés possibles
        intent.getStringExtra("onesignal_data")?.let { map["onesignal_data"] = it }
        intent.getStringExtra("title")?.let { map["notification_title"] = it }
        intent.getStringExtra("body")?.let { map["notification_body"] = it }

        // Ajouter action et data
        intent.action?.let { map["intent_action"] = it }
        // Action and data URI are added only when extras exist, since the method has already
        // returned otherwise.
        intent.data?.let { map["intent_data"] = it.toString() }

        result.success(if (map.isNotEmpty()) map else null)
    }

    /**
     * Clears the handler so the channel stops answering once the engine is gone.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * The activity is dropped during configuration changes, so getIntentExtras answers null until
     * the activity is reattached.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    companion object {
        private const val CHANNEL = "notification_extras"
    }
}
