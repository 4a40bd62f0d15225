/*
 * Two-way conversion between keys of type K and their string form.
 */
package com.cydevia.cluster.internal;

import org.jetbrains.annotations.NotNull;

public interface KeySerializer<K> {
	@NotNull
	String keyToString(@NotNull K key);

	@NotNull
	K keyFromString(@NotNull String string);
}
