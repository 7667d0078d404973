/*
 * Schedules Firebase Realtime Database writes that the server applies when this client
 * disconnects, and exposes them to React Native as promise-returning turbo-module methods. Every
 * method hands its arguments to one shared UniversalFirebaseDatabaseOnDisconnectModule, which
 * returns a Task. A completion listener then settles the JS Promise. Methods that take a
 * ReadableMap unpack it into plain Java values before delegating.
 */
package io.invertase.firebase.database;

import com.facebook.fbreact.specs.NativeRNFBTurboDatabaseOnDisconnectSpec;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.tasks.Task;

import io.invertase.firebase.common.RCTConvertFirebase;

import java.util.Map;

public class NativeRNFBTurboDatabaseOnDisconnect extends NativeRNFBTurboDatabaseOnDisconnectSpec {

  private static final String SERVICE_NAME = "DatabaseOnDisconnect";
  /**
   * Created once in the constructor and reused by every call on this instance.
   */
  private final UniversalFirebaseDatabaseOnDisconnectModule module;

  public NativeRNFBTurboDatabaseOnDisconnect(ReactApplicationContext context) {
    super(context);
    module = new UniversalFirebaseDatabaseOnDisconnectModule(context, SERVICE_NAME);
  }

  @Override
  public void onDisconnectCancel(String appName, String path, String databaseURL, Promise promise) {
    Task<Void> task = module.onDisconnectCancel(appName, path, databaseURL);
    task.addOnCompleteListener(
      task1 -> {
        if (task1.isSuccessful()) {
          // The task is typed Void, so the promise resolves with null once the disconnect
          // operation is registered.
          promise.resolve(task1.getResult());
        } else {
          // Failures go through the shared database helper, so all five methods reject with the
          // same error format.
          ReactNativeFirebaseDatabaseCommon.rejectPromiseDatabaseException(
            promise, task1.getException());
        }
      });
  }

  @Override
  public void onDisconnectRemove(
    String appName, String path, String databaseURL, Promise promise) {
    Task<Void> task = module.onDisconnectRemove(appName, path, databaseURL);
    task.addOnCompleteListener(
      task1 -> {
        if (task1.isSuccessful()) {
          promise.resolve(task1.getResult());
        } else {
          ReactNativeFirebaseDatabaseCommon.rejectPromiseDatabaseException(
            promise, task1.getException());
        }
      });
  }

  @Override
  public void onDisconnectSet(
    String appName,
    String path,
    String databaseURL,
    ReadableMap props,
    Promise promise) {

    // Only the "value" key is read from the converted map. If the key is absent, null is passed on
    // as the value.
    Map<String, Object> map = RCTConvertFirebase.toHashMap(props);
    Object value = map.get("value");

    Task<Void> task = module.onDisconnectSet(appName, path, databaseURL, value);
    task.addOnCompleteListener(
      task1 -> {
        if (task1.isSuccessful()) {
          promise.resolve(task1.getResult());
        } else {
          ReactNativeFirebaseDatabaseCommon.rejectPromiseDatabaseException(
            promise, task1.getException());
        }
      });
  }

  @Override
  public void onDisconnectSetWithPriority(
    String appName,
    String path,
    String databaseURL,
    ReadableMap props,
    Promise promise) {

    Map<String, Object> map = RCTConvertFirebase.toHashMap(props);
    Object value = map.get("value");
    // Value and priority come from the same props map. Either one is null when its key is missing.
    Object priority = map.get("priority");
    Task<Void> task = module.onDisconnectSetWithPriority(appName, path, databaseURL, value, priority);

    task.addOnCompleteListener(
      task1 -> {
        if (task1.isSuccessful()) {
          promise.resolve(task1.getResult());
        } else {
          ReactNativeFirebaseDatabaseCommon.rejectPromiseDatabaseException(
            promise, task1.getException());
        }
      });
  }

  @Override
  public void onDisconnectUpdate(
    String appName,
    String path,
    String databaseURL,
    ReadableMap props,
    Promise promise) {

    Map<String, Object> map = RCTConvertFirebase.toHashMap(props);
    // The unchecked cast requires "values" to arrive as a Map. Any other type throws
    // ClassCastException here, before the module is called.
    Map<String, Object> params = (Map<String, Object>) map.get("values");

    Task<Void> task = module.onDisconnectUpdate(appName, path, databaseURL, params);

    task.addOnCompleteListener(
      task1 -> {
        if (task1.isSuccessful()) {
          promise.resolve(task1.getResult());
        } else {
          ReactNativeFirebaseDatabaseCommon.rejectPromiseDatabaseException(
            promise, task1.getException());
        }
      });
  }
}
