/*
 * Stand-in for the cn.melnorio.commons library, which no registry serves: only the members that
 * the starters call.
 */
package cn.melnorio.commons.exception;

public class Asserts {

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new BizException(message);
        }
    }

    private Asserts() {
    }
}
