package com.ralrelix.deernet_app;

import app.vpn.VpnBridgePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's Activity: adds the VPN bridge plugin to the engine that it creates.
 */
public final class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new VpnBridgePlugin());
    }
}
