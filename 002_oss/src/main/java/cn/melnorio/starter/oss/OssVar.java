/*
 * Holds the bean name under which the default Ali OSS client is registered and looked up.
 */
package cn.melnorio.starter.oss;

/**
 * 变量
 *
 */
public class OssVar {


    /**
     * 默认 阿里云OSS 实例名
     */
    public static final String DEFAULT_ALI_OSS_CLIENT = "defaultAliOssClient";

    private OssVar() {
    }

}
