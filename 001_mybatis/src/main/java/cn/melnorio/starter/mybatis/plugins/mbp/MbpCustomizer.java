/*
 * Adjusts MyBatis-Plus settings during startup. On the properties side, it adds the default mapper
 * resource location to the configured mapper locations and turns off the banner. On the MyBatis
 * configuration side, it sets the log prefix and log implementation, fetch size, statement timeout
 * and the JDBC type used for nulls. The constructor also records the auto-configuration base
 * packages as one comma-joined string. Its order value places it ahead of other Ordered
 * customizers.
 */
package cn.melnorio.starter.mybatis.plugins.mbp;

import cn.melnorio.commons.collection.CollectionUtils;
import cn.melnorio.commons.extra.spring.SpringUtils;
import cn.melnorio.commons.lang.StringUtils;
import cn.melnorio.starter.mybatis.MyBatisVar;

import com.baomidou.mybatisplus.autoconfigure.ConfigurationCustomizer;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties;
import com.baomidou.mybatisplus.autoconfigure.MybatisPlusPropertiesCustomizer;
import com.baomidou.mybatisplus.core.MybatisConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.logging.slf4j.Slf4jImpl;
import org.apache.ibatis.type.JdbcType;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.core.Ordered;

public class MbpCustomizer implements Ordered, MybatisPlusPropertiesCustomizer, ConfigurationCustomizer {

    protected final String scanPackages;
    protected final MybatisPlusProperties mybatisPlusProperties;


    public MbpCustomizer(MybatisPlusProperties mybatisPlusProperties) {
        this.mybatisPlusProperties = mybatisPlusProperties;
        // The packages are captured once, at construction. For example, base packages "a.b" and
        // "c.d" become "a.b,c.d". The string is empty when none are registered.
        scanPackages = StringUtils.join(getConfigLocation(), ",");
    }

    protected String[] getConfigLocation() {
        ListableBeanFactory beanFactory = SpringUtils.getBeanFactory();
        List<String> packages = new ArrayList<>();
        List<String> basePackages = new ArrayList<>();
        // AutoConfigurationPackages.get throws when no packages are registered, so has is checked
        // first and the list stays empty otherwise.
        if (AutoConfigurationPackages.has(beanFactory)) {
            basePackages = AutoConfigurationPackages.get(beanFactory);
        }
        if (!CollectionUtils.isEmpty(basePackages)) {
            packages.addAll(basePackages);
        }
        return packages.toArray(new String[]{});
    }

    @Override
    public void customize(MybatisPlusProperties properties) {
        // This works on the properties instance given to the constructor, not on the argument
        // passed in.
        String[] mapperLocations = mybatisPlusProperties.getMapperLocations();
        mybatisPlusProperties.setMapperLocations(convertMapperLocation(mapperLocations));
        mybatisPlusProperties.getGlobalConfig().setBanner(false);
    }

    @Override
    public void customize(MybatisConfiguration configuration) {
        configuration.setLogPrefix("wjee.mybatis.");
        configuration.setLogImpl(Slf4jImpl.class);
        // The driver is asked to fetch 200 rows per round trip.
        configuration.setDefaultFetchSize(200);
        // MyBatis reads the default statement timeout in seconds.
        configuration.setDefaultStatementTimeout(15000);
        // Null parameters with no declared type are bound as JdbcType.NULL.
        configuration.setJdbcTypeForNull(JdbcType.NULL);
    }

    private String[] convertMapperLocation(String[] mapperLocations) {
        // The set removes duplicate locations but does not keep their order. The default resource
        // is added even when no locations were configured.
        Set<String> customMapperLocationSet = new HashSet<>();
        if (mapperLocations != null) {
            customMapperLocationSet.addAll(Arrays.asList(mapperLocations));
        }
        customMapperLocationSet.add(MyBatisVar.DEFAULT_MAPPER_RESOURCES);
        return customMapperLocationSet.toArray(new String[]{});
    }

    @Override
    public int getOrder() {
        // The highest precedence makes these settings apply before those of customizers with a
        // larger order value.
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
