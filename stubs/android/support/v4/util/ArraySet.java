/* Stand-in for the support library's ArraySet: a plain Set. */
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, unlike ArraySet, which orders by hash.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
