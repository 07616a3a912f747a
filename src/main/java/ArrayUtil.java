/*
 * Drains an Enumeration into a String array in enumeration order; copyInto throws
 * ArrayStoreException if any element is not a String.
 */
import java.util.Enumeration;
import java.util.Vector;

final class ArrayUtil {
    static String[] toArray(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }
}
