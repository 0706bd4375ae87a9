package cn.melnorio.starter.mybatis.plugins.ds;

import cn.melnorio.starter.mybatis.annotation.DS;
import cn.melnorio.starter.mybatis.helper.MyBatisHelper;

import java.lang.reflect.Method;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * 多数据源切换拦截器
 * <p>
 * Before a statement of a mapper method carrying {@link DS} takes its connection, the application's
 * data source looks up the product's master or slave for it.
 */
@Intercepts(
        {
                @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
                @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})
        }
)
public class DynamicDataSourceInterceptor implements Interceptor {

    private final AbstractDynamicDataSource dynamicDataSource;

    public DynamicDataSourceInterceptor(AbstractDynamicDataSource dynamicDataSource) {
        this.dynamicDataSource = dynamicDataSource;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        DS ds = findDs(mappedStatement.getId());
        if (ds != null) {
            dynamicDataSource.lookup(ds.master(), mappedStatement.getSqlCommandType(), ds.value());
        }
        return invocation.proceed();
    }

    /**
     * Statements of no declared mapper method, such as generated ones, carry no DS.
     */
    private DS findDs(String statementId) {
        try {
            Method method = MyBatisHelper.getMapperMethod(statementId);
            return method != null ? method.getAnnotation(DS.class) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
