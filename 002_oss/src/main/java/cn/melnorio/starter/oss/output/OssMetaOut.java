/*
 * Outcome of an upload or a metadata read: a success flag, the ETag, and the access and native
 * URLs.
 */
package cn.melnorio.starter.oss.output;

import lombok.Data;

@Data
public class OssMetaOut {
    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 文件标签
     */
    private String eTag;

    /**
     * 访问地址
     */
    private String accessUrl;

    /**
     * OSS原生地址
     */
    private String ossNativeUrl;
}
