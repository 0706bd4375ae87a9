package cn.melnorio.starter.xxl.enums;

/**
 * Scheduling expiration execution strategy
 */
public enum MisFireStrategy {
    /**
     * The scheduling expiration is processed again according to the current time.
     */
    DO_NOTHING,
    /**
     * The scheduling expiration is rescheduled once.
     */
    FIRE_ONCE_NOW
}
