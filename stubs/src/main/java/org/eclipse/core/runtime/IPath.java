package org.eclipse.core.runtime;

import java.io.File;

/**
 * Stand-in for the host's path type: a file path.
 */
public interface IPath {

    File toFile();
}
