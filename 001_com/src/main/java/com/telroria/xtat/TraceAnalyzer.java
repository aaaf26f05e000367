/*
 * Collects parse, exec, fetch, wait-event, bind, plan, error, commit and rollback records from one
 * or more trace files into SqlCursor objects and renders them as one XML report. Callers feed the
 * public methods in trace order: registerCursor merges cursors with the same signature and
 * normalized SQL and tracks the current and call cursor, deeper cursors wait in cursorsByDepth
 * until attributeCalls hangs them under the next shallower cursor that receives a call, and the
 * timing methods widen a min/max window built from curtim minus elapsed. buildReport must come
 * last, because it nulls the maps the feeding methods use, then merges duplicate children,
 * computes stats deepest level first, numbers and limits cursors, and writes the XML.
 */
package com.telroria.xtat;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceAnalyzer {

	private static Logger logger = Logger.getLogger(TraceAnalyzer.class.getName());
	/**
	 * Read once when the class loads; buildReport takes the limit and system-detail switches from
	 * here but asks TraceConfig again for the unused-cursor switch.
	 */
	private static TraceConfig settings = TraceConfig.peekInstance();
	private String module;
	private String action;
	private String service;
	private String clientId;
	private String sessionId;
	/**
	 * Cursor touched by the latest record; commit and rollback test it to avoid double counting,
	 * and findOrCreateCursor falls back to it for cursor id 0.
	 */
	private SqlCursor currentCursor;
	/**
	 * Cursor registered under id -1; depth-1 cursors registered while it is set become its
	 * children, and the next operation on id -1 consumes it.
	 */
	private SqlCursor callCursor;
	/**
	 * Single synthetic cursor of command type 44, created on the first commit that needs it and
	 * listed once in cursors.
	 */
	private SqlCursor commitCursor;
	private SqlCursor rollbackCursor;
	private ArrayList databaseLines;
	private long commitCount;
	private long rollbackCount;
	/**
	 * Wall-clock start in milliseconds, later turned into a Date for the period section.
	 */
	private BigInteger beginTime;
	/**
	 * Start (curtim minus elapsed) of the first timed call seen after a begin time was set; fixed
	 * once.
	 */
	private BigInteger timeOffset;
	private BigInteger minTime;
	private BigInteger maxTime;
	private ArrayList traceFiles;
	private ArrayList cursors;
	/**
	 * Maps trace cursor numbers to cursors; several numbers can point at one shared cursor.
	 */
	private HashMap cursorsById;
	/**
	 * Signature to list of cursors sharing it, told apart by normalized SQL.
	 */
	private HashMap cursorsByHash;
	private StatsRegistry profile;
	/**
	 * Bind sets waiting for the next EXEC on the same positive cursor id.
	 */
	private HashMap pendingBinds;
	/**
	 * Depth to cursors still waiting for a parent; entries are removed when attributeCalls assigns
	 * them.
	 */
	private HashMap cursorsByDepth;
	private long maxDepth;
	private HashMap cursorsByDepthAll;
	private boolean hasTiming;
	/**
	 * Starts true so the report warns unless recordEvent is called at least once.
	 */
	private boolean missingWaitEvents;
	private boolean hasWarnings;
	private ArrayList warnings;
	private boolean ignoreErrors;
	private boolean oldVersionDetected;

	public TraceAnalyzer() {
		databaseLines = new ArrayList();
		commitCount = 0;
		rollbackCount = 0;
		minTime = null;
		maxTime = null;
		timeOffset = null;
		traceFiles = new ArrayList();
		cursors = new ArrayList();
		cursorsById = new HashMap();
		cursorsByHash = new HashMap();
		profile = new StatsRegistry();
		module = null;
		action = null;
		service = null;
		clientId = null;
		sessionId = null;
		currentCursor = null;
		callCursor = null;
		pendingBinds = new HashMap();
		cursorsByDepth = new HashMap();
		minTime = null;
		maxTime = null;
		hasTiming = false;
		maxDepth = 0;
		cursorsByDepthAll = new HashMap();
		missingWaitEvents = true;
		hasWarnings = false;
		warnings = new ArrayList();
		ignoreErrors = false;
		oldVersionDetected = false;
	}

	/**
	 * Keeps each distinct header line once, in arrival order, by a linear equality scan.
	 */
	public final void addDatabaseLine(String dbLine) {
		boolean found = false;

		for (Iterator iter = databaseLines.iterator(); iter.hasNext();) {
			if (iter.next().equals(dbLine)) {
				found = true;
			}
		}

		if (!found) {
			databaseLines.add(dbLine);
		}

		// Any line containing this release string turns on a timing warning in the period section.
		if (dbLine.indexOf("11.1.0.7") != -1) {
			oldVersionDetected = true;
		}
	}

	/**
	 * Warnings are printed only when exactly one trace file was added.
	 */
	public final void addWarning(String warning) {
		hasWarnings = true;
		warnings.add(warning);
	}

	public final void setAction(String value) {
		action = value;
	}

	public final void setModule(String value) {
		module = value;
	}

	public final void setService(String value) {
		service = value;
	}

	public final void setClientId(String value) {
		clientId = value;
	}

	public final void setSessionId(String value) {
		sessionId = value;
	}

	public final void setBeginTime(BigInteger value) {
		// Takes only positive values, and only while the offset is unset; once a timed call fixes
		// timeOffset, later begin times are ignored. Example: 1000 then 2000 before any timed call
		// leaves 2000.
		if ((beginTime == null || timeOffset == null) && value.compareTo(BigInteger.ZERO) > 0) {
			beginTime = value;
		}
	}

	public final void addTraceFile(String file) {
		if (!traceFiles.contains(file))
			traceFiles.add(file);
	}

	/**
	 * Every commit is counted, but an exec goes to the synthetic cursor only when the current
	 * cursor is not a visible type-44 cursor, so an explicit COMMIT statement followed by its
	 * commit record is counted once.
	 */
	public final void commit(BigInteger time) {
		commitCount++;
		if (time != null) {
			// Only extends a window that timed calls have already opened.
			updateMaxTime(time);
		}
		if (!(currentCursor != null && currentCursor.getCommandType() == 44L
				&& !currentCursor.isUidHidden())) {
			if (commitCursor == null) {
				ArrayList lines = new ArrayList();
				lines.add("COMMIT (synthetic)");
				commitCursor = new SqlCursor(44L, lines, true);
				cursors.add(commitCursor);
			}
			commitCursor.recordExec(new Statistics(1, 0, 0, 0, 0, 0, 0, 0));
			currentCursor = commitCursor;
		}
	}

	/**
	 * Mirrors commit with command type 45 and its own synthetic cursor.
	 */
	public final void rollback(BigInteger time) {
		rollbackCount++;
		if (time != null) {
			updateMaxTime(time);
		}
		if (!(currentCursor != null && currentCursor.getCommandType() == 45L
				&& !currentCursor.isUidHidden())) {
			if (rollbackCursor == null) {
				ArrayList lines = new ArrayList();
				lines.add("ROLLBACK (synthetic)");
				rollbackCursor = new SqlCursor(45L, lines, true);
				cursors.add(rollbackCursor);
			}
			rollbackCursor.recordExec(new Statistics(1, 0, 0, 0, 0, 0, 0, 0));
			currentCursor = rollbackCursor;
		}
	}

	/**
	 * Copies the session attributes into the cursor, then takes one of three paths: reuse or add a
	 * variant under a known signature, handle the id -1 call cursor, or register a new cursor;
	 * depth bookkeeping follows only if the passed cursor was kept.
	 */
	public final void registerCursor(long cursorId, SqlCursor cursor) {
		if (module != null) {
			cursor.setModuleName(module);
		}
		if (action != null) {
			cursor.setActionName(action);
		}
		if (service != null) {
			cursor.setServiceName(service);
		}
		if (clientId != null) {
			cursor.setClientId(clientId);
		}
		if (sessionId != null) {
			cursor.setSessionId(sessionId);
		}

		Long idLong = new Long(cursorId);
		String cursorHash = cursor.computeSignature();
		// Only cursors with a positive hash value are matched against existing signatures.
		if (cursor.getHashValue() > 0 && cursorsByHash.containsKey(cursorHash)) {
			if (logger.isLoggable(Level.FINE))
				logger.fine("cursor with same hash value found");
			ArrayList vector = (ArrayList) cursorsByHash.get(cursorHash);
			SqlCursor availableCursor = null;
			boolean cursorFound = false;

			for (Iterator iter = vector.iterator(); iter.hasNext();) {
				SqlCursor candidate = (SqlCursor) iter.next();
				if (candidate.normalizeSql().equals(cursor.normalizeSql())) {
					cursorFound = true;
					availableCursor = candidate;
					break;
				}
			}

			if (cursorFound) {
				if (logger.isLoggable(Level.FINE))
					logger.fine("cursor has same sql statement");
				cursorsById.put(idLong, availableCursor);
				// Nulling the new object skips the depth bookkeeping below, as the reused cursor
				// was already filed by depth when first registered.
				cursor = null;
				this.currentCursor = availableCursor;
			} else {
				if (logger.isLoggable(Level.FINE))
					logger.fine("cursor has different sql statement");
				vector.add(cursor);
				cursorsByHash.put(cursorHash, vector);
				cursors.add(cursor);
				cursorsById.put(idLong, cursor);
				currentCursor = cursor;
			}
		} else if (idLong.longValue() == -1) {
			if (cursorsByHash.containsKey(cursorHash)) {
				if (logger.isLoggable(Level.FINE))
					logger.fine("call cursor with same hash value found");
				cursor = null;
				callCursor = (SqlCursor) ((ArrayList) cursorsByHash.get(cursorHash)).get(0);
			} else {
				if (logger.isLoggable(Level.FINE))
					logger.fine("insert new call cursor");
				ArrayList vector = new ArrayList();
				vector.add(cursor);
				cursorsByHash.put(cursorHash, vector);
				cursors.add(cursor);
				cursorsById.put(idLong, cursor);
				callCursor = cursor;
			}
			currentCursor = callCursor;
			// Deeper cursors queued before this call cursor become its children now.
			attributeCalls(callCursor, "PARSE");
		} else {
			if (logger.isLoggable(Level.FINE))
				logger.fine("insert new cursor");
			ArrayList vector = new ArrayList();
			// If this id already maps to the current cursor and that cursor has no SQL yet or the
			// same signature, the new data is copied into it so the earlier statistics stay with
			// one object.
			if (currentCursor != null && currentCursor == cursorsById.get(idLong)
					&& (currentCursor.getSqlLines().size() == 0 || currentCursor.computeSignature() == cursor
							.computeSignature())) {
				currentCursor.copyFrom(cursor);
				cursor = currentCursor;
			} else {
				cursors.add(cursor);
				cursorsById.put(idLong, cursor);
				currentCursor = cursor;
			}
			vector.add(cursor);
			// Stores a fresh one-element list, replacing any list already held under this
			// signature.
			cursorsByHash.put(cursorHash, vector);
		}

		if (cursor != null) {
			long depth = cursor.getDepth();
			// A top-level cursor on a real id ends the scope of the previous call cursor.
			if (depth == 0 && idLong.longValue() != -1) {
				callCursor = null;
			}

			// Reads as (depth > 0 and no call cursor) or depth > 1: depth 2 and deeper always wait
			// for a parent, depth 1 waits only when no call cursor is open; otherwise it becomes a
			// child of the call cursor under CPU.
			if (depth > 0 && callCursor == null || depth > 1) {
				ArrayList vector = (ArrayList) cursorsByDepth.get(new Long(depth));
				if (vector == null) {
					vector = new ArrayList();
					cursorsByDepth.put(new Long(depth), vector);
				}
				vector.add(cursor);
			} else if (depth == 1 && callCursor != null) {
				cursor.setParent(callCursor);
				callCursor.addChild(cursor, "CPU");
			}

			// Unlike cursorsByDepth, which gets drained, this map keeps every registered cursor by
			// depth, and maxDepth their deepest level, for the stats pass in buildReport.
			ArrayList vector = (ArrayList) cursorsByDepthAll.get(new Long(depth));
			if (vector == null) {
				vector = new ArrayList();
			}
			vector.add(cursor);
			cursorsByDepthAll.put(new Long(depth), vector);
			if (maxDepth < depth) {
				maxDepth = depth;
			}
		}
	}

	/**
	 * curtim marks the end of a call, so the start is curtim minus duration. Example: curtim
	 * 5,000,000 and duration 200,000 give the window 4,800,000 to 5,000,000; null or non-positive
	 * times are ignored.
	 */
	private void updateTimeRange(BigInteger startTime, long duration) {
		if (startTime != null && startTime.compareTo(BigInteger.ZERO) > 0) {
			BigInteger minCandidate = startTime.subtract(BigInteger.valueOf(duration));
			BigInteger maxCandidate = startTime;

			if (timeOffset == null && beginTime != null) {
				timeOffset = minCandidate;
			}
			if (minTime == null || minTime.compareTo(minCandidate) > 0) {
				minTime = minCandidate;
			}
			if (maxTime == null || maxTime.compareTo(maxCandidate) < 0) {
				maxTime = maxCandidate;
			}
			hasTiming = true;
		}
	}

	/**
	 * Does nothing until a timed call has set maxTime, so commit times alone never open the
	 * window.
	 */
	private void updateMaxTime(BigInteger curtim) {
		if (curtim != null && maxTime != null && maxTime.compareTo(curtim) == -1) {
			maxTime = curtim;
		}
	}

	/**
	 * Every queued cursor deeper than the given one becomes its child under the phase name.
	 * Example: a depth-0 cursor drains queues 1 and 2, a depth-1 cursor only queue 2. Drained
	 * depth keys are collected and removed after the loop so the key set is not changed while
	 * iterating.
	 */
	private void attributeCalls(SqlCursor cursor, String phase) {
		ArrayList depths = new ArrayList();
		Iterator iter = cursorsByDepth.keySet().iterator();

		while (iter.hasNext()) {
			Long currentDepthLong = (Long) iter.next();
			if (cursor.getDepth() < currentDepthLong.longValue()) {
				ArrayList vector = (ArrayList) cursorsByDepth.get(currentDepthLong);

				for (Iterator iter2 = vector.iterator(); iter2.hasNext();) {
					SqlCursor depthCursor = (SqlCursor) iter2.next();
					cursor.addChild(depthCursor, phase);

					// The child is taken out of its signature list under the signature computed
					// before setParent and added back under the one computed after it, so later
					// signature lookups find it even if the parent changes the signature.
					ArrayList vector2 = (ArrayList) cursorsByHash.get(depthCursor.computeSignature());
					if (vector2 != null) {
						ArrayList vector3 = new ArrayList();
						for (Iterator iter3 = vector2.iterator(); iter3.hasNext();) {
							SqlCursor hashCursor = (SqlCursor) iter3.next();
							if (!hashCursor.equals(depthCursor)) {
								vector3.add(hashCursor);
							}
						}
						cursorsByHash.remove(depthCursor.computeSignature());
						// An emptied list is dropped rather than kept as an empty entry.
						if (vector3.size() > 0) {
							cursorsByHash.put(depthCursor.computeSignature(), vector3);
						}
					}

					depthCursor.setParent(cursor);
					vector2 = (ArrayList) cursorsByHash.get(depthCursor.computeSignature());
					if (vector2 == null) {
						vector2 = new ArrayList();
					}
					vector2.add(depthCursor);
					cursorsByHash.put(depthCursor.computeSignature(), vector2);
				}

				depths.add(currentDepthLong);
			}
		}

		for (iter = depths.iterator(); iter.hasNext();) {
			cursorsByDepth.remove(iter.next());
		}
	}

	/**
	 * Id -1 takes and clears the call cursor, so only the first operation on -1 after a
	 * registration uses it. Unknown ids fall back to the current cursor for id 0, otherwise a
	 * placeholder cursor is created and listed; only positive ids are stored in the map.
	 */
	private SqlCursor findOrCreateCursor(long cursorId) {
		SqlCursor targetCursor = null;
		// cursor id -1 denotes the call cursor
		if (cursorId != -1) {
			targetCursor = (SqlCursor) cursorsById.get(new Long(cursorId));
		} else {
			targetCursor = callCursor;
			callCursor = null;
		}
		if (targetCursor == null) {
			if (currentCursor != null && cursorId == 0) {
				targetCursor = currentCursor;
			} else {
				targetCursor = new SqlCursor(cursorId == -1);
				cursors.add(targetCursor);
			}
		}
		if (cursorId > 0) {
			cursorsById.put(new Long(cursorId), targetCursor);
		}
		currentCursor = targetCursor;
		return targetCursor;
	}

	/**
	 * Records stats on the cursor, then sets depth and goal when positive, adds its CPU to the
	 * global profile, widens the time window and finally hangs queued deeper cursors under this
	 * cursor with the operation name.
	 */
	private void processOperation(String op, long cursorId, long depth, long goal, BigInteger curtim, Statistics stats)
			throws XtatException {
		currentCursor = findOrCreateCursor(cursorId);

		if (op.equals("PARSE")) {
			currentCursor.recordParse(stats);
		} else if (op.equals("EXEC")) {
			currentCursor.recordExec(stats);
		} else if (op.equals("FETCH")) {
			currentCursor.recordFetch(stats);
		} else {
			// Only the three names passed by parse, exec and fetch are accepted.
			logger.severe("operation " + op + " not found");
			throw new XtatException();
		}

		if (depth > 0) {
			currentCursor.setDepth(depth);
		}
		if (goal > 0) {
			currentCursor.setGoal(goal);
		}

		profile.addEvent(new PlanStep("CPU", stats.cpu, -1, -1, -1), currentCursor, depth > 0);

		updateTimeRange(curtim, stats.elapsed);
		attributeCalls(currentCursor, op);
	}

	public final void parse(long cursorId, long depth, long goal, BigInteger curtim, Statistics stats)
			throws XtatException {
		processOperation("PARSE", cursorId, depth, goal, curtim, stats);
	}

	public final void exec(long cursorId, long depth, long goal, long planHash, BigInteger curtim, Statistics stats)
			throws XtatException {
		processOperation("EXEC", cursorId, depth, goal, curtim, stats);

		// Binds queued by setBindings for this id are attached on the first EXEC after them and
		// removed, so each bind set is attached once.
		if (cursorId > 0) {
			BindSet bindValueSet = (BindSet) pendingBinds.get(new Long(cursorId));
			if (bindValueSet != null) {
				currentCursor.addBind(bindValueSet);
				pendingBinds.remove(new Long(cursorId));
			}
		}
		currentCursor.setPlanHash(planHash);
	}

	public final void fetch(long cursorId, long depth, long goal, BigInteger curtim, Statistics stats)
			throws XtatException {
		processOperation("FETCH", cursorId, depth, goal, curtim, stats);
	}

	/**
	 * Any call clears the missing-wait-events warning.
	 */
	public final void recordEvent(long cursorId, BigInteger curtim, PlanStep event) {
		missingWaitEvents = false;
		SqlCursor localCursor = null;
		localCursor = findOrCreateCursor(cursorId);

		localCursor.addProfileEvent(event);
		profile.addEvent(event, localCursor, false);

		// Without curtim, a positive elapsed extends an open window past the last end. Example:
		// maxTime 1,000,000 and elapsed 300 give 1,000,300.
		if (curtim == null) {
			if (event.elapsed > 0 && maxTime != null) {
				maxTime = maxTime.add(BigInteger.valueOf(event.elapsed));
			}
		} else {
			updateTimeRange(curtim, event.elapsed);
		}
	}

	public final void addCursorError(long cursorId, String error) {
		currentCursor = findOrCreateCursor(cursorId);
		currentCursor.addError(error);
	}

	/**
	 * Binds for id -1 go to the open call cursor and are dropped when there is none; for other ids
	 * a later set replaces one not yet executed.
	 */
	public final void setBindings(long cursorId, BindSet bindValueSet) {
		if (cursorId == -1) {
			if (callCursor != null) {
				callCursor.addBind(bindValueSet);
			}
		} else {
			pendingBinds.put(new Long(cursorId), bindValueSet);
		}
	}

	/**
	 * The id must already be mapped, otherwise the line is rejected with MalformedLineException;
	 * queued deeper cursors are then attributed to this cursor as PARSE.
	 */
	public final void addExecutionPlan(long cursorId, ExecutionPlan executionPlan) throws MalformedLineException {
		SqlCursor cursor = (SqlCursor) cursorsById.get(new Long(cursorId));
		if (cursor != null) {
			cursor.addPlan(executionPlan);
			attributeCalls(cursor, "PARSE");
		} else {
			logger.warning("cursor " + cursorId + " not found");
			throw new MalformedLineException();
		}
	}

	public final void addPlanLines(long cursorId, ArrayList lines) throws MalformedLineException {
		SqlCursor cursor = (SqlCursor) cursorsById.get(new Long(cursorId));
		if (cursor != null) {
			cursor.addPlanRows(lines);
			attributeCalls(cursor, "PARSE");
		} else {
			logger.warning("cursor " + cursorId + " not found");
			throw new MalformedLineException();
		}
	}

	/**
	 * Final pass; the working maps and session attributes are nulled first, so no feeding method
	 * may be called afterward.
	 */
	public final String buildReport() {
		StringBuffer result = new StringBuffer();
		SimpleDateFormat df = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.ENGLISH);

		cursorsByHash = null;
		cursorsById = null;
		module = null;
		action = null;
		service = null;
		clientId = null;
		sessionId = null;
		currentCursor = null;
		callCursor = null;
		pendingBinds = null;
		cursorsByDepth = null;
		commitCursor = null;
		rollbackCursor = null;

		// Unless configured otherwise, drops cursors with zero total count, no profile events and
		// no errors; i-- makes the loop revisit the index the next cursor shifted into.
		if (!TraceConfig.peekInstance().getListUnusedCursors()) {
			for (int i = 0; i < cursors.size(); i++) {
				SqlCursor currentCursor = (SqlCursor) cursors.get(i);
				TraceStatistics currentInfo = currentCursor.getOwnStats();
				Statistics currentStats = currentInfo.totalStats;
				if (currentStats.count == 0 && currentCursor.getProfile().size() == 0 && !currentCursor.hasErrors()) {
					cursors.remove(i);
					logger.fine("cursor removed (hashvalue=" + currentCursor.getHashValue() + ")");
					logger.fine(currentCursor.toXml());
					i--;
				}
			}
		}

		ArrayList parsPseudoCursors = new ArrayList();
		for (Iterator iter = cursors.iterator(); iter.hasNext();) {
			SqlCursor currentCursor = (SqlCursor) iter.next();

			// A depth-1 cursor with no parent gets a pseudo parent holding its recursive time, and
			// its CPU is added to the global profile as a separate step; pseudo parents are
			// appended after the loop so the list is not changed while iterating.
			if (currentCursor.getDepth() == 1 && currentCursor.getParent() == null) {
				SqlCursor parsPseudoCursor = new SqlCursor(true);
				parsPseudoCursors.add(parsPseudoCursor);
				parsPseudoCursor.addChild(currentCursor, "EXEC");
				parsPseudoCursor.getProfile().addRecursiveTime(currentCursor.getProfile());
				currentCursor.setParent(parsPseudoCursor);
				PlanStep parsStep = new PlanStep("CPU", currentCursor.getProfile().elapsedFor("CPU"), -1, -1, -1);
				profile.addEvent(parsStep);
			}
			// A cursor at depth 1 already has its pseudo parent here, so this warns only for
			// deeper orphans.
			if (currentCursor.getDepth() > 0 && currentCursor.getParent() == null) {
				logger.warning("found recursive statement without parent (hv=" + currentCursor.getHashValue() + ")");
			}
		}
		for (Iterator iter = parsPseudoCursors.iterator(); iter.hasNext();) {
			cursors.add(iter.next());
		}

		ArrayList cursorsToRemove = new ArrayList();
		for (Iterator iter = cursors.iterator(); iter.hasNext();) {
			SqlCursor currentCursor = (SqlCursor) iter.next();

			HashMap map = new HashMap();

			if (currentCursor.getChildren() != null) {
				ArrayList remove = new ArrayList();

				for (Iterator iter2 = currentCursor.getChildren().iterator(); iter2.hasNext();) {
					SqlCursor child = (SqlCursor) iter2.next();

					SqlCursor existingCursor = null;
					// Within one parent, a later child with the same signature is merged into the
					// first one, its profile events are moved over, and it leaves both the parent
					// and the cursor list.
					if ((existingCursor = (SqlCursor) map.get(child.computeSignature())) != null) {
						existingCursor.mergeFrom(child);
						remove.add(child);
						cursorsToRemove.add(child);
						profile.reassign(child, existingCursor);
					} else {
						map.put(child.computeSignature(), child);
					}
				}

				for (Iterator iter2 = remove.iterator(); iter2.hasNext();) {
					currentCursor.removeChild((SqlCursor) iter2.next());
				}
			}
		}
		for (Iterator iter = cursorsToRemove.iterator(); iter.hasNext();) {
			cursors.remove(iter.next());
		}

		// Levels run from maxDepth - 1 down to 0, deeper before shallower, using the map that kept
		// every cursor by depth.
		for (long depth = maxDepth - 1; depth >= 0; depth--) {
			Long key = new Long(depth);
			ArrayList vector = (ArrayList) cursorsByDepthAll.get(key);
			if (vector != null) {
				for (Iterator iter = vector.iterator(); iter.hasNext();) {
					((SqlCursor) iter.next()).computeCurrentStats();
				}
			}
		}

		cursorsByDepthAll = null;

		TraceUtil.sort(cursors);

		// Sorted cursors are numbered from 1; the cutoff is the id at which the count of top-level
		// cursors reaches the limit. Example: limit 2 and depths 0, 1, 0, 0 give ids 1 to 4 and
		// cutoff 3.
		long dataSetId = 0;
		long countRecursive = 0;
		long cursorCutoff = Long.MAX_VALUE;
		for (Iterator iter = cursors.iterator(); iter.hasNext();) {
			SqlCursor mycursor = (SqlCursor) iter.next();

			mycursor.setCursorId(++dataSetId);
			if (mycursor.getDepth() > 0) {
				countRecursive++;
			}
			if (cursorCutoff == Long.MAX_VALUE && (dataSetId - countRecursive) == settings.getLimit()) {
				cursorCutoff = dataSetId;
			}
		}

		if (traceFiles.size() > 0) {
			result.append("\n<tracefiles>");
			for (Iterator iter = traceFiles.iterator(); iter.hasNext();) {
				result.append("\n<tracefile>");
				result.append("\n<name>" + iter.next() + "</name>");
				result.append("\n</tracefile>");
			}
			result.append("\n</tracefiles>");
		}

		if (databaseLines.size() > 0) {
			result.append("\n\n<database>");
			for (Iterator iter = databaseLines.iterator(); iter.hasNext();) {
				result.append("\n<line>" + iter.next() + "</line>");
			}
			result.append("\n</database>");
		}
		databaseLines = null;

		// The period section is written only for a single trace file, since its times come from
		// one timeline.
		if (traceFiles.size() == 1) {
			result.append("\n\n<period>");

			long duration = 0;
			if (minTime != null) {
				// maxTime is set together with minTime in updateTimeRange, so it is present
				// whenever minTime is.
				duration = maxTime.subtract(minTime).longValue();
			}

			if (beginTime != null && beginTime.compareTo(BigInteger.ZERO) > 0) {
				// The begin moves back by the time from the earliest call start to the first timed
				// call after it, in milliseconds.
				if (timeOffset != null && timeOffset.compareTo(minTime) > 0) {
					beginTime = beginTime.subtract(timeOffset.subtract(minTime).divide(BigInteger.valueOf(1000)));
				}
				// duration is in trace units and begin is in milliseconds, so duration is divided
				// by 1000. Example: duration 3,000,000 adds 3000 ms.
				long end = beginTime.longValue() + (duration / 1000);

				result.append("\n<begin>" + df.format(new Date(beginTime.longValue())) + "</begin>");
				if (hasTiming) {
					result.append("\n<end>" + df.format(new Date(end)) + "</end>");
				} else {
					result.append("\n<end>unknow</end>");
					result
							.append("\n<warning>the parameter TIMED_STATISTICS was probably set to FALSE during the generation of the trace file!</warning>");
				}
			}

			// A positive duration is also given to the profile as the total against which
			// unaccounted time is measured.
			if (duration > 0) {
				result.append("\n<duration>" + duration + "</duration>");
				profile.recordUnaccounted(duration);
			}

			if (missingWaitEvents) {
				result
						.append("\n<warning>the trace file does not contain wait events! this probably means that regular SQL trace has been activated to generate the trace file.</warning>");
			}

			if (hasWarnings) {
				for (Iterator iter = warnings.iterator(); iter.hasNext();) {
					result.append("\n<warning>" + iter.next() + "</warning>");
				}
			}

			if (oldVersionDetected) {
				result
						.append("\n<warning>11.1.0.7 trace file detected; because of bug# 7522002 timing information might be wrong</warning>");
			}

			result.append("\n</period>");
		}
		traceFiles = null;

		result.append("\n\n<transactions>");
		result.append("\n<commit>" + commitCount + "</commit>");
		result.append("\n<rollback>" + rollbackCount + "</rollback>");
		result.append("\n</transactions>");

		result.append("\n\n<profile total_elapsed='" + profile.totalElapsed() + "'>");
		result.append(profile.buildReport());
		result.append("\n<contributors ");
		result.append("count='" + cursors.size() + "' ");
		result.append("count_recursive='" + countRecursive + "' ");
		if (settings.getLimit() != Long.MAX_VALUE) {
			result.append("limit='" + settings.getLimit() + "'>");
		} else {
			result.append(">");
		}
		// Contributors list only top-level cursors, stopping once the limit of them has been
		// written.
		long cursorCount = 0;
		for (Iterator iter = cursors.iterator(); iter.hasNext();) {
			SqlCursor mycursor = (SqlCursor) iter.next();

			if (mycursor.getDepth() == 0) {
				cursorCount++;
				result.append("\n<cursor id='" + mycursor.getCursorId() + "' ");
				result.append("type='" + mycursor.getCommandTypeName() + "' ");
				result.append("depth='" + mycursor.getDepth() + "' ");
				result.append("uid='" + mycursor.getUidString() + "' ");
				result.append("count='" + mycursor.getOwnStats().executeStats.count + "' ");
				result.append("elapsed='" + mycursor.getProfile().totalElapsed() + "'/>");
			}

			if (cursorCount == settings.getLimit()) {
				break;
			}
		}
		result.append("\n</contributors>");
		result.append("\n</profile>");
		profile = null;

		ArrayList filteredCursors = null;
		// Filtering runs only when a cutoff exists or system details are off. Top-level cursors
		// are kept up to the cutoff id; recursive ones need a positive user id or system details
		// on, and are judged by the id of their nearest depth-0 ancestor, or by their own id when
		// there is none.
		if (cursorCutoff < Long.MAX_VALUE || !settings.getSysDetails()) {
			filteredCursors = new ArrayList();
			for (Iterator iter = cursors.iterator(); iter.hasNext();) {
				SqlCursor mycursor = (SqlCursor) iter.next();

				if (mycursor.getDepth() == 0) {
					if (mycursor.getCursorId() <= cursorCutoff) {
						filteredCursors.add(mycursor);
					}
				} else {
					if (mycursor.getUserId() > 0 || settings.getSysDetails()) {
						SqlCursor rootCursor = mycursor.getParent();
						while (rootCursor != null && rootCursor.getDepth() > 0) {
							rootCursor = rootCursor.getParent();
						}
						if (rootCursor == null) {
							if (mycursor.getCursorId() <= cursorCutoff) {
								filteredCursors.add(mycursor);
							}
						} else {
							if (rootCursor.getCursorId() <= cursorCutoff) {
								filteredCursors.add(mycursor);
							}
						}
					}
				}
			}
		} else {
			filteredCursors = cursors;
		}

		result.append("\n\n<cursors>");
		for (Iterator iter = filteredCursors.iterator(); iter.hasNext();) {
			result.append("\n" + ((SqlCursor) iter.next()).toXml());
		}
		result.append("\n</cursors>");
		cursors = null;

		return result.toString();
	}
}
