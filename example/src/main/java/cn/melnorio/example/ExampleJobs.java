/*
 * Holds one empty XXL-JOB handler, cleanNotesHandler, whose @XxlAutoReg names executor
 * example-executor, matching ExampleApplication, and the cron 0 0 3 * * ?, which fires daily at
 * 03:00.
 */
package cn.melnorio.example;

import cn.melnorio.starter.xxl.annotation.XxlAutoReg;
import cn.melnorio.starter.xxl.enums.ScheduleType;

import com.xxl.job.core.handler.annotation.XxlJob;

import org.springframework.stereotype.Component;

@Component
public class ExampleJobs {

    @XxlJob("cleanNotesHandler")
    @XxlAutoReg(executor = "example-executor", jobName = "clean notes", author = "example", email = "ops@example.test",
            jobHandler = "cleanNotesHandler", scheduleType = ScheduleType.CRON, corn = "0 0 3 * * ?")
    public void cleanNotes() {
    }
}
