/*
 * Temporary STS credentials bound to one bucket. They carry the region, the internet and internal
 * endpoints, the bucket name and the domain, so a caller can reach that bucket directly. The
 * expiration is kept as text.
 */
package cn.melnorio.starter.oss.output;

import lombok.Data;

@Data
public class OssStsTokenOut {
    /**
     * 临时AK
     */
    private String accessKey;

    /**
     * 临时SK
     */
    private String accessSecret;

    /**
     * 安全令牌
     */
    private String securityToken;

    /**
     * 过期时间
     */
    private String expiration;

    /**
     * 地域
     */
    private String region;

    /**
     * 外网端点
     */
    private String endPoint;

    /**
     * 内网端点
     */
    private String internalEndPoint;

    /**
     * bucket名称
     */
    private String bucketName;

    /**
     * 域名
     */
    private String domain;
}
