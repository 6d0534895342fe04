/*
 * Runs tasks on a dedicated scheduler of two daemon threads, repeating each at a fixed rate in
 * minutes until the bean is destroyed.
 */
package com.atlassian.devhelp.confluence.notifications.snapshot;

import com.atlassian.util.concurrent.ThreadFactories;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

@Component
public class SnapshotCapture {

    private final ScheduledThreadPoolExecutor poolExecutor = new ScheduledThreadPoolExecutor(2,
            ThreadFactories.named("DEVHELP")
                    .type(ThreadFactories.Type.DAEMON)
                    .build());

    public void capture(Runnable runnable) {
        // The first run comes after the delay and later runs every period, both defaulting to 45
        // minutes; the properties are read when capture is called.
        poolExecutor.scheduleAtFixedRate(runnable,
                Integer.getInteger("devhelp.notifications.snapshot.delay.in.minutes", 45),
                Integer.getInteger("devhelp.notifications.snapshot.period.in.minutes", 45),
                TimeUnit.MINUTES);
    }

    @PreDestroy
    public void teardown() {
        // Interrupts running snapshots and drops any still pending.
        poolExecutor.shutdownNow();
    }
}
