/*
 * Holds the fields for adding one job and flattens them with toMap into the form that
 * XxlAdminClient.addJob posts to /jobinfo/add. Setters return the request itself, so a job can be
 * built in one chained expression. String fields start empty and the timeout and retry count start
 * at zero, so unset values go out as "" or 0. The executor id and the five enum fields start null.
 */
package cn.melnorio.starter.xxl.client.request;

import cn.melnorio.starter.xxl.enums.BlockStrategy;
import cn.melnorio.starter.xxl.enums.GlueType;
import cn.melnorio.starter.xxl.enums.MisFireStrategy;
import cn.melnorio.starter.xxl.enums.RouteType;
import cn.melnorio.starter.xxl.enums.ScheduleType;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Data
@Accessors(chain = true)
public class JobAddRequest {
    /**
     * The JSON name applies only when Jackson serializes this object. toMap writes the same
     * "jobGroup" key by hand.
     */
    @JsonProperty("jobGroup")
    private Integer jobExecutor;
    private String jobDesc = "";
    private String author = "";
    private String alarmEmail = "";
    private ScheduleType scheduleType;
    private String scheduleConf = "";
    private GlueType glueType;
    private String glueSource = "";
    private String glueRemark = "";
    private String executorHandler = "";
    private String executorParam = "";
    private RouteType executorRouteStrategy;
    private MisFireStrategy misfireStrategy;
    private BlockStrategy executorBlockStrategy;
    private String childJobId = "";
    private Integer executorTimeout = 0;
    private Integer executorFailRetryCount = 0;

    /**
     * Builds form parameters in insertion order. The executor goes under "jobGroup", the admin's
     * name for it, and enums by their names.
     */
    public MultiValueMap<String, Object> toMap() {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("jobGroup", this.getJobExecutor());
        params.add("jobDesc", this.getJobDesc());
        params.add("author", this.getAuthor());
        params.add("alarmEmail", this.getAlarmEmail());
        // Each enum goes through name(), so an unset strategy or type is sent as a null value
        // instead of throwing.
        params.add("scheduleType", name(this.getScheduleType()));
        params.add("scheduleConf", this.getScheduleConf());
        params.add("glueType", name(this.getGlueType()));
        params.add("glueSource", this.getGlueSource());
        params.add("glueRemark", this.getGlueRemark());
        params.add("executorHandler", this.getExecutorHandler());
        params.add("executorParam", this.getExecutorParam());
        params.add("executorRouteStrategy", name(this.getExecutorRouteStrategy()));
        params.add("misfireStrategy", name(this.getMisfireStrategy()));
        params.add("executorBlockStrategy", name(this.getExecutorBlockStrategy()));
        params.add("childJobId", this.getChildJobId());
        params.add("executorTimeout", this.getExecutorTimeout());
        params.add("executorFailRetryCount", this.getExecutorFailRetryCount());
        return params;
    }

    /**
     * A null-safe name lookup. For example, a request with no scheduleType set puts null under
     * "scheduleType".
     */
    private static String name(Enum<?> value) {
        return value != null ? value.name() : null;
    }
}
