/*
 * Hooks ParameterHandler.setParameters so values are encrypted just before MyBatis binds them to
 * the PreparedStatement. For a ParamMap argument, the mapper method's parameters are checked so
 * that plain String arguments marked EncryptField are encrypted under both their index key and
 * their name. Any other argument is walked for annotated String fields. After binding, the same
 * objects are decrypted back, and the shared statement cache lets statements that need no work go
 * straight to binding.
 */
package cn.melnorio.starter.mybatis.plugins.crypto.interceptor;

import cn.melnorio.commons.enums.YesNoEnum;
import cn.melnorio.commons.lang.StringUtils;
import cn.melnorio.starter.mybatis.annotation.EncryptField;
import cn.melnorio.starter.mybatis.helper.MyBatisHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

@Intercepts(
        {
                @Signature(type = ParameterHandler.class, method = "setParameters", args = PreparedStatement.class)
        }
)
@SuppressWarnings("all")
public class MybatisEncryptInterceptor extends AbstractMyBatisCrypto implements Interceptor {

    // Used both for the encryption before binding and for the decryption that restores plain
    // values afterwards.
    private final MyBatisCryptoHandler myBatisCryptoHandler;

    public MybatisEncryptInterceptor(MyBatisCryptoHandler myBatisCryptoHandler) {
        this.myBatisCryptoHandler = myBatisCryptoHandler;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        ParameterHandler parameterHandler = (ParameterHandler) invocation.getTarget();
        // Both reflective reads need the concrete class to declare the fields mappedStatement and
        // parameterObject, as MyBatis's DefaultParameterHandler does.
        Field mappedStatementField = parameterHandler.getClass().getDeclaredField("mappedStatement");
        mappedStatementField.setAccessible(true);
        MappedStatement mappedStatement = (MappedStatement) mappedStatementField.get(parameterHandler);
        String statementId = mappedStatement.getId();
        String processingFlag = STMT_ENCRYPT_CACHE.get(statementId);
        if (processingFlag != null && !YesNoEnum.YES.isMatch(processingFlag)) {
            return invocation.proceed();
        }
        // MyBatis passes a single unannotated argument as itself, and wraps several arguments, or
        // @Param ones, in a ParamMap.
        Field parameterField = parameterHandler.getClass().getDeclaredField("parameterObject");
        parameterField.setAccessible(true);
        Object parameterObject = parameterField.get(parameterHandler);
        if (parameterObject instanceof MapperMethod.ParamMap) {
            handleParamMapObject(statementId, (MapperMethod.ParamMap<Object>) parameterObject);
        } else {
            handleMyBatisCrypto(statementId, parameterObject, this.myBatisCryptoHandler, true);
        }
        // A null argument decides nothing, so the statement is checked again on its next call.
        if (parameterObject != null && !(parameterObject instanceof Map && ((Map<?, ?>) parameterObject).containsValue(null))) {
            // putIfAbsent keeps a YES written during the walk, so NO is stored only when nothing
            // annotated was found. A map holding any null value is also left unmarked, since that
            // argument was not inspected.
            STMT_ENCRYPT_CACHE.putIfAbsent(statementId, YesNoEnum.NO.getCode());
        }
        try {
            // The restoring decryption runs even if binding throws. It only reaches annotated
            // fields of objects, so cipher strings that handleParamMapObject put into a ParamMap
            // stay there.
            return invocation.proceed();
        } finally {
            // Once the cipher is bound, the caller's objects get their plain values back, so a
            // reused entity is not encrypted twice.
            handleMyBatisCrypto(statementId, parameterObject, this.myBatisCryptoHandler, false);
        }
    }

    private void handleParamMapObject(String statementId, MapperMethod.ParamMap<Object> paramMap) throws Exception {
        // The statement id is the mapper interface name plus method name.
        // "a.b.UserMapper.findByPhone" gives class a.b.UserMapper and method findByPhone. The
        // first declared method with that name is used. For methods only inherited from another
        // interface, such as BaseMapper's, the map's values are walked as a single entity is.
        Method method = MyBatisHelper.getMapperMethod(statementId);
        if (method == null) {
            handleMyBatisCrypto(statementId, paramMap, this.myBatisCryptoHandler, true);
            return;
        }
        Parameter[] parameters = method.getParameters();
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        int skipped = 0;
        for (int i = 0; i < parameterAnnotations.length; i++) {
            // MyBatis stores every argument but a RowBounds or ResultHandler under param1, param2
            // and so on, so the first such argument maps to "param1".
            if (RowBounds.class.isAssignableFrom(parameters[i].getType()) || ResultHandler.class.isAssignableFrom(parameters[i].getType())) {
                skipped++;
                continue;
            }
            // Example: for findByPhone(RowBounds rb, @EncryptField String phone), i is 1 and
            // skipped is 1, so phone is read from param1.
            String paramIndexName = "param" + (i + 1 - skipped);
            Object o = paramMap.get(paramIndexName);
            // Arguments that are neither String values nor String-typed parameters, such as beans
            // and lists, are walked for annotated fields; a null in a String parameter goes on to
            // the annotation check.
            if (!(o instanceof String) && parameters[i].getType() != String.class) {
                handleMyBatisCrypto(statementId, o, this.myBatisCryptoHandler, true);
                continue;
            }
            Annotation[] parameterAnnotation = parameterAnnotations[i];
            if (Arrays.stream(parameterAnnotation).noneMatch(EncryptField.class::isInstance)) {
                continue;
            }
            // YES is stored before the blank check, so an annotated parameter marks the statement
            // even when this call's value is null or blank.
            STMT_ENCRYPT_CACHE.put(statementId, YesNoEnum.YES.getCode());
            String value = (String) o;
            if (StringUtils.isBlank(value)) {
                continue;
            }
            Param paramAnnotation = (Param) Arrays.stream(parameterAnnotation).filter(Param.class::isInstance).findFirst().orElse(null);
            // Without a @Param value the reflective name is used; this is the source name only
            // when the code is compiled with -parameters, and otherwise a form such as arg1.
            String paramName = paramAnnotation != null ? paramAnnotation.value() : "";
            if (StringUtils.isBlank(paramName)) {
                paramName = parameters[i].getName();
            }
            String encryptValue = this.myBatisCryptoHandler.encrypt(value);
            // Both keys get the cipher because the SQL may refer to the value as #{param1} or by
            // its name, such as #{phone}.
            paramMap.put(paramIndexName, encryptValue);
            if (StringUtils.isNotBlank(paramName)) {
                paramMap.put(paramName, encryptValue);
            }
        }
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies only objects that implement the signed ParameterHandler type and
        // returns other objects unchanged.
        return Plugin.wrap(target, this);
    }
}
