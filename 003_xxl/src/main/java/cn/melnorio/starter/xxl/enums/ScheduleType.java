/*
 * Picks how a job is scheduled: not at all, by cron, or at a fixed rate.
 */
package cn.melnorio.starter.xxl.enums;

public enum ScheduleType {
    NONE,
    /**
     * CRON
     */
    CRON,
    /**
     * FIX_RATE
     */
    FIX_RATE;
}
