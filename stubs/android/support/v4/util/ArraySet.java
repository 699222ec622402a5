// Stand-in for the support library's android.support.v4.util.ArraySet, which no registry here
// serves: a Set backed by the framework's android.util.ArraySet.
package android.support.v4.util;

public class ArraySet<E> extends android.util.ArraySet<E> {
}
