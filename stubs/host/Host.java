// A plain stand-in for the host, which is not rebuilt: it hands its queue manager to the plug-in's
// own Spring context and closes that on Enter, as the host does when it disables the plug-in.
package host;

import com.atlassian.plugin.notifications.api.queue.NotificationEvent;
import com.atlassian.plugin.notifications.api.queue.NotificationQueueManager;
import com.atlassian.plugin.notifications.api.queue.NotificationTask;
import com.atlassian.plugin.notifications.api.queue.TaskStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.InfrastructureProxy;

public class Host {

    public static class QueueManager implements NotificationQueueManager, InfrastructureProxy {
        private final Queue queue;

        public QueueManager(List<NotificationTask> tasks, ScheduledThreadPoolExecutor notificationSenders) {
            queue = new Queue(tasks, notificationSenders);
        }

        public Object getWrappedObject() {
            return queue;
        }

        public List<NotificationTask> getQueuedTasks() {
            return queue.tasks();
        }
    }

    record Queue(List<NotificationTask> tasks, ScheduledThreadPoolExecutor notificationSenders) {
    }

    record Task(TaskStatus getStatus, NotificationEvent getEvent) implements NotificationTask {
    }

    public static NotificationTask task(TaskStatus.State state, long minutesAgo) {
        Date time = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutesAgo));
        return new Task(() -> state, () -> time);
    }

    public static ConfigurableApplicationContext startPlugin(NotificationQueueManager queueManager) {
        GenericApplicationContext host = new GenericApplicationContext();
        host.getBeanFactory().registerSingleton("notificationQueueManager", queueManager);
        host.refresh();
        return new ClassPathXmlApplicationContext(new String[] {"META-INF/spring/plugin-context.xml"}, host);
    }

    /** Each argument is a queued task: its state and the minutes since its event, as QUEUED:10. */
    public static void main(String[] args) {
        List<NotificationTask> tasks = new ArrayList<>();
        for (String arg : args) {
            String[] stateAndMinutes = arg.split(":");
            tasks.add(task(TaskStatus.State.valueOf(stateAndMinutes[0]), Long.parseLong(stateAndMinutes[1])));
        }
        ConfigurableApplicationContext plugin = startPlugin(new QueueManager(tasks, new ScheduledThreadPoolExecutor(1)));
        System.out.println("Plug-in started; Enter stops it.");
        new Scanner(System.in).hasNextLine();
        plugin.close();
    }
}
