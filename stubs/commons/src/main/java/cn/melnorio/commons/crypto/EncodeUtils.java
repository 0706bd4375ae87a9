/*
 * Stand-in for the cn.melnorio.commons library, which no registry serves: only the members that
 * the starters call.
 */
package cn.melnorio.commons.crypto;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.springframework.web.util.UriUtils;

public class EncodeUtils {

    /**
     * Percent-encodes one URL path segment in UTF-8: a space gives %20.
     */
    public static String urlEncode(String part) {
        return UriUtils.encodePathSegment(part, StandardCharsets.UTF_8);
    }

    /**
     * Decodes until the text no longer changes, so text encoded several times comes back plain.
     */
    public static String urlDecodeRecursive(String part) {
        String decoded = URLDecoder.decode(part, StandardCharsets.UTF_8);
        return decoded.equals(part) ? part : urlDecodeRecursive(decoded);
    }

    private EncodeUtils() {
    }
}
