/*
 * Chooses the node for a job by scoring every active cluster node on its job priority and load
 * properties and taking the lowest score. A node whose priority is missing or -1 takes no part.
 * When no node qualifies, the local node is returned.
 */
package com.cydevia.cluster.jobs.internal;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.NodeProperty;
import com.cydevia.cluster.jobs.ClusterJobBalancer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class LoadJobBalancer implements ClusterJobBalancer
{

	@NotNull
	private final ClusterService service;

	public LoadJobBalancer(@NotNull ClusterService service)
	{
		this.service = service;
	}

	@Override
	public @NotNull ClusterNode getIdealNode()
	{
		List<ClusterNode> activeNodes = service.info().getActiveNodes();
		ClusterNode idealNode = null;
		// idealNum has no meaning until the first qualifying node sets it. The first flag stops
		// the start value of 0 from beating every real score.
		double idealNum = 0;
		boolean first = true;

		for (ClusterNode node : activeNodes)
		{
			Integer jobPriority = service.info().getNodeProperty(node, NodeProperty.JOB_PRIORITY);
			Double load = service.info().getNodeProperty(node, NodeProperty.LOAD);

			// Nodes without a job priority or with priority -1 are skipped
			if (jobPriority != null && jobPriority != -1)
			{
				if (load == null)
				{
					// A node that reports no load is scored as idle.
					load = 0.0;
				}
				if (first)
				{
					// The score is priority/100 times (load + 0.1); the 0.1 keeps priority
					// significant at zero load. Example: priority 50 with load 1.0 gives 0.5 × 1.1
					// = 0.55, and priority 100 with load 0.2 gives 1.0 × 0.3 = 0.3, so the second
					// node wins. A priority of 0 always scores 0.
					idealNum = (jobPriority / 100.00) * (load + 0.1);
					idealNode = node;
					first = false;
					continue;
				}
				double num = (jobPriority / 100.00) * (load + 0.1);
				// The comparison is strict, so on a tie the earlier node stays, and equal scores
				// resolve in getActiveNodes order.
				if (num < idealNum)
				{
					idealNum = num;
					idealNode = node;
				}
			}
		}
		// Fall back to this node when no active node qualifies
		if (idealNode == null)
		{
			idealNode = service.info().getThisNode();
		}
		return idealNode;
	}
	
	private double getSystemLoadAverage()
	{
		if (System.getProperty("os.name").contains("Windows"))
		{
			return getWindowsLoadAverage();
		}
		else if (System.getProperty("os.name").contains("Linux"))
		{
			return getLinuxLoadAverage();
		}
		else
		{
			//Not supported	
			return -1;
		}
		
	}
	
	private double getLinuxLoadAverage()
	{
		try
		{
			Process exec = Runtime.getRuntime().exec("cat /proc/loadavg");
			StringWriter writer = new StringWriter();
			IOUtils.copy(exec.getInputStream(), writer);
			String string = writer.toString();
			
			String[] split = string.split(" ");

			double returnVal = 0;
			
			for(int i=0; i < 3; i++)
			{
				if (!split[i].trim().isEmpty())
				{
					returnVal += Double.parseDouble(split[i]);
				}
			}
			
			return returnVal / 3;
			
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	private double getWindowsLoadAverage()
	{
		try
		{
			Process exec = Runtime.getRuntime().exec("wmic cpu get loadpercentage");
			StringWriter writer = new StringWriter();
			IOUtils.copy(exec.getInputStream(), writer);
			String string = writer.toString().substring(writer.toString().indexOf('\n'));
			String[] split = string.split("\n");
			double value = 0;
			int counter = 0;
			
			for(int i=0; i<split.length; i++)
			{
				if (!split[i].trim().isEmpty())
				{
					value += Double.parseDouble(split[i]);
					counter++;
				}
			}
		
			return value / counter;
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
