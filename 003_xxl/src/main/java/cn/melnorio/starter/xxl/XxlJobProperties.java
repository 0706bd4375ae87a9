/*
 * Binds the wjee.xxl url, username and password settings into one bean, which the scanner
 * configuration receives as XxlJobProperties.
 */
package cn.melnorio.starter.xxl;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "wjee.xxl")
public class XxlJobProperties {
    /**
     * 调度中心地址，如 http://127.0.0.1:8080/xxl-job-admin
     */
    private String url;

    /**
     * 调度中心登录账号
     */
    private String username;

    /**
     * 调度中心登录密码
     */
    private String password;
}
