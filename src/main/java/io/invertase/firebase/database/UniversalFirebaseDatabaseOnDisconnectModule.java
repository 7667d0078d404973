/*
 * Runs the on-disconnect operations for NativeRNFBTurboDatabaseOnDisconnect: each call finds the
 * database of the named app at databaseURL and the reference at path on the service's own thread,
 * then schedules the matching onDisconnect() write. A bad app, URL or path fails the task.
 */
package io.invertase.firebase.database;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every lookup and write runs on one daemon thread that belongs to this instance, so calls made
 * through the same instance run one after another in the order they arrive. The daemon thread does
 * not keep the process alive.
 */
public class UniversalFirebaseDatabaseOnDisconnectModule {
  private final ExecutorService executor;

  UniversalFirebaseDatabaseOnDisconnectModule(Context context, String serviceName) {
    executor = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, serviceName);
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * FirebaseApp.getInstance and getReference throw for an unknown app name or an invalid path.
   * Tasks.call turns the throw into a failed task, so the onSuccessTask steps after it are
   * skipped.
   */
  private Task<DatabaseReference> reference(String appName, String path, String databaseURL) {
    return Tasks.call(executor, () ->
      FirebaseDatabase.getInstance(FirebaseApp.getInstance(appName), databaseURL).getReference(path));
  }

  Task<Void> onDisconnectCancel(String appName, String path, String databaseURL) {
    return reference(appName, path, databaseURL)
      .onSuccessTask(executor, reference -> reference.onDisconnect().cancel());
  }

  Task<Void> onDisconnectRemove(String appName, String path, String databaseURL) {
    return reference(appName, path, databaseURL)
      .onSuccessTask(executor, reference -> reference.onDisconnect().removeValue());
  }

  Task<Void> onDisconnectSet(String appName, String path, String databaseURL, Object value) {
    return reference(appName, path, databaseURL)
      .onSuccessTask(executor, reference -> reference.onDisconnect().setValue(value));
  }

  Task<Void> onDisconnectSetWithPriority(
    String appName, String path, String databaseURL, Object value, Object priority) {
    // A numeric priority such as 2.0 goes to the double overload; any other priority is cast to
    // String and goes to the string overload.
    return reference(appName, path, databaseURL)
      .onSuccessTask(executor, reference -> priority instanceof Number
        ? reference.onDisconnect().setValue(value, ((Number) priority).doubleValue())
        : reference.onDisconnect().setValue(value, (String) priority));
  }

  /**
   * Keys in values may be multi-part paths, and a null value marks that child for removal when the
   * client disconnects.
   */
  Task<Void> onDisconnectUpdate(String appName, String path, String databaseURL, Map<String, Object> values) {
    return reference(appName, path, databaseURL)
      .onSuccessTask(executor, reference -> reference.onDisconnect().updateChildren(values));
  }
}
