/*
 * Annotates a type so that Spring imports the auto-scan configuration through the selector, and
 * carries group and executor settings that can be read at runtime.
 */
package cn.melnorio.starter.xxl.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({AutoScanImportSelector.class})
public @interface EnableXxlAutoReg {
    /**
     * 是否自动注册到XxlJob
     */
    boolean auto() default false;

    /**
     * Xxl Job Group
     */
    String group();

    /**
     * 执行器
     */
    String executor() default "";
}
