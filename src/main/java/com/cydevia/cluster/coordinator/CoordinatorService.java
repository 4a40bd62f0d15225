/*
 * Gives coordinator code access to its cluster information service.
 */
package com.cydevia.cluster.coordinator;

import org.jetbrains.annotations.NotNull;

public interface CoordinatorService {

    @NotNull
    CoordinatorInfoService info();

}
