/*
 * Stand-in for the cn.melnorio.commons library, which no registry serves: only the members that
 * the starters call.
 */
package cn.melnorio.commons.lock;

import java.util.concurrent.locks.Lock;

/**
 * A lock shared by the nodes of an application; the application hands its own in as a bean.
 */
public interface DistributedLock {

    /**
     * Waits up to waitTime ms for the lock on key and holds it at most leaseTime ms; null when it
     * was not acquired.
     */
    Lock lock(String key, long waitTime, long leaseTime);

    void unlock(Lock lock);
}
