/*
 * Stand-in for the Firebase Realtime Database client and its server (com.google.firebase:firebase-database
 * is served by no registry here). Each database, one per app and URL, is an in-memory tree; writes
 * scheduled through onDisconnect() are kept in order and applied when this client disconnects
 * (goOffline), as the server would apply them.
 */
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
  private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

  /** null, a leaf value, or a map of children. */
  private Object root;
  private final Map<String, Object> priorities = new HashMap<>();
  private final List<Scheduled> scheduled = new ArrayList<>();

  private static final class Scheduled {
    final String path;
    final Runnable write;

    Scheduled(String path, Runnable write) {
      this.path = path;
      this.write = write;
    }
  }

  public static synchronized FirebaseDatabase getInstance(FirebaseApp app, String url) {
    return INSTANCES.computeIfAbsent(app.getName() + " " + url, key -> new FirebaseDatabase());
  }

  public DatabaseReference getReference(String path) {
    if (path.matches(".*[.#$\\[\\]].*")) {
      throw new DatabaseException("Invalid Firebase Database path: " + path
        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
    }
    return new DatabaseReference(this, String.join("/", segments(path)));
  }

  /** This client disconnects: the server applies every scheduled write, in order. */
  public synchronized void goOffline() {
    for (Scheduled entry : scheduled) entry.write.run();
    scheduled.clear();
  }

  synchronized void schedule(String path, Runnable write) {
    scheduled.add(new Scheduled(path, write));
  }

  synchronized void cancel(String path) {
    scheduled.removeIf(entry -> isAtOrBelow(entry.path, path));
  }

  synchronized void write(String path, Object value, Object priority) {
    root = set(root, segments(path), 0, copy(value));
    priorities.keySet().removeIf(key -> isAtOrBelow(key, path));
    if (priority != null && value != null) priorities.put(path, priority);
  }

  synchronized DataSnapshot read(String path) {
    Object node = root;
    for (String segment : segments(path)) {
      node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
    }
    return new DataSnapshot(copy(node), priorities.get(path));
  }

  private static List<String> segments(String path) {
    List<String> segments = new ArrayList<>(Arrays.asList(path.split("/")));
    segments.removeIf(String::isEmpty);
    return segments;
  }

  private static boolean isAtOrBelow(String path, String location) {
    return location.isEmpty() || path.equals(location) || path.startsWith(location + "/");
  }

  @SuppressWarnings("unchecked")
  private static Object set(Object node, List<String> segments, int index, Object value) {
    if (index == segments.size()) return value;
    Map<String, Object> children = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>();
    String key = segments.get(index);
    Object child = set(children.get(key), segments, index + 1, value);
    if (child == null) children.remove(key); else children.put(key, child);
    return children.isEmpty() ? null : children;
  }

  /** A detached copy; maps come out sorted by key and empty maps as null, as the server keeps them. */
  static Object copy(Object value) {
    if (value instanceof Map) {
      Map<String, Object> children = new TreeMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        Object child = copy(entry.getValue());
        if (child != null) children.put(String.valueOf(entry.getKey()), child);
      }
      return children.isEmpty() ? null : children;
    }
    if (value instanceof List) {
      List<Object> items = new ArrayList<>();
      for (Object item : (List<?>) value) items.add(copy(item));
      return items;
    }
    return value;
  }
}
