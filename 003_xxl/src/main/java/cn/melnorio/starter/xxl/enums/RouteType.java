package cn.melnorio.starter.xxl.enums;

/**
 * Route Policy
 */
public enum RouteType {
    /**
     * First
     */
    FIRST,
    /**
     * Last
     */
    LAST,
    /**
     * Polling
     */
    ROUND,
    /**
     * Random
     */
    RANDOM,
    /**
     * Consistent hash
     */
    CONSISTENT_HASH,
    /**
     * Minimum Frequency Policy
     */
    LEAST_FREQUENTLY_USED,
    /**
     * LRU Policy
     */
    LEAST_RECENTLY_USED,
    /**
     * Fail raised for a second call
     */
    FAILOVER,
    /**
     * Busy migration
     */
    BUSYOVER,
    /**
     * Shard broadcasting
     */
    SHARDING_BROADCAST
}
