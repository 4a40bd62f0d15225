/*
 * Hands out cluster locks backed by the shared Curator client, as either a read-write lock or a
 * reentrant exclusive lock for a location. Each call returns a new lock object. Locks made for the
 * same location coordinate through its path, not through object identity.
 */
package com.cydevia.cluster.locks.internal;

import com.cydevia.cluster.internal.CuratorClient;
import com.cydevia.cluster.locks.ClusterLocksBuilder;
import com.cydevia.subterra.base.location.ILocation;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.jetbrains.annotations.NotNull;

/**
 * Lock builder implementation based on Curator client.
 */
public class CuratorLocksBuilder implements ClusterLocksBuilder {

	
	
	@NotNull
	private final CuratorClient client;

	
	public CuratorLocksBuilder(@NotNull CuratorClient client) {
		this.client = client;
	}
	
	
	/* (non-Javadoc)
	 * @see com.cydevia.cluster.locks.ClusterLocksBuilder#newReadWriteLock(com.cydevia.subterra.base.location.ILocation)
	 */
	@Override
	@NotNull
	public ReadWriteLock newReadWriteLock(@NotNull ILocation path) {
		return new CuratorReadWriteLock(client, path);
	}

	
	/* (non-Javadoc)
	 * @see com.cydevia.cluster.locks.ClusterLocksBuilder#newExclusiveLock(com.cydevia.subterra.base.location.ILocation)
	 */
	@Override
	@NotNull
	public Lock newExclusiveLock(@NotNull ILocation path) {
		return new CuratorReentrantLock(client, path);
	}

}
