/*
 * Stand-in for the cn.melnorio.commons library, which no registry serves: only the members that
 * the starters call.
 */
package cn.melnorio.commons.enums;

public enum YesNoEnum {
    YES("1"),
    NO("0");

    private final String code;

    YesNoEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean isMatch(String code) {
        return this.code.equals(code);
    }
}
