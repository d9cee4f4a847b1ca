package com.dalralin.backup.server.filelayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Logs the counters a layer reader kept while its stats were enabled: the
 * busiest entries first.
 */
public class FileLayerStatsPrinter {

	/**
	 * Logs at debug level the {@code limit} largest counts of the stats, one
	 * line each, largest first.
	 */
	public static void print(Map<?, Long> stats, Logger logger, int limit) {
		if (stats == null) {
			return;
		}
		List<Map.Entry<?, Long>> entries = new ArrayList<Map.Entry<?, Long>>(stats.entrySet());
		entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
		for (int i = 0; i < entries.size() && i < limit; i++) {
			logger.debug(entries.get(i).getKey() + ": " + entries.get(i).getValue());
		}
	}
}
