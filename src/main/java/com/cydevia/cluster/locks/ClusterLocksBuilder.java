package com.cydevia.cluster.locks;

import com.cydevia.subterra.base.location.ILocation;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.jetbrains.annotations.NotNull;

/**
 * Creates cluster locks.
 */
public interface ClusterLocksBuilder {

	/**
	 * This method creates a new lock for a resource at the
	 * specified path. If there is already another instance of the lock
	 * created with the same path then the created locks behave as if they
	 * guarded by the same lock object. Path is used as a locks identifier
	 * for all lock instances at all cluster nodes. 
	 * 
	 * @param path the lock path
	 * @return lock object which lock and unlock methods are based on the above algorithm
	 */
	@NotNull
	public ReadWriteLock newReadWriteLock(@NotNull ILocation path);
	
	/**
	 * This method creates a new exclusive reentrant lock for a resource at 
	 * the specified path. If there is already another instance of the lock
	 * created with the same path then the created locks behave as if they
	 * guarded by the same lock object. Path is used as a locks identifier
	 * for all lock instances at all cluster nodes. 
	 * 
	 * @param path the lock path
	 * @return lock object which lock and unlock methods are based on the above algorithm
	 */
	@NotNull
	public Lock newExclusiveLock(@NotNull ILocation path);	
	
}
