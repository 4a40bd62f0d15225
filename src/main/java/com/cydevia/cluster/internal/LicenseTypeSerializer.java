/*
 * Writes a license type as its id and resolves an id by trying user licenses first, then add-on
 * licenses, so a user license wins when both share an id.
 */
package com.cydevia.cluster.internal;

import com.cydevia.platform.internal.AddonLicense;
import com.cydevia.platform.internal.LicenseType;
import com.cydevia.platform.internal.UserLicenseEnum;

import org.jetbrains.annotations.NotNull;

public class LicenseTypeSerializer implements KeySerializer<LicenseType> {
	@NotNull
	@Override
	public String keyToString(@NotNull LicenseType key) {
		return key.getId();
	}

	@NotNull
	@Override
	public LicenseType keyFromString(@NotNull String id) {
		LicenseType license = UserLicenseEnum.fromLicenseId(id);
		if (license == null) {
			license = AddonLicense.fromAddonId(id);
		}
		return license;
	}
}
