/*
 * Binds Spring Boot settings under the wjee.mybatis prefix: a customizer switch, the field names
 * that receive timestamps on insert and on update, and a nested group for field encryption. Lombok
 * generates accessors, equals, hashCode and toString.
 */
package cn.melnorio.starter.mybatis;

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@ConfigurationProperties(prefix = "wjee.mybatis")
public class MyBatisProperties {
    private boolean customizer = true;

    /**
     * 数据插入自动注入创建时间
     */
    private List<String> insertTimeFields = Arrays.asList("createdAt", "updatedAt", "createdTime", "updatedTime");
    /**
     * Field names for the update time; the default is a subset of the insert list.
     */
    private List<String> updateTimeFields = Arrays.asList("updatedAt", "updatedTime");

    /**
     * 字段加密配置
     */
    private EncryptFields crypto = new EncryptFields();

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class EncryptFields {
        /**
         * Defaults to false; setting wjee.mybatis.crypto.enabled to true turns it on.
         */
        private boolean enabled = false;
        private String defaultAesKey = "0123456789123456";
    }
}
