/*
 * Stand-in for the cn.melnorio.commons library, which no registry serves: only the members that
 * the starters call.
 */
package cn.melnorio.commons.collection;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.util.StringUtils;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Splits at any of the delimiter characters; tokens are trimmed and empty ones dropped.
     */
    public static List<String> tokenizeToList(String str, String delimiters) {
        return Arrays.asList(StringUtils.tokenizeToStringArray(str, delimiters));
    }

    private CollectionUtils() {
    }
}
