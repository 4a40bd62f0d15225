/*
 * Sends an HTML alert mail through the announcer service when a cluster node is deactivated. The
 * constructor reads the receivers, sender and subject prefix from the cluster configuration once,
 * and the announcer service is injected afterwards through its setter. alertNodeDeactivated builds
 * a localized summary and details text, and sendAlert wraps them in an HTML body and sends it over
 * the "smtp" channel. A send failure is logged rather than thrown.
 */
package com.cydevia.cluster.coordinator.internal;

import com.cydevia.cluster.coordinator.CydeviaAlerter;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.internal.ClusterConfigurationProvider;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.platform.i18n.Localization;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CydeviaAlerterImpl implements CydeviaAlerter {

    @NotNull
    private static Logger log = Logger.getLogger(CydeviaAlerterImpl.class);

    private IAnnouncerService announcerService;

    @NotNull
    private final List<String> receivers;

    @Nullable
    private final String sender;

    @Nullable
    private final String subjectPrefix;

    public CydeviaAlerterImpl(@NotNull ClusterConfigurationProvider configuration) {
        // The receivers come from one configured string; when it yields an empty list, every alert
        // is skipped (see disabled()).
        receivers = CollectionsUtil.fromString(configuration.getAlertsReceivers());
        sender = configuration.getAlertsSender();
        String subjectPrefixProperty = configuration.getAlertsSubjectPrefix();
        // The prefix gets a trailing space to separate it from the localized subject, so "[Prod]"
        // becomes "[Prod] Subject". A missing prefix becomes the empty string, so the
        // concatenation in sendAlert never inserts "null".
        subjectPrefix = (subjectPrefixProperty != null ? subjectPrefixProperty + " " : "");
    }

    public void setAnnouncerService(IAnnouncerService announcerService) {
        this.announcerService = announcerService;
    }

    /**
     * Alerting counts as switched off when no receivers are configured.
     */
    private boolean disabled() {
        return receivers.isEmpty();
    }

    @Override
    public void alertNodeDeactivated(@NotNull ClusterNode node) {
        // Returns before logging or building any text when alerting is off.
        if (disabled()) {
            return;
        }

        log.info("Sending node deactivated alert for node " + node.getFullId() + " to " + receivers);

        String summary = Localization.getString("alerts.nodeDeactivated.summary", new String[] {
                node.getClusterId(), node.getNodeId() });
        String details = Localization.getString("alerts.nodeDeactivated.details", new String[] {
                node.getClusterId(), node.getNodeId() });

        sendAlert(summary, details);
    }

    private void sendAlert(String summary, String details) {
        Announcement ann = new Announcement();
        ann.setSender(sender);
        // The announcement takes an array, so the receivers list is copied into one of matching
        // size.
        ann.setReceivers(receivers.toArray(new String[receivers.size()]));
        ann.setContentType("text/html");
        ann.setSubject(subjectPrefix + Localization.getString("alerts.subject"));
        // Only the summary and details are HTML-escaped, because they embed the cluster and node
        // ids. The localized headings, salutation and introduction are inserted as they are.
        String htmlContent = "<html><body>"
                + Localization.getString("alerts.salutation") + "<br/>"
                + Localization.getString("alerts.introduction") + "<br/><br/>"

                + "<b>" + Localization.getString("alerts.heading.summary") + "</b><br/><br/>"
                + EscapeChars.forHTMLTag(summary) + "<br/><br/>\r\n"

                + "<b>" + Localization.getString("alerts.heading.details") + "</b><br/><br/>"
                + EscapeChars.forHTMLTag(details)

                + "</body></html>";
        ann.setContent(htmlContent);

        // Catching every exception here means a failed mail never reaches the caller of
        // alertNodeDeactivated. It is only logged.
        try {
            announcerService.sendAnnouncement("smtp", ann);
        } catch (Exception e) {
            log.error("Unable to send cluster alert mail: " + e.getLocalizedMessage(), e);
        }
    }

}
