/*
 * Builds the JSON access policy sent with an STS AssumeRole request, limiting temporary
 * credentials to list, get, put and delete of objects in one bucket, optionally narrowed to a
 * top-level path. getPathStrictPolicy wraps a single Allow statement in a map and serializes it
 * with JacksonUtils, and PolicyStatement supplies the capitalized JSON keys.
 */
package cn.melnorio.starter.oss.provider.aliyun;

import cn.melnorio.commons.extra.lang.JacksonUtils;
import cn.melnorio.commons.lang.StringUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 阿里云Oss Policy Helper
 *
 */
public class AliOssPolicyHelper {

    public static final String ACTION_GET_OBJECT = "oss:GetObject";
    public static final String ACTION_LIST_OBJECT = "oss:ListObjects";
    public static final String ACTION_PUT_OBJECT = "oss:PutObject";
    public static final String ACTION_DELETE_OBJECT = "oss:DeleteObject";

    private AliOssPolicyHelper() {
    }

    /**
     * Arrays.asList gives a new fixed-size list on each call, so callers may replace elements but
     * not add or remove them.
     */
    public static List<String> getObjectActions() {
        return Arrays.asList(ACTION_LIST_OBJECT, ACTION_GET_OBJECT, ACTION_PUT_OBJECT, ACTION_DELETE_OBJECT);
    }


    /**
     * 获取顶级路径
     *
     * @param bucketName 存储空间名称
     * @param pathName   顶级路径
     * @return rs
     */
    public static String getPathStrictPolicy(String bucketName, String pathName) {
        // Without a bucket no resource can be formed, so an empty string is returned instead of a
        // policy.
        if (StringUtils.isBlank(bucketName)) {
            return "";
        }
        //允许访问的资源
        String pathResource = "acs:oss:*:*:" + bucketName + "/" + "*";
        if (StringUtils.isNotBlank(pathName)) {
            pathResource = "acs:oss:*:*:" + bucketName + "/" + pathName + "/" + "*";
        }

        PolicyStatement statement = new PolicyStatement();
        statement.setResource(Collections.singletonList(pathResource));
        statement.setEffect("Allow");
        statement.setAction(getObjectActions());

        Map<String, Object> policyMap = new HashMap<>(2);
        policyMap.put("version", "1");
        policyMap.put("Statement", Collections.singletonList(statement));
        return JacksonUtils.toJson(policyMap);
    }

    @Data
    public static class PolicyStatement {
        /**
         * JsonProperty forces the capitalized keys in the output, while Lombok still generates the
         * usual lowercase accessors.
         */
        @JsonProperty("Effect")
        private String effect = "Allow";
        @JsonProperty("Action")
        private List<String> action = new ArrayList<>();
        @JsonProperty("Resource")
        private List<String> resource = new ArrayList<>();
    }
}
