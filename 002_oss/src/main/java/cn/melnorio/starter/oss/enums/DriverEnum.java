/*
 * Names the supported storage drivers by a short code and a display text, and matches incoming
 * driver strings against the codes, ignoring case. ImageHelper uses the chosen constant to pick
 * which image-info request to send and how to read the reply.
 */
package cn.melnorio.starter.oss.enums;

import java.util.Arrays;

/**
 * OSS驱动
 *
 */
public enum DriverEnum {
    ALI_YUN("oss", "阿里云"),
    QI_NIU("qiniu", "七牛云");

    DriverEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * 类型
     */
    private final String code;

    /**
     * 描述
     */
    private final String desc;

    /**
     * 是否匹配
     *
     * @param code
     * @return
     */
    public boolean isMatch(String code) {
        // Ignoring case, "OSS" matches ALI_YUN; a null argument gives false, because
        // equalsIgnoreCase returns false for null.
        return getCode().equalsIgnoreCase(code);
    }

    /**
     * 是否为阿里云
     *
     * @param code
     * @return
     */
    public static boolean isAliYun(String code) {
        return ALI_YUN.isMatch(code);
    }

    /**
     * 是否为七牛云
     *
     * @param code
     * @return
     */
    public static boolean isQiNiu(String code) {
        return QI_NIU.isMatch(code);
    }

    public static DriverEnum getByDriverCode(String driver) {
        // Returns the first constant whose code matches, or null when none does; e.g. "qiniu"
        // gives QI_NIU and "s3" gives null.
        return Arrays.stream(values()).filter(temp -> temp.isMatch(driver)).findFirst().orElse(null);
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
