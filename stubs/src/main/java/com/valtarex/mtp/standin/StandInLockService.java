// Stand-in for the host platform: its distributed locks, as in-process re-entrant locks by key.
package com.valtarex.mtp.standin;

import com.valtarex.mtp.core.lock.DistributedLockService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One re-entrant lock per key; lock ignores the lease time and unlock skips locks the thread
 * doesn't hold.
 */
public class StandInLockService implements DistributedLockService {

    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    private ReentrantLock lockOf(String key) {
        return locks.computeIfAbsent(key, k -> new ReentrantLock());
    }

    @Override
    public boolean tryLock(String key, long time, TimeUnit unit) {
        try {
            return lockOf(key).tryLock(time, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void lock(String key, long leaseTime, TimeUnit unit) {
        lockOf(key).lock();
    }

    @Override
    public void unlock(String key) {
        ReentrantLock lock = lockOf(key);
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public boolean isLocked(String key) {
        return lockOf(key).isLocked();
    }
}
