/*
 * Method annotation kept at runtime so reflection can read its group, value and master attributes;
 * they default to empty strings and true.
 */
package cn.melnorio.starter.mybatis.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(
    {ElementType.METHOD}
)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface DS {
    String group() default "";

    String value() default "";

    boolean master() default true;
}
