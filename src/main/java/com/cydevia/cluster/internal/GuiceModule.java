/*
 * Binds ClusterService in Guice to a HiveMindProvider made for that interface, so injections of
 * ClusterService are served by that provider.
 */
package com.cydevia.cluster.internal;

import com.google.inject.AbstractModule;
import com.cydevia.cluster.ClusterService;
import com.cydevia.platform.guice.internal.hivemind.HiveMindProvider;

public class GuiceModule extends AbstractModule {

	@Override
	protected void configure() {
			bind(ClusterService.class).toProvider(new HiveMindProvider(ClusterService.class));
	}
}
