/*
 * Turns the maps JavaScript sends into plain Java values: nested maps become Map, arrays List,
 * numbers Double.
 */
package io.invertase.firebase.common;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every value type JavaScript can send is converted, one level at a time, by recursion.
 */
public class RCTConvertFirebase {

  /**
   * Keys keep their order only as a HashMap does, so callers must not depend on order. An empty
   * map gives an empty HashMap.
   */
  public static Map<String, Object> toHashMap(ReadableMap readableMap) {
    Map<String, Object> map = new HashMap<>();
    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      ReadableType type = readableMap.getType(key);
      switch (type) {
        case Boolean: map.put(key, readableMap.getBoolean(key)); break;
        // The bridge carries every number as a double, so JavaScript's 2 arrives here as 2.0.
        case Number: map.put(key, readableMap.getDouble(key)); break;
        case String: map.put(key, readableMap.getString(key)); break;
        case Map: map.put(key, toHashMap(readableMap.getMap(key))); break;
        case Array: map.put(key, toArrayList(readableMap.getArray(key))); break;
        // Null values and any type not listed above are stored as null under their key, not
        // dropped.
        default: map.put(key, null);
      }
    }
    return map;
  }

  /**
   * Works like toHashMap, one index at a time, so positions are kept. A null element stays null in
   * the list.
   */
  private static List<Object> toArrayList(ReadableArray readableArray) {
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < readableArray.size(); i++) {
      switch (readableArray.getType(i)) {
        case Boolean: list.add(readableArray.getBoolean(i)); break;
        case Number: list.add(readableArray.getDouble(i)); break;
        case String: list.add(readableArray.getString(i)); break;
        case Map: list.add(toHashMap(readableArray.getMap(i))); break;
        case Array: list.add(toArrayList(readableArray.getArray(i))); break;
        default: list.add(null);
      }
    }
    return list;
  }
}
