// Stand-in for Flutter's FlutterActivity: creates its engine in onCreate, attaches itself to the engine's plug-ins,
// lets the subclass configure the engine, and detaches all on destroy.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getPlugins().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty here, so no plug-ins get registered; Flutter's FlutterActivity registers the generated
     * plug-ins in this method.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getPlugins().detachFromActivity();
        flutterEngine.getPlugins().removeAll();
        super.onDestroy();
    }
}
