// Stand-in for the support library's v4 ArrayMap: android.util.ArrayMap is final, so a HashMap.
package android.support.v4.util;

import java.util.HashMap;

public class ArrayMap<K, V> extends HashMap<K, V> {
}
