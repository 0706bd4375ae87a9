/*
 * Stand-in for the cn.melnorio.commons library, which no registry serves: only the members that
 * the starters call.
 */
package cn.melnorio.commons.lang;

public class NumberUtils {

    /**
     * Throws ArithmeticException when the value does not fit in an int.
     */
    public static int longToInt(long value) {
        return Math.toIntExact(value);
    }

    private NumberUtils() {
    }
}
