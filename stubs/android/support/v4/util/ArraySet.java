/*
 * Stand-in for the Android Support Library's ArraySet, which no registry here serves: a set that
 * the JDK's HashSet holds (the framework's android.util.ArraySet is final).
 */
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
