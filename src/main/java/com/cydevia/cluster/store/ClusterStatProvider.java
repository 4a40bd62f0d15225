package com.cydevia.cluster.store;

/**
 * Provider for stat infos on the store. May return error values if no data
 * could be fetched or the store does not exist.
 * 
 *
 */
public interface ClusterStatProvider {

    /**
     * @return the time the node was created. In milliseconds or
     *         <code>-1</code> on error.
     */
    long getCreationTime();

    /**
     * @return the time when data was last modified. In milliseconds or
     *         <code>-1</code> on error.
     */
    long getModificationTime();

    /**
     * @return version of this node data. Value may be <code>-1</code> on error.
     */
    int getVersion();

    /**
     * @return the byte length of the data on this node. Value may be
     *         <code>-1</code> on error.
     */
    int getDataLength();

    /**
     * @return the children count of the node. Value may be <code>-1</code> on error.
     */
    int getChildrenCount();

    /**
     * @return <code>true</code> if the node at the store location actually
     *         exists. Implementor must ensure that no error is thrown on this
     *         call and simply return <code>false</code> if the stat cannot be
     *         fetched.
     */
    boolean exists();

}
