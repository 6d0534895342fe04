// Stand-in for a host type that no registry serves: called members only.
package com.atlassian.plugin.notifications.api.queue;

import java.util.Date;

public interface NotificationEvent {
    Date getTime();
}
