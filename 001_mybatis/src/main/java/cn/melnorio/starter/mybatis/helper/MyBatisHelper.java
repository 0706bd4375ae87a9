/*
 * Both collection batch paths funnel into batch(SqlSessionFactory, Consumer), which opens its own
 * BATCH-executor session apart from any session Spring has bound to the thread. Before doing so,
 * it commits that bound session. The collection variant and BatchExecutor flush queued statements
 * every BATCH_SIZE elements and once more at the last element. Every commit passes force =
 * !transaction, so a commit is forced only when no transaction synchronization is active.
 */
package cn.melnorio.starter.mybatis.helper;

import cn.melnorio.commons.collection.CollectionUtils;
import cn.melnorio.commons.exception.BizException;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.ibatis.logging.Log;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionHolder;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Static helpers for programmatic transactions, chunked MyBatis batch execution and finding a
 * statement's mapper method; not instantiable.
 */
public class MyBatisHelper {

    private static final Log log = LogFactory.getLog(MyBatisHelper.class);

    /**
     * Chunk size for flushing. With 450 elements, flushes happen at 200, 400 and 450.
     */
    public static final Integer BATCH_SIZE = 200;

    /**
     * Runs fun in a REQUIRED transaction, joining one already active. Any exception rolls back and
     * is rethrown. The function argument is always null.
     */
    public static <R> R transaction(DataSourceTransactionManager transactionManager, Function<String, R> fun) {
        DefaultTransactionDefinition defaultTransactionDefinition = new DefaultTransactionDefinition();
        defaultTransactionDefinition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

        TransactionStatus transactionStatus = transactionManager.getTransaction(defaultTransactionDefinition);
        try {
            R result = fun.apply(null);
            transactionManager.commit(transactionStatus);
            return result;
        } catch (Exception e) {
            transactionManager.rollback(transactionStatus);
            // Precise rethrow lets this compile without a throws clause, because fun.apply can
            // only throw unchecked exceptions.
            throw e;
        }
    }

    /**
     * Runs consumer on a fresh BATCH session and returns true on success. Any exception rolls the
     * session back and is wrapped in BizException. The session is closed in every case.
     */
    public static boolean batch(SqlSessionFactory sqlSessionFactory, Consumer<SqlSession> consumer) {
        // The session Spring has bound to this factory on the current thread, or null.
        SqlSessionHolder sqlSessionHolder = (SqlSessionHolder) TransactionSynchronizationManager.getResource(sqlSessionFactory);
        boolean transaction = TransactionSynchronizationManager.isSynchronizationActive();
        if (sqlSessionHolder != null) {
            SqlSession sqlSession = sqlSessionHolder.getSqlSession();
            // Commits the bound session first, so its pending statements go out before the
            // separate batch session runs.
            sqlSession.commit(!transaction);
        }
        SqlSession sqlSession = sqlSessionFactory.openSession(ExecutorType.BATCH);
        if (!transaction) {
            // Only a warning: the batch still runs and is then committed with force.
            log.warn("SqlSession [" + sqlSession + "] Transaction not enabled");
        }
        try {
            consumer.accept(sqlSession);
            sqlSession.commit(!transaction);
            return true;
        } catch (Exception t) {
            sqlSession.rollback();
            throw new BizException("executeBatch FAIL", t);
        } finally {
            sqlSession.close();
        }
    }

    /**
     * Returns false without opening a session when the factory is null or the list is empty.
     */
    public static <E> boolean batch(SqlSessionFactory sqlSessionFactory, Collection<E> list, BiConsumer<SqlSession, E> consumer) {
        if (sqlSessionFactory == null || CollectionUtils.isEmpty(list)) {
            return false;
        }
        return batch(sqlSessionFactory, sqlSession -> {
            int size = list.size();
            int i = 1;
            // i counts elements from 1, and idxLimit is the next flush point, capped at size so
            // the last element always triggers one. For size 450: 200, then 400, then min(600,
            // 450) = 450, after which it stays at 450.
            int idxLimit = Math.min(BATCH_SIZE, size);
            for (E element : list) {
                consumer.accept(sqlSession, element);
                // 控制sql批处理
                if (i == idxLimit) {
                    sqlSession.flushStatements();
                    idxLimit = Math.min(idxLimit + BATCH_SIZE, size);
                }
                i++;
            }
        });
    }

    /**
     * The statement id is the mapper interface name plus method name. The first declared method
     * with that name is returned, or null; methods only inherited from another interface are not
     * found.
     */
    public static Method getMapperMethod(String statementId) throws ClassNotFoundException {
        // For "a.b.UserMapper.insert" this loads class a.b.UserMapper and looks up method insert.
        // An id without a dot makes substring(0, -1) throw. Among overloads, which one comes back
        // follows getDeclaredMethods order, which is unspecified.
        Class<?> mapperClass = Class.forName(statementId.substring(0, statementId.lastIndexOf('.')));
        String methodName = statementId.substring(statementId.lastIndexOf('.') + 1);
        return Arrays.stream(mapperClass.getDeclaredMethods())
                .filter(s -> s.getName().equals(methodName))
                .findFirst()
                .orElse(null);
    }

    /**
     * setSqlSessionFactory must be called on the result before execute.
     */
    public static <M> BatchExecutor<M> getBatchExecutor(Class<M> mapperClz) {
        return new BatchExecutor<>(mapperClz);
    }

    public static class BatchExecutor<M> {
        private SqlSessionFactory sqlSessionFactory;
        private Class<M> mapperClz;

        private BatchExecutor(Class<M> mapperClz) {
            this.mapperClz = mapperClz;
        }

        public BatchExecutor<M> setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
            this.sqlSessionFactory = sqlSessionFactory;
            return this;
        }

        /**
         * Throws BizException if no factory was set. Unlike the collection batch, an empty list
         * still opens a session and returns true. A null list fails inside the batch, where the
         * NullPointerException is wrapped in BizException.
         */
        public <E> boolean execute(Collection<E> list, BiFunction<M, E, Integer> function) {
            if (sqlSessionFactory == null || mapperClz == null) {
                throw new BizException(500, "BatchBuilder配置不正确");
            }
            return MyBatisHelper.batch(sqlSessionFactory, sqlSession -> {
                int size = list.size();
                int i = 1;
                int idxLimit = Math.min(BATCH_SIZE, size);
                // The mapper comes from the batch session, so its calls queue in the batch
                // executor until a flush.
                M mapper = sqlSession.getMapper(mapperClz);
                for (E element : list) {
                    // The Integer returned by the function is ignored.
                    function.apply(mapper, element);
                    // 控制sql批处理
                    if (i == idxLimit) {
                        sqlSession.flushStatements();
                        idxLimit = Math.min(idxLimit + BATCH_SIZE, size);
                    }
                    i++;
                }
            });
        }

        private BatchExecutor() {

        }
    }

    private MyBatisHelper() {

    }
}
