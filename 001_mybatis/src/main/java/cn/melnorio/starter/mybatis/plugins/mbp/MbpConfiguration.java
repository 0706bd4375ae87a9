/*
 * Registers MyBatis-Plus beans only when the MyBatis, MyBatis-Spring and MyBatis-Plus classes are
 * on the classpath, and binds both property classes. It declares a configuration customizer, a
 * plugin chain, a data source routing interceptor and a handler that stamps the current time into
 * configured entity fields. The customizer, chain and handler back off when the application
 * defines its own bean of that type. The routing interceptor instead depends on an
 * AbstractDynamicDataSource bean being present.
 */
package cn.melnorio.starter.mybatis.plugins.mbp;

import cn.melnorio.starter.mybatis.MyBatisProperties;
import cn.melnorio.starter.mybatis.plugins.ds.AbstractDynamicDataSource;
import cn.melnorio.starter.mybatis.plugins.ds.DynamicDataSourceInterceptor;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.BlockAttackInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.OptimisticLockerInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.Optional;

import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 * mybatisPlus 配置
 */
@Configuration
@EnableConfigurationProperties({MyBatisProperties.class, MybatisPlusProperties.class})
@ConditionalOnClass({SqlSessionFactory.class, SqlSessionFactoryBean.class, MybatisPlusProperties.class})
public class MbpConfiguration {
    /**
     * mybatis的全局配置类
     *
     * @return MbpCustomizer
     */
    @Bean
    @ConditionalOnMissingBean(MbpCustomizer.class)
    @ConditionalOnProperty(prefix = "wjee.mybatis", name = "customizer", havingValue = "true", matchIfMissing = true)
    public MbpCustomizer getMbpConfigCustomizer(MybatisPlusProperties mybatisPlusProperties) {
        // The bean is on by default, because matchIfMissing is true. Setting
        // wjee.mybatis.customizer to any value other than true leaves the bean out.
        return new MbpCustomizer(mybatisPlusProperties);
    }


    /**
     * mybatis plus插件， 包含 分页插件，乐观锁插件，防止全表更新与删除插件
     *
     * @return MybatisPlusInterceptor mybatis插件链
     */
    @Bean
    @ConditionalOnMissingBean(MybatisPlusInterceptor.class)
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        //设置拦截器
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();

        //添加分页拦截器，设置数据库类型与每页最大查询数量（-1 不限制）
        PaginationInnerInterceptor paginationInnerInterceptor = new PaginationInnerInterceptor();
        // The pagination SQL dialect is fixed to MySQL, whatever the database behind the data
        // source is.
        paginationInnerInterceptor.setDbType(DbType.MYSQL);
        // A negative maximum removes the cap on page size, so a requested size of 10000 is passed
        // through unchanged.
        paginationInnerInterceptor.setMaxLimit(-1L);
        // Inner interceptors run in the order they are added, so pagination comes before
        // optimistic locking and full-table protection.
        interceptor.addInnerInterceptor(paginationInnerInterceptor);

        //添加乐观锁拦截器
        interceptor.addInnerInterceptor(new OptimisticLockerInnerInterceptor());

        //添加防止全表更新与删除插件
        interceptor.addInnerInterceptor(new BlockAttackInnerInterceptor());
        // The chain is returned as a single interceptor, so replacing this bean replaces all three
        // plugins together.
        return interceptor;
    }

    /**
     * 多数据源切换插件，仅在应用声明了 AbstractDynamicDataSource 数据源时注册。Declared after the
     * plugin chain above so that it wraps it and runs first, before a page's count query.
     *
     * @return DynamicDataSourceInterceptor @DS 拦截器
     */
    @Bean
    @ConditionalOnBean(AbstractDynamicDataSource.class)
    public DynamicDataSourceInterceptor dynamicDataSourceInterceptor(AbstractDynamicDataSource dynamicDataSource) {
        // The interceptor receives the same routing data source bean whose presence enabled this
        // method.
        return new DynamicDataSourceInterceptor(dynamicDataSource);
    }

    /**
     * 数据库插入、更新时间等通用字段赋值
     *
     * @param properties starter配置属性
     * @return MetaObjectHandler 实体赋值处理类
     */
    @Bean
    @ConditionalOnMissingBean(MetaObjectHandler.class)
    public MetaObjectHandler getDefaultMetaObjectHandler(MyBatisProperties properties) {
        // The anonymous handler holds the bound properties, so the field lists are read again on
        // every insert or update.
        return new MetaObjectHandler() {
            @Override
            public void insertFill(MetaObject metaObject) {
                // A null list is treated as empty. Names without a setter on the entity are
                // skipped, so entities that lack a listed field are left unchanged. Each matching
                // field gets its own new Date.
                Optional.ofNullable(properties.getInsertTimeFields()).orElse(new ArrayList<>()).stream()
                        .filter(metaObject::hasSetter)
                        .forEach(item -> setFieldValByName(item, new Date(), metaObject));
            }

            @Override
            public void updateFill(MetaObject metaObject) {
                // Updates follow the same rules, using the update field list instead.
                Optional.ofNullable(properties.getUpdateTimeFields()).orElse(new ArrayList<>()).stream()
                        .filter(metaObject::hasSetter)
                        .forEach(item -> setFieldValByName(item, new Date(), metaObject));
            }
        };
    }
}
