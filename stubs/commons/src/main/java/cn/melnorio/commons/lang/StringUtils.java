/*
 * Stand-in for the cn.melnorio.commons library, which no registry serves: only the members that
 * the starters call.
 */
package cn.melnorio.commons.lang;

/**
 * commons-lang3's StringUtils, plus number parsing.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * The trimmed text as an Integer, or null when it is not a whole number.
     */
    public static Integer getIntValue(String str) {
        try {
            return Integer.valueOf(trim(str));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int getIntValue(String str, int defaultValue) {
        Integer value = getIntValue(str);
        return value == null ? defaultValue : value;
    }
}
