/*
 * Gives mixing service classes batch insert helpers. saveBatch resolves the mapper's single-row
 * insert statement and passes it to executeBatch. executeBatch hands the collection to the
 * MyBatis-Plus SqlHelper in groups of BATCH_SIZE, logging under the implementing class's name.
 */
package cn.melnorio.starter.mybatis.plugins.mbp;

import com.baomidou.mybatisplus.core.enums.SqlMethod;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;

import java.util.Collection;
import java.util.function.BiConsumer;

import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.session.SqlSession;

/**
 * Mybatisplus Service 扩展方法
 */
public interface MbpService {

    int BATCH_SIZE = 200;

    default <E> boolean executeBatch(Class<E> entityClass, Collection<E> list, BiConsumer<SqlSession, E> consumer) {
        // Entities are flushed in groups of BATCH_SIZE: for example, 450 entities go as 200, 200
        // and then 50.
        return SqlHelper.executeBatch(entityClass, LogFactory.getLog(this.getClass()), list, BATCH_SIZE, consumer);
    }

    /**
     * <p>
     * 批量插入
     * </p>
     *
     * @param mapperClass Mapper类
     * @param entityClz   实体类
     * @param entityList  插入的实体列表
     * @return boolean
     */
    default <T> boolean saveBatch(Class<? extends BaseMapper<T>> mapperClass, Class<T> entityClz, Collection<T> entityList) {
        // The statement id is resolved once, outside the lambda, and reused for every entity.
        String sqlStatement = SqlHelper.getSqlStatement(mapperClass, SqlMethod.INSERT_ONE);
        return executeBatch(entityClz, entityList, (sqlSession, entity) -> sqlSession.insert(sqlStatement, entity));
    }
}
