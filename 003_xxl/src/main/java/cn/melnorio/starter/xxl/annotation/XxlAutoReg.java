/*
 * Declares job settings on a method and keeps them at runtime so they can be read by reflection.
 * Enum-typed elements limit glue, schedule, routing, misfire and blocking choices to fixed sets.
 */
package cn.melnorio.starter.xxl.annotation;

import cn.melnorio.starter.xxl.enums.BlockStrategy;
import cn.melnorio.starter.xxl.enums.GlueType;
import cn.melnorio.starter.xxl.enums.MisFireStrategy;
import cn.melnorio.starter.xxl.enums.RouteType;
import cn.melnorio.starter.xxl.enums.ScheduleType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface XxlAutoReg {

    /**
     * 执行器
     */
    String executor();

    /**
     * 任务名称
     */
    String jobName();

    /**
     * 设置Xxl Job 作者
     */
    String author();

    /**
     * 设置Xxl Job 报警邮件
     */
    String email();

    /**
     * 运行模式
     */
    GlueType glueType() default GlueType.BEAN;

    /**
     * GLUE 源码
     */
    String glueSource() default "";

    /**
     * GLUE 备注
     */
    String glueRemark() default "";

    /**
     * 设置Xxl Job 执行handler
     */
    String jobHandler();

    /**
     * 设置参数
     */
    String jobParam() default "";

    /**
     * 执行模式
     */
    ScheduleType scheduleType();

    /**
     * 执行cron
     */
    String corn() default "";

    /**
     * 路由策略
     */
    RouteType routeType() default RouteType.FIRST;

    /**
     * Misfire策略
     */
    MisFireStrategy misFireStrategy() default MisFireStrategy.DO_NOTHING;

    /**
     * 阻塞策略
     */
    BlockStrategy blockStrategy() default BlockStrategy.SERIAL_EXECUTION;

    /**
     * 任务超时时间
     */
    int executorTimeout() default 0;

    /**
     * 失败重试次数
     */
    int executorFailRetryCount() default 0;
}
