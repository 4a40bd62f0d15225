/*
 * Runs an embedded ZooKeeper server on a daemon thread. The setters fill a Properties object with
 * the tick time, client port and data directory. start() writes those properties to a zoo.cfg file
 * in the bundle's state location and passes that path to QuorumPeerMain, then blocks until the
 * startup notifier reports the server is up, collecting stderr output in the meantime. join()
 * waits for the server thread to end. Call the setters before start(), because the file is written
 * only when the thread runs.
 */
package com.cydevia.cluster.coordinator;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.logging.ConsoleRedirector;
import com.cydevia.zookeeper.server.ZooKeeperStartupNotifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.zookeeper.server.quorum.QuorumPeerMain;
import org.eclipse.core.runtime.Platform;
import org.jetbrains.annotations.NotNull;

/**
 * Launcher of Zookeeper server.
 */
public class ZookeeperLauncher {

    @NotNull
    private final static Logger log = Logger.getLogger(ZookeeperLauncher.class);

    @NotNull
    private final static String BUNDLE_ID = "com.cydevia.cluster";

    @NotNull
    private final static String CFG_TICK_TIME = "tickTime";

    @NotNull
    private final static String CFG_CLIENT_PORT = "clientPort";

    @NotNull
    private final static String CFG_DATA_DIR = "dataDir";

    /**
     * Only keys set by the setters are written to zoo.cfg; a key never set is simply absent from
     * the file.
     */
    @NotNull
    private final Properties configuration = new Properties();

    /**
     * Assigned in start(), so join() needs start() to have been called first.
     */
    private Thread zookeeperThread;

    public void setTickTime(long tickTime) {
        configuration.setProperty(CFG_TICK_TIME, String.valueOf(tickTime));
    }

    public void setClientPort(int clientPort) {
        configuration.setProperty(CFG_CLIENT_PORT, String.valueOf(clientPort));
    }

    public void setDataDir(@NotNull File dataDir) {
        configuration.setProperty(CFG_DATA_DIR, dataDir.getAbsolutePath());
    }

    @NotNull
    private File createConfigurationFile() throws Exception {
        // The file is rewritten on every start, in the state directory of this bundle.
        File stateDir = Platform.getStateLocation(Platform.getBundle(BUNDLE_ID)).toFile();

        File cfgFile = new File(stateDir, "zoo.cfg");

        Writer writer = new OutputStreamWriter(new FileOutputStream(cfgFile), "UTF-8");
        try {
            configuration.store(writer, null);
        } finally {
            StreamUtils.safeClose(writer);
        }
        return cfgFile;

    }

    public void start() {

        zookeeperThread = new Thread("Zookeeper") {
            @Override
            public void run() {
                try {
                    ZooKeeperStartupNotifier.prepare();

                    // QuorumPeerMain.main runs the server on this thread for as long as it serves,
                    // which is why it gets a thread of its own.
                    QuorumPeerMain.main(new String[] { createConfigurationFile().getAbsolutePath() });
                } catch (Exception e) {
                    log.error("Zookeeper failed", e);
                }
            }

        };
        // Daemon, so the running server does not keep the JVM alive by itself.
        zookeeperThread.setDaemon(true);

        // Text written to stderr while the thread starts and the server comes up is returned here
        // and logged at info level when non-empty.
        String s = ConsoleRedirector.redirectErr(new Runnable() {
            @Override
            public void run() {
                zookeeperThread.start();

                // Wait for the server to start up
                ZooKeeperStartupNotifier.waitUntilStarted();
            }
        });

        if (!s.isEmpty()) {
            log.info("Message from ZooKeeper startup: " + s);
        }
    }

    /**
     * Blocks the caller until the server thread ends; an interrupt is rethrown as an unchecked
     * exception.
     */
    public void join() {
        try {
            zookeeperThread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

}
