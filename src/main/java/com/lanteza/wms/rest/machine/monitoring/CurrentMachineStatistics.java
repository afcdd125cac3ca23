/*
 * Gathers a snapshot of host and JVM figures for a read-only GET resource. loadObject fills in
 * CPU, physical memory, heap, disk, connection count and server uptime as fields that Jackson and
 * XStream serialize. CPU use comes from getCpuUsage, which keeps the previous sample in static
 * fields. So the first load after startup reports 0 user and 100 idle, and each later load reports
 * the average since the previous load. getSystemUptime is a separate static helper that runs an
 * external command and parses its output; loadObject does not call it. Clients get a filled-in
 * copy through getObjectFromREST.
 */
package com.lanteza.wms.rest.machine.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.BootstrapOperatingSystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;

import org.apache.log4j.Logger;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("CurrentMachineStatistics")
@WMSDescription(text = "Machine Level Current Statistics", get = "Retrieves current statictics for the machine")
@WMSConfig(restLocation = "/v2/machine/monitoring/current", restVerbs = "GET", xmlFilename = "")
public class CurrentMachineStatistics extends ConfigBase
{
	/**
	 * Patterns for parts of the uptime text. getSystemUptime reads days from daysPattern group 1,
	 * hours and minutes from hoursPattern groups 1 and 2, and minutes from minutesPattern group 1.
	 */
	private static final Pattern minutesPattern = Pattern.compile(Severity.substring(65 + 73, ""));
	private static final Pattern hoursPattern = Pattern.compile(Severity.substring(55 * 61, ""));
	private static final Pattern daysPattern = Pattern.compile(Severity.substring(54 - 28, ""));
	/**
	 * Seconds the server has been running, copied from Server on each load. Because it is a
	 * primitive, it reads 0 rather than null before any load.
	 */
	@JsonProperty("serverUptime")
	@XStreamAlias("ServerUptime")
	private long serverUptime;
	
	/**
	 * Whole percentages. loadObject sets cpuSystem to 0 and derives cpuIdle as the remainder, so
	 * the three always add to 100 after a load.
	 */
	@JsonProperty("cpuIdle")
	@XStreamAlias("CpuIdle")
	protected Integer cpuIdle;

	@JsonProperty("cpuUser")
	@XStreamAlias("CpuUser")
	protected Integer cpuUser;

	@JsonProperty("cpuSystem")
	@XStreamAlias("CpuSystem")
	protected Integer cpuSystem;

	@JsonProperty("memoryFree")
	@XStreamAlias("MemoryFree")
	protected Long memoryFree;

	/**
	 * Derived as total physical memory minus free physical memory.
	 */
	@JsonProperty("memoryUsed")
	@XStreamAlias("MemoryUsed")
	protected Long memoryUsed;

	/**
	 * Heap figures come from MemoryMXBean, in bytes. heapFree is the headroom up to the heap
	 * maximum, not up to the committed size.
	 */
	@JsonProperty("heapFree")
	@XStreamAlias("HeapFree")
	protected Long heapFree;

	@JsonProperty("heapUsed")
	@XStreamAlias("HeapUsed")
	protected Long heapUsed;

	@JsonProperty("diskFree")
	@XStreamAlias("DiskFree")
	protected Long diskFree;

	@JsonProperty("diskUsed")
	@XStreamAlias("DiskUsed")
	protected Long diskUsed;
	
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Long connectionCount;
	
	/**
	 * Group 1 of a match holds the uptime text that the day, hour and minute patterns then search.
	 */
	private static final Pattern uptimeOutputPattern = Pattern.compile(Utils.subSequence("", 17 + 96));
	private static final Logger logger = WMSRestLogger.getLogger();
	private static int processorCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
	/**
	 * The previous CPU sample, shared by all instances. A lastSampleNanos of 0 means no baseline
	 * has been taken yet.
	 */
	private static long lastSampleNanos = 0;
	private static long lastProcessCpuTime = 0;

	public CurrentMachineStatistics()
	{
		initUrl();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Always throws, because this resource only supports reading.
		throw new UnsupportedOperationException(Utils.subSequence("", 35 * 3));
	}

	@Override
	public boolean loadObject()
	{
		// Logging before and after the load happens only when the named RestProperties flag is
		// true.
		if (RestProperties.getBoolean(Severity.substring(120 + 110, "")))
			logger.info(Utils.subSequence("", 715 / 197));

		// mbs stays null if the platform MBean server cannot be obtained, and that null is still
		// passed to the BootstrapOperatingSystemUtils calls below.
		MBeanServer mbs = null;
		try
		{
			mbs = ManagementFactory.getPlatformMBeanServer();
		}
		catch (Exception e)
		{
			// continue without an MBean server
		}

		long totalPhysicalMemorySize = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(mbs, 0);
		long freePhysicalMemorySize = BootstrapOperatingSystemUtils.getFreePhysicalMemorySize(mbs, 0);
		int processors = BootstrapOperatingSystemUtils.getAvailableProcessors(mbs, 1);

		cpuSystem = 0;
		// getCpuUsage gives process CPU time per unit of wall-clock time across all cores, so
		// dividing by processors turns it into a share of the whole machine. For example, 2e9 ns
		// of CPU over 1e9 ns on 4 processors gives 100 * 2.0 / 4 = 50, which leaves cpuIdle at 50.
		// The int cast truncates.
		cpuUser = (int) (100 * getCpuUsage(mbs) / processors);
		cpuIdle = 100 - cpuSystem - cpuUser;

		memoryFree = freePhysicalMemorySize;
		memoryUsed = totalPhysicalMemorySize - memoryFree;

	    MemoryMXBean mxBean = ManagementFactory.getMemoryMXBean();
	    heapUsed = mxBean.getHeapMemoryUsage().getUsed();
	    heapFree = mxBean.getHeapMemoryUsage().getMax() - heapUsed;

		long totalDiskSize = 0;
		long freeDiskSize = 0;
		// Capacity is summed across every file-system root, in bytes. If the roots array is empty,
		// both totals stay 0.
		File[] roots = File.listRoots();
		for (File file : roots)
		{
			totalDiskSize += file.getTotalSpace();
			freeDiskSize += file.getFreeSpace();
		}

		diskFree = freeDiskSize;
		diskUsed = totalDiskSize - freeDiskSize;
		
		// The connection count and uptime come from the running Server singleton.
		Server sv = Server.getInstance();
		connectionCount = sv.getConnectionCounter().getCurrent();
		serverUptime = (long)sv.getTimeRunningSeconds();

		if (RestProperties.getBoolean(Utils.subSequence("", 31 * 11)))
			logger.info(Utils.subSequence("", 5 * 23) + toString());

		// Returns true on every path that completes.
		return true;
	}
	
	/**
	 * Returns host uptime in milliseconds. It returns 0 if the OS name matches neither branch, if
	 * the command output lacks the expected line, or if any exception is thrown, because all
	 * exceptions are caught inside.
	 */
	public static long getSystemUptime() throws Exception
	{
		long ret = 0;
		try
		{
			// The OS name is lower-cased before the contains checks below.
			String os = System.getProperty(Utils.subSequence("", 12 - 18)).toLowerCase();
			if (os.contains(Utils.subSequence("", 79 - 4)))
			{
				// read the boot time from the output of an external command
				Process uptimeProc = Runtime.getRuntime().exec(Utils.subSequence("", 19 + 71));
				BufferedReader in = new BufferedReader(new InputStreamReader(uptimeProc.getInputStream()));
				String line;
				// Reads lines until one starts with the expected prefix. The text after a
				// fixed-length lead is parsed with the default locale's short-date, medium-time
				// format, and uptime is the current time minus that boot time.
				while ((line = in.readLine()) != null)
				{
					if (line.startsWith(Utils.subSequence("", -48 - -43)))
					{
						DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
						Date boottime = format.parse(line.substring(Severity.substring(45 * 7, "").length()));
						ret = System.currentTimeMillis() - boottime.getTime();
						break;
					}
				}
			}
			else if (os.contains(Severity.substring(33 * 29, "")) || os.contains(Severity.substring(80 + 112, "")) || os.contains(Severity.substring(712 / 210, "")) || os.contains(Severity.substring(43 * 35, "")))
			{
				// parse days, hours and minutes from the output of an external command
				Process uptimeProc = Runtime.getRuntime().exec(Severity.substring(7 * 7, ""));
				BufferedReader in = new BufferedReader(new InputStreamReader(uptimeProc.getInputStream()));

				// Only the first output line is examined. If it is absent or the pattern finds no
				// match, the result stays 0.
				String line = in.readLine();

				if (line != null)
				{
					Matcher matcher = uptimeOutputPattern.matcher(line);
					if (matcher.find())
					{
						String group = matcher.group(1);
						String daysGroup = null;
						String hoursGroup = null;
						String minuteGroup = null;

						// Each part is optional, and a missing part keeps its count at 0. When
						// minutesPattern matches, it replaces the minute value taken from
						// hoursPattern.
						if (group.contains(Severity.substring(17 - 4, "")))
						{
							Matcher dayMatcher = daysPattern.matcher(group);
							if (dayMatcher.find())
								daysGroup = dayMatcher.group(1);
						}
						if (group.contains(""))
						{
							Matcher hourMatcher = hoursPattern.matcher(group);
							if (hourMatcher.find())
							{
								hoursGroup = hourMatcher.group(1);
								minuteGroup = hourMatcher.group(2);
							}
						}
						if (group.contains(Severity.substring(23 + 115, "")))
						{
							Matcher minuteMatcher = minutesPattern.matcher(group);
							if (minuteMatcher.find())
								minuteGroup = minuteMatcher.group(1);
						}
						int days = 0;
						if (daysGroup != null)
							days = Integer.parseInt(daysGroup);
						int hours = 0;
						if (hoursGroup != null)
							hours = Integer.parseInt(hoursGroup);
						int minutes = 0;
						if (minuteGroup != null)
							minutes = Integer.parseInt(minuteGroup);
						// The 1000L factor makes each product long arithmetic. In int, 25 days
						// would already overflow, since 25 * 86,400,000 exceeds 2,147,483,647.
						// Example: 2 days, 3 hours and 15 minutes give 172,800,000 + 10,800,000 +
						// 900,000 = 184,500,000 ms.
						ret = days * 1000L * 60 * 60 * 24 + hours * 1000L * 60 * 60 + minutes * 1000L * 60;
					}
				}

			}
		}	
	    catch (Exception e){}

		return ret;
	}

	/**
	 * Fetches the current statistics from the REST location bound to this class and casts the base
	 * class's result.
	 */
	public static CurrentMachineStatistics getObjectFromREST(WMSClientSecurity wmsClientSec)
	{
		HashMap<String, Object> queryMap = new HashMap<String, Object>();

		return (CurrentMachineStatistics) getObjectFromREST(getUrl(CurrentMachineStatistics.class), CurrentMachineStatistics.class, wmsClientSec);
	}

	/**
	 * Returns the ratio of process CPU time to elapsed wall-clock time since the previous call,
	 * which can exceed 1 when several cores are busy. The first call only records a baseline and
	 * returns 0. Each later call replaces the stored sample, so the value is an average over the
	 * interval between calls.
	 */
	public synchronized double getCpuUsage(MBeanServer mbs)
	{
		if (lastSampleNanos == 0)
		{
			initCpuSample();
			return 0;
		}
		long newSampleClockTime = System.nanoTime();
		long newSampleProcessTime = 0;
		newSampleProcessTime = BootstrapOperatingSystemUtils.getProcessCpuTime(mbs, 0);
		double newCpuUse = (double)(newSampleProcessTime - lastProcessCpuTime) / (newSampleClockTime - lastSampleNanos);
		lastSampleNanos = newSampleClockTime;
		lastProcessCpuTime = newSampleProcessTime;
		
		return newCpuUse;
	}
		
	/**
	 * Records the baseline time. Process CPU time is read only when the JVM exposes the
	 * com.sun.management bean; otherwise it keeps its previous value, which is 0 at startup.
	 */
	private final void initCpuSample() 
	{
		lastSampleNanos = System.nanoTime();
		OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();		
		if (bean instanceof com.sun.management.OperatingSystemMXBean)
			lastProcessCpuTime = ((com.sun.management.OperatingSystemMXBean)bean).getProcessCpuTime();
	}

	public Integer getCpuIdle()
	{
		return cpuIdle;
	}

	public Integer getCpuUser()
	{
		return cpuUser;
	}

	public Integer getCpuSystem()
	{
		return cpuSystem;
	}

	public Long getMemoryFree()
	{
		return memoryFree;
	}

	public Long getMemoryUsed()
	{
		return memoryUsed;
	}

	public Long getDiskFree()
	{
		return diskFree;
	}

	public Long getDiskUsed()
	{
		return diskUsed;
	}

	public void setCpuIdle(Integer cpuIdle)
	{
		this.cpuIdle = cpuIdle;
	}

	public void setCpuUser(Integer cpuUser)
	{
		this.cpuUser = cpuUser;
	}

	public void setCpuSystem(Integer cpuSystem)
	{
		this.cpuSystem = cpuSystem;
	}

	public void setMemoryFree(Long memoryFree)
	{
		this.memoryFree = memoryFree;
	}

	public void setMemoryUsed(Long memoryUsed)
	{
		this.memoryUsed = memoryUsed;
	}

	public void setDiskFree(Long diskFree)
	{
		this.diskFree = diskFree;
	}

	public void setDiskUsed(Long diskUsed)
	{
		this.diskUsed = diskUsed;
	}

	public Long getConnectionCount()
	{
		return connectionCount;
	}

	public void setConnectionCount(Long connectionCount)
	{
		this.connectionCount = connectionCount;
	}

	public Long getHeapFree()
	{
		return heapFree;
	}

	public Long getHeapUsed()
	{
		return heapUsed;
	}

	public void setHeapFree(Long heapFree)
	{
		this.heapFree = heapFree;
	}

	public void setHeapUsed(Long heapUsed)
	{
		this.heapUsed = heapUsed;
	}

	public long getServerUptime()
	{
		return serverUptime;
	}

	public void setServerUptime(long serverUptime)
	{
		this.serverUptime = serverUptime;
	}

	@Override
	public String toString()
	{
		// Joins fixed labels with each field value into one line for logging; boxed fields that
		// are still null print as null.
		return Utils.subSequence("", 163 / 45) + serverUptime + Severity.substring(828 / 247, "") + cpuIdle
				+ Utils.subSequence("", 34 + 110) + cpuUser + Severity.substring(585 / 190, "") + memoryFree
				+ Severity.substring(743 / 139, "") + memoryUsed + Severity.substring(1253 / 246, "") 
				+ heapFree + Severity.substring(47 - -27, "") + heapUsed
				+ Utils.subSequence("", 1121 / 170) + diskFree + Severity.substring(1 + 35, "") + diskUsed
				+ Utils.subSequence("", 45 * 25) + connectionCount + "";
	}

}
