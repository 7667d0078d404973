/*
 * The spec React Native's codegen makes for the NativeRNFBTurboDatabaseOnDisconnect turbo module:
 * its name and one abstract method for each call JavaScript makes.
 */
package com.facebook.fbreact.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * The module's name and method signatures live here; the concrete module only fills in the five
 * methods. Each one takes the app name, the path and the database URL, and reports back through a
 * promise instead of a return value.
 */
public abstract class NativeRNFBTurboDatabaseOnDisconnectSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * The package compares requested names with this constant, and getName returns it, so the two
   * always agree.
   */
  public static final String NAME = "NativeRNFBTurboDatabaseOnDisconnect";

  public NativeRNFBTurboDatabaseOnDisconnectSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void onDisconnectCancel(String appName, String path, String databaseURL, Promise promise);

  @ReactMethod
  public abstract void onDisconnectRemove(String appName, String path, String databaseURL, Promise promise);

  /**
   * props is the map JavaScript sends: the set methods read their value from it, and the update
   * method reads a values map.
   */
  @ReactMethod
  public abstract void onDisconnectSet(String appName, String path, String databaseURL, ReadableMap props, Promise promise);

  @ReactMethod
  public abstract void onDisconnectSetWithPriority(String appName, String path, String databaseURL, ReadableMap props, Promise promise);

  @ReactMethod
  public abstract void onDisconnectUpdate(String appName, String path, String databaseURL, ReadableMap props, Promise promise);
}
