/*
 * Controls a load balancer's workers: it lists them keyed by worker URL and disables or enables
 * one by URL, with each Worker exposing its URL and disabled flag.
 */
package com.cydevia.cluster.loadbalancer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface LoadBalancerClient
{
    @NotNull
    public Map<String, Worker> getWorkers() throws Exception;

    public boolean disableWorker(@NotNull String workerUrl) throws Exception;

    public boolean enableWorker(@NotNull String workerUrl) throws Exception;

    public interface Worker
    {
        @NotNull
        public String getWorkerUrl();

        public boolean isDisabled();
    }
}
