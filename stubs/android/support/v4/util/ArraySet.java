// Stand-in for the support library's android.support.v4.util.ArraySet, which no registry here
// serves: a Set, backed by java.util.HashSet (the framework's ArraySet is final).
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
