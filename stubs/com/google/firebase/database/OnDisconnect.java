/*
 * Stand-in for the Realtime Database client's on-disconnect writes at one location (see
 * FirebaseDatabase): each call is scheduled at once and applied by FirebaseDatabase.goOffline().
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class OnDisconnect {
  private final FirebaseDatabase database;
  private final String path;

  OnDisconnect(FirebaseDatabase database, String path) {
    this.database = database;
    this.path = path;
  }

  public Task<Void> setValue(Object value) {
    return schedule(value, null);
  }

  public Task<Void> setValue(Object value, String priority) {
    return schedule(value, priority);
  }

  public Task<Void> setValue(Object value, double priority) {
    return schedule(value, priority);
  }

  public Task<Void> updateChildren(Map<String, Object> update) {
    Map<String, Object> children = new LinkedHashMap<>();
    update.forEach((key, value) -> children.put(key, FirebaseDatabase.copy(value)));
    database.schedule(path, () -> children.forEach((key, value) -> database.write(path + "/" + key, value, null)));
    return Tasks.forResult(null);
  }

  public Task<Void> removeValue() {
    return schedule(null, null);
  }

  public Task<Void> cancel() {
    database.cancel(path);
    return Tasks.forResult(null);
  }

  /**
   * Returns an already completed Task, while the real client's Task completes once the server has
   * the write.
   */
  private Task<Void> schedule(Object value, Object priority) {
    Object copy = FirebaseDatabase.copy(value);
    database.schedule(path, () -> database.write(path, copy, priority));
    return Tasks.forResult(null);
  }
}
