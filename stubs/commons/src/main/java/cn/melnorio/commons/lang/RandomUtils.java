/*
 * Stand-in for the cn.melnorio.commons library, which no registry serves: only the members that
 * the starters call.
 */
package cn.melnorio.commons.lang;

public class RandomUtils {

    /**
     * A random int from startInclusive up to, not including, endExclusive.
     */
    public static int nextInt(int startInclusive, int endExclusive) {
        return org.apache.commons.lang3.RandomUtils.nextInt(startInclusive, endExclusive);
    }

    private RandomUtils() {
    }
}
