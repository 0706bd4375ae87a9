/*
 * Parses the business-group page: a data list of id and name, empty when the field is missing.
 */
package cn.melnorio.starter.xxl.client.response;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class GroupPageResponse {

    private List<GroupInfo> data = new ArrayList<>();

    @Data
    public static class GroupInfo {
        private Integer id;
        private String name;
    }
}
