/*
 * Constant holder for a Spring resource pattern that matches every *Mapper.xml under mybatis/ on
 * all classpath roots.
 */
package cn.melnorio.starter.mybatis;

public class MyBatisVar {
    public static final String DEFAULT_MAPPER_RESOURCES = "classpath*:mybatis/**/*Mapper.xml";

    private MyBatisVar() {
    }
}
