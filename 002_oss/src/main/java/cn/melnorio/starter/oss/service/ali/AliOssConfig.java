/*
 * Holds the settings for an Aliyun OSS client: main-account keys with an STS role, plus a private
 * and a public bucket. validate() requires non-blank keys and STS role fields, at least one
 * enabled bucket, and a non-blank area on each enabled bucket. getBucketConfig and
 * getAllBucketDomainList treat a null bucket the same as a disabled one and read only enabled
 * buckets. BucketInfo builds its automatic endpoints from region.
 */
package cn.melnorio.starter.oss.service.ali;

import cn.melnorio.commons.exception.Asserts;
import cn.melnorio.commons.lang.StringUtils;
import lombok.Data;
import lombok.experimental.Accessors;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

@Data
public class AliOssConfig {

    private AuthConfig auth = new AuthConfig();

    /**
     * A new config has both buckets present but disabled and all credentials blank, so validate
     * rejects it until it is filled in.
     */
    private BucketInfo privateBucket = new BucketInfo();

    private BucketInfo publicBucket = new BucketInfo();

    public void validate() {
        Asserts.isTrue(!StringUtils.isAnyBlank(auth.getAccessKey(), auth.getAccessSecret()), "AliOss密钥信息不能空");
        Asserts.isTrue(!StringUtils.isAnyBlank(auth.getStsRoleArn(), auth.getStsRoleSessionName()), "STS授权信息不能空");

        // A bucket field set to null counts as disabled, which keeps the getBucketConfig calls
        // below from dereferencing it.
        boolean hasPrivate = privateBucket != null && privateBucket.isEnabled();
        boolean hasPublic = publicBucket != null && publicBucket.isEnabled();
        // Either bucket alone is enough, so a config with only a public bucket passes this check.
        Asserts.isTrue(hasPrivate || hasPublic, "Bucket实例缺失");
        if (hasPrivate) {
            // Area defaults to cn-shanghai, so this check fails only when area has been set to a
            // blank value.
            Asserts.isTrue(StringUtils.isNotBlank(privateBucket.getArea()), "私有Bucket区域信息不能空");
        }
        if (hasPublic) {
            Asserts.isTrue(StringUtils.isNotBlank(publicBucket.getArea()), "公有Bucket区域信息不能空");
        }
    }

    // -------------------- 内部工具 --------------------
    protected BucketInfo getBucketConfig(boolean isPrivate) {
        BucketInfo ossBucket = isPrivate ? privateBucket : publicBucket;
        // Returns null both when the chosen bucket is absent and when it is disabled, so callers
        // must handle null before using the result.
        return ossBucket != null && ossBucket.isEnabled() ? ossBucket : null;
    }

    /**
     * Order is private domain, private native, private otherUrl, then the same for the public
     * bucket. Blank domain and native URLs are skipped, duplicates are kept, and the list is empty
     * when neither bucket is enabled.
     */
    protected List<String> getAllBucketDomainList() {
        List<String> urls = new ArrayList<>();
        if (privateBucket != null && privateBucket.isEnabled()) {
            if (StringUtils.isNotBlank(privateBucket.getDomainUrl())) {
                urls.add(privateBucket.getDomainUrl());
            }
            if (StringUtils.isNotBlank(privateBucket.getOssNativeUrl())) {
                urls.add(privateBucket.getOssNativeUrl());
            }
            // Entries in otherUrl are added as they are, with no blank check, unlike the two URLs
            // above.
            urls.addAll(privateBucket.getOtherUrl());
        }
        if (publicBucket != null && publicBucket.isEnabled()) {
            if (StringUtils.isNotBlank(publicBucket.getDomainUrl())) {
                urls.add(publicBucket.getDomainUrl());
            }
            if (StringUtils.isNotBlank(publicBucket.getOssNativeUrl())) {
                urls.add(publicBucket.getOssNativeUrl());
            }
            urls.addAll(publicBucket.getOtherUrl());
        }
        return urls;
    }

    /**
     * stsDurationSeconds defaults to 900 seconds whenever it is not set.
     */
    @Data
    public static class AuthConfig {
        /**
         * 主用户AK
         */
        private String accessKey;

        /**
         * 主用户SK
         */
        private String accessSecret;

        /**
         * 授权角色ARN
         */
        private String stsRoleArn;

        /**
         * 角色会话名称
         */
        private String stsRoleSessionName;

        /**
         * 角色会话超时时间(秒)
         */
        private Long stsDurationSeconds = 900L;
    }

    /**
     * Chained accessors make each setter return the same BucketInfo, so setters can be chained in
     * one expression.
     */
    @Data
    @Accessors(chain = true)
    public static class BucketInfo {

        /**
         * 是否操作这个空间
         */
        private boolean enabled = false;
        /**
         * bucket名称
         */
        private String name;

        /**
         * 主域名
         */
        private String domainUrl;

        /**
         * OSS原生域名
         */
        private String ossNativeUrl;

        /**
         * 兼容地址
         */
        private List<String> otherUrl = new ArrayList<>();

        /**
         * region，如 cn-shanghai
         */
        private String area = "cn-shanghai";

        /**
         * oss客户端需要的地址 如 oss-cn-shanghai
         */
        private String region = "oss-cn-shanghai";

        /**
         * 是否探测全域名地址
         */
        private boolean autoEndpoint = true;

        /**
         * 内域端点
         */
        private String internalEndpoint = "https://oss-cn-shanghai-internal.aliyuncs.com";

        /**
         * 外域端点
         */
        private String internetEndpoint = "https://oss-cn-shanghai.aliyuncs.com";

        // -------------------- 方法区 --------------------

        public String getAutoInternalEndpoint() {
            return MessageFormat.format("https://{0}-internal.aliyuncs.com", region);
        }

        public String getAutoInternetEndpoint() {
            return MessageFormat.format("https://{0}.aliyuncs.com", region);
        }
    }
}
