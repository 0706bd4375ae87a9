/*
 * MyBatis type handler for String-to-VARCHAR columns that encrypts each non-null parameter before
 * binding and decrypts each non-blank value it reads. The cipher work is done by a
 * MyBatisCryptoHandler that is fetched from the Spring bean factory on first use and then cached
 * in this instance. The Spring context must therefore be up before the first statement uses this
 * handler.
 */
package cn.melnorio.starter.mybatis.plugins.crypto.handler;

import cn.melnorio.commons.extra.spring.SpringUtils;
import cn.melnorio.commons.lang.StringUtils;
import cn.melnorio.starter.mybatis.exception.MyBatisCryptoException;
import cn.melnorio.starter.mybatis.plugins.crypto.interceptor.MyBatisCryptoHandler;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedJdbcTypes;
import org.apache.ibatis.type.MappedTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;

@MappedTypes(String.class)
@MappedJdbcTypes(JdbcType.VARCHAR)
public class EncryptTypeHandler extends BaseTypeHandler<String> {

    private static final Logger log = LoggerFactory.getLogger(EncryptTypeHandler.class);

    /**
     * Holds at most one entry, stored under the fixed key used in getEncryptHandler.
     */
    private final ConcurrentHashMap<String, MyBatisCryptoHandler> handlerCacheMap;

    public EncryptTypeHandler() {
        this.handlerCacheMap = new ConcurrentHashMap<>();
    }

    private MyBatisCryptoHandler getEncryptHandler() {
        // Picks the handler bean with the smallest getOrder; a custom handler returning 0 wins
        // over the default's Integer.MAX_VALUE. If there is no handler, the exception escapes
        // computeIfAbsent and nothing is cached, so the next call looks again.
        return this.handlerCacheMap.computeIfAbsent("MyBatisEncryptHandler", t -> {
            Map<String, MyBatisCryptoHandler> beans = SpringUtils.getBeanFactory().getBeansOfType(MyBatisCryptoHandler.class);
            MyBatisCryptoHandler myBatisCryptoHandler = beans.values().stream().min(Comparator.comparingInt(Ordered::getOrder)).orElse(null);
            if (myBatisCryptoHandler == null) {
                throw new RuntimeException("MyBatisEncryptHandler Bean cant be null");
            }
            return myBatisCryptoHandler;
        });
    }

    /**
     * BaseTypeHandler calls this only for non-null parameters and binds nulls itself, so parameter
     * is never null here.
     */
    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, String parameter, JdbcType jdbcType) {
        try {
            // An encryption failure is logged and rethrown, so the statement fails.
            ps.setString(i, getEncryptHandler().encrypt(parameter));
        } catch (Exception e) {
            log.error("setNonNullParameter fail", e);
            throw new MyBatisCryptoException("setNonNullParameter fail", e);
        }
    }

    @Override
    public String getNullableResult(ResultSet rs, String columnName) {
        try {
            // Null or blank values come back as read, without decrypting. A decrypt failure is
            // logged and rethrown, so no stored value is read as null.
            String value = rs.getString(columnName);
            if (StringUtils.isBlank(value)) {
                return value;
            }
            return getEncryptHandler().decrypt(value);
        } catch (Exception e) {
            log.error("getNullableResult fail", e);
            throw new MyBatisCryptoException("getNullableResult fail", e);
        }
    }

    /**
     * Reads by column index, with the same blank and failure handling as the name-based variant.
     */
    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) {
        try {
            String value = rs.getString(columnIndex);
            if (StringUtils.isBlank(value)) {
                return value;
            }
            return getEncryptHandler().decrypt(value);
        } catch (Exception e) {
            log.error("getNullableResult fail", e);
            throw new MyBatisCryptoException("getNullableResult fail", e);
        }
    }

    /**
     * Reads a stored-procedure OUT parameter and decrypts it the same way as a result column.
     */
    @Override
    public String getNullableResult(CallableStatement cs, int columnIndex) {
        try {
            String value = cs.getString(columnIndex);
            if (StringUtils.isBlank(value)) {
                return value;
            }
            return getEncryptHandler().decrypt(value);
        } catch (Exception e) {
            log.error("getNullableResult fail", e);
            throw new MyBatisCryptoException("getNullableResult fail", e);
        }
    }

}
