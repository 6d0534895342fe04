/*
 * Logs a periodic snapshot of the notification queue and its sender thread pool. The constructor
 * unwraps the imported queue manager from its Spring InfrastructureProxy and reads the target's
 * private notificationSenders field by reflection to reach the pool. After construction,
 * registerComponents hands a logging task to SnapshotCapture, which repeats it on its own
 * schedule. Each run counts tasks awaiting resend, averages the ages of sampled resend and queued
 * tasks, and logs these next to the pool's counters.
 */
package com.atlassian.devhelp.confluence.notifications.snapshot;

import com.atlassian.plugin.notifications.api.queue.NotificationQueueManager;
import com.atlassian.plugin.notifications.api.queue.NotificationTask;
import com.atlassian.plugin.notifications.api.queue.TaskStatus;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.InfrastructureProxy;
import org.springframework.stereotype.Component;

@Component
public class NotificationComponents{
    private final static Logger LOG = LoggerFactory.getLogger(NotificationComponents.class);
    private final SnapshotCapture snapshotCapture;
    /**
     * Empty when either the proxy unwrap or the field lookup fails, in which case
     * registerComponents schedules nothing.
     */
    private final Optional<ScheduledThreadPoolExecutor> notificationSenders;
    private final NotificationQueueManager queueManager;

    public NotificationComponents(@ComponentImport NotificationQueueManager queueManager,
                                  SnapshotCapture snapshotCapture) {
        this.queueManager = queueManager;
        this.snapshotCapture = snapshotCapture;
        // Resolved once, at construction; a failure at either step yields an empty Optional
        // instead of throwing.
        notificationSenders = getTargetFromProxy(queueManager)
                .flatMap(NotificationComponents::resolveNotificationSenders);
    }

    @PostConstruct
    public void registerComponents() {   
        notificationSenders.ifPresent(executor -> {
            snapshotCapture.capture(() -> {
                // Read on every run, so changing the system property alters the sample from the
                // next snapshot on; the default is 25.
                final int sampleSize = Integer.getInteger("devhelp.notifications.snapshot.sample.size", 25);
                List<NotificationTask> queuedTasks = queueManager.getQueuedTasks();

                long awaitingResendCount = queuedTasks.stream().filter(task -> task.getStatus().getState() == TaskStatus.State.AWAITING_RESEND).count();

                // Each task's age runs from its event time to now, truncated to whole minutes, so
                // an event 90 seconds old counts as 1. Only the first sampleSize matching tasks in
                // list order are averaged, and an empty sample gives 0.
                double awaitingResendAverageTime = queuedTasks.stream()
                        .filter(task -> task.getStatus().getState() == TaskStatus.State.AWAITING_RESEND)
                        .limit(sampleSize)
                        .mapToInt(task -> {
                            Instant startTime = Instant.ofEpochMilli(task.getEvent().getTime().getTime());
                            Instant now = Instant.now();
                            return (int) Duration.between(startTime, now).toMinutes();
                        }).average().orElse(0);

                double queuedAverageTime = queuedTasks.stream()
                        .filter(task -> task.getStatus().getState() == TaskStatus.State.QUEUED)
                        .limit(30)
                        .mapToInt(task -> {
                            Instant startTime = Instant.ofEpochMilli(task.getEvent().getTime().getTime());
                            Instant now = Instant.now();
                            return (int) Duration.between(startTime, now).toMinutes();
                        }).average().orElse(0);

                LOG.info("@@@ activeCount : {}, completedTaskCount : {}, taskCount : {}, awaitingResendCount : {}, queuedAverageTimeMin: {},  awaitingResendAverageTimeMin: {}",
                        executor.getActiveCount(), executor.getCompletedTaskCount(), executor.getTaskCount(), awaitingResendCount, queuedAverageTime, awaitingResendAverageTime);
            });
        });
    }

    private static Optional<Object> getTargetFromProxy(Object proxy) {
        // Without the proxy wrapper there is no target to inspect, so the snapshot is skipped.
        if (!(proxy instanceof InfrastructureProxy)) {
            LOG.error("not an InfrastructureProxy {} , {}", proxy, proxy.getClass().getInterfaces());
            return Optional.empty();
        }
        return Optional.of(((InfrastructureProxy) proxy).getWrappedObject());
    }

    private static Optional<ScheduledThreadPoolExecutor> resolveNotificationSenders(Object target) {
        try{
            // getDeclaredField sees only fields declared on the target's own class, not inherited
            // ones.
            Field notificationSendersField = target.getClass().getDeclaredField("notificationSenders");
            notificationSendersField.setAccessible(true);
            final Object notificationSenders = notificationSendersField.get(target);
            notificationSendersField.setAccessible(false);
            // A null or differently typed field value also falls through to empty.
            if (notificationSenders instanceof ScheduledThreadPoolExecutor) {
                return Optional.of((ScheduledThreadPoolExecutor) notificationSenders);
            }
        } catch (NoSuchFieldException | IllegalAccessException exception ){
            LOG.error(exception.getMessage(), exception);
        }
        return Optional.empty();
    }

}
