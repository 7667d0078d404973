/*
 * Stand-in for the Realtime Database client's reference to one location (see FirebaseDatabase).
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {
  private final FirebaseDatabase database;
  private final String path;

  DatabaseReference(FirebaseDatabase database, String path) {
    this.database = database;
    this.path = path;
  }

  public OnDisconnect onDisconnect() {
    return new OnDisconnect(database, path);
  }

  public Task<Void> setValue(Object value) {
    // Writes at once and returns a completed Task, unlike the real client.
    database.write(path, value, null);
    return Tasks.forResult(null);
  }

  public Task<DataSnapshot> get() {
    return Tasks.forResult(database.read(path));
  }
}
