/*
 * Maps a paged job listing: filtered and total record counts, plus a list of job entries with id,
 * group, handler, glue type and contact fields.
 */
package cn.melnorio.starter.xxl.client.response;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class JobPageResponse {

    private Integer recordsFiltered;
    private Integer recordsTotal;
    /**
     * Starts as an empty list, so it stays non-null until a setter replaces it.
     */
    private List<JobInfo> data = new ArrayList<>();

    @Data
    public static class JobInfo {
        private Integer id;
        private Integer busId;
        private String jobGroup;
        private String title;
        private String jobDesc;
        private String executorHandler;
        private String glueType;
        private String author;
        private String alarmEmail;
    }

}
