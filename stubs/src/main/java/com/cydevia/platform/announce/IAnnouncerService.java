package com.cydevia.platform.announce;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host platform's announcer (mail) service interface.
 */
public interface IAnnouncerService {

    void sendAnnouncement(@NotNull String channel, @NotNull Announcement announcement);
}
