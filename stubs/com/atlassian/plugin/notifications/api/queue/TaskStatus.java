// Stand-in for a host type that no registry serves: called members only.
package com.atlassian.plugin.notifications.api.queue;

public interface TaskStatus {
    State getState();

    enum State { QUEUED, AWAITING_RESEND }
}
