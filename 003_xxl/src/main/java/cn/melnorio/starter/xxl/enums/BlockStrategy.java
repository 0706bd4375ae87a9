package cn.melnorio.starter.xxl.enums;

/**
 * Blocking Processing Policy
 */
public enum BlockStrategy {
    //The subsequent dispatch is continued after the first job executed.
    SERIAL_EXECUTION,
    //	Subsequent scheduling will be discarded.
    DISCARD_LATER,
    //Interrupt the first job, continue scheduling.
    COVER_EARLY
}
