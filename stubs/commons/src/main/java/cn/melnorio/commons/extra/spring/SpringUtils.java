/*
 * Stand-in for the cn.melnorio.commons library, which no registry serves: only the members that
 * the starters call.
 */
package cn.melnorio.commons.extra.spring;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Named in META-INF/spring.factories, so Spring Boot hands it the bean factory before any bean is
 * built.
 */
public class SpringUtils implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static ListableBeanFactory beanFactory;

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        beanFactory = applicationContext.getBeanFactory();
    }

    public static ListableBeanFactory getBeanFactory() {
        return beanFactory;
    }

    public static <T> T getBean(String name, Class<T> requiredType) {
        return beanFactory.getBean(name, requiredType);
    }
}
