/*
 * Stand-in for the cn.melnorio.commons library, which no registry serves: only the members that
 * the starters call.
 */
package cn.melnorio.commons.extra.lang;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Null when the node is null or has no such child.
     */
    public static JsonNode getChildNode(JsonNode node, String name) {
        return node == null ? null : node.get(name);
    }

    /**
     * The child's value as text, or null when there is no such child.
     */
    public static String getChildNodeStringValue(JsonNode node, String name) {
        JsonNode child = getChildNode(node, name);
        return child == null || child.isNull() ? null : child.asText();
    }

    private JacksonUtils() {
    }
}
