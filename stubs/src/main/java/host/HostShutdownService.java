package host;

import com.cydevia.platform.shutdown.IShutdownService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host platform's shutdown service: runs the registered hooks once and ends the
 * process. A stop by signal (SIGTERM) is a planned shutdown; a call to shutdown(reason) is not.
 */
public class HostShutdownService implements IShutdownService {

    @NotNull
    private static final Logger log = Logger.getLogger(HostShutdownService.class);

    @NotNull
    private final List<Runnable> hooks = new CopyOnWriteArrayList<>();

    @NotNull
    private final AtomicBoolean hooksRun = new AtomicBoolean();

    private volatile boolean planned;

    public HostShutdownService() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!hooksRun.get()) {
                planned = true;
                runHooks();
            }
        }, "Host shutdown"));
    }

    @Override
    public void registerShutdownHook(@NotNull Runnable hook) {
        hooks.add(hook);
    }

    @Override
    public void unregisterShutdownHook(@NotNull Runnable hook) {
        hooks.remove(hook);
    }

    @Override
    public void shutdown(@NotNull String reason) {
        log.fatal("Shutting down: " + reason);
        // on a thread of its own, as the caller may be a thread that a hook waits for
        new Thread(() -> {
            runHooks();
            System.exit(1);
        }, "Host shutdown").start();
    }

    @Override
    public boolean isPlannedShutdown() {
        return planned;
    }

    private void runHooks() {
        if (hooksRun.compareAndSet(false, true)) {
            for (Runnable hook : hooks) {
                try {
                    hook.run();
                } catch (RuntimeException e) {
                    log.error("Shutdown hook failed", e);
                }
            }
        }
    }
}
