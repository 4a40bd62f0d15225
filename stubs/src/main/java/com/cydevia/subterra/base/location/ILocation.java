package com.cydevia.subterra.base.location;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's location: a slash-separated path.
 */
public interface ILocation {

    @NotNull
    ILocation append(@NotNull String name);

    @NotNull
    String getLocationPath();

    @NotNull
    String getLastComponent();
}
