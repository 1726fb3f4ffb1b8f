// Stand-in for the host platform's API: locks shared by the host's nodes.
package com.valtarex.mtp.core.lock;

import java.util.concurrent.TimeUnit;

public interface DistributedLockService {

    boolean tryLock(String key, long time, TimeUnit unit);

    void lock(String key, long leaseTime, TimeUnit unit);

    void unlock(String key);

    boolean isLocked(String key);
}
