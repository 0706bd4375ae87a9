package cn.melnorio.starter.oss.service;

import cn.melnorio.starter.oss.enums.DriverEnum;
import cn.melnorio.starter.oss.output.BucketOut;
import cn.melnorio.starter.oss.output.ImageSizeOut;
import cn.melnorio.starter.oss.output.OssMetaOut;
import cn.melnorio.starter.oss.output.OssStsTokenOut;
import cn.melnorio.starter.oss.output.OssUrlOut;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

/**
 * oss访问客户端
 * 提供的文件访问必须是有效的，可直接访问的url
 */
public interface OssClient {

    /**
     * 获取sts认证token，用于在需要临时授权的第三方客户端使用，前端不建议使用
     * @param isPrivateBucket 是否私有空间
     * @return token信息
     */
    default OssStsTokenOut getStsToken(boolean isPrivateBucket) {
        // A null policy means no custom policy is sent with the request.
        return getStsToken(isPrivateBucket, null);
    }

    /**
     * 获取sts认证token，用于在需要临时授权的第三方客户端使用，前端不建议使用
     * @param isPrivateBucket 是否私有空间
     * @param policy 自定义权限信息
     * @return token信息
     */
    OssStsTokenOut getStsToken(boolean isPrivateBucket, String policy);

    /**
     * 上传文件,注意：目前版本无文件大小限制！！！
     * @param isPrivateBucket 是否私有路径
     * @param ossFileName 上传oss的资源名称
     * @param inputStream 文件输入流
     * @return 上传结果
     */
    default OssMetaOut upload(boolean isPrivateBucket, String ossFileName, InputStream inputStream) {
        // A null token tells the full overload to use the configured default credentials.
        return upload(null, isPrivateBucket, ossFileName, inputStream);
    }

    /**
     * 上传文件,注意：目前版本无文件大小限制！！！
     * @param stsToken sts token认证，null则使用配置的默认值
     * @param isPrivateBucket 是否私有路径
     * @param ossFileName 上传oss的资源名称
     * @param inputStream 文件输入流
     * @return 上传结果
     */
    OssMetaOut upload(OssStsTokenOut stsToken, boolean isPrivateBucket, String ossFileName, InputStream inputStream);

    /**
     * 上传文件,注意：目前版本无文件大小限制！！！
     * @param isPrivateBucket 是否私有路径
     * @param ossFileName 上传oss的资源名称
     * @param bytes 文件byte数组
     * @return 上传结果
     */
    default OssMetaOut upload(boolean isPrivateBucket, String ossFileName, byte[] bytes) {
        // Null bytes become a null stream rather than failing here, so the full overload's
        // empty-input handling applies. ByteArrayInputStream does not copy the array, so the array
        // must not change until the upload returns.
        return upload(isPrivateBucket, ossFileName, bytes != null ? new ByteArrayInputStream(bytes) : null);
    }

    /**
     * 上传文件,注意：目前版本无文件大小限制！！！
     * @param stsToken sts token认证，null则使用配置的默认值
     * @param isPrivateBucket 是否私有路径
     * @param ossFileName 上传oss的资源名称
     * @param bytes 文件byte数组
     * @return 上传结果
     */
    default OssMetaOut upload(OssStsTokenOut stsToken, boolean isPrivateBucket, String ossFileName, byte[] bytes) {
        // Same null handling as the token-less overload; the token is passed on unchanged.
        return upload(stsToken, isPrivateBucket, ossFileName, bytes != null ? new ByteArrayInputStream(bytes) : null);
    }

    /**
     * 获取文件信息
     * @param isPrivateBucket 是否私有路径
     * @param ossFileName oss上的文件key
     * @return 文件信息
     */
    default OssMetaOut getMeta(boolean isPrivateBucket, String ossFileName) {
        // A null token selects the configured default credentials.
        return getMeta(null, isPrivateBucket, ossFileName);
    }

    /**
     * 获取文件信息
     * @param stsToken sts token认证，null则使用配置的默认值
     * @param isPrivateBucket 是否私有路径
     * @param ossFileName oss上的文件key
     * @return 文件信息
     */
    OssMetaOut getMeta(OssStsTokenOut stsToken, boolean isPrivateBucket, String ossFileName);

    /**
     * 获取oss上文件的url，私有路径下的地址用户请求需要验证，临时对外提供访问地址使用
     * @param isPrivateBucket 是否私有路径
     * @param ossFileName oss上的文件key
     * @return url地址
     */
    default OssUrlOut getUrl(boolean isPrivateBucket, String ossFileName) {
        // A null token selects the configured default credentials; for private buckets the result
        // is a temporary signed address.
        return getUrl(null, isPrivateBucket, ossFileName);
    }

    /**
     * 获取oss上文件的url，私有路径下的地址用户请求需要验证，临时对外提供访问地址使用
     * @param stsToken sts token认证，null则使用配置的默认值
     * @param isPrivateBucket 是否私有路径
     * @param ossFileName oss上的文件key
     * @return url地址
     */
    OssUrlOut getUrl(OssStsTokenOut stsToken, boolean isPrivateBucket, String ossFileName);

    /**
     * 下载指定文件，用于服务端和本地避免大文件上传/下载占用带宽出现的的处理⽅式
     * @param isPrivateBucket 是否私有路径
     * @param ossFileName oss上的文件key
     * @param saveFile 保存到本地的文件对象
     * @return 文件eTag
     */
    default String download(boolean isPrivateBucket, String ossFileName, File saveFile) {
        // A null token selects the configured default credentials; the object is written to
        // saveFile and its eTag returned.
        return download(null, isPrivateBucket, ossFileName, saveFile);
    }

    /**
     * 下载指定文件，用于服务端和本地避免大文件上传/下载占用带宽出现的的处理⽅式
     * @param stsToken sts token认证，null则使用配置的默认值
     * @param isPrivateBucket 是否私有路径
     * @param ossFileName oss上的文件key
     * @param saveFile 保存到本地的文件对象
     * @return 文件eTag
     */
    String download(OssStsTokenOut stsToken, boolean isPrivateBucket, String ossFileName, File saveFile);

    /**
     * 获取bucket信息
     * @param isPrivateBucket 是否私有空间
     */
    BucketOut getBucket(boolean isPrivateBucket);

    /**
     * 获取oss供应商
     */
    DriverEnum getDriver();

    /**
     * 校验当前url是否由当前oss上传
     * @param url 图片在线网络地址或路径
     * @return 匹配结果
     */
    boolean isMatch(String url);

    /**
     * 获取图片大小信息，目前只支持网络地址获取
     * @param url 图片在线网络地址
     * @return 图片大小信息：图片不存在或者url错误则返回null
     */
    ImageSizeOut getImageSize(String url);

}
