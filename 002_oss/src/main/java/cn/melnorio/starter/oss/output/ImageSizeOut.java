/*
 * Result of reading an image: pixel width and height, byte size, URL, driver code such as "oss",
 * and format such as "png".
 */
package cn.melnorio.starter.oss.output;

import lombok.Data;

@Data
public class ImageSizeOut {
    /**
     * 宽度
     */
    private Integer width;

    /**
     * 高度
     */
    private Integer height;

    /**
     * 文件大小
     */
    private Integer size;

    /**
     * 图片地址
     */
    private String url;

    /**
     * OSS驱动
     */
    private String driver;

    /**
     * 图片格式
     */
    private String format;
}
