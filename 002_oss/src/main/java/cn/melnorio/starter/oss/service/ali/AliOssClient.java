/*
 * Implements the OSS client contract against Alibaba Cloud OSS. Every object operation runs
 * through execute, which builds a short-lived SDK client from an STS token, passes it the
 * configured bucket name, and shuts it down afterwards. When no token is given, getOssClient asks
 * getStsToken for a fresh one, so each upload, metadata lookup, signed URL or download can trigger
 * an extra AssumeRole call. Bucket, credential and endpoint settings come from the inherited
 * configuration, which afterPropertiesSet checks through validate() at bean start-up. Errors other
 * than BizException are logged and swallowed, so callers see empty or unsuccessful results instead
 * of exceptions.
 */
package cn.melnorio.starter.oss.service.ali;

import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.lang.StringUtils;
import cn.melnorio.starter.oss.enums.DriverEnum;
import cn.melnorio.starter.oss.helper.ImageHelper;
import cn.melnorio.starter.oss.output.BucketOut;
import cn.melnorio.starter.oss.output.ImageSizeOut;
import cn.melnorio.starter.oss.output.OssMetaOut;
import cn.melnorio.starter.oss.output.OssStsTokenOut;
import cn.melnorio.starter.oss.output.OssUrlOut;
import cn.melnorio.starter.oss.service.OssClient;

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
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class AliOssClient extends AliOssConfig implements OssClient, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(AliOssClient.class);

    /**
     * 获取sts认证token，用于在需要临时授权的第三方客户端使用，前端不建议使用
     * @param isPrivateBucket 是否私有空间
     * @param policy          自定义权限信息
     * @return token信息
     */
    @Override
    public OssStsTokenOut getStsToken(boolean isPrivateBucket, String policy) {
        // Any failure, such as a rejected AssumeRole call or unusable bucket settings, is logged
        // by message only and returns null. getOssClient treats that null as having no client.
        try {
            // The bucket settings supply the area for the STS profile and the region and endpoints
            // copied into the token. This lets the token alone be enough to build an SDK client
            // later.
            BucketInfo bucketConfig = this.getBucketConfig(isPrivateBucket);
            String area = bucketConfig.getArea();
            String accessKeyId = super.getAuth().getAccessKey();
            String accessKeySecret = super.getAuth().getAccessSecret();

            //构造授权
            IClientProfile profile = DefaultProfile.getProfile(area, accessKeyId, accessKeySecret);
            IAcsClient client = new DefaultAcsClient(profile);
            AssumeRoleRequest request = new AssumeRoleRequest();
            request.setRoleArn(super.getAuth().getStsRoleArn());
            request.setRoleSessionName(super.getAuth().getStsRoleSessionName());
            request.setDurationSeconds(super.getAuth().getStsDurationSeconds());
            // A policy is sent only when it is non-blank; otherwise the request carries no policy.
            if (StringUtils.isNotBlank(policy)) {
                request.setPolicy(policy);
            }
            AssumeRoleResponse response = client.getAcsResponse(request);
            // A missing response or missing credentials gives the same null result as an
            // exception.
            if (response == null || response.getCredentials() == null) {
                return null;
            }

            //获取到授权结果
            OssStsTokenOut out = new OssStsTokenOut();
            AssumeRoleResponse.Credentials credentials = response.getCredentials();
            out.setAccessKey(credentials.getAccessKeyId());
            out.setAccessSecret(credentials.getAccessKeySecret());
            out.setSecurityToken(credentials.getSecurityToken());
            out.setExpiration(credentials.getExpiration());

            //设置存储Bucket配置
            out.setRegion(bucketConfig.getRegion());
            // isAutoEndpoint picks the derived endpoints over the configured ones. The public
            // endpoint goes into endPoint, which getOssClient uses to build the SDK client; the
            // internal endpoint is only passed on to the caller.
            out.setEndPoint(bucketConfig.isAutoEndpoint() ? bucketConfig.getAutoInternetEndpoint() : bucketConfig.getInternetEndpoint());
            out.setInternalEndPoint(bucketConfig.isAutoEndpoint() ? bucketConfig.getAutoInternalEndpoint() : bucketConfig.getInternalEndpoint());
            out.setBucketName(bucketConfig.getName());
            out.setDomain(bucketConfig.getDomainUrl());

            //返回结果对象
            return out;
        } catch (Exception e) {
            log.error("获取token异常：{}", e.getMessage());
            return null;
        }
    }

    /**
     * 上传文件,注意：目前版本无文件大小限制！！！
     * @param stsToken        sts token认证，null则使用配置的默认值
     * @param isPrivateBucket 是否私有路径
     * @param ossFileName     上传oss的资源名称
     * @param inputStream     文件输入流
     * @return 上传结果
     */
    @Override
    public OssMetaOut upload(OssStsTokenOut stsToken, boolean isPrivateBucket, String ossFileName, InputStream inputStream) {
        // A blank key or a null stream returns this fresh object without contacting OSS.
        OssMetaOut out = new OssMetaOut();
        if (StringUtils.isBlank(ossFileName) || inputStream == null) {
            return out;
        }
        // If putObject throws anything other than BizException, execute logs it and out keeps its
        // initial state. Success therefore only reflects a returned non-blank ETag.
        execute(stsToken, isPrivateBucket, (bucketName, ossClient) -> {
            //执行上传
            PutObjectResult putObjectResult = ossClient.putObject(bucketName, ossFileName, inputStream);
            String eTag = (putObjectResult != null) ? putObjectResult.getETag() : "";
            out.setSuccess(StringUtils.isNotBlank(eTag));
            out.setETag(eTag);
        });
        // The URL is fetched through the overload without a token. For a private bucket, getUrl
        // therefore requests its own STS token instead of reusing stsToken.
        if (out.isSuccess()) {
            OssUrlOut urlDto = this.getUrl(isPrivateBucket, ossFileName);
            out.setAccessUrl((urlDto != null) ? urlDto.getAccessUrl() : "");
            out.setOssNativeUrl((urlDto != null) ? urlDto.getOssNativeUrl() : "");
        }
        return out;
    }

    /**
     * 获取文件信息
     * @param stsToken        sts token认证，null则使用配置的默认值
     * @param isPrivateBucket 是否私有路径
     * @param ossFileName     oss上的文件key
     * @return 文件信息
     */
    @Override
    public OssMetaOut getMeta(OssStsTokenOut stsToken, boolean isPrivateBucket, String ossFileName) {
        OssMetaOut out = new OssMetaOut();
        if (StringUtils.isBlank(ossFileName)) {
            return out;
        }
        // A failing metadata call, for example for a key that does not exist, ends up logged by
        // execute, and out is left without a success flag set.
        execute(stsToken, isPrivateBucket, (bucketName, ossClient) -> {
            //执行获取
            ObjectMetadata objectMetadata = ossClient.getObjectMetadata(bucketName, ossFileName);
            String eTag = (objectMetadata != null) ? objectMetadata.getETag() : null;
            out.setSuccess(StringUtils.isNotBlank(eTag));
            out.setETag(eTag);
            // This runs inside the consumer while the metadata client is still open. For a private
            // bucket it nests a second execute, which opens its own client with its own token.
            if (out.isSuccess()) {
                OssUrlOut urlOut = this.getUrl(isPrivateBucket, ossFileName);
                // URLs are copied only when the URL lookup reports success, otherwise empty
                // strings. upload, by contrast, copies them whenever urlDto is non-null.
                out.setAccessUrl((urlOut != null) && urlOut.isSuccess() ? urlOut.getAccessUrl() : "");
                out.setOssNativeUrl((urlOut != null) && (urlOut.isSuccess()) ? urlOut.getOssNativeUrl() : "");
            }
        });
        return out;
    }

    /**
     * 获取oss上文件的url，私有路径下的地址用户请求需要验证，临时对外提供访问地址使用
     * @param stsToken        sts token认证，null则使用配置的默认值
     * @param isPrivateBucket 是否私有路径
     * @param ossFileName     oss上的文件key
     * @return url地址
     */
    @Override
    public OssUrlOut getUrl(OssStsTokenOut stsToken, boolean isPrivateBucket, String ossFileName) {
        // Success starts false, so both the blank-key return and a failed signing report failure.
        OssUrlOut result = new OssUrlOut();
        result.setSuccess(false);
        if (StringUtils.isBlank(ossFileName)) {
            return result;
        }
        // The private branch signs a URL; the AtomicReference carries it out of the lambda. If
        // execute swallows an error, the reference stays null and success is computed from that
        // empty value.
        if (isPrivateBucket) {
            AtomicReference<String> atomicReference = new AtomicReference<>();
            execute(stsToken, true, (bucketName, ossClient) -> {
                //设置URL过期时间为10分钟
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                // The expiry is ten minutes after the call, so the returned link stops working ten
                // minutes after getUrl runs.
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

        //获取bucket配置
        BucketInfo bucketConfig = this.getBucketConfig(false);
        String bucketName = bucketConfig.getName();
        String region = bucketConfig.getRegion();
        if (StringUtils.isNotBlank(bucketConfig.getOssNativeUrl())) {
            result.setOssNativeUrl(bucketConfig.getOssNativeUrl() + "/" + ossFileName);
        } else {
            //获取原生的OSS上路径信息
            result.setOssNativeUrl("https://" + bucketName + "." + region + ".aliyuncs.com/" + ossFileName);
        }

        //获取当前有效的文件地址
        if (StringUtils.isNotBlank(bucketConfig.getDomainUrl())) {
            // A configured domain D with key k gives the access URL D/k.
            result.setAccessUrl(bucketConfig.getDomainUrl() + "/" + ossFileName);
        }

        // Without a domain, the access URL falls back to the native OSS URL.
        if (StringUtils.isBlank(result.getAccessUrl())) {
            result.setAccessUrl(result.getOssNativeUrl());
        }
        result.setSuccess(true);
        return result;
    }

    /**
     * 下载指定文件，用于服务端和本地避免大文件上传/下载占用带宽出现的的处理⽅式
     * @param stsToken        sts token认证，null则使用配置的默认值
     * @param isPrivateBucket 是否私有路径
     * @param ossFileName     oss上的文件key
     * @param saveFile        保存到本地的文件对象
     * @return 文件eTag
     */
    @Override
    public String download(OssStsTokenOut stsToken, boolean isPrivateBucket, String ossFileName, File saveFile) {
        // A blank key returns an empty string without contacting OSS. If execute swallows an
        // error, the result stays null, which sets that case apart from a download that returned
        // no metadata.
        if (StringUtils.isBlank(ossFileName)) {
            return "";
        }
        AtomicReference<String> result = new AtomicReference<>();
        execute(stsToken, isPrivateBucket, (bucketName, ossClient) -> {
            final GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, ossFileName);
            // getObject writes the object's content into saveFile and returns its metadata; only
            // the ETag is passed back.
            final ObjectMetadata ossObject = ossClient.getObject(getObjectRequest, saveFile);
            result.set(ossObject != null ? ossObject.getETag() : "");
        });
        return result.get();
    }

    /**
     * 获取bucket信息
     * @param isPrivateBucket 是否私有空间
     */
    @Override
    public BucketOut getBucket(boolean isPrivateBucket) {
        // Unlike the other methods, a missing configuration throws here. Inside execute this
        // BizException is rethrown to the caller rather than logged.
        BucketInfo bucketConfig = super.getBucketConfig(isPrivateBucket);
        if (bucketConfig == null) {
            throw new BizException("不存在Bucket配置(" + (isPrivateBucket ? "私有" : "公开") + ")");
        }
        BucketOut out = new BucketOut();
        out.setName(bucketConfig.getName());
        out.setPrivateBucket(isPrivateBucket);
        out.setDomainUrl(bucketConfig.getDomainUrl());
        out.setOssNativeUrl(bucketConfig.getOssNativeUrl());
        return out;
    }

    /**
     * 获取oss供应商
     */
    @Override
    public DriverEnum getDriver() {
        return DriverEnum.ALI_YUN;
    }

    /**
     * 校验当前url是否由当前oss上传
     * @param url 图片在线网络地址或路径
     * @return 匹配结果
     */
    @Override
    public boolean isMatch(String url) {
        return StringUtils.isNotBlank(url) && this.getAllBucketDomainList().stream().anyMatch(s -> {
            try {
                URI uri = new URI(s);
                String host = uri.getHost();
                return (StringUtils.startsWith(url, "https://" + host) || StringUtils.startsWith(url, "http://" + host));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * 获取图片大小信息，目前只支持网络地址获取
     * @param url 图片在线网络地址
     * @return 图片大小信息：图片不存在或者url错误则返回null
     */
    @Override
    public ImageSizeOut getImageSize(String url) {
        // Passes the ALI_YUN driver along with the url to the shared image helper.
        return ImageHelper.getImageSize(getDriver(), url);
    }

    /**
     * Order matters: client creation, then bucket lookup, then consumer. BizException propagates,
     * every other exception is logged and swallowed, and the finally block shuts the client down
     * on every path, including when the consumer throws. A null consumer just opens and closes a
     * client.
     */
    public void execute(OssStsTokenOut stsToken, boolean isPrivateBucket, BiConsumer<String, OSS> consumer) {
        OSS ossClient = null;
        try {
            //获取客户端
            ossClient = getOssClient(stsToken, isPrivateBucket);
            // A null client, from a failed token request or an incomplete token, becomes a
            // BizException that reaches the caller.
            if (ossClient == null) {
                throw new BizException("获取OSS客户端失败");
            }
            //获取上传的oss配置信息
            String envBucket = getBucket(isPrivateBucket).getName();
            // The bucket name always comes from configuration through getBucket. A supplied
            // token's own bucketName field is not used here.
            if (consumer != null) {
                consumer.accept(envBucket, ossClient);
            }
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            log.error("doOssClientConsume fail", e);
        } finally {
            closeOssClient(ossClient);
        }
    }

    /**
     * Builds a client from the token's public endpoint, key pair and security token. It returns
     * null when any of these four is blank.
     */
    private OSS getOssClient(OssStsTokenOut stsToken, boolean isPrivateBucket) {
        //使用sts token时,需要的字段：endPoint、accessKeyId、accessKeySecret、securityToken
        if (stsToken == null) {
            // With no token supplied, a new one is requested on every call for the bucket the
            // operation works on, and that bucket's endpoint is used.
            stsToken = this.getStsToken(isPrivateBucket);
        }
        if (stsToken == null) {
            return null;
        }
        String endpoint = stsToken.getEndPoint();
        String accessKeyId = stsToken.getAccessKey();
        String accessKeySecret = stsToken.getAccessSecret();
        String securityToken = stsToken.getSecurityToken();
        if (StringUtils.isAnyBlank(endpoint, accessKeyId, accessKeySecret, securityToken)) {
            return null;
        }
        // Each call creates a new client; execute owns it and shuts it down.
        return new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret, securityToken);
    }

    /**
     * Errors during shutdown are ignored so that cleanup in execute's finally cannot replace the
     * operation's own outcome.
     */
    private void closeOssClient(OSS ossClient) {
        try {
            if (ossClient != null) {
                ossClient.shutdown();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Invoked by a BeanFactory after it has set all bean properties supplied
     * (and satisfied BeanFactoryAware and ApplicationContextAware).
     * <p>This method allows the bean instance to perform initialization only
     * possible when all bean properties have been set and to throw an
     * exception in the event of misconfiguration.
     * @throws Exception in the event of misconfiguration (such
     *                   as failure to set an essential property) or if initialization fails.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Any exception validate throws aborts creation of this bean, so bad configuration fails
        // at start-up rather than on first use.
        this.validate();
    }
}
