/*
 * Routes each JDBC connection request to one of several registered data sources, using a key held
 * per thread. A subclass registers each product's master and slave data sources through
 * addDataSource during initDataSources, which fills static maps shared by every instance.
 * afterPropertiesSet then hands the combined map to the Spring router. Before a statement runs,
 * set stores a master or slave key for the current thread, and determineCurrentLookupKey reads it
 * through get. get clears the thread state, so each set serves exactly one lookup.
 */
package cn.melnorio.starter.mybatis.plugins.ds;

import cn.melnorio.commons.collection.ConcurrentMultiMap;
import cn.melnorio.commons.lang.NumberUtils;
import cn.melnorio.commons.lang.RandomUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.ibatis.mapping.SqlCommandType;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 多数据源控制类
 *
 * <p>
 * Class AbstractDynamicDataSource
 * <p>
 * {@link #lookup(boolean isMaster, SqlCommandType sqlType, String dsProduct)} 方法用于动态切换数据源，所用的数据源KEY需要与 {@link #initDataSources()} 方法中的详细数据源KEY保持一致
 *
 * <p>
 * Description: 自定义数据源组件，通过继承该组件,可以实现多库多数据源配置
 */
public abstract class AbstractDynamicDataSource extends AbstractRoutingDataSource {
    /**
     * 所有数据源的KEY集合
     */
    private static final Map<Object, Object> ALL_DS_MAP = new ConcurrentHashMap<>();
    /**
     * 主库数据源的KEY集合
     */
    private static final Map<String, String> MASTER_DS_MAP = new ConcurrentHashMap<>();
    /**
     * 从库数据源的KEY集合
     */
    private static final ConcurrentMultiMap<String, String> SLAVE_DS_MAP = new ConcurrentMultiMap<>();
    /**
     * 当前线程访问数据源类型，使用ThreadLocal进行封装
     */
    private static final ThreadLocal<Boolean> LOOK_TYPE = ThreadLocal.withInitial(() -> true);
    /**
     * 当前线程的主库数据源KEY
     */
    private static final ThreadLocal<String> MASTER_KEY = ThreadLocal.withInitial(() -> "");
    /**
     * 当前线程的从库数据源KEY
     */
    private static final ThreadLocal<String> SLAVE_KEY = ThreadLocal.withInitial(() -> "");

    @Override
    @SuppressWarnings("NullableProblems")
    public void afterPropertiesSet() {
        // Subclass registration has to fill ALL_DS_MAP before the map is handed over, because
        // super.afterPropertiesSet resolves the target data sources from it.
        initDataSources();
        setTargetDataSources(ALL_DS_MAP);
        super.afterPropertiesSet();
    }

    @Override
    @SuppressWarnings("NullableProblems")
    protected Object determineCurrentLookupKey() {
        // Because get clears the thread locals, a second connection request on this thread without
        // a new set falls back to the initial values: master type with the initial key.
        return get();
    }

    /**
     * 初始化数据源
     *
     * @see #addDataSource(String, DataSource, List)
     */
    protected abstract void initDataSources();

    /**
     * 添加数据源，要求，数据源KEY在多数据源中具有唯一性，不唯一会出现不可预期问题
     *
     * @param product          产品标识
     * @param masterDataSource 主库数据源
     * @param slaveDataSources 从库数据源
     */
    protected void addDataSource(String product, DataSource masterDataSource, List<DataSource> slaveDataSources) {
        // For example, product "order" gets the key "order_master". Calling again with the same
        // product replaces the earlier master key and data source.
        String masterDsId = product + "_master";
        ALL_DS_MAP.put(masterDsId, masterDataSource);
        MASTER_DS_MAP.put(product, masterDsId);

        // The list is copied so that a null or empty argument simply registers no slaves.
        List<DataSource> slaveDsList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(slaveDataSources)) {
            slaveDsList.addAll(slaveDataSources);
        }
        slaveDsList.forEach(tempDs -> {
            // Slave keys follow list position: two slaves for "order" become "order_slave_0" and
            // "order_slave_1".
            String slaveDsId = product + "_slave_" + slaveDsList.indexOf(tempDs);
            SLAVE_DS_MAP.add(product, slaveDsId);
            ALL_DS_MAP.put(slaveDsId, tempDs);
        });
    }

    /**
     * 获取该线程对应的数据源KEY，读取后清除线程变量
     */
    public static String get() {
        try {
            // LOOK_TYPE starts as true, so a thread that never called set is routed by its master
            // key.
            return LOOK_TYPE.get() ? MASTER_KEY.get() : SLAVE_KEY.get();
        } finally {
            // The clearing happens in finally, after the key has been chosen, so the value is
            // returned and the thread is left without routing state.
            LOOK_TYPE.remove();
            MASTER_KEY.remove();
            SLAVE_KEY.remove();
        }
    }

    /**
     * 设置该线程的数据源KEY，从库随机选择一个
     *
     * @param product  产品标识
     * @param isMaster 数据源类型
     */
    @SuppressWarnings("unchecked")
    public static void set(String product, boolean isMaster) {
        // The type flag has to be stored as well as the key, because get uses it to choose which
        // of the two key holders to read.
        LOOK_TYPE.set(isMaster);
        if (isMaster) {
            MASTER_KEY.set(MASTER_DS_MAP.get(product));
        } else {
            List<String> slaveKeyIds = (List<String>) SLAVE_DS_MAP.get(product);
            // A product without slaves, or an unknown one, reads from its master key.
            if (CollectionUtils.isEmpty(slaveKeyIds)) {
                set(product, true);
                // The recursive call has already stored the master flag and key, so the method
                // must stop here.
                return;
            }
            long count = RandomUtils.nextInt(0, slaveKeyIds.size());
            // The modulo keeps the index between 0 and size-1 whatever the random value is. For
            // example, with 3 slaves a draw of 4 gives index 1.
            int index = NumberUtils.longToInt(count % slaveKeyIds.size());
            SLAVE_KEY.set(slaveKeyIds.get(index));
        }
    }

    /**
     * 数据源定位函数
     *
     * @param isMaster  是否为主库
     * @param sqlType   sql类型枚举
     * @param dsProduct 数据源KEY
     */
    public abstract void lookup(boolean isMaster, SqlCommandType sqlType, String dsProduct);
}
