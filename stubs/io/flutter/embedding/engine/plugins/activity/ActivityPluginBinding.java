// Stand-in for Flutter's ActivityPluginBinding: hands a plug-in the attached activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Flutter's binding also takes result and permission listeners.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
