/*
 * Passes the launching activity's intent extras to Dart over the "notification_extras" method
 * channel. Attaching to the engine registers the handler, and the activity lifecycle callbacks set
 * and clear the activity field that each request reads. A "getIntentExtras" call turns every
 * non-null extra into a string, then copies several named string extras into the same map. It
 * replies with that map, or with null when no activity, intent or extras are available.
 */
package com.obrarix.football_predictions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class NotificationExtrasPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private static final String CHANNEL = "notification_extras";
    private MethodChannel channel;
    /**
     * Null between the detach and reattach callbacks, so a request in that window gets a null
     * reply.
     */
    private Activity activity;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Any other method name is answered with notImplemented.
        if (call.method.equals("getIntentExtras")) {
            getIntentExtras(result);
        } else {
            result.notImplemented();
        }
    }

    private void getIntentExtras(MethodChannel.Result result) {
        if (activity == null) {
            result.success(null);
            return;
        }

        Intent intent = activity.getIntent();
        if (intent == null) {
            result.success(null);
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            result.success(null);
            return;
        }

        // Convertir les extras en Map
        Map<String, Object> extrasMap = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null) {
                // Values are flattened with toString, so nested bundles or arrays reach Dart as
                // their string forms, not as structured data.
                extrasMap.put(key, value.toString());
            }
        }

        // AUSSI vérifier les extras custom de OneSignal
        if (intent.hasExtra("custom")) {
            // The loop already stored this extra under "custom"; it is copied here under a second
            // key, and getStringExtra gives null if the stored value is not a String.
            extrasMap.put("onesignal_custom", intent.getStringExtra("custom"));
        }
        if (intent.hasExtra("additionalData")) {
            extrasMap.put("onesignal_additional", intent.getStringExtra("additionalData"));
        }

        // Ajouter spécifiquement les données matches
        if (intent.hasExtra("notification_data")) {
            // This overwrites the loop's entry for the same key, with null when the extra is not a
            // String.
            extrasMap.put("notification_data", intent.getStringExtra("notification_data"));
        }
        if (intent.hasExtra("fixture_id")) {
            extrasMap.put("fixture_id", intent.getStringExtra("fixture_id"));
        }
        if (intent.hasExtra("match_id")) {
            extrasMap.put("match_id", intent.getStringExtra("match_id"));
        }

        // When every extra was null, the reply is null rather than an empty map.
        result.success(extrasMap.isEmpty() ? null : extrasMap);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }
}
