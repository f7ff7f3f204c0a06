package com.obnerex.community.webview

import org.apache.cordova.CordovaInterface
import org.apache.cordova.CoreAndroid

/**
 * The Cordova interface the engine was initialised with. The engine keeps it in a protected
 * field, so it is read from Cordova's own core plugin, which every Cordova web view loads and
 * which holds the same interface in a public field. Call it only after the engine's init.
 */
fun cordovaInterfaceFactory(engine: CommunityWebViewEngine): CordovaInterface =
    engine.cordovaWebView.pluginManager.getPlugin(CoreAndroid.PLUGIN_NAME).cordova
