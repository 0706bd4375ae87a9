/*
 * Stand-in for the cn.melnorio.commons library, which no registry serves: only the members that
 * the starters call.
 */
package cn.melnorio.commons.exception;

public class BizException extends RuntimeException {

    private static final Integer DEFAULT_CODE = 500;

    private final Integer code;

    public BizException(Integer code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public BizException(String message) {
        this(DEFAULT_CODE, message, null);
    }

    public BizException(Integer code, String message) {
        this(code, message, null);
    }

    public BizException(String message, Throwable cause) {
        this(DEFAULT_CODE, message, cause);
    }

    public BizException(ICodeEnum codeEnum) {
        this(codeEnum.getCode(), codeEnum.getMessage(), null);
    }

    public BizException(ICodeEnum codeEnum, Throwable cause) {
        this(codeEnum.getCode(), codeEnum.getMessage(), cause);
    }

    public Integer getCode() {
        return code;
    }
}
