/*
 * Parses the admin's executor page: a data list whose entries carry id, appname and title. The
 * list stays empty when data is missing from the answer.
 */
package cn.melnorio.starter.xxl.client.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ExecutorPageResponse {

    private List<ExecutorInfo> data = new ArrayList<>();

    @Data
    public static class ExecutorInfo {
        private Integer id;
        /**
         * The JSON key is lower-case appname, the same key getExecutorPage filters on.
         */
        @JsonProperty("appname")
        private String appName;
        private String title;
    }
}
