/*
 * Result holder for an OSS URL: it starts as unsuccessful with an empty access URL, while the
 * native URL starts as null.
 */
package cn.melnorio.starter.oss.output;

import lombok.Data;

@Data
public class OssUrlOut {
    /**
     * 是否成功
     */
    private boolean success = false;

    /**
     * 访问地址
     */
    private String accessUrl = "";

    /**
     * OSS原生地址
     */
    private String ossNativeUrl;
}
