/*
 * Adapts a Curator InterProcessReadWriteLock to the JDK ReadWriteLock interface. The constructor
 * builds the recipe on the location path inside client.execute, then wraps its read and write
 * halves as CuratorReentrantLock instances. Both views therefore share one lock path, and readLock
 * and writeLock return the same objects on every call.
 */
package com.cydevia.cluster.locks.internal;

import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.cluster.internal.CuratorRunnableWEx;
import com.cydevia.subterra.base.location.ILocation;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.jetbrains.annotations.NotNull;

/**
 * Implementation of <code>ReadWriteLock</code> based on Curator client.
 */
public class CuratorReadWriteLock implements ReadWriteLock {
	
	private Lock readLock;
	private Lock writeLock;

	
	CuratorReadWriteLock(@NotNull final CuratorClient client, 
			             @NotNull final ILocation path) {
		client.execute(new CuratorRunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				// getCurator is inherited from CuratorRunnableWEx, which is why the recipe and
				// both wrappers are created inside the callback.
				InterProcessReadWriteLock readWriteLock = new InterProcessReadWriteLock(getCurator(), path.getLocationPath());
				readLock = new CuratorReentrantLock(client, readWriteLock.readLock());
				writeLock = new CuratorReentrantLock(client, readWriteLock.writeLock());
				return null;
			}
		});
	}
	
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.locks.ReadWriteLock#readLock()
	 */
	@Override
	public Lock readLock() {
		return readLock;
	}

	
	/* (non-Javadoc)
	 * @see java.util.concurrent.locks.ReadWriteLock#writeLock()
	 */
	@Override
	public Lock writeLock() {
		return writeLock;
	}

}
