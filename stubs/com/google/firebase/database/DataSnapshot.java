/*
 * Stand-in for the Realtime Database client's snapshot of one location (see FirebaseDatabase).
 */
package com.google.firebase.database;

public class DataSnapshot {
  private final Object value;
  private final Object priority;

  DataSnapshot(Object value, Object priority) {
    this.value = value;
    this.priority = priority;
  }

  public Object getValue() {
    return value;
  }

  public Object getPriority() {
    return priority;
  }
}
