/*
 * Base class for callbacks run by `CuratorClient.execute`, which injects the started framework
 * just before `runWEx`; `getCurator` is null until the callback first goes through `execute`.
 */
package com.cydevia.cluster.internal;

import com.cydevia.core.util.RunnableWEx;

import org.apache.curator.framework.CuratorFramework;
import org.jetbrains.annotations.NotNull;

public abstract class CuratorRunnableWEx<T> extends RunnableWEx<T> {
    private CuratorFramework curator;

    final void setCurator(@NotNull CuratorFramework curator) {
        this.curator = curator;
    }

    @NotNull
    protected final CuratorFramework getCurator() {
        return curator;
    }
}
