/*
 * Default MyBatisCryptoHandler: AES through AesUtils with one key fixed at construction, wrapping
 * any failure in either direction in MyBatisCryptoException.
 */
package cn.melnorio.starter.mybatis.plugins.crypto.interceptor;

import cn.melnorio.commons.crypto.AesUtils;
import cn.melnorio.starter.mybatis.exception.MyBatisCryptoException;

public class MyBatisCryptoHandlerDefaultImpl implements MyBatisCryptoHandler {

    private final String aesKey;

    public MyBatisCryptoHandlerDefaultImpl(String aesKey) {
        this.aesKey = aesKey;
    }

    @Override
    public String encrypt(String value) {
        try {
            return AesUtils.encrypt(value, aesKey);
        } catch (Exception e) {
            throw new MyBatisCryptoException("MyBatisEncryptHandler encrypt fail", e);
        }
    }

    @Override
    public String decrypt(String value) {
        try {
            return AesUtils.decrypt(value, aesKey);
        } catch (Exception e) {
            throw new MyBatisCryptoException("MyBatisEncryptHandler decrypt fail", e);
        }
    }

    /**
     * The highest possible order value ranks this handler last, so any other handler bean with a
     * smaller order is chosen ahead of it.
     */
    @Override
    public int getOrder() {
        return Integer.MAX_VALUE;
    }
}
