/*
 * Collects the fields for adding an executor and turns them into form parameters. The setters
 * return the instance, so a request can be built in one chain before toMap is called.
 */
package cn.melnorio.starter.xxl.client.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Data
@Accessors(chain = true)
public class ExecutorAddRequest {
    private Integer busId;
    /**
     * The strings start empty and addressType starts at 0, so toMap sends these values when
     * nothing is set. busId has no default and may go out as null.
     */
    private Integer addressType = 0;

    @JsonProperty("appname")
    private String appName = "";
    private String title = "";
    private String addressList = "";

    /**
     * Entries keep insertion order in a LinkedMultiValueMap. appName is sent under "appname",
     * matching its JSON name.
     */
    public MultiValueMap<String, Object> toMap() {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("busId", this.getBusId());
        params.add("addressType", this.getAddressType());
        params.add("addressList", this.getAddressList());
        params.add("appname", this.getAppName());
        params.add("title", this.getTitle());
        return params;
    }
}
