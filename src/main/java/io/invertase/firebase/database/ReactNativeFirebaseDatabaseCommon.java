/*
 * The one rejection format of the database modules: a "database/…" code and the exception's
 * message.
 */
package io.invertase.firebase.database;

import com.facebook.react.bridge.Promise;

public class ReactNativeFirebaseDatabaseCommon {

  public static void rejectPromiseDatabaseException(Promise promise, Exception exception) {
    promise.reject("database/unknown", exception.getMessage(), exception);
  }
}
