/*
 * Immutable record of one store change, holding its type, the node's location and the data read
 * for it, which may be null.
 */
package com.cydevia.cluster.store.internal;

import com.cydevia.cluster.store.ClusterStoreEvent;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CuratorStoreEvent<T> implements ClusterStoreEvent<T>
{
  @NotNull private final Type type;
  @NotNull private final ILocation path;
  @Nullable private final T data;

  CuratorStoreEvent( @NotNull final Type type, @NotNull final ILocation path, @Nullable final T data )
  {
    this.type = type;
    this.path = path;
    this.data = data;
  }

  @NotNull
  @Override
  public Type getType()
  {
    return type;
  }

  @Nullable
  @Override
  public T getData()
  {
    return data;
  }

  @NotNull
  @Override
  public String getNodeName()
  {
    // The node name is the last component of the location, not the full path.
    return path.getLastComponent();
  }

  @NotNull
  @Override
  public ILocation getPath()
  {
    return path;
  }

  @Override
  public String toString()
  {
    // Prints only the path and type, leaving the data out of logs.
    return new StringBuilder( "CuratorStoreEvent" ).append( "[" ).append( "path=" ).append( path ).append( ",type=" )
      .append( type ).append( "]" ).toString();
  }
}
