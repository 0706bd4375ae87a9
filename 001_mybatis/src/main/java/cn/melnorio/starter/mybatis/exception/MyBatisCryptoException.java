/*
 * Crypto-specific subtype of BizException. Each constructor passes its arguments straight to the
 * matching parent constructor, so callers can catch crypto failures apart from other business
 * errors while keeping codes, messages, code enums and causes.
 */
package cn.melnorio.starter.mybatis.exception;

import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.exception.ICodeEnum;

public class MyBatisCryptoException extends BizException {
    public MyBatisCryptoException(Integer errorCode, String errorDesc, Throwable e) {
        super(errorCode, errorDesc, e);
    }

    public MyBatisCryptoException(String message) {
        super(message);
    }

    public MyBatisCryptoException(Integer errorCode, String message) {
        super(errorCode, message);
    }

    public MyBatisCryptoException(String errorDesc, Throwable t) {
        super(errorDesc, t);
    }

    public MyBatisCryptoException(ICodeEnum statusEnum) {
        super(statusEnum);
    }

    public MyBatisCryptoException(ICodeEnum statusEnum, Throwable t) {
        super(statusEnum, t);
    }
}
