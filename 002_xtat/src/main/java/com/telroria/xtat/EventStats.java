package com.telroria.xtat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * EventStats
 * 
 * This class maintains stats for each unique event combination
 * in a particular statement or extent
 */
public class EventStats {
	private static Logger logger = Logger.getLogger(EventStats.class.getName());
	
	Hashtable entries;

	public EventStats() {
		entries = new Hashtable(100);
	}

	/**
	 * Record an event into the stats
	 * @param event
	 * @param cursor
	 * @param recursive
	 */
	public final void record(TimingSample event, CursorNode cursor, boolean recursive) {
		if (event == null) {
			logger.severe("event is null");
		}
		
		String name = event.name;
		if (name == null) {
			logger.severe("event key is null");
		}
		EventTotals es = (EventTotals) entries.get(name);
		if (es == null) {
			es = new EventTotals(name);
			entries.put(name, es);
		}

		// Recursive samples only register the cursor as a contributor; their count, elapsed time
		// and buckets are not added here.
		if (! recursive) {
			int bucket = EventTotals.countBucketIndex(event.elapsed);
			es.count++;
			es.countBuckets[bucket]++;
			es.elapsedBuckets[bucket] += event.elapsed;
			es.elapsed += event.elapsed;
			// Negative values still count toward count, elapsed and buckets, but add no blocks and
			// no components.
			if (event.elapsed >= 0) {
				if ((es.eventName.equals("db file scattered read"))
					|| (es.eventName.equals("db file sequential read"))
					|| (es.eventName.equals("log file single write"))
					|| (es.eventName.equals("log file sequential read"))
					|| (es.eventName.equals("control file single write"))
					|| (es.eventName.equals("control file sequential read"))
					|| (es.eventName.equals("db file single write"))
					|| (es.eventName.equals("direct path read"))
					|| (es.eventName.equals("direct path read temp"))
					|| (es.eventName.equals("direct path write"))
					|| (es.eventName.equals("direct path write temp")) ) {
					// For these events the sample's p3 is summed as the block count; for log file
					// sync, p1 is used instead.
					es.blocks += event.p3;
					es.blockBuckets[bucket] += event.p3;
				}
				if (es.eventName.equals("log file sync")) {
					es.blocks += event.p1;
					es.blockBuckets[bucket] += event.p1;
				}
				if (es.settings.waitDetails) {
					if ((es.eventName.equals("db file scattered read"))
						|| (es.eventName.equals("db file sequential read"))
						|| (es.eventName.equals("control file single write"))
						|| (es.eventName.equals("control file sequential read"))
						|| (es.eventName.equals("db file single write"))
						|| (es.eventName.equals("direct path read"))
						|| (es.eventName.equals("direct path read temp"))
						|| (es.eventName.equals("direct path write"))
						|| (es.eventName.equals("direct path write temp")) ) {
						// One component per distinct p1 value; a repeat p1 adds its p3, elapsed
						// and a count of 1 to the existing component.
						String key = event.p1 + "";
						ComponentStats cs2 = (ComponentStats) es.components.get(key);
						if (cs2 == null) cs2 = new ComponentStats(es, event.p1, 0, event.p3, event.p3, event.elapsed, 1);
						else cs2.addCounts(event.p3, event.elapsed, 1);
						es.components.put(key, cs2);
					} else {
						if (es.eventName.equals("buffer busy waits")) {
							// Composite key joining p1, p2 and p3 with dots, e.g. p1 3, p2 12, p3
							// 1 gives "3.12.1".
							String key = event.p1 + "." + event.p2 + "." + event.p3;
							ComponentStats cs2 = (ComponentStats) es.components.get(key);
							if (cs2 == null) cs2 = new ComponentStats(es, event.p1, event.p2, event.p3, 0, event.elapsed, 1);
							else cs2.addCounts(event.p3, event.elapsed, 1);
							es.components.put(key, cs2);
						} else {
							if (es.eventName.equals("enqueue")) {
								String key = event.p1 + "";
								ComponentStats cs2 = (ComponentStats) es.components.get(key);
								if (cs2 == null) cs2 = new ComponentStats(es, event.p1, 0, 0, 0, event.elapsed, 1);
								else cs2.addCounts(0, event.elapsed, 1);
								es.components.put(key, cs2);
							}
						}
					}
				}
			}
		}
		es.addContributor(cursor);
	}
	
	/**
	 * Merge another stats object into this one.
	 * @param otherEs
	 */
	public final void merge(EventStats otherEs) {
		mergeWith(otherEs, null);
	}

	/**
	 * Merge another stats object into this one.
	 * @param otherEs
	 * @param contributor
	 */
	public final void mergeWith(EventStats otherEs, CursorNode contributor) {
		Enumeration otherEventStatsEnum = otherEs.entries.keys();
		while (otherEventStatsEnum.hasMoreElements()) {
			String otherKey = (String) otherEventStatsEnum.nextElement();
			EventTotals sumTotals = null;
			EventTotals otherTotals = (EventTotals) otherEs.entries.get(otherKey);
			// The other entry is copied into a fresh EventTotals first, so this table never holds
			// an object of otherEs and later merges here leave the source unchanged.
			sumTotals = new EventTotals(otherKey);
			sumTotals.merge(otherTotals);
			if (entries.containsKey(otherKey)) {
				EventTotals ourTotals = (EventTotals) entries.get(otherKey);
				ourTotals.merge(sumTotals);
			} else {
				entries.put(otherKey, sumTotals);
			}
			EventTotals mergedTotals = (EventTotals) entries.get(otherKey);
			// Called through merge(), the contributor passed here is null.
			mergedTotals.addContributor(contributor);
		}
	}

	/**
	 * @param recursiveStats
	 */
	public final void recordRecursive(EventStats recursiveStats) {
		// The whole recursive total becomes a single "recursive statements" sample, recorded as
		// non-recursive so that its elapsed time is counted.
		TimingSample objTimingSample = new TimingSample("recursive statements", recursiveStats.getTotal(), 0, 0, 0);

		record(objTimingSample, null,false);
	}

	/**
	 * Remove the contribution of a cursor from the overall stats
	 * and add the replacement as a contributor instead.
	 * @param exclusion
	 * @param replacement
	 */
	public final void removeCursor(CursorNode exclusion, CursorNode replacement) {
		Enumeration keys = entries.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			EventTotals es = (EventTotals) entries.get(key);
			boolean exclude = false;
			if (exclusion != null) {
				// Contributors are keyed by the cursor's hashCode. Only entries the exclusion
				// contributed to gain the replacement; their counts and elapsed times stay as they
				// are.
				if (es.contributors.containsKey(Integer.valueOf(exclusion.hashCode()))) {
					exclude = true;
				}
			}
			if (exclude) {
				if (exclusion != null) {
					if (es.contributors.containsKey(Integer.valueOf(exclusion.hashCode()))) {
						es.contributors.remove(Integer.valueOf(exclusion.hashCode()));
					}
				}
				es.addContributor(replacement);
			}
		}
	}

	/**
	 * @return String
	 */
	public final String report() {
		StringBuffer sb = new StringBuffer();
		ArrayList sortedList = new ArrayList(entries.values());
		Utils.sort(sortedList);
		Iterator iter = sortedList.iterator();
		while (iter.hasNext()) {
			EventTotals es = (EventTotals) iter.next();
			sb.append("\n" + es.toXml());
		}
		return sb.toString();
	}
	
	/**
	 * @return long
	 */
	public final long getTotal() {
		// Sums elapsed time over every event, including any "recursive statements" entry.
		long total = 0;
		Enumeration e = entries.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			EventTotals es = (EventTotals) entries.get(key);
			total += es.elapsed;
		}
		return total;
	}
	
	/**
	 * @param key
	 * @return long
	 */
	public final long getElapsed(String key) {
		long elapsed = 0;
		Object ob = entries.get(key);
		// An event name with no entry yields 0.
		if (ob == null) elapsed = 0;
		else {
			EventTotals totals = (EventTotals) ob;
			elapsed = totals.elapsed;
		}
		return elapsed;
	}
	
}
