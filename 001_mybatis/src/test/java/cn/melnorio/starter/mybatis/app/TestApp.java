package cn.melnorio.starter.mybatis.app;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The user's part: an application with its entities, mappers and mapper XML.
 */
@SpringBootApplication
@MapperScan("cn.melnorio.starter.mybatis.app")
public class TestApp {
}
