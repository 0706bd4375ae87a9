/*
 * Holds the OSS client settings: long-lived account keys with STS role settings, and one bucket's
 * name, access mode, domains, region and endpoints. Lombok generates the accessors, and validate
 * checks that the key and STS fields are filled. The bucket can give fixed endpoints or build them
 * from region.
 */
package cn.melnorio.starter.oss.provider.aliyun;

import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.lang.StringUtils;
import lombok.Data;
import lombok.experimental.Accessors;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

@Data
public class AliSimpleOssConfig {

    /**
     * Both nested configs start as empty instances, so validate can read their getters unless a
     * setter replaces them with null.
     */
    private AuthConfig auth = new AuthConfig();

    private BucketConfigV2 bucket = new BucketConfigV2();


    /**
     * The key check runs before the STS check, so a config missing both reports only the key
     * message.
     */
    public void validate() {
        Asserts.isTrue(!StringUtils.isAnyBlank(auth.getAccessKey(), auth.getAccessSecret()), "AliOss密钥信息不能空");
        Asserts.isTrue(!StringUtils.isAnyBlank(auth.getStsRoleArn(), auth.getStsRoleSessionName()), "STS授权信息不能空");
    }

    @Data
    public static class AuthConfig {
        /**
         * 长期有效的主账号密钥
         */
        private String accessKey;

        /**
         * 长期有效的主账号密钥
         */
        private String accessSecret;

        /**
         * RAM角色arn
         */
        private String stsRoleArn;

        /**
         * 标识授权用途，自定义
         */
        private String stsRoleSessionName;

        /**
         * STS临时密钥有效时间，默认900秒
         */
        private Long stsDurationSeconds = 15 * 60L;

    }

    @Data
    @Accessors(chain = true)
    public static class BucketConfigV2 {
        /**
         * Bucket的名称
         */
        private String name;

        /**
         * 是否为私有访问
         */
        private boolean privateBucket = true;

        /**
         * 统一自定义Domain
         */
        private String domainUrl;

        /**
         * 原生OSS访问域名
         */
        private String ossNativeUrl;

        /**
         * 其他自定义域名
         */
        private List<String> otherUrl = new ArrayList<>();

        /**
         * Bucket的存储区
         */
        private String area = "cn-shanghai";

        /**
         * Bucket的存储区域
         */
        private String region = "oss-cn-shanghai";

        /**
         * 是否开启自动区域/端点设置（通过region获取内网/外网端点）
         */
        private boolean autoEndpoint = true;

        /**
         * OSS内网访问端点
         */
        private String internalEndpoint = "https://oss-cn-shanghai-internal.aliyuncs.com";

        /**
         * OSS外网访问端点
         */
        private String internetEndpoint = "https://oss-cn-shanghai.aliyuncs.com";

        public String getAutoInternalEndpoint() {
            return MessageFormat.format("https://{0}-internal.aliyuncs.com", region);
        }

        /**
         * Region goes in unchanged as the host prefix, so it must carry the "oss-" prefix that
         * area lacks.
         */
        public String getAutoInternetEndpoint() {
            return MessageFormat.format("https://{0}.aliyuncs.com", region);
        }
    }
}
