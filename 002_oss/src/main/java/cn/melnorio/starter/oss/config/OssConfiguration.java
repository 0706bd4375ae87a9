/*
 * Spring configuration that registers an AliOssClient bean, but only when the OSS SDK class is on
 * the classpath. The client is built by OssClientBuilder, and Spring then binds properties under
 * the wjee.oss.aliyun prefix onto it.
 */
package cn.melnorio.starter.oss.config;

import cn.melnorio.starter.oss.OssVar;
import cn.melnorio.starter.oss.service.OssClientBuilder;
import cn.melnorio.starter.oss.service.ali.AliOssClient;

import com.aliyun.oss.OSS;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OssConfiguration implements InitializingBean {
    @Override
    public void afterPropertiesSet() {
    }

    /**
     * 阿里云OSS配置
     *
     */
    @Configuration
    @ConditionalOnClass(OSS.class)
    public static class AliOssConfig {
        /**
         * This name must equal the one OssHelper passes to SpringUtils, or its lookup will not
         * find this client.
         */
        @Bean(name = OssVar.DEFAULT_ALI_OSS_CLIENT)
        @ConfigurationProperties(prefix = "wjee.oss.aliyun")
        public AliOssClient getDefaultAliOssClient() {
            return OssClientBuilder.create().type(AliOssClient.class).build();
        }
    }

}
