package host;

import com.cydevia.cluster.coordinator.CoordinatorService;
import com.cydevia.cluster.coordinator.ZookeeperLauncher;
import com.cydevia.cluster.coordinator.internal.CoordinatorServiceImpl;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;

/**
 * Stand-in for the host platform's start of the coordinator: embedded ZooKeeper, then the
 * coordinator services. Settings (system properties): com.cydevia.zookeeper.clientPort (2181),
 * com.cydevia.zookeeper.tickTime (2000), com.cydevia.zookeeper.dataDir (state folder/zookeeper).
 */
public final class CoordinatorHost {

    private CoordinatorHost() {
    }

    public static void main(String[] args) {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.INFO);
        }
        if (System.getProperty("zookeeper.admin.enableServer") == null) {
            System.setProperty("zookeeper.admin.enableServer", "false");
        }
        int port = ObjectHelper.getInt(System.getProperty("com.cydevia.zookeeper.clientPort"), 2181);
        File stateDir = Platform.getStateLocation(Platform.getBundle("com.cydevia.cluster")).toFile();

        ZookeeperLauncher zookeeper = new ZookeeperLauncher();
        zookeeper.setTickTime(ObjectHelper.getInt(System.getProperty("com.cydevia.zookeeper.tickTime"), 2000));
        zookeeper.setClientPort(port);
        zookeeper.setDataDir(new File(System.getProperty("com.cydevia.zookeeper.dataDir",
                new File(stateDir, "zookeeper").getPath())));
        zookeeper.start();

        PlatformContext.getPlatform().registerService(ISecurityService.class, new HostSecurityService());
        CoordinatorServiceImpl coordinator = new CoordinatorServiceImpl();
        coordinator.setAnnouncerService(new LoggingAnnouncerService());
        coordinator.init("localhost:" + port);
        PlatformContext.getPlatform().registerService(CoordinatorService.class, coordinator);
        Logger.getLogger(CoordinatorHost.class).info("Coordinator started on port " + port);

        zookeeper.join();
    }
}
