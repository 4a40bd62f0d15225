/*
 * Converts add-on license keys to and from their string id, so they can be kept where keys must be
 * stored as text.
 */
package com.cydevia.cluster.internal;

import com.cydevia.platform.internal.AddonLicense;

import org.jetbrains.annotations.NotNull;

public class AddonSerializer  implements KeySerializer<AddonLicense> {

    @Override
    @NotNull
    public String keyToString(@NotNull AddonLicense key) {
        return key.getId();
    }

    @Override
    @NotNull
    public AddonLicense keyFromString(@NotNull String id) {
        return AddonLicense.fromAddonId(id);
    }
}
