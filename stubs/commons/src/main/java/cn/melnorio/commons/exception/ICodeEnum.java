/*
 * Stand-in for the cn.melnorio.commons library, which no registry serves: only the members that
 * the starters call.
 */
package cn.melnorio.commons.exception;

public interface ICodeEnum {

    Integer getCode();

    String getMessage();
}
