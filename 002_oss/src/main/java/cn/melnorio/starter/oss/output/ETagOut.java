/*
 * Wraps one ETag string, which starts as empty rather than null when the no-argument constructor
 * is used.
 */
package cn.melnorio.starter.oss.output;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class ETagOut {
    /**
     * 文件标签
     */
    private String eTag = "";
}
