/*
 * Registers the crypto beans when wjee.mybatis.crypto.enabled is true: a default AES handler built
 * from the configured key, plus an encrypt and a decrypt interceptor. Both interceptors receive
 * the first handler from the list of all MyBatisCryptoHandler beans. An application can therefore
 * put its own handler first by giving it a lower order, or replace the default by reusing the
 * default's bean name.
 */
package cn.melnorio.starter.mybatis.plugins.crypto;

import cn.melnorio.starter.mybatis.MyBatisProperties;
import cn.melnorio.starter.mybatis.plugins.crypto.interceptor.MyBatisCryptoHandler;
import cn.melnorio.starter.mybatis.plugins.crypto.interceptor.MyBatisCryptoHandlerDefaultImpl;
import cn.melnorio.starter.mybatis.plugins.crypto.interceptor.MybatisDecryptInterceptor;
import cn.melnorio.starter.mybatis.plugins.crypto.interceptor.MybatisEncryptInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Active only when SqlSessionFactory is on the classpath and wjee.mybatis.crypto.enabled is exactly
 * "true".
 */
@Configuration
@ConditionalOnClass(SqlSessionFactory.class)
@EnableConfigurationProperties(MyBatisProperties.class)
@ConditionalOnProperty(prefix = "wjee.mybatis.crypto", name = "enabled", havingValue = "true")
public class MyBatisCryptoConfiguration {

    private static final String DEFAULT_MYBATIS_CRYPTO_HANDLER = "defaultMyBatisCryptoHandler";

    /**
     * The missing-bean check is by name only, so a handler bean with another name is added next to
     * this default rather than replacing it.
     */
    @Bean(name = DEFAULT_MYBATIS_CRYPTO_HANDLER)
    @ConditionalOnMissingBean(name = DEFAULT_MYBATIS_CRYPTO_HANDLER)
    public MyBatisCryptoHandler getDefaultMyBatisCryptoHandler(MyBatisProperties myBatisProperties) {
        return new MyBatisCryptoHandlerDefaultImpl(myBatisProperties.getCrypto().getDefaultAesKey());
    }

    @Bean
    @ConditionalOnMissingBean(MybatisEncryptInterceptor.class)
    public MybatisEncryptInterceptor getMybatisEncryptInterceptor(ObjectProvider<List<MyBatisCryptoHandler>> objectProviders) {
        // Spring sorts an injected List by Ordered, so the first element has the lowest getOrder;
        // with only the default (Integer.MAX_VALUE) registered, the default is picked. With no
        // handler bean at all, null is passed.
        MyBatisCryptoHandler myBatisCryptoHandler = Optional.ofNullable(objectProviders.getIfAvailable()).orElse(new ArrayList<>())
                .stream()
                .findFirst()
                .orElse(null);
        return new MybatisEncryptInterceptor(myBatisCryptoHandler);
    }

    @Bean
    @ConditionalOnMissingBean(MybatisDecryptInterceptor.class)
    public MybatisDecryptInterceptor getMybatisDecryptInterceptor(ObjectProvider<List<MyBatisCryptoHandler>> objectProviders) {
        // Same selection as for the encrypt interceptor, so both interceptors work with the same
        // handler.
        MyBatisCryptoHandler myBatisCryptoHandler = Optional.ofNullable(objectProviders.getIfAvailable()).orElse(new ArrayList<>())
                .stream()
                .findFirst()
                .orElse(null);
        return new MybatisDecryptInterceptor(myBatisCryptoHandler);
    }
}
