package org.osgi.framework;

/**
 * Stand-in for an OSGi bundle (no OSGi framework runs here): just its name.
 */
public interface Bundle {

    String getSymbolicName();
}
