package host;

import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.announce.IAnnouncerService;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host platform's mail announcer: mail is not rebuilt, it logs who gets what.
 */
public class LoggingAnnouncerService implements IAnnouncerService {

    @NotNull
    private static final Logger log = Logger.getLogger(LoggingAnnouncerService.class);

    @Override
    public void sendAnnouncement(@NotNull String channel, @NotNull Announcement announcement) {
        log.info(String.format("Announcement over %s from %s to %s: %s%n%s", channel, announcement.getSender(),
                Arrays.toString(announcement.getReceivers()), announcement.getSubject(), announcement.getContent()));
    }
}
