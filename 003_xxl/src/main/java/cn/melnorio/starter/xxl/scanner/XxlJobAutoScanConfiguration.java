/*
 * Declares the scanner bean and enables binding of XxlJobProperties. It hands the scanner those
 * properties, the application's lock if one exists, and the application name.
 */
package cn.melnorio.starter.xxl.scanner;

import cn.melnorio.commons.lock.DistributedLock;
import cn.melnorio.starter.xxl.XxlJobProperties;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Imported through @EnableXxlAutoReg. The application's DistributedLock bean is used where there
 * is one; without it registration runs unlocked.
 */
@Configuration
@EnableConfigurationProperties(XxlJobProperties.class)
public class XxlJobAutoScanConfiguration {

    @Bean
    public XxlJobAutoScanner xxlJobAutoScanner(XxlJobProperties xxlJobProperties, ObjectProvider<DistributedLock> distributedLock,
                                               @Value("${spring.application.name:}") String appName) {
        // getIfAvailable gives null when no DistributedLock bean is defined. An unset
        // spring.application.name reaches the scanner as an empty string because of the default
        // after the colon.
        return new XxlJobAutoScanner(xxlJobProperties, distributedLock.getIfAvailable(), appName);
    }
}
