package cn.melnorio.starter.mybatis.plugins.crypto.interceptor;

import org.springframework.core.Ordered;

/**
 * 加解密处理器
 */
public interface MyBatisCryptoHandler extends Ordered {

    /**
     * 加密
     *
     * @param plainText 明文
     * @return 密文
     */
    String encrypt(String plainText);

    /**
     * 解密
     *
     * @param cipherText 密文
     * @return 明文
     */
    String decrypt(String cipherText);

}
