/*
 * Boots small Spring Boot applications against an admin server that is started on a free port
 * before each test and stopped after it, then checks what that server holds. Each start builds a
 * context from the given classes, registers any non-class arguments as singletons, points wjee.xxl
 * at the server, and closes the context right after it runs. Registration therefore has to finish
 * during startup. The tests cover registering only when auto is on, repeat starts that add nothing
 * twice, jobs added later, jobs left out, a refused login, and locking.
 */
package cn.melnorio.starter.xxl;

import static org.assertj.core.api.Assertions.assertThat;

import cn.melnorio.commons.lock.DistributedLock;
import cn.melnorio.standin.XxlAdminStandIn;
import cn.melnorio.starter.xxl.annotation.EnableXxlAutoReg;
import cn.melnorio.starter.xxl.annotation.XxlAutoReg;
import cn.melnorio.starter.xxl.enums.BlockStrategy;
import cn.melnorio.starter.xxl.enums.GlueType;
import cn.melnorio.starter.xxl.enums.MisFireStrategy;
import cn.melnorio.starter.xxl.enums.RouteType;
import cn.melnorio.starter.xxl.enums.ScheduleType;

import com.xxl.job.core.handler.annotation.XxlJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * Applications carrying the annotations (the user's part) start against the admin stand-in.
 */
class XxlAutoRegTest {
    /**
     * Recreated for each test, so no test sees another's groups, executors or jobs.
     */
    private XxlAdminStandIn admin;
    /**
     * Base URL built from the port the server reports from start(0).
     */
    private String url;

    /**
     * auto = true is what lets startup register the group, executor and jobs.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableXxlAutoReg(auto = true, group = "biz", executor = "demo-executor")
    static class AutoApp {
    }

    /**
     * The same names with auto left unset. Its first start registers nothing, yet the last start
     * in registersGroupExecutorAndJobsOnce still adds the later job once the group and executor
     * exist.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableXxlAutoReg(group = "biz", executor = "demo-executor")
    static class ManualApp {
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class PlainApp {
    }

    static class Jobs {
        @XxlJob("demoJobHandler")
        @XxlAutoReg(executor = "demo-executor", jobName = "demo job", author = "tester", email = "ops@example.test",
                jobHandler = "demoJobHandler", jobParam = "p=1", scheduleType = ScheduleType.CRON, corn = "0 0 * * * ?",
                routeType = RouteType.ROUND, misFireStrategy = MisFireStrategy.FIRE_ONCE_NOW,
                blockStrategy = BlockStrategy.DISCARD_LATER, executorTimeout = 30, executorFailRetryCount = 2)
        public void demo() {
        }

        /**
         * corn carries the schedule value for any schedule type. With FIX_RATE the admin stores
         * "60" as scheduleConf.
         */
        @XxlJob("glueHandler")
        @XxlAutoReg(executor = "demo-executor", jobName = "glue job", author = "tester", email = "ops@example.test",
                glueType = GlueType.GLUE_GROOVY, glueSource = "class Job {}", glueRemark = "first", jobHandler = "glueHandler",
                scheduleType = ScheduleType.FIX_RATE, corn = "60")
        public void glue() {
        }

        @XxlJob("orphanHandler")
        @XxlAutoReg(executor = "nobody", jobName = "orphan", author = "tester", email = "", jobHandler = "orphanHandler",
                scheduleType = ScheduleType.NONE)
        public void orphan() {
        }

        @XxlJob("blankHandler")
        @XxlAutoReg(executor = "demo-executor", jobName = " ", author = "tester", email = "", jobHandler = "blankHandler",
                scheduleType = ScheduleType.NONE)
        public void blank() {
        }

        @XxlJob("plainHandler")
        public void plain() {
        }
    }

    /**
     * Started alongside Jobs in a later run to show that the existing group, executor and jobs are
     * reused while the new job is still added.
     */
    static class LaterJobs {
        @XxlJob("laterHandler")
        @XxlAutoReg(executor = "demo-executor", jobName = "later job", author = "tester", email = "", jobHandler = "laterHandler",
                scheduleType = ScheduleType.NONE)
        public void later() {
        }
    }

    /**
     * The application's lock: records its calls with the number of jobs the admin held at each;
     * acquires nothing when built with acquire false.
     */
    class RecordingLock implements DistributedLock {
        /**
         * Each entry captures the admin's job count at the moment of the call, so the log shows
         * whether jobs were added between lock and unlock.
         */
        final List<String> calls = new ArrayList<>();
        final boolean acquire;

        RecordingLock(boolean acquire) {
            this.acquire = acquire;
        }

        @Override
        public Lock lock(String key, long waitTime, long leaseTime) {
            calls.add("lock " + key + " (" + admin.jobs().size() + " jobs)");
            // With acquire false, a null return leaves the lock unheld. The busy case then expects
            // no unlock call.
            return acquire ? new ReentrantLock() : null;
        }

        @Override
        public void unlock(Lock lock) {
            calls.add("unlock (" + admin.jobs().size() + " jobs)");
        }
    }

    @BeforeEach
    void startAdmin() throws IOException {
        admin = new XxlAdminStandIn("admin", "123456");
        // Port 0 lets the server choose a free port, which start returns.
        url = "http://127.0.0.1:" + admin.start(0);
    }

    @AfterEach
    void stopAdmin() {
        admin.stop();
    }

    /**
     * spring.application.name becomes both the executor's appname and the prefix of the lock key,
     * as the assertions show. A wrong password here makes login fail.
     */
    private void start(String password, Object... sources) {
        // Sources are split: classes go to the builder, and other objects are registered by an
        // initializer before refresh, so a lock instance is already a bean when the scanner
        // configuration asks for it.
        new SpringApplicationBuilder().sources(toClasses(sources)).initializers(ctx -> {
            for (Object source : sources) {
                if (!(source instanceof Class)) {
                    ctx.getBeanFactory().registerSingleton(source.getClass().getName(), source);
                }
            }
        }).properties("spring.application.name=xxl-test", "wjee.xxl.url=" + url, "wjee.xxl.username=admin",
                "wjee.xxl.password=" + password).run().close();
    }

    private static Class<?>[] toClasses(Object[] sources) {
        // Keeps only Class arguments, because instances are added by the initializer instead.
        return Arrays.stream(sources).filter(Class.class::isInstance).toArray(Class<?>[]::new);
    }

    @Test
    void registersGroupExecutorAndJobsOnce() {
        // ManualApp first, to show that nothing is registered without auto.
        start("123456", ManualApp.class, Jobs.class);
        assertThat(admin.groups()).isEmpty();
        assertThat(admin.executors()).isEmpty();
        assertThat(admin.jobs()).isEmpty();

        // The second AutoApp start has to find the group, executor and jobs already there and add
        // none of them again.
        start("123456", AutoApp.class, Jobs.class);
        start("123456", AutoApp.class, Jobs.class);
        assertThat(admin.groups()).extracting(g -> g.get("name")).containsExactly("biz");
        assertThat(admin.executors()).hasSize(1);
        // The executor is named by the application name, titled with the annotation's executor and
        // tied to group id 1.
        assertThat(admin.executors().get(0)).containsEntry("appname", "xxl-test").containsEntry("title", "demo-executor")
                .containsEntry("busId", "1");
        assertThat(admin.jobs()).extracting(j -> j.get("jobDesc")).containsExactlyInAnyOrder("demo job", "glue job");
        Map<String, Object> demo = admin.jobs().stream().filter(j -> j.get("jobDesc").equals("demo job")).findFirst().orElseThrow();
        // Values come back as form strings, so numbers compare as "30" and "2". glueType reads
        // BEAN although demo sets none.
        assertThat(demo).containsEntry("jobGroup", "1").containsEntry("author", "tester").containsEntry("alarmEmail", "ops@example.test")
                .containsEntry("scheduleType", "CRON").containsEntry("scheduleConf", "0 0 * * * ?").containsEntry("glueType", "BEAN")
                .containsEntry("executorHandler", "demoJobHandler").containsEntry("executorParam", "p=1")
                .containsEntry("executorRouteStrategy", "ROUND").containsEntry("misfireStrategy", "FIRE_ONCE_NOW")
                .containsEntry("executorBlockStrategy", "DISCARD_LATER").containsEntry("executorTimeout", "30")
                .containsEntry("executorFailRetryCount", "2").containsEntry("childJobId", "");
        Map<String, Object> glue = admin.jobs().stream().filter(j -> j.get("jobDesc").equals("glue job")).findFirst().orElseThrow();
        assertThat(glue).containsEntry("glueType", "GLUE_GROOVY").containsEntry("glueSource", "class Job {}")
                .containsEntry("glueRemark", "first").containsEntry("scheduleType", "FIX_RATE").containsEntry("scheduleConf", "60");

        // ManualApp again, now with LaterJobs. The group and executor stay single and only the
        // later job is added.
        start("123456", ManualApp.class, Jobs.class, LaterJobs.class);
        assertThat(admin.groups()).hasSize(1);
        assertThat(admin.executors()).hasSize(1);
        assertThat(admin.jobs()).extracting(j -> j.get("jobDesc")).containsExactlyInAnyOrder("demo job", "glue job", "later job");
    }

    @Test
    void startsWithoutRegisteringWhenNotEnabledOrRefused() {
        // PlainApp lacks the enable annotation.
        start("123456", PlainApp.class, Jobs.class);
        // Login is refused, yet startup still completes, since a failed run would throw here.
        start("wrong", AutoApp.class, Jobs.class);
        assertThat(admin.groups()).isEmpty();
        assertThat(admin.jobs()).isEmpty();
    }

    @Test
    void registersUnderTheApplicationsLock() {
        RecordingLock lock = new RecordingLock(true);
        // Passed as an instance, so it becomes the application's DistributedLock bean.
        start("123456", AutoApp.class, Jobs.class, lock);
        // The key is the application name followed by ":xxl-job:auto-register". Zero jobs at lock
        // time and two at unlock show that registration ran inside the lock.
        assertThat(lock.calls).containsExactly("lock xxl-test:xxl-job:auto-register (0 jobs)", "unlock (2 jobs)");

        RecordingLock busy = new RecordingLock(false);
        // This lock is never acquired. Registration is skipped and unlock is never called, so the
        // later job is not added and the count stays at two.
        start("123456", AutoApp.class, LaterJobs.class, busy);
        assertThat(busy.calls).containsExactly("lock xxl-test:xxl-job:auto-register (2 jobs)");
        assertThat(admin.jobs()).hasSize(2);
    }
}
