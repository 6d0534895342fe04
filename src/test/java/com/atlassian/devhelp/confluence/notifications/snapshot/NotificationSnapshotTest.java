/*
 * Starts the plug-in's Spring context through Host.startPlugin with a fake queue manager and
 * checks what it does, judged by its output on System.err and by live threads whose names start
 * with DEVHELP. Every test shares the captured log buffer, the sender pool and the plugin field.
 * tearDown closes the plugin field, so each test must assign it.
 */
package com.atlassian.devhelp.confluence.notifications.snapshot;

import static host.Host.startPlugin;
import static host.Host.task;
import static org.junit.Assert.assertTrue;

import com.atlassian.plugin.notifications.api.queue.NotificationQueueManager;
import com.atlassian.plugin.notifications.api.queue.TaskStatus.State;
import host.Host.QueueManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

public class NotificationSnapshotTest {
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream console = System.err;
    /**
     * Handed to Host.QueueManager, whose wrapped Queue record carries this pool for the plug-in to
     * report on.
     */
    private final ScheduledThreadPoolExecutor notificationSenders = new ScheduledThreadPoolExecutor(2);
    private ConfigurableApplicationContext plugin;

    @Before
    public void setUp() {
        // Redirects System.err into log so that tests can search whatever the plug-in writes
        // there.
        System.setErr(new PrintStream(log, true));
        System.setProperty("devhelp.notifications.snapshot.delay.in.minutes", "0");
    }

    @After
    public void tearDown() throws InterruptedException {
        // Throws a NullPointerException if a test never assigned plugin.
        plugin.close();
        // Waits so that threads left by this test cannot satisfy devhelpThreadRuns in the next
        // test.
        await(() -> !devhelpThreadRuns());
        System.setErr(console);
    }

    @Test
    public void logsSnapshotOfPoolAndQueue() throws Exception {
        for (int i = 0; i < 3; i++) {
            notificationSenders.submit(() -> { });
        }
        // Shutting down and awaiting termination settles the pool at 3 completed tasks, 3 tasks in
        // all and 0 active before the plug-in starts.
        notificationSenders.shutdown();
        notificationSenders.awaitTermination(5, TimeUnit.SECONDS);
        System.setProperty("devhelp.notifications.snapshot.sample.size", "2");

        plugin = startPlugin(new QueueManager(List.of(task(State.QUEUED, 10), task(State.AWAITING_RESEND, 4),
                task(State.QUEUED, 3), task(State.AWAITING_RESEND, 7), task(State.AWAITING_RESEND, 30)),
                notificationSenders));

        // await never fails on timeout, so the assertion below prints the whole log when the
        // marker line is missing.
        await(() -> log.toString().contains("@@@"));
        // Queued tasks at 10 and 3 minutes average 6.5. Only two of the three AWAITING_RESEND
        // tasks, 4 and 7, enter the 5.5 average, yet the count still reports all 3.
        assertTrue(log.toString(), log.toString().contains("@@@ activeCount : 0, completedTaskCount : 3, taskCount : 3,"
                + " awaitingResendCount : 3, queuedAverageTimeMin: 6.5,  awaitingResendAverageTimeMin: 5.5\n"));
    }

    @Test
    public void closingThePluginEndsItsThreads() throws InterruptedException {
        plugin = startPlugin(new QueueManager(List.of(), notificationSenders));
        assertTrue(devhelpThreadRuns());
        plugin.close();
        await(() -> !devhelpThreadRuns());
        // Needed because await returns silently on timeout.
        assertTrue(!devhelpThreadRuns());
    }

    @Test
    public void withoutTheSendersPoolLogsErrorAndSchedulesNothing() {
        // This lambda implements getQueuedTasks only and is no InfrastructureProxy, so it has no
        // wrapped object to search.
        NotificationQueueManager notAProxy = List::of;
        // This manager is a proxy, but its wrapped object is a String rather than a Queue.
        NotificationQueueManager proxyOfQueueWithoutPool = new QueueManager(List.of(), notificationSenders) {
            @Override
            public Object getWrappedObject() {
                return "no notificationSenders field";
            }
        };
        for (NotificationQueueManager manager : List.of(notAProxy, proxyOfQueueWithoutPool)) {
            // Clearing the log keeps an ERROR from the first manager from satisfying the check for
            // the second.
            log.reset();
            plugin = startPlugin(manager);
            assertTrue(log.toString().contains("ERROR"));
            assertTrue(!devhelpThreadRuns());
            plugin.close();
        }
    }

    private static boolean devhelpThreadRuns() {
        // Checks every live thread in the JVM, whoever started it.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("DEVHELP"));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms apart, about 5 seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }
}
