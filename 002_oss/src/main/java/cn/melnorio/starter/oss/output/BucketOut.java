/*
 * Data holder for a bucket's name, privacy flag and two URLs; Lombok @Data generates its
 * accessors.
 */
package cn.melnorio.starter.oss.output;

import lombok.Data;

@Data
public class BucketOut {
    private String name;
    private boolean privateBucket;
    private String domainUrl;
    private String ossNativeUrl;
}
