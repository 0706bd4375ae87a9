package cn.melnorio.starter.mybatis.plugins.crypto.interceptor;

import cn.melnorio.commons.collection.CollectionUtils;
import cn.melnorio.commons.enums.YesNoEnum;
import cn.melnorio.starter.mybatis.annotation.EncryptField;
import cn.melnorio.starter.mybatis.exception.MyBatisCryptoException;

import com.baomidou.mybatisplus.core.toolkit.ReflectionKit;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared reflection walk used by both interceptors. All caches are static, so every instance
 * shares them.
 */
class AbstractMyBatisCrypto {

    private static final Logger log = LoggerFactory.getLogger(AbstractMyBatisCrypto.class);

    private static final Map<Class<?>, Set<Field>> FIELD_CACHE = new ConcurrentHashMap<>();

    /**
     * Per statement id, YES once a walked object's class has an annotated String field, or an
     * annotated String parameter is bound, whatever their values. The interceptors store NO after
     * a pass that found none (a null argument, or a result without a row, decides nothing), and
     * later calls then skip the statement.
     */
    protected static final Map<String, String> STMT_ENCRYPT_CACHE = new ConcurrentHashMap<>();
    protected static final Map<String, String> STMT_DECRYPT_CACHE = new ConcurrentHashMap<>();

    private Set<Field> getFieldCache(Class<?> sourceClazz) {
        return FIELD_CACHE.computeIfAbsent(sourceClazz, clazz -> {
            // The class's own fields and those it inherits.
            Set<Field> fieldSet = ReflectionKit.getFieldList(clazz).stream()
                    .filter(f -> f.isAnnotationPresent(EncryptField.class) && f.getType() == String.class)
                    .collect(Collectors.toSet());
            for (Field field : fieldSet) {
                field.setAccessible(true);
            }
            return fieldSet;
        });
    }

    /**
     * Walks maps and lists recursively and rewrites annotated String fields of the objects in
     * place.
     */
    public void handleMyBatisCrypto(String statementId, Object sourceObject, MyBatisCryptoHandler handler, boolean isEncrypt) {
        if (sourceObject == null) {
            return;
        }
        // Map类型的情况处理，对去重后的value逐个处理
        if (sourceObject instanceof Map) {
            Map<?, ?> sourceMap = (Map<?, ?>) sourceObject;
            // Deduplicated by identity so an object stored under several keys is transformed once. A
            // bean held under both "user" and "param1" would otherwise be encrypted twice.
            Collection<Object> mapValues = Collections.newSetFromMap(new IdentityHashMap<>());
            mapValues.addAll(sourceMap.values());
            mapValues.forEach(v -> handleMyBatisCrypto(statementId, v, handler, isEncrypt));
            return;
        }
        // List类型的情况处理
        if (sourceObject instanceof List) {
            List<?> sourceList = (List<?>) sourceObject;
            if (CollectionUtils.isEmpty(sourceList)) {
                return;
            }
            // A list holding only nulls is skipped. Null elements return early in the recursion.
            Object firstItem = sourceList.stream().filter(Objects::nonNull).findFirst().orElse(null);
            if (firstItem == null) {
                return;
            }
            sourceList.forEach(v -> handleMyBatisCrypto(statementId, v, handler, isEncrypt));
            return;
        }
        // 依次处理源对象中的String类型加密字段
        Set<Field> fields = getFieldCache(sourceObject.getClass());
        if (!fields.isEmpty()) {
            (isEncrypt ? STMT_ENCRYPT_CACHE : STMT_DECRYPT_CACHE).put(statementId, YesNoEnum.YES.getCode());
        }
        try {
            for (Field field : fields) {
                Object o = field.get(sourceObject);
                if (!(o instanceof String)) {
                    continue;
                }
                String strValue = (String) o;
                String finalValue = isEncrypt ? handler.encrypt(strValue) : handler.decrypt(strValue);
                field.set(sourceObject, finalValue);
            }
        } catch (Exception e) {
            // The first exception ends processing of this object's remaining fields and is logged.
            // An encryption failure is rethrown, so the statement never writes a plain value.
            final String msg = statementId + (isEncrypt ? "加密" : "解密") + "处理异常";
            log.error(msg, e);
            if (isEncrypt) {
                throw new MyBatisCryptoException(msg, e);
            }
        }
    }

}
