// Stand-in for the Android support library's ArraySet, which no registry reachable here serves:
// a Set kept in insertion order.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, unlike the support ArraySet's hash order.
 */
public final class ArraySet<E> extends LinkedHashSet<E> {
}
