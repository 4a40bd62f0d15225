package com.cydevia.subterra.base.location;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the platform's location: an immutable slash path, equal by path.
 */
public final class Location implements ILocation {

    @NotNull
    private final String path;

    private Location(@NotNull String path) {
        this.path = path;
    }

    @NotNull
    public static ILocation getLocation(@NotNull String path) {
        return new Location(path);
    }

    @NotNull
    @Override
    public ILocation append(@NotNull String name) {
        return new Location(path.endsWith("/") ? path + name : path + "/" + name);
    }

    @NotNull
    @Override
    public String getLocationPath() {
        return path;
    }

    @NotNull
    @Override
    public String getLastComponent() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Location && path.equals(((Location) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
