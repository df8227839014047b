/*
 * Bridges a Flutter app to Android notification features through two method channels. During
 * engine setup it registers the extras plugin and answers Dart calls on one channel about the
 * device maker, permission, settings pages and notification state. On Android 8+ it then creates
 * three high-importance notification channels and inspects the launch intent. That intent, and any
 * later intent delivered to the running activity, is scanned for a local payload,
 * notification-related extras or a deep link. Each hit is pushed to Dart as an
 * onNotificationColdStart call on the other channel.
 */
package com.obrarix.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    
    /**
     * Used only outbound: native code invokes onNotificationColdStart on it, and no handler is set
     * for calls coming from Dart.
     */
    private val CHANNEL = "notification_cold_start"
    /**
     * Used only inbound: every call on this channel is answered synchronously by the handler set
     * in configureFlutterEngine.
     */
    private val COMPAT_CHANNEL = "obrarix/notifications"
    private var methodChannel: MethodChannel? = null
    private var compatChannel: MethodChannel? = null
    
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // Bundle « extras » pour récupérer additionalData OneSignal à froid.
        flutterEngine.plugins.add(NotificationExtrasPlugin())
        
        // Both channels share the engine's messenger. They must exist before checkInitialIntent
        // runs at the end of this method, because the safe calls on methodChannel would otherwise
        // drop the report without any error.
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        compatChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, COMPAT_CHANNEL)
        // Unknown method names get notImplemented. requestAndroidPermissions reports the grant
        // state seen before any prompt. openNotificationSettings returns false only when its
        // fallback to the app details page also fails.
        compatChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "getDeviceManufacturer" -> result.success(Build.MANUFACTURER ?: "unknown")
                "requestAndroidPermissions" -> result.success(requestNotificationPermission())
                "openAppSettings" -> result.success(openApplicationSettings())
                // Réglages « notifications » de l’app (Android 8+).
                "openNotificationSettings" -> result.success(openNotificationSettings())
                // true si les notifications sont activées pour l’app.
                "areNotificationsEnabled" -> result.success(areNotificationsEnabled())
                // Fabricants agressifs (Xiaomi/Poco/Huawei…).
                "needsSpecialPermissions" -> result.success(needsSpecialPermissions())
                else -> result.notImplemented()
            }
        }

        // Créer les canaux de notification (Android 8+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the sound and importance it was
            // first created with, so changing those values here only takes effect under new ids or
            // on fresh installs.
            createNotificationChannels()
        }

        // Traiter l’intent initial.
        checkInitialIntent()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MainActivity", "🚨 onCreate called")
        // L'intent de démarrage est déjà vérifié par configureFlutterEngine, appelé dans super.onCreate.
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("MainActivity", "🚨 onNewIntent called")
        // Replaces the activity's stored intent so later reads of it see this notification rather
        // than the launch intent, including getIntentExtras in NotificationExtrasPlugin.
        setIntent(intent)
        checkIntentForNotificationData(intent)
    }
    
    private fun checkInitialIntent() {
        intent?.let {
            Log.d("MainActivity", "🚨 Checking initial intent: $it")
            checkIntentForNotificationData(it)
        }
    }
    
    /**
     * Sends at most one report from the extras and at most one from the URI per intent. A payload
     * extra starting with "{" wins and returns at once, skipping both the key scan and the URI
     * check. Otherwise both can fire: an intent with a "custom" extra and a data URI containing
     * "match" yields two onNotificationColdStart calls with different sources.
     */
    private fun checkIntentForNotificationData(intent: Intent?) {
        intent?.let {
            Log.d("MainActivity", "🚨 Intent action: ${it.action}")
            Log.d("MainActivity", "🚨 Intent data: ${it.data}")
            Log.d("MainActivity", "🚨 Intent extras: ${it.extras?.keySet()}")
            
            // Vérifier tous les extras possibles
            it.extras?.let { extras ->
                val payloadString = extras.getString("payload")
                // Only a string payload that starts with a brace counts. Its content is not
                // parsed, so malformed JSON still goes to Dart as is.
                if (payloadString != null && payloadString.startsWith("{")) {
                    Log.d("MainActivity", "🎯 PAYLOAD NOTIFICATION LOCALE DÉTECTÉ!")
                    methodChannel?.invokeMethod("onNotificationColdStart", mapOf(
                        "source" to "local_notification_payload",
                        "key" to "payload",
                        "value" to payloadString,
                        "action" to it.action,
                        "data_uri" to it.data?.toString()
                    ))
                    return
                }

                // Matching is by substring, so a key such as "custom_data" also matches. Keys are
                // visited in the bundle's order, and the first match ends the loop.
                for (key in extras.keySet()) {
                    val value = extras.get(key)
                    Log.d("MainActivity", "🚨 Extra: $key = $value")
                    
                    // Détecter les données de notification
                    if (key.contains("custom") || key.contains("onesignal") || 
                        key.contains("fixture_id") || key.contains("match_id")) {
                        Log.d("MainActivity", "🎯 NOTIFICATION COLD START DÉTECTÉ!")
                        // A null extra value is sent as the text "null", because toString is
                        // called on the nullable value.
                        methodChannel?.invokeMethod("onNotificationColdStart", mapOf(
                            "source" to "intent_extra",
                            "key" to key,
                            "value" to value.toString(),
                            "action" to it.action,
                            "data_uri" to it.data?.toString()
                        ))
                        break
                    }
                }
            }
            
            // Vérifier les données dans l'URI si c'est un deep link
            it.data?.let { uri ->
                val uriString = uri.toString()
                // Any URI whose text contains "match" anywhere triggers this report, whether in
                // the scheme, host, path or query.
                if (uriString.contains("match")) {
                    Log.d("MainActivity", "🎯 DEEP LINK COLD START DÉTECTÉ!")
                    methodChannel?.invokeMethod("onNotificationColdStart", mapOf(
                        "source" to "deep_link",
                        "uri" to uri.toString(),
                        "action" to it.action
                    ))
                }
            }
        }
    }

    /**
     * A failure while reading the state is reported to Dart as true rather than false.
     */
    private fun areNotificationsEnabled(): Boolean {
        return try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
        } catch (e: Exception) {
            Log.e("MainActivity", "areNotificationsEnabled: $e")
            true
        }
    }

    /// Ouvre la page système « notifications » de l’app, avec secours sur détails d’application.
    private fun openNotificationSettings(): Boolean {
        return try {
            // Before Android 8 there is no per-app notification page, so the app details page is
            // opened directly.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", packageName, null))
            }
            // NEW_TASK lets the settings screen start in its own task. Any exception from
            // startActivity falls through to the app details page below.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e("MainActivity", "openNotificationSettings: $e — repli fiche app")
            openApplicationSettings()
        }
    }
    
    /**
     * Returns false only when the details page itself cannot be started. This method is also the
     * fallback target of openNotificationSettings.
     */
    private fun openApplicationSettings(): Boolean {
        return try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e("MainActivity", "openApplicationSettings: $e")
            false
        }
    }

    /// Constructeurs nécessitant des autorisations spéciales.
    private val AGGRESSIVE_MANUFACTURERS = listOf(
        "xiaomi", "redmi", "poco", "huawei", "honor", "oppo",
        "oneplus", "realme", "vivo", "meizu", "asus"
    )

    /**
     * Lowercases the maker name and checks whether it contains any list entry, so a suffix or
     * different casing still matches. A null maker becomes an empty string and gives false.
     */
    private fun needsSpecialPermissions(): Boolean {
        val m = (Build.MANUFACTURER ?: "").lowercase()
        return AGGRESSIVE_MANUFACTURERS.any { m.contains(it) }
    }
    
    private fun requestNotificationPermission(): Boolean {
        // Below Android 13 notifications need no runtime permission, so true is returned without
        // checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return try {
            val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            // The prompt runs asynchronously and its answer is not reported back here. The
            // returned value is the state before the prompt, so a first call on a fresh install
            // returns false even if the user then allows.
            if (!granted) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            granted
        } catch (e: Exception) {
            Log.e("MainActivity", "requestNotificationPermission: $e")
            false
        }
    }
    
    /**
     * Builds three channels that differ only in id, name, description and sound resource. All
     * three use high importance, lights, vibration and a badge. It is called only on Android 8+,
     * because NotificationChannel does not exist on earlier versions.
     */
    private fun createNotificationChannels() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Canal principal (son générique)
        val mainChannel = NotificationChannel(
            "88dec966-8176-446e-acac-1064f9592958",
            "OBRARIX Notifications",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications importantes"
            enableLights(true)
            enableVibration(true)
            setShowBadge(true)
            // The sound is looked up by raw resource name inside this package, with the URI built
            // from packageName at run time.
            setSound(
                Uri.parse("android.resource://${packageName}/raw/notification_sound"),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        notificationManager.createNotificationChannel(mainChannel)

        // Canal buts (son spécial)
        val goalChannel = NotificationChannel(
            "obrarix_goal_channel",
            "Notifications de Buts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Son spécial pour les notifications de buts"
            enableLights(true)
            enableVibration(true)
            setShowBadge(true)
            setSound(
                Uri.parse("android.resource://${packageName}/raw/notification_but"),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        notificationManager.createNotificationChannel(goalChannel)

        // Canal événements (sifflet)
        val matchEventChannel = NotificationChannel(
            "obrarix_match_event_channel",
            "Notifications Match",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Son de sifflet pour les événements de match"
            enableLights(true)
            enableVibration(true)
            setShowBadge(true)
            setSound(
                Uri.parse("android.resource://${packageName}/raw/notification_siffle"),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        notificationManager.createNotificationChannel(matchEventChannel)
    }
}
