/*
 * Declares an empty public class in this package, with no members.
 */
package melletec.util;

public class EmailUtil {
}
