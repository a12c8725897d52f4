package com.pspdfkit.framework.utilities;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-tolerant list helpers; null inputs give null or empty results instead of throwing.
 */
public final class ListUtils {

    /**
     * Returns the first element in the list, null if it doesn't exist.
     */
    @Nullable
    public static <T> T first(@Nullable List<T> l) {
        T first = null;
        if (l != null && l.size() > 0) {
            first = l.get(0);
        }
        return first;
    }

    /**
     * Returns an ArrayList copy if the passed {@code list} isn't an {@link ArrayList} already.
     * Returns {@code null} if passed {@code null}.
     */
    @Nullable
    public static <T> ArrayList<T> toArrayList(@Nullable List<T> list) {
        if (list == null) {
            return null;
        }
        else if (list instanceof ArrayList) {
            // The input itself is returned, not a copy, so changes to the result also change the
            // passed list.
            return (ArrayList<T>) list;
        }
        return new ArrayList<>(list);
    }

    /**
     * Wraps the passed object in a new single-element list. Returns {@code null} if passed {@code null}.
     */
    @Nullable
    public static <T> ArrayList<T> toSingletonList(@Nullable T object) {
        if (object == null) {
         return null;
        }
        // The list is mutable and sized for exactly one element.
        ArrayList<T> list = new ArrayList<>(1);
        list.add(object);
        return list;
    }

}
