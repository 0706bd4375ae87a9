/*
 * Wraps ResultSetHandler.handleResultSets: MyBatis maps the rows first, then each annotated String
 * field of the returned objects is decrypted in place. A per-statement cache in the base class
 * lets a statement whose results carry no such field skip the walk after its first non-empty
 * result.
 */
package cn.melnorio.starter.mybatis.plugins.crypto.interceptor;

import cn.melnorio.commons.enums.YesNoEnum;

import java.lang.reflect.Field;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;

/**
 * 结果集解密拦截器
 */
@Intercepts(
        {
                @Signature(type = ResultSetHandler.class, method = "handleResultSets", args = Statement.class)
        }
)
public class MybatisDecryptInterceptor extends AbstractMyBatisCrypto implements Interceptor {

    private final MyBatisCryptoHandler myBatisCryptoHandler;

    public MybatisDecryptInterceptor(MyBatisCryptoHandler myBatisCryptoHandler) {
        this.myBatisCryptoHandler = myBatisCryptoHandler;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Object result = invocation.proceed();
        if (result == null) {
            return null;
        }
        ResultSetHandler resultSetHandler = (ResultSetHandler) invocation.getTarget();
        // getDeclaredField looks only at the target's own class, which must declare a field named
        // mappedStatement, as MyBatis's DefaultResultSetHandler does.
        Field mappedStatementField = resultSetHandler.getClass().getDeclaredField("mappedStatement");
        mappedStatementField.setAccessible(true);
        MappedStatement mappedStatement = (MappedStatement) mappedStatementField.get(resultSetHandler);
        String statementId = mappedStatement.getId();
        String processFlag = STMT_DECRYPT_CACHE.get(statementId);
        // No flag yet, or YES, means the result is walked; only NO skips it.
        if (processFlag != null && !YesNoEnum.YES.isMatch(processFlag)) {
            return result;
        }
        // A failing decrypt is logged by the base class and not rethrown, so the rest of that
        // object's fields stay as read from the database.
        handleMyBatisCrypto(statementId, result, this.myBatisCryptoHandler, false);
        // A result that is empty or holds only null rows decides nothing, so the statement is
        // checked again on its next call.
        if (!(result instanceof List && ((List<?>) result).stream().allMatch(Objects::isNull))) {
            STMT_DECRYPT_CACHE.putIfAbsent(statementId, YesNoEnum.NO.getCode());
        }
        return result;
    }
}
