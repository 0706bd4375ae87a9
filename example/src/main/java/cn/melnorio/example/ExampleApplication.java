/*
 * Starts the Spring Boot example, registers MyBatis mapper interfaces found under
 * cn.melnorio.example, and applies @EnableXxlAutoReg with auto on, group example and executor
 * example-executor.
 */
package cn.melnorio.example;

import cn.melnorio.starter.xxl.annotation.EnableXxlAutoReg;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@MapperScan("cn.melnorio.example")
@EnableXxlAutoReg(auto = true, group = "example", executor = "example-executor")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
