package com.cydevia.cluster.store;

import com.cydevia.cluster.store.internal.CleaningMapStoreImpl;
import com.cydevia.subterra.base.location.ILocation;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Central manager that is used to encapsulate lookup of the distribution points
 * for data. This works in a distributed cluster by checking if a revision was
 * already processed by another node or local instance.
 * 
 *
 */
public class EventStoreManager {

    /**
     * Each constant holds its own set of stores, filled once by init; the getters return null
     * until the manager constructor has run.
     */
    public static enum Usage {

        EVENT, NOTIFICATION;

        private CleaningMapStore buildStore;
        private CleaningMapStore eventStore;

        /**
         * Only EVENT gets a revision store; for NOTIFICATION this stays null.
         */
        @Nullable
        private CleaningMapStore revisionStore;
        private ClusterMapStore externalMapStore;

        private void init(@NotNull EventStoreManager manager, @NotNull ILocation rootPath) {
            // EVENT and NOTIFICATION use separate subtrees, so their stores never share entries.
            EventLocationsBuilder root = new EventLocationsBuilder(rootPath, this);
            ILocation buildStorePath = root.builds();
            ILocation buildStoreLastPath = root.buildsLast();
            buildStore = manager.createCleaningStore(buildStorePath, buildStoreLastPath);

            ILocation eventStorePath = root.svnRevisions();
            ILocation eventStoreLastPath = root.svnRevisionsLast();
            eventStore = manager.createCleaningStore(eventStorePath, eventStoreLastPath);

            if (this == Usage.EVENT) {
                ILocation revisionStorePath = root.iRevisions();
                ILocation revisionStoreLastPath = root.iRevisionsLast();
                revisionStore = manager.createCleaningStore(revisionStorePath, revisionStoreLastPath);
            }

            ILocation externalStorePath = root.external();
            externalMapStore = manager.factory.createMapStore(externalStorePath);
            // Entries in the external store are cleaned every 5 hours once older than 9 hours.
            externalMapStore.setAutoCleanupEntries(5, 9, TimeUnit.HOURS);
        }

        @NotNull
        private CleaningMapStore getBuildStore() {
            return buildStore;
        }

        @NotNull
        private CleaningMapStore getEventStore() {
            return eventStore;
        }

        @Nullable
        private CleaningMapStore getRevisionStore() {
            return revisionStore;
        }

        @NotNull
        private ClusterMapStore getExternalStore() {
            return externalMapStore;
        }
    }

    @NotNull
    private static final Logger clusterLog = Logger.getLogger(EventStoreManager.class.getName());
    @NotNull
    private ClusterStoreFactory factory;
    @NotNull
    private ILocation rootPath;
    /**
     * Enum constants hold the stores, so there can be only one manager per JVM; a second one would
     * overwrite them.
     */
    private static EventStoreManager instance;

    private EventStoreManager(@NotNull ClusterStoreFactory clusterStoreFactory, @NotNull ILocation rootPath) {
        this.factory = clusterStoreFactory;
        this.rootPath = rootPath;

        // Both usages are initialized eagerly, so every store exists before isLocallyProcessed can
        // be called.
        Usage.EVENT.init(this, rootPath);
        Usage.NOTIFICATION.init(this, rootPath);
    }

    /**
     * @return an instance of this manager bound to the clusterStoreFactory and initialized with rootPath.
     * @throws IllegalStateException
     *             if the manager was already initialized with a different rootPath.
     */
    public static EventStoreManager getInstance(@NotNull ClusterStoreFactory clusterStoreFactory, @NotNull ILocation rootPath) {
        // Unsynchronized lazy creation: concurrent first calls can each build a manager. A later
        // call with a different factory but the same root path gets the first factory's manager.
        if (instance == null) {
            instance = new EventStoreManager(clusterStoreFactory, rootPath);
        }
        // The check also runs right after creation, where it always passes.
        if (!instance.rootPath.equals(rootPath)) {
            throw new IllegalStateException("EventStoreManager was already initialized with a different root path.");
        }
        return instance;
    }

    /**
     * Adds a revision to the correct store and returns if it was new.
     * <p>
     * If the revision is null true will be returned.
     * <p>
     * If the revision contains "r" and the {@link Usage} is {@link Usage#NOTIFICATION}, false will be
     * returned. Otherwise the number after the first character is added to the revision store, or true
     * is returned if no revision store exists.
     * <p>
     * If the revision contains "b-" the number after the first two characters will be added to the build store.
     * <p>
     * If the revision is a number, it will be added to the event store together with the code.
     * Any other revision is logged as an error and false is returned.
     */
    public boolean isLocallyProcessed(@Nullable String revision, @NotNull final Usage usage, @Nullable String code) {
        if (revision == null) {
            clusterLog.debug("Received revision is null.");
            return true;
        }

        // Checked before "b-", so any revision containing "r" goes this way; "r42" yields key 42
        // in the revision store.
        if (revision.contains("r")) {
            if (usage == Usage.NOTIFICATION) {
                // notifications are never processed by revision
                return false;
            }
            // A value after the first character that is not a number throws NumberFormatException
            // out of this method.
            Long revisionLong = Long.parseLong(revision.substring(1));

            final CleaningMapStore revisionStore = usage.getRevisionStore();
            // Reached only for NOTIFICATION usage, which is already handled above, so in practice
            // this is never null here.
            if (revisionStore == null) {
                return true;
            }
            return revisionStore.tryPut(revisionLong, null);
        } else if (revision.contains("b-")) {
            // "b-7" yields key 7. The prefix position is not checked, so "b-" elsewhere in the
            // string makes parsing fail and throw.
            Long revisionLong = Long.parseLong(revision.substring(2));
            return usage.getBuildStore().tryPut(revisionLong, null);
        } else {
            try {
                // Plain numbers go to the event store with the code as data; only here is a parse
                // failure caught and logged.
                Long revisionLong = Long.parseLong(revision);
                return usage.getEventStore().tryPut(revisionLong, code);
            } catch (NumberFormatException e) {
                clusterLog.error("Tried to process a revision of an unknown type.");
                return false;
            }
        }
    }

    /**
     * @return an external store that can be used to temporarily store additional values by handlers for a specific {@link Usage}.
     */
    @NotNull
    public ClusterMapStore<String> getExternalStore(@NotNull Usage usage) {
        return usage.getExternalStore();
    }

    @NotNull
    private CleaningMapStore createCleaningStore(@NotNull ILocation mapPath, @NotNull ILocation lastEntryPath) {
        return new CleaningMapStoreImpl<>(factory, mapPath, lastEntryPath);
    }

    /**
     * Builds the paths below "events" or "notifications" under the root for one usage.
     */
    private static class EventLocationsBuilder {

        private ILocation eventsPath;

        public EventLocationsBuilder(@NotNull ILocation rootPath, @NotNull Usage type) {
            switch (type) {
            case EVENT:
                eventsPath = rootPath.append("events");
                break;
            case NOTIFICATION:
                eventsPath = rootPath.append("notifications");
                break;
            default:
                break;
            }
        }

        @NotNull
        public ILocation builds() {
            return eventsPath.append("builds");
        }

        @NotNull
        public ILocation buildsLast() {
            return eventsPath.append("buildsLast");
        }

        @NotNull
        public ILocation svnRevisions() {
            return eventsPath.append("svnRevisions");
        }

        @NotNull
        public ILocation svnRevisionsLast() {
            return eventsPath.append("svnRevisionsLast");
        }

        @NotNull
        public ILocation iRevisions() {
            return eventsPath.append("iRevisions");
        }

        @NotNull
        public ILocation iRevisionsLast() {
            return eventsPath.append("iRevisionsLast");
        }

        @NotNull
        public ILocation external() {
            return eventsPath.append("external");
        }
    }
}
