package com.cydevia.cluster.utils;

import com.cydevia.core.util.ObjectMarshaller;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Same as ObjectMarshaller, but strings are serialized and deserialized as plain UTF-8 text.
 */
public final class ReadableObjectMarshaller
{
  @NotNull private static final Charset UTF8_CHARSET = Charset.forName( "UTF-8" );

  private ReadableObjectMarshaller()
  {
  }

  @NotNull
  public static byte[] serialize( @Nullable Serializable obj ) throws IOException
  {
    // Only Strings get the plain-text path; null and every other type go through ObjectMarshaller.
    return obj instanceof String ? serializeString( (String)obj ) : ObjectMarshaller.serialize( obj );
  }

  @NotNull
  private static byte[] serializeString( @Nullable String text )
  {
    // A null string becomes zero bytes, which deserialize may read back as an empty string, so
    // null is not preserved.
    return text != null ? text.getBytes( UTF8_CHARSET ) : new byte[0];
  }

  @NotNull
  public static Object deserialize( @NotNull byte[] bytes )
  {
    //First try ObjectMarshaller; if that fails, the bytes are read as a UTF-8 string.
    try
    {
      // Any failure falls back to text, so corrupt serialized data comes back as a String instead
      // of an error.
      return ObjectMarshaller.deserialize( bytes );
    }
    catch ( Exception e )
    {
      return deserializeString( bytes );
    }
  }

  @NotNull
  private static String deserializeString( @NotNull byte[] bytes )
  {
    return new String( bytes, UTF8_CHARSET );
  }
}
