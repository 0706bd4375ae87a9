/*
 * Registers a business group, an executor and annotated jobs with an xxl-job admin server once the
 * Spring singletons are ready. The first call to afterSingletonsInstantiated takes an optional
 * distributed lock and logs in. It then finds the single class carrying @EnableXxlAutoReg, creates
 * or looks up its group and executor, and then registers each @XxlJob method that also has
 * @XxlAutoReg. Group, executor and job lookups all query the admin server first and skip anything
 * already there. Each added item is looked up again to learn its id, because the client's add
 * calls only report success.
 */
package cn.melnorio.starter.xxl.scanner;

import cn.melnorio.commons.lang.StringUtils;
import cn.melnorio.commons.lock.DistributedLock;
import cn.melnorio.starter.xxl.XxlJobProperties;
import cn.melnorio.starter.xxl.annotation.EnableXxlAutoReg;
import cn.melnorio.starter.xxl.annotation.XxlAutoReg;
import cn.melnorio.starter.xxl.client.XxlAdminClient;
import cn.melnorio.starter.xxl.client.request.ExecutorAddRequest;
import cn.melnorio.starter.xxl.client.request.JobAddRequest;
import cn.melnorio.starter.xxl.client.response.ExecutorPageResponse;
import cn.melnorio.starter.xxl.client.response.GroupPageResponse;
import cn.melnorio.starter.xxl.client.response.JobPageResponse;
import cn.melnorio.starter.xxl.client.response.LoginResponse;
import cn.melnorio.starter.xxl.enums.GlueType;

import com.xxl.job.core.handler.annotation.XxlJob;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;

public class XxlJobAutoScanner implements ApplicationContextAware, SmartInitializingSingleton {
    protected final static Logger log = LoggerFactory.getLogger(XxlJobAutoScanner.class);
    /**
     * Static, so the scan methods can reach the context that Spring handed over in
     * setApplicationContext; it stays null until that callback runs.
     */
    private static ApplicationContext applicationContext;
    /**
     * Makes registration run at most once per scanner instance, even if the callback fires again.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final XxlAdminClient xxlAdminClient;
    private final DistributedLock distributedLock;
    private final String appName;

    /**
     * The admin client is built here from the configured url, username and password;
     * distributedLock may be null, which turns on the lock-free path below.
     */
    XxlJobAutoScanner(XxlJobProperties xxlJobProperties, DistributedLock distributedLock, String appName) {
        this.xxlAdminClient = new XxlAdminClient(xxlJobProperties.getUrl(), xxlJobProperties.getUsername(), xxlJobProperties.getPassword());
        this.distributedLock = distributedLock;
        this.appName = appName;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        XxlJobAutoScanner.applicationContext = applicationContext;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // With no lock implementation, every node that starts runs the registration.
        boolean lockEnabled = distributedLock != null;
        if (!lockEnabled) {
            log.warn(">>>>> 分布式锁 [DistributedLock] 无可用实现, 默认使用无锁方式注册JOB, 多节点同时启动有重复注册的风险~");
        }

        Lock tempLocked = null;
        // compareAndSet lets only the first caller past; any later call does nothing, even if the
        // first one failed.
        if (this.started.compareAndSet(false, true)) {
            try {
                // For appName "order" the key is "order:xxl-job:auto-register", so all nodes of
                // one application contend for the same lock.
                String lockKey = this.appName + ":xxl-job:auto-register";
                if (lockEnabled) {
                    tempLocked = distributedLock.lock(lockKey, 5000L, 300000L);
                }
                // A null lock from an enabled lock means it was not obtained, so this node skips
                // registration entirely.
                if (lockEnabled && tempLocked == null) {
                    log.info(">>>>>>>>>>> Xxl加锁失败, 忽略自动注册！！！！");
                    return;
                }

                // Any exception from the scan is logged and swallowed, so it cannot break
                // application startup.
                scanAutoRegXxlJobConfig(applicationContext);
            } catch (Exception e) {
                log.error("XxlJobAutoScanner afterSingletonsInstantiated fail", e);
            } finally {
                // Unlocks only a lock that was actually obtained; the early return above still
                // passes through here.
                if (lockEnabled && tempLocked != null) {
                    distributedLock.unlock(tempLocked);
                }
            }
        }
    }

    /**
     * 扫描注解并注册JOB
     */
    private synchronized void scanAutoRegXxlJobConfig(ApplicationContext applicationContext) {
        // A null context means setApplicationContext never ran, so there is nothing to scan.
        if (applicationContext == null) {
            return;
        }
        //尝试登录
        LoginResponse login = xxlAdminClient.login(3);
        // The login response carries the cookie that every later admin call passes; without a
        // successful login nothing is registered.
        if (login == null || !login.isSuccess()) {
            return;
        }
        //获取所有Bean名称
        String[] beanDefinitionNames = applicationContext.getBeanNamesForType(Object.class, false, true);
        // getBeanNamesForType(Object.class, false, true) returns every singleton bean name,
        // allowing eager init. Jobs are scanned only when group and executor setup returns true.
        boolean groupSuccess = registerGroupAndExecutor(login, beanDefinitionNames);
        if (groupSuccess) {
            //注册任务
            scanAndRegisterJob(login, beanDefinitionNames);
        }
    }

    /**
     * 扫描注册JOB
     *
     * @param loginResponse
     * @param beanDefinitionNames
     */
    private void scanAndRegisterJob(LoginResponse loginResponse, String[] beanDefinitionNames) {
        // Gathers @XxlJob methods from every bean into one map, then registers each one through
        // pushXxlJobHandler. A BeansException from getBean ends the whole scan silently.
        try {
            Map<Method, XxlJob> finalAnnotatedMethods = new HashMap<>();
            for (String beanDefinitionName : beanDefinitionNames) {
                Object bean = applicationContext.getBean(beanDefinitionName);
                //获取bean内标注有定时任务注解的方法
                Map<Method, XxlJob> annotatedMethods = null;
                try {
                    // A bean whose class cannot be introspected is skipped rather than stopping
                    // the scan.
                    annotatedMethods = MethodIntrospector.selectMethods(bean.getClass(), (MethodIntrospector.MetadataLookup<XxlJob>) method -> AnnotatedElementUtils.findMergedAnnotation(method, XxlJob.class));
                } catch (Throwable ex) {
                    // 无法解析的bean直接跳过
                }
                if (annotatedMethods == null || annotatedMethods.isEmpty()) {
                    continue;
                }
                // Keyed by Method, so two beans of the same class add the same methods only once.
                // HashMap order means jobs are registered in no fixed order.
                finalAnnotatedMethods.putAll(annotatedMethods);
            }

            //执行器ID缓存
            ConcurrentHashMap<String, Integer> executorCacheMap = new ConcurrentHashMap<>();

            // The executor-id cache is shared by all jobs in this scan, so each executor name is
            // looked up on the server only once.
            for (Map.Entry<Method, XxlJob> methodXxlJobEntry : finalAnnotatedMethods.entrySet()) {
                Method executeMethod = methodXxlJobEntry.getKey();
                XxlJob xxlJob = methodXxlJobEntry.getValue();
                //注册JOB
                pushXxlJobHandler(loginResponse, executeMethod, xxlJob, executorCacheMap);
            }
        } catch (BeansException ignored) {
        }
    }

    /**
     * 注册业务组及执行器
     *
     * @param loginResponse
     * @param beanDefinitionNames
     */
    private boolean registerGroupAndExecutor(LoginResponse loginResponse, String[] beanDefinitionNames) {
        // Returns false when no class has @EnableXxlAutoReg, when getBean fails, or when group or
        // executor registration fails; returns true when auto is off, so jobs are still scanned in
        // that case.
        try {
            Set<Class<?>> allHasTypes = new LinkedHashSet<>();
            Set<Class<?>> onlyHasTypes = new LinkedHashSet<>();
            for (String beanDefinitionName : beanDefinitionNames) {
                Object bean = applicationContext.getBean(beanDefinitionName);
                Set<Class<?>> handlerTypes = new LinkedHashSet<>();
                Class<?> specificHandlerType = null;
                // JDK proxies have no useful user class, so for them only their interfaces are
                // checked. For other beans, ClassUtils.getUserClass strips a CGLIB subclass to
                // reach the declared class.
                if (!Proxy.isProxyClass(bean.getClass())) {
                    specificHandlerType = ClassUtils.getUserClass(bean.getClass());
                    handlerTypes.add(specificHandlerType);
                }
                handlerTypes.addAll(ClassUtils.getAllInterfacesForClassAsSet(bean.getClass()));
                // When a user class exists, every iteration checks that same class, so its
                // interfaces are never checked on their own. Only JDK proxies have their
                // interfaces inspected one by one.
                for (Class<?> currentHandlerType : handlerTypes) {
                    //取到待检测的目标类
                    final Class<?> targetClass = specificHandlerType != null ? specificHandlerType : currentHandlerType;
                    //检测是否标注有 @EnableXxlAutoReg 和 @SpringBootApplication 注解
                    boolean xxlAutoPresent = targetClass.isAnnotationPresent(EnableXxlAutoReg.class);
                    boolean springBootPresent = targetClass.isAnnotationPresent(SpringBootApplication.class);
                    //如果两个注解都标注在类中,那么这个类的注解 @EnableXxlAutoReg 是最终选用的
                    if (xxlAutoPresent && springBootPresent) {
                        // The continue keeps a class with both annotations out of onlyHasTypes;
                        // LinkedHashSet drops repeats while keeping discovery order.
                        allHasTypes.add(targetClass);
                        continue;
                    }
                    //如果标注有@EnableXxlAutoReg注解的需要存一下
                    if (xxlAutoPresent) {
                        onlyHasTypes.add(targetClass);
                    }
                }
            }

            //优先选用同时标注两个注解的类, 其次为仅标注@EnableXxlAutoReg的类
            ArrayList<Class<?>> annotatedClzList = new ArrayList<>(allHasTypes);
            // Classes with both annotations come first. For example, with A (both annotations) and
            // B (only @EnableXxlAutoReg), A is chosen whatever order the beans were found in.
            annotatedClzList.addAll(onlyHasTypes);
            //取第一个需要自动注册的
            Class<?> finalAnnotatedClz = annotatedClzList.stream().findFirst().orElse(null);
            //未找到标注@EnableXxlAutoReg注解的类,直接返回
            if (finalAnnotatedClz == null) {
                // Returning false here also stops job registration.
                return false;
            }
            EnableXxlAutoReg annotation = finalAnnotatedClz.getAnnotation(EnableXxlAutoReg.class);
            //如果auto设置为false,直接返回
            if (!annotation.auto()) {
                // With auto off, no group or executor is created, but jobs are still registered
                // against executors that already exist.
                return true;
            }
            String bizGroup = annotation.group();
            String executorName = annotation.executor();

            //注册业务组及执行器
            return pushXxlGroupExecutor(loginResponse, bizGroup, executorName);
        } catch (BeansException ignored) {
            // A bean that cannot be fetched aborts group registration and, in turn, job
            // registration.
            return false;
        }
    }

    /**
     * 注册业务组及执行器
     *
     * @param loginResponse
     * @param group
     * @param executorName
     */
    private boolean pushXxlGroupExecutor(LoginResponse loginResponse, String group, String executorName) {
        //1. 业务组
        try {
            // AtomicInteger lets the callback lambdas write the looked-up id; 0 means not found.
            AtomicInteger alreadyRegGroupId = new AtomicInteger(0);
            checkGroup(loginResponse, group, (flag, groupId) -> {
                // When flag is false the ternary yields 0 without unboxing groupId, so the null
                // passed on checkGroup's error path is never unboxed.
                alreadyRegGroupId.set(flag ? groupId : 0);
            });

            List<String> cookie = loginResponse.getCookie();
            if (alreadyRegGroupId.get() > 0) {
                log.info(">>>>>>>>>>> xxl-job 自动注册业务组 [{}], 检测已存在忽略", group);
            } else {
                // addGroup reports only success, so the group is queried again below to get its
                // id.
                boolean groupAdded = xxlAdminClient.addGroup(cookie, group);
                log.info(">>>>>>>>>>> xxl-job 自动注册业务组 [{}]{}", group, groupAdded ? "成功" : "失败!!!!");
                if (!groupAdded) {
                    return false;
                }
                checkGroup(loginResponse, group, (flag, groupId) -> {
                    alreadyRegGroupId.set(flag ? groupId : 0);
                });
            }
            // Stops if the group still cannot be found after being added.
            if (alreadyRegGroupId.get() <= 0) {
                return false;
            }

            //2. 执行器
            AtomicInteger alreadyRegisterExecutor = new AtomicInteger(0);
            checkExecutor(loginResponse, executorName, (flag, executorId) -> {
                alreadyRegisterExecutor.set(flag ? executorId : 0);
            });
            if (alreadyRegisterExecutor.get() <= 0) {
                // The new executor is bound to the group id found above, and named by appName plus
                // the annotation's executor title.
                ExecutorAddRequest executorAddRequest = new ExecutorAddRequest()
                        .setAppName(appName)
                        .setTitle(executorName)
                        .setBusId(alreadyRegGroupId.get())
                        .setAddressType(0);
                boolean result = xxlAdminClient.addExecutor(cookie, executorAddRequest);
                log.info(">>>>>>>>>>> xxl-job 自动注册执行器 [{}]{}", executorName, result ? "成功" : "失败!!!!");
                if (result) {
                    // Queried again after adding to get the new executor's id; if adding failed
                    // the id stays 0 and false is returned.
                    checkExecutor(loginResponse, executorName, (flag, executorId) -> {
                        alreadyRegisterExecutor.set(flag ? executorId : 0);
                    });
                }
            } else {
                log.info(">>>>>>>>>>> xxl-job 自动注册执行器 [{}], 检测已存在忽略", executorName);
            }
            // Success means an executor id is known. Any exception, including ones from
            // checkExecutor, gives false.
            return alreadyRegisterExecutor.get() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pages through the groups 100 at a time until one's name equals group, then reports (true,
     * id). It reports (false, 0) when none matches, and (false, null) on any exception.
     */
    private void checkGroup(LoginResponse loginResponse, String group, BiConsumer<Boolean, Integer> consumer) {
        try {
            List<String> cookie = loginResponse.getCookie();
            int pageNo = 1;
            boolean hasAddGroup = false;
            int groupId = 0;
            final int size = 100;

            GroupPageResponse groupPage;
            // Paging goes on only while a full page of 100 came back. For example, 230 groups are
            // read as pages of 100, 100 and 30, and paging stops after the 30.
            do {
                groupPage = xxlAdminClient.getGroupPage(cookie, pageNo, size);
                List<GroupPageResponse.GroupInfo> groupInfos = groupPage != null ? groupPage.getData() : null;

                GroupPageResponse.GroupInfo groupInfo = Optional.ofNullable(groupInfos).orElse(new ArrayList<>())
                        .stream().filter(g -> g.getName().equals(group)).findFirst().orElse(null);
                if (groupInfo != null) {
                    hasAddGroup = true;
                    groupId = groupInfo.getId();
                    break;
                } else {
                    pageNo++;
                }
            } while (groupPage != null && groupPage.getData() != null && groupPage.getData().size() == size);
            consumer.accept(hasAddGroup, groupId);
        } catch (Exception e) {
            // Callers must check the flag before using the id, since it is null here.
            consumer.accept(false, null);
        }
    }


    /**
     * Makes one executor-page request filtered by appName and takes the first entry whose appName
     * and title both match. It reports (false, 0) when none matches. Exceptions are not caught
     * here and reach the caller.
     */
    private void checkExecutor(LoginResponse loginResponse, String executorName, BiConsumer<Boolean, Integer> consumer) {
        ExecutorPageResponse executorPage = xxlAdminClient.getExecutorPage(loginResponse.getCookie(), appName);
        List<ExecutorPageResponse.ExecutorInfo> executorList = new ArrayList<>();
        if (executorPage != null && executorPage.getData() != null) {
            executorList = executorPage.getData();
        }
        // Both appName and title must match, so an executor with the same title under another app
        // is not reused.
        ExecutorPageResponse.ExecutorInfo executorInfo = executorList.stream()
                .filter(s -> s.getAppName().equals(appName))
                .filter(s -> s.getTitle().equals(executorName))
                .findFirst().orElse(null);
        consumer.accept(executorInfo != null, executorInfo != null ? executorInfo.getId() : 0);
    }

    /**
     * 注册JOB
     *
     * @param loginResponse
     * @param executeMethod
     * @param xxlJob
     * @param executorCacheMap
     */
    private void pushXxlJobHandler(LoginResponse loginResponse, Method executeMethod, XxlJob xxlJob,
                                   ConcurrentHashMap<String, Integer> executorCacheMap) {
        // Only methods that carry both @XxlJob and @XxlAutoReg are registered. Any failure is
        // logged and ends only this job, so the other jobs still run.
        try {
            if (!executeMethod.isAnnotationPresent(XxlAutoReg.class)) {
                return;
            }
            XxlAutoReg xxlAutoReg = executeMethod.getAnnotation(XxlAutoReg.class);
            String executorName = xxlAutoReg.executor();
            // A blank executor name or job name skips the job without logging.
            if (StringUtils.isAnyBlank(executorName, xxlAutoReg.jobName())) {
                return;
            }
            // A cache hit, including a cached 0 for an executor that is missing, avoids another
            // server query.
            Integer executorId = executorCacheMap.get(executorName);
            if (executorId == null) {
                AtomicInteger registeredExecutorId = new AtomicInteger(0);
                checkExecutor(loginResponse, executorName, (flag, tempExecutorId) -> {
                    registeredExecutorId.set(flag ? tempExecutorId : 0);
                });
                // Caching 0 for a missing executor makes every later job naming it skip quickly.
                executorCacheMap.put(executorName, registeredExecutorId.get());
                executorId = executorCacheMap.get(executorName);
            }
            //1. 执行器不存在, 直接跳过
            if (executorId == null || executorId <= 0) {
                return;
            }
            //2. 执行器存在, 校验是否存在注册JOB
            List<JobPageResponse.JobInfo> jobInfoList = new ArrayList<>();

            // Loads all jobs of the executor 100 per page. Full pages are added inside the loop,
            // and the loop breaks on the first short or empty page.
            int pageNo = 1;
            List<JobPageResponse.JobInfo> addedJobList;
            do {
                JobPageResponse jobPage = xxlAdminClient.getJobPage(loginResponse.getCookie(), executorId,
                        null, pageNo, 100);
                List<JobPageResponse.JobInfo> tempJobInfoList = jobPage != null ? jobPage.getData() : new ArrayList<>();
                addedJobList = Optional.ofNullable(tempJobInfoList).orElse(new ArrayList<>());
                if (CollectionUtils.isEmpty(addedJobList) || addedJobList.size() < 100) {
                    break;
                }
                jobInfoList.addAll(addedJobList);
                pageNo++;
            } while (true);
            // Adds the page that ended the loop. For 250 jobs, pages 1 and 2 are added in the loop
            // and page 3 (50 jobs) here.
            jobInfoList.addAll(addedJobList);

            boolean saveFlag;
            GlueType glueType = xxlAutoReg.glueType();
            //BEAN模式比较jobHandler
            if (glueType == GlueType.BEAN) {
                String jobHandler = xxlJob.value();
                saveFlag = jobInfoList.stream().noneMatch(s -> jobHandler.equals(s.getExecutorHandler()));
            } else {
                //GlueType模式比较任务名称
                saveFlag = jobInfoList.stream().noneMatch(s -> xxlAutoReg.jobName().equals(s.getJobDesc()));
            }

            if (!saveFlag) {
                log.info(">>>>>>>>>>> xxl-job 自动注册任务 [{}], 检测已存在忽略", xxlAutoReg.jobName());
                return;
            }

            // The request is built from the annotation's settings and the @XxlJob handler name,
            // with the executor id found above and no child jobs.
            JobAddRequest jobAddRequest = new JobAddRequest()
                    .setJobExecutor(executorId) // the specified executor for this job
                    .setJobDesc(xxlAutoReg.jobName())
                    .setAuthor(xxlAutoReg.author())
                    .setAlarmEmail(xxlAutoReg.email())
                    .setScheduleType(xxlAutoReg.scheduleType())
                    .setScheduleConf(xxlAutoReg.corn())
                    //-----------------------------------------JOB执行模式-----------------------------------------------
                    .setGlueType(xxlAutoReg.glueType())
                    .setGlueSource(xxlAutoReg.glueSource())
                    .setGlueRemark(xxlAutoReg.glueRemark())
                    .setExecutorHandler(xxlJob.value())
                    //-----------------------------------------JOB执行模式-----------------------------------------------
                    .setExecutorParam(xxlAutoReg.jobParam())
                    .setExecutorRouteStrategy(xxlAutoReg.routeType())
                    .setMisfireStrategy(xxlAutoReg.misFireStrategy())
                    .setExecutorBlockStrategy(xxlAutoReg.blockStrategy())
                    .setChildJobId("")
                    .setExecutorTimeout(xxlAutoReg.executorTimeout())
                    .setExecutorFailRetryCount(xxlAutoReg.executorFailRetryCount());

            // The add result is only logged, not returned; a failure does not stop the other jobs.
            if (xxlAdminClient.addJob(loginResponse.getCookie(), jobAddRequest)) {
                log.info(">>>>>>>>>>> xxl-job 自动注册任务 [{}]成功", jobAddRequest.getJobDesc());
                JobPageResponse.JobInfo jobInfo = new JobPageResponse.JobInfo();
                jobInfo.setJobDesc(xxlAutoReg.jobName());
                jobInfo.setExecutorHandler(glueType == GlueType.BEAN ? xxlJob.value() : "");
                jobInfoList.add(jobInfo);
            } else {
                log.info(">>>>>>>>>>> xxl-job 自动注册任务 [{}]失败！！！！", jobAddRequest.getJobDesc());
            }
        } catch (Exception e) {
            // Catching here keeps one bad job from stopping registration of the rest.
            log.error("XxlJobAutoScanner pushXxlJobHandler fail", e);
        }
    }
}
