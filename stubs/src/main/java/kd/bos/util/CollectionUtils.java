package kd.bos.util;

import java.util.Collection;

/**
 * Stand-in for the platform's collection utilities.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return null == collection || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
