/*
 * Wraps a ZooKeeper Stat that may be null: every numeric getter answers -1 and exists answers
 * false when it is absent, so callers can check a missing node without catching an exception.
 */
package com.cydevia.cluster.store.internal;

import com.cydevia.cluster.store.ClusterStatProvider;

import org.apache.zookeeper.data.Stat;
import org.jetbrains.annotations.Nullable;

public class CuratorStatProvider implements ClusterStatProvider
{
  private final Stat stat;

  CuratorStatProvider( @Nullable final Stat stat )
  {
    this.stat = stat;
  }

  @Override
  public long getCreationTime()
  {
    // ZooKeeper times are milliseconds since the epoch; -1 marks a missing node.
    return stat != null ? stat.getCtime() : -1;
  }

  @Override
  public long getModificationTime()
  {
    return stat != null ? stat.getMtime() : -1;
  }

  @Override
  public int getVersion()
  {
    return stat != null ? stat.getVersion() : -1;
  }

  @Override
  public int getChildrenCount()
  {
    return stat != null ? stat.getNumChildren() : -1;
  }

  @Override
  public int getDataLength()
  {
    return stat != null ? stat.getDataLength() : -1;
  }

  @Override
  public boolean exists()
  {
    if ( stat != null )
    {
      return true;
    }
    else
    {
      return false;
    }
  }
}
