package cn.melnorio.starter.oss.provider;

import cn.melnorio.starter.oss.enums.DriverEnum;
import cn.melnorio.starter.oss.output.BucketOut;
import cn.melnorio.starter.oss.output.ETagOut;
import cn.melnorio.starter.oss.output.ImageSizeOut;
import cn.melnorio.starter.oss.output.OssMetaOut;
import cn.melnorio.starter.oss.output.OssStsTokenOut;
import cn.melnorio.starter.oss.output.OssUrlOut;

import java.io.File;
import java.io.InputStream;

/**
 * 简单-oss客户端
 *
 */
public interface SimpleOssClient {

    /**
     * 获取STS-token
     *
     * @return OssStsTokenOut
     */
    OssStsTokenOut getStsToken();

    /**
     * OSS上传文件
     *
     * @param ossFileName 文件名
     * @param inStream    输入流
     * @return 结果
     */
    OssMetaOut upload(String ossFileName, InputStream inStream);

    /**
     * OSS下载文件
     *
     * @param ossFileName 文件路径
     * @param file        文件
     * @return rs
     */
    ETagOut download(String ossFileName, File file);

    /**
     * 获取Oss元信息
     *
     * @param ossFileName 文件名
     * @return 响应了内容
     */
    OssMetaOut getMeta(String ossFileName);

    /**
     * 获取文件OssUrl
     *
     * @param ossFileName 文件名
     * @return 文件Url
     */
    OssUrlOut getUrl(String ossFileName);

    /**
     * 获取Bucket信息
     *
     * @return Bucket信息，
     */
    BucketOut getBucketInfo();

    /**
     * 获取驱动信息
     *
     * @return 阿里/腾讯
     */
    DriverEnum getDriver();

    /**
     * 是否匹配
     *
     * @param url 匹配ur
     * @return true代表匹配
     */
    boolean isMatch(String url);

    /**
     * 获取图片尺寸
     *
     * @param url url
     * @return rs
     */
    ImageSizeOut getImgSize(String url);
}
