/*
 * Identity KeySerializer for String keys: both directions return the given string unchanged.
 */
package com.cydevia.cluster.internal;

import org.jetbrains.annotations.NotNull;

public class StringSerializer implements KeySerializer<String> {
	@NotNull
	@Override
	public String keyToString(@NotNull String key) {
		return key;
	}

	@NotNull
	@Override
	public String keyFromString(@NotNull String string) {
		return string;
	}
}
