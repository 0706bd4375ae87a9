/*
 * Implements the storage client against Alibaba Cloud OSS, using the bucket and auth settings
 * inherited from AliSimpleOssConfig. Each object operation first fetches temporary credentials
 * through STS AssumeRole, then execute builds a short-lived OSS client from them, passes it the
 * configured bucket name and shuts it down afterwards. Results leave the lambdas through the
 * output object or an AtomicReference. getUrl either builds a public URL from configuration or,
 * for a private bucket, signs a ten-minute URL, and upload and getMeta call it after success to
 * fill in the links.
 */
package cn.melnorio.starter.oss.provider.aliyun;

import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.lang.StringUtils;
import cn.melnorio.starter.oss.enums.DriverEnum;
import cn.melnorio.starter.oss.helper.ImageHelper;
import cn.melnorio.starter.oss.output.BucketOut;
import cn.melnorio.starter.oss.output.ETagOut;
import cn.melnorio.starter.oss.output.ImageSizeOut;
import cn.melnorio.starter.oss.output.OssMetaOut;
import cn.melnorio.starter.oss.output.OssStsTokenOut;
import cn.melnorio.starter.oss.output.OssUrlOut;
import cn.melnorio.starter.oss.provider.SimpleOssClient;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectResult;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.auth.sts.AssumeRoleRequest;
import com.aliyuncs.auth.sts.AssumeRoleResponse;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * 阿里云OSS-Client
 *
 */
public class AliSimpleOssClient extends AliSimpleOssConfig implements SimpleOssClient, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(AliSimpleOssClient.class);

    /**
     * Nothing is cached: each call makes a fresh AssumeRole request, so every upload, download,
     * meta lookup or private-URL call costs one STS round trip. Any exception is logged and turned
     * into null, which execute then reports as a client failure.
     */
    @Override
    public OssStsTokenOut getStsToken() {
        try {
            BucketConfigV2 bucketConfig = getBucket();
            //STS sdk客户端
            String area = bucketConfig.getArea();
            String accessKeyId = getAuth().getAccessKey();
            String accessKeySecret = getAuth().getAccessSecret();
            IClientProfile profile = DefaultProfile.getProfile(area, accessKeyId, accessKeySecret);
            IAcsClient client = new DefaultAcsClient(profile);
            //设置请求参数
            final AssumeRoleRequest request = new AssumeRoleRequest();
            request.setRoleArn(getAuth().getStsRoleArn());
            request.setRoleSessionName(getAuth().getStsRoleSessionName());
            request.setDurationSeconds(getAuth().getStsDurationSeconds());
            //设置策略
            request.setPolicy(AliOssPolicyHelper.getPathStrictPolicy(bucketConfig.getName(), ""));
            //发起调用
            AssumeRoleResponse response = client.getAcsResponse(request);
            // A missing response or missing credentials yields null, the same as a failure.
            if (response == null || response.getCredentials() == null) {
                return null;
            }
            OssStsTokenOut out = new OssStsTokenOut();
            AssumeRoleResponse.Credentials credentials = response.getCredentials();
            out.setAccessKey(credentials.getAccessKeyId());
            out.setAccessSecret(credentials.getAccessKeySecret());
            out.setSecurityToken(credentials.getSecurityToken());
            out.setExpiration(credentials.getExpiration());
            //地域
            out.setRegion(bucketConfig.getRegion());
            //外网 Endpoint
            out.setEndPoint(bucketConfig.isAutoEndpoint() ? bucketConfig.getAutoInternetEndpoint() : bucketConfig.getInternetEndpoint());
            //内网 Endpoint
            out.setInternalEndPoint(bucketConfig.isAutoEndpoint() ? bucketConfig.getAutoInternalEndpoint() : bucketConfig.getInternalEndpoint());
            out.setBucketName(bucketConfig.getName());
            out.setDomain(bucketConfig.getDomainUrl());
            return out;
        } catch (Exception e) {
            log.error("获取token异常：{}", e.getMessage());
            return null;
        }
    }

    @Override
    public OssMetaOut upload(String ossFileName, InputStream inputStream) {
        OssMetaOut out = new OssMetaOut();
        // A blank name or null stream returns the empty result without contacting OSS; the caller
        // keeps ownership of the stream, and nothing here closes it.
        if (StringUtils.isBlank(ossFileName) || inputStream == null) {
            return out;
        }
        // The lambda writes into out because it cannot return a value; if putObject throws,
        // execute only logs it and out keeps its initial state.
        execute(getStsToken(), (bucketName, ossClient) -> {
            PutObjectResult putObjectResult = ossClient.putObject(bucketName, ossFileName, inputStream);
            // Success means OSS returned a non-blank ETag.
            String eTag = putObjectResult != null ? putObjectResult.getETag() : "";
            out.setSuccess(StringUtils.isNotBlank(eTag));
            out.setETag(eTag);
        });
        // URLs are looked up only after a successful put; for a private bucket this costs another
        // STS call and another client to sign the URL.
        if (out.isSuccess()) {
            OssUrlOut urlDto = getUrl(ossFileName);
            out.setAccessUrl(urlDto != null ? urlDto.getAccessUrl() : "");
            out.setOssNativeUrl(urlDto != null ? urlDto.getOssNativeUrl() : "");
        }
        return out;
    }

    @Override
    public ETagOut download(String ossFileName, File file) {
        if (StringUtils.isBlank(ossFileName)) {
            return null;
        }
        // The AtomicReference carries the ETag out of the lambda; if the get fails inside execute
        // it stays null and the returned ETagOut wraps null.
        final AtomicReference<String> result = new AtomicReference<>();
        execute(getStsToken(), (bucketName, ossClient) -> {
            GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, ossFileName);
            // The SDK writes the object content into the given file and returns only its metadata.
            ObjectMetadata ossObject = ossClient.getObject(getObjectRequest, file);
            result.set(ossObject != null ? ossObject.getETag() : "");
        });
        return new ETagOut(result.get());
    }

    @Override
    public OssMetaOut getMeta(String ossFileName) {
        OssMetaOut out = new OssMetaOut();
        if (StringUtils.isBlank(ossFileName)) {
            return out;
        }
        execute(getStsToken(), (bucketName, ossClient) -> {
            ObjectMetadata objectMetadata = ossClient.getObjectMetadata(bucketName, ossFileName);
            String eTag = objectMetadata != null ? objectMetadata.getETag() : null;
            out.setSuccess(StringUtils.isNotBlank(eTag));
            out.setETag(eTag);
            // getUrl runs while the outer client is still open; for a private bucket it opens a
            // second client with its own token.
            if (out.isSuccess()) {
                OssUrlOut urlOut = getUrl(ossFileName);
                out.setAccessUrl(urlOut != null && urlOut.isSuccess() ? urlOut.getAccessUrl() : "");
                out.setOssNativeUrl(urlOut != null && urlOut.isSuccess() ? urlOut.getOssNativeUrl() : "");
            }
        });
        return out;
    }

    @Override
    public OssUrlOut getUrl(String ossFileName) {
        OssUrlOut result = new OssUrlOut();
        // The false flag is what a blank name gets back.
        result.setSuccess(false);
        if (StringUtils.isBlank(ossFileName)) {
            return result;
        }
        BucketConfigV2 bucketConfig = getBucket();
        // Private bucket: the link is signed with temporary credentials and valid for ten minutes
        // from now, and native and access URL are the same signed link. If signing fails, the
        // reference stays null and success ends up false.
        if (bucketConfig.isPrivateBucket()) {
            //私有桶/存储--生成临时授权给前端访问
            final AtomicReference<String> atomicReference = new AtomicReference<>();
            execute(getStsToken(), (bucketName, ossClient) -> {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                //设置10分钟过期
                calendar.add(Calendar.MINUTE, 10);
                Date expireDate = calendar.getTime();
                URL url = ossClient.generatePresignedUrl(bucketName, ossFileName, expireDate);
                atomicReference.set(url.toString());
            });
            result.setOssNativeUrl(atomicReference.get());
            result.setAccessUrl(result.getOssNativeUrl());
            result.setSuccess(StringUtils.isNotBlank(result.getOssNativeUrl()));
            return result;
        }
        String bucketName = bucketConfig.getName();
        String region = bucketConfig.getRegion();
        //优先设置--阿里云原生地址
        if (StringUtils.isNotBlank(bucketConfig.getOssNativeUrl())) {
            result.setOssNativeUrl(bucketConfig.getOssNativeUrl() + "/" + ossFileName);
        } else {
            result.setOssNativeUrl("https://" + bucketName + "." + region + ".aliyuncs.com/" + ossFileName);
        }
        //域名地址
        if (StringUtils.isNotBlank(bucketConfig.getDomainUrl())) {
            result.setAccessUrl(bucketConfig.getDomainUrl() + "/" + ossFileName);
        }
        //自定义域名，为空则用原始的OSS域名
        if (StringUtils.isBlank(result.getAccessUrl())) {
            result.setAccessUrl(result.getOssNativeUrl());
        }
        result.setSuccess(true);
        return result;
    }

    @Override
    public BucketOut getBucketInfo() {
        BucketConfigV2 bucket = getBucket();
        // Unlike the other methods, a missing bucket configuration here throws BizException
        // instead of returning an empty result.
        if (bucket == null) {
            throw new BizException("不存在Bucket配置");
        }
        BucketOut out = new BucketOut();
        out.setPrivateBucket(bucket.isPrivateBucket());
        out.setName(bucket.getName());
        out.setDomainUrl(bucket.getDomainUrl());
        out.setOssNativeUrl(bucket.getOssNativeUrl());
        return out;
    }

    @Override
    public DriverEnum getDriver() {
        return DriverEnum.ALI_YUN;
    }

    @Override
    public boolean isMatch(String url) {
        BucketConfigV2 bucket = getBucket();
        List<String> result = new ArrayList<>();
        if (StringUtils.isNotBlank(bucket.getDomainUrl())) {
            result.add(bucket.getDomainUrl());
        }
        if (StringUtils.isNotBlank(bucket.getOssNativeUrl())) {
            result.add(bucket.getOssNativeUrl());
        }
        result.addAll(bucket.getOtherUrl());
        return StringUtils.isNotBlank(url) && result.stream().anyMatch(s -> {
            try {
                URI uri = new URI(s);
                final String host = uri.getHost();
                return StringUtils.startsWith(url, "https://" + host) || StringUtils.startsWith(url, "http://" + host);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Override
    public ImageSizeOut getImgSize(String url) {
        return ImageHelper.getImageSize(DriverEnum.ALI_YUN, url);
    }

    /**
     * 已确保bucketName不为空，和OssClient可用
     *
     * @param stsToken 可为null，如果为null表示用最外层STS-CLIENT
     * @param consumer 入参是BucketName
     */
    public void execute(OssStsTokenOut stsToken, BiConsumer<String, OSS> consumer) {
        // A null token makes getOssClient fetch one; a null or incomplete token ends in
        // BizException before the consumer runs.
        OSS ossClient = null;
        try {
            ossClient = getOssClient(stsToken);
            if (ossClient == null) {
                throw new BizException("获取OSS客户端失败");
            }
            String envBucket = getBucket().getName();
            if (consumer != null) {
                consumer.accept(envBucket, ossClient);
            }
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            log.error("doOssClientConsume fail", e);
        } finally {
            // Runs on every path, including rethrown exceptions, so each created client is shut
            // down.
            closeOssClient(ossClient);
        }
    }

    /**
     * 获取OSS的Client实例--每次使用完需要手动关闭资源
     *
     * @return 可能返回null，务必做非空判断
     */
    private OSS getOssClient(OssStsTokenOut stsToken) {
        if (stsToken == null) {
            stsToken = getStsToken();
        }
        if (stsToken == null) {
            return null;
        }
        String endpoint = stsToken.getEndPoint();
        String accessKeyId = stsToken.getAccessKey();
        String accessKeySecret = stsToken.getAccessSecret();
        String securityToken = stsToken.getSecurityToken();
        // All four values are required; a token missing any of them, such as an empty security
        // token, yields null.
        if (StringUtils.isAnyBlank(endpoint, accessKeyId, accessKeySecret, securityToken)) {
            return null;
        }
        return new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret, securityToken);
    }

    /**
     * 关闭OSS客户端实例资源，异常忽略
     *
     * @param ossClient OSS客户端
     */
    private void closeOssClient(OSS ossClient) {
        try {
            if (ossClient != null) {
                // Shutdown failures are swallowed so they cannot replace the operation's own
                // outcome or exception.
                ossClient.shutdown();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void afterPropertiesSet() {
    }
}
