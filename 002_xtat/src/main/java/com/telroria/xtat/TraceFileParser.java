package com.telroria.xtat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Parses trace files into a TraceAnalyzer, writes the XML report and transforms it into HTML.
 */
public final class TraceFileParser {
	/**
	 * Uses the logger named after Main, so all messages go to the one logger.
	 */
	private static Logger logger = Logger.getLogger(Main.class.getName());
	/**
	 * Static, so only one trace is held at a time; each parseTraceFile call replaces both fields.
	 */
	private static Session header;
	private static TraceAnalyzer state;

	/**
	 * Parses the trace file specified by the user.
	 * @param options Configuration parameters.
	 * @param fileName Name of the trace file to be parsed.
	 * @throws IOException In case of issues reading the trace file.
	 */
	public static void parseTraceFile(Config options, String fileName) throws IOException {
		header = new Session();
		state = new TraceAnalyzer();

		BufferedReader in = null;
		String line = null;
		long lineNumber = 0;
		boolean bannerWarningDisplayed = false;
		// When a multi-line block reads one line past its end, advance is set to false so the next
		// pass handles that line without reading a new one; otherwise the line after every stat,
		// bind or parse-error block would be skipped.
		boolean advance = true;

		try {
			// check if the trace file is compressed
			if (fileName.toLowerCase().endsWith(".trc")) {
				// plain text
				in = new BufferedReader(new FileReader(fileName));
			}
			// The suffix checks ignore case. A name with none of these suffixes leaves in null, so
			// the first readLine throws; that exception is logged and rethrown below.
			if (fileName.toLowerCase().endsWith(".gz")) {
				// gzip compression
				FileInputStream file = new FileInputStream(fileName);
				GZIPInputStream gzin;
				try {
					gzin = new GZIPInputStream(file);
				} catch (IOException ex) {
					file.close();
					throw ex;
				}
				in = new BufferedReader(new InputStreamReader(gzin));
			}
			if (fileName.toLowerCase().endsWith(".zip")) {
				// zip compression
				ZipInputStream zipin = new ZipInputStream(new FileInputStream(fileName));
				// Positions the stream at the first entry; only that entry is read.
				zipin.getNextEntry();
				in = new BufferedReader(new InputStreamReader(zipin));
			}

			// read the whole file, process it and save important data into the internal state
			while (true) {
				// read a new line from the input, if needed
				if (advance == true) {
					if ((line = in.readLine()) == null) {
						// logLineProgress already reports every multiple of feedback, so the final
						// count is logged only when it was not just reported. feedback must not be
						// zero, because the remainder on a long throws ArithmeticException.
						if ((lineNumber % options.feedback) != 0)
							logger.info(lineNumber + " lines processed");
						break;
					} else {
						lineNumber++;
						logLineProgress(options, lineNumber, line);
					}
				} else
					advance = true;

				// process the line read from the input file
				if (TraceLineParser.isWaitLine(line)) {
					try {
						WaitEvent wait = TraceLineParser.parseWait(line);        // parse current line
						checkClockBackwards(wait.timestamp, lineNumber);                 // check clock going backwards
						TimingSample timing = new TimingSample(wait.name, wait.elapsed * options.getClockResolution(), wait.p1, wait.p2, wait.p3);
						state.noWaitEvents = false;
						// Waits for a cursor that has no node yet are accumulated per cursor in
						// pendingWaits.
						CursorNode node = state.nodesById.get(wait.cursor);
						if (node != null) {
							node.profile.record(timing, null, false);            // aggregate wait time (cursor)
							state.profile.record(timing, node, false);            // aggregate wait time (overall)
						} else {
							// if the cursor node hasn't been created yet, statistics are accumulated in a temporary area
							if (state.pendingWaits.containsKey(wait.cursor) == true)
								state.pendingWaits.get(wait.cursor).record(timing, null, false);    // aggregate wait time
							else {
								EventStats stats = new EventStats();
								stats.record(timing, null, false);
								state.pendingWaits.put(wait.cursor, stats);
							}
						}
						// Without a timestamp, maxTime grows by the wait's own value, and only
						// when that value is positive and maxTime is already set.
						if (wait.timestamp == null) {
							// without a timestamp only the wait time is added
							if (timing.elapsed > 0 && state.maxTime != null)
								state.maxTime = state.maxTime.add(BigInteger.valueOf(timing.elapsed));
						} else
							state.recordTime(wait.timestamp, timing.elapsed);
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isFetchLine(line)) {
					try {
						FetchRecord fetch = (FetchRecord) TraceLineParser.parseFetch(line);
						// Timestamps are scaled by the clock resolution before the check and
						// before being stored; with a resolution of 1000, a value of 5 becomes
						// 5000.
						checkClockBackwards(fetch.timestamp.multiply(BigInteger.valueOf(options.getClockResolution())), lineNumber);
						checkElapsedTime(fetch, lineNumber, line);
						Statistic stats = new Statistic(1, fetch.cpu * options.getClockResolution(), fetch.elapsed * options.getClockResolution(), fetch.pio, fetch.consistent, fetch.current, fetch.misses, fetch.rows);
						state.processCall("FETCH", fetch.cursorId, fetch.depth, fetch.goal, fetch.timestamp.multiply(BigInteger.valueOf(options.getClockResolution())), stats);
						state.currentNode.hashValue = fetch.planHash;
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isExecLine(line)) {
					try {
						ExecRecord exec = (ExecRecord) TraceLineParser.parseExec(line);
						checkClockBackwards(exec.timestamp.multiply(BigInteger.valueOf(options.getClockResolution())), lineNumber);
						checkElapsedTime(exec, lineNumber, line);
						Statistic stats = new Statistic(1, exec.cpu * options.getClockResolution(), exec.elapsed * options.getClockResolution(), exec.pio, exec.consistent, exec.current, exec.misses, exec.rows);
						state.processExec(exec.cursorId, exec.depth, exec.goal, exec.planHash, exec.timestamp.multiply(BigInteger.valueOf(options.getClockResolution())), stats);
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isParseLine(line)) {
					try {
						ExecLine parse = (ExecLine) TraceLineParser.parseParse(line);
						checkClockBackwards(parse.timestamp.multiply(BigInteger.valueOf(options.getClockResolution())), lineNumber);
						checkElapsedTime(parse, lineNumber, line);
						Statistic stats = new Statistic(1, parse.cpu * options.getClockResolution(), parse.elapsed * options.getClockResolution(), parse.pio, parse.consistent, parse.current, parse.misses, parse.rows);
						state.processParse(parse.cursorId, parse.depth, parse.goal, parse.timestamp.multiply(BigInteger.valueOf(options.getClockResolution())), stats);
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isCloseLine(line)) {
					try {
						RecordStats recordStats = TraceLineParser.parseClose(line);
						checkClockBackwards(recordStats.timestamp.multiply(BigInteger.valueOf(options.getClockResolution())), lineNumber);
						state.processCall("CLOSE", recordStats.cursor, recordStats.depth, -1, recordStats.timestamp.multiply(BigInteger.valueOf(options.getClockResolution())), null);
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isParsingInCursorLine(line)) {
					try {
						Sample parsingInCursor = TraceLineParser.parseParsingInCursor(line);

						ArrayList<String> temp = new ArrayList<String>();
						boolean finished = false;
						while (!finished) {
							line = in.readLine();
							if (line != null) {
								lineNumber++;
								logLineProgress(options, lineNumber, line);
							}
							// The terminating line is consumed here. A size-limit line that ends a
							// statement therefore never reaches the main loop's size-limit branch,
							// which is why sizeExceeded is also set below.
							if (line == null || TraceLineParser.isEndOfStmtLine(line) || TraceLineParser.isDumpSizeLimit(line)) {
								finished = true;
							} else {
								// empty lines and timestamp lines are not part of the statement
								if (line.length() == 0 || TraceLineParser.hasTimestampMarker(line))
									;
								else
									temp.add(line);
							}
						}
						// a statement truncated by the size limit is not registered
						if (TraceLineParser.isDumpSizeLimit(line))
							state.sizeExceeded = true;
						else
							state.putCursorKey(parsingInCursor.cursor, new SqlStatement(temp, parsingInCursor.sqlId, parsingInCursor.hashValue, parsingInCursor.commandType, parsingInCursor.userId, false));
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isStatLine(line)) {
					// The first line number and every consumed line are kept so that a failure
					// anywhere in the block reports the whole block.
					long lineNumberStatLine = lineNumber;
					ArrayList<String> logLineNoEx = new ArrayList<String>();
					logLineNoEx.add(line);              // add current line
					try {
						ArrayList<PlanLine> planStat = null;
						ExecutionPlan executionPlan = null;
						long currCursorKey = 0, cursorKey = -1;
						boolean isNewPlan = false;
						Statistics stat = TraceLineParser.parseStat(line);
						// Consecutive stat lines belong to one block while their cursor matches the
						// first line's cursor. The first non-matching or non-stat line ends the
						// block and is handled by the main loop.
						cursorKey = stat.cursor;                  // used to match stat lines with a cursor
						// A first line id of exactly 1 routes the lines into an ExecutionPlan keyed
						// by plan hash; any other id adds them as plain plan lines to the cursor.
						isNewPlan = (stat.id == 1);
						ArrayList<Statistics> temp = new ArrayList<Statistics>();
						temp.add(stat);
						boolean finished = false;
						while (!finished) {
							line = in.readLine();
							if (line != null) {
								lineNumber++;
								logLineProgress(options, lineNumber, line);
								if (TraceLineParser.isStatLine(line)) {
									stat = TraceLineParser.parseStat(line);
									currCursorKey = stat.cursor;
									if (currCursorKey == cursorKey) {
										temp.add(stat);
										logLineNoEx.add(line);    // logging not to be ignored
									} else {
										finished = true;
										advance = false;    // line already read
									}
								} else {
									finished = true;
									advance = false;    // line already read
								}
							} else
								finished = true;
						}
						if (isNewPlan)
							executionPlan = new ExecutionPlan();
						else
							planStat = new ArrayList<PlanLine>();
						Iterator<Statistics> _statLines = temp.iterator();
						while (_statLines.hasNext()) {
							Statistics p = (Statistics) _statLines.next();
							String operation = p.operation;
							// For example, an "INDEX X" line with object id 42 becomes "INDEX X
							// (object id 42)".
							if (operation.startsWith("INDEX") == true)        // add object ID at the end of index names
								operation += " (object id " + p.objectId + ")";
							PlanLine planLine = new PlanLine(p.id, p.parentId, p.rows, operation, p.elapsed, p.physicalReads + p.physicalWrites, p.consistentReads);
							if (isNewPlan)
								executionPlan.addLine(planLine);
							else
								planStat.add(planLine);
						}
						if (isNewPlan) {
							CursorNode cursorNode = state.nodesById.get(cursorKey);
							if (cursorNode != null) {
								executionPlan.goal = cursorNode.goal;
								// A plan hash the cursor already has gets the pending executions
								// added to it. A new hash is registered and becomes the cursor's
								// planKey. In both cases executionCount is then reset to 0, so the
								// next plan starts counting from zero.
								if (cursorNode.plans != null && cursorNode.plans.containsKey(executionPlan.planHash) == true)
									cursorNode.plans.get(executionPlan.planHash).addExecutions(cursorNode.executionCount);
								else {
									// first execution of this plan
									if (cursorNode.plans == null)
										cursorNode.plans = new HashMap<Long, ExecutionPlan>();
									cursorNode.plans.put(executionPlan.planHash, executionPlan);
									cursorNode.planKey = executionPlan.planHash;

									if (cursorNode.hashValue != -1)
										executionPlan.hashValue = cursorNode.hashValue;
									executionPlan.addExecutions(cursorNode.executionCount);
								}
								// clear current executions
								cursorNode.executionCount = 0;

								state.attachPendingChildren(cursorNode, "PARSE");
							} else {
								// CursorException is in this package, so logFailedLines prints
								// only the block's lines and not the exception text.
								TraceAnalyzer.log.warning("cursor " + cursorKey + " not found");
								throw new CursorException();
							}
						} else {
							CursorNode cursorNode = state.nodesById.get(cursorKey);
							if (cursorNode != null)
								cursorNode.addPlanLines(planStat);
							else {
								TraceAnalyzer.log.warning("cursor " + cursorKey + " not found");
								throw new CursorException();
							}
							state.attachPendingChildren(cursorNode, "PARSE");
						}
					} catch (Exception ex) {
						logFailedLines(lineNumberStatLine, logLineNoEx, ex);
					}
				} else if (TraceLineParser.isBindsLine(line) || TraceLineParser.isRpcBindsLine(line)) {
					long lineNumberBindLine = lineNumber;
					ArrayList<String> logLineNoEx = new ArrayList<String>();
					logLineNoEx.add(line);              // add current line

					try {
						ArrayList<String> temp = new ArrayList<String>();
						temp.add(line);                 // add current line
						boolean finished = false;
						while (!finished) {
							line = in.readLine();
							if (line != null) {
								lineNumber++;
								logLineProgress(options, lineNumber, line);
								// A bind block runs on through lines that are not known trace
								// lines. Timestamp lines inside it set the begin time instead of
								// being bind content. Empty lines are left out of the parser input
								// but kept in the log buffer.
								if (TraceLineParser.isKnownLine(line) == false || TraceLineParser.hasTimestampMarker(line)) {
									if (TraceLineParser.hasTimestampMarker(line))
										state.setBeginTime(TraceLineParser.parseTimestampAfterStars(line));
									else if (line.length() > 0)
										temp.add(line);   // empty lines are skipped
									logLineNoEx.add(line);    // logging not to be ignored
								} else {
									finished = true;
									advance = false;    // line already read
								}
							} else
								finished = true;
						}

						// parse all collected lines together
						TimedList block = null;
						if (temp.size() > 0 && TraceLineParser.isBindsLine(temp.get(0)))
							block = TraceLineParser.parseBinds(temp);
						else
							block = TraceLineParser.parseRpcBinds(temp);
						if (block.binds.size() > 0) {
							BindSet bindSet = new BindSet();
							Iterator<BindValue> _binds = block.binds.iterator();
							while (_binds.hasNext()) {
								BindValue p = (BindValue) _binds.next();
								BindValue rec = new BindValue(p.datatype, p.value);
								bindSet.bindings.add(rec);
							}
							// Bind sets of the same cursor are collected into one batch.
							BindBatch aggregator = state.pendingBinds.get(block.cursor);
							if (aggregator == null)
								// new set
								state.pendingBinds.put(block.cursor, new BindBatch(bindSet));
							else
								// existing set
								aggregator.sets.add(bindSet);
						}
					} catch (Exception ex) {
						logFailedLines(lineNumberBindLine, logLineNoEx, ex);
					}
				} else if (TraceLineParser.isSeparatorLine(line)) {
					// line ignored, because it's a separator anyway
				} else if (TraceLineParser.isRpcCallLine(line)) {
					try {
						// RPC calls are registered under cursor key 0, and RPC executions are
						// processed for that key with no timestamp, so no clock check applies to
						// them.
						SqlStatement parent = new SqlStatement(TraceLineParser.parseRpcCall(line), null, -1, -2, -1, true);
						state.putCursorKey(0, parent);
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isRpcExecLine(line)) {
					try {
						ExecRecord exec = (ExecRecord) TraceLineParser.parseRpcExec(line);
						Statistic stats = new Statistic(1, exec.cpu * options.getClockResolution(), exec.elapsed * options.getClockResolution(), exec.pio, exec.consistent, exec.current, exec.misses, exec.rows);
						state.processExec(0, 0, -1, -1, null, stats);
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isXctEndLine(line)) {
					try {
						Flag flag = TraceLineParser.parseXctEnd(line);
						checkClockBackwards(flag.timestamp, lineNumber);
						// The flag selects the branch: false counts a COMMIT, true counts a
						// ROLLBACK, and exactly one of the two blocks runs.
						if (!flag.rollback) {

							state.commitCount++;                                                                // increase number of COMMITs

							state.setLastTime(flag.timestamp);
							// a synthetic COMMIT is recorded unless the current cursor is a COMMIT
							if (state.currentNode == null || state.currentNode.sqlInfo.type != 44 || state.currentNode.sqlInfo.uidUnknown) {
								// The synthetic COMMIT node is created once and reused for later
								// commits. Mapping it to id 0 makes following lines for cursor 0
								// reach it.
								if (state.commitNode == null) {
									state.commitNode = new CursorNode(0, 44, "COMMIT (synthetic)", state.session);
									state.nodes.add(state.commitNode);
								}
								Statistic transaction = new Statistic(1, 0, 0, 0, 0, 0, 0, 0);
								state.commitNode.accumulate(transaction);

								state.currentNode = state.commitNode;
								state.nodesById.put((Long) 0L, state.currentNode);

								state.flushPendingWaits(0);
							}
						}
						if (flag.rollback) {

							state.rollbackCount++;

							state.setLastTime(flag.timestamp);
							// As for COMMIT, a synthetic ROLLBACK is recorded unless the current
							// cursor already is one; its node is also created once and mapped to
							// id 0.
							if (state.currentNode == null || state.currentNode.sqlInfo.type != 45 || state.currentNode.sqlInfo.uidUnknown) {
								if (state.rollbackNode == null) {
									state.rollbackNode = new CursorNode(0, 45, "ROLLBACK (synthetic)", state.session);
									state.nodes.add(state.rollbackNode);
								}
								Statistic transaction = new Statistic(1, 0, 0, 0, 0, 0, 0, 0);
								state.rollbackNode.accumulate(transaction);
								state.currentNode = state.rollbackNode;
								state.nodesById.put((Long) 0L, state.rollbackNode);

								state.flushPendingWaits(0);
							}
						}
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isAppNameLine(line)) {
					try {
						String[] modAction = TraceLineParser.parseAppName(line);
						header.moduleName = modAction[0];
						header.actionName = modAction[1];
						// All header lines update header, and the state then gets a copy of it,
						// so each cursor keeps the values in force when it ran.
						state.session = header.copy();
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isActionNameLine(line)) {
					try {
						header.actionName = TraceLineParser.parseActionName(line);
						state.session = header.copy();
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isClientIdLine(line)) {
					try {
						header.clientId = TraceLineParser.parseClientId(line);
						state.session = header.copy();
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isClientDriverLine(line)) {
					try {
						header.clientDriver = TraceLineParser.parseClientDriver(line);
						state.session = header.copy();
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isModuleNameLine(line)) {
					try {
						header.moduleName = TraceLineParser.parseModuleName(line);
						state.session = header.copy();
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isServiceNameLine(line)) {
					try {
						header.serviceName = TraceLineParser.parseServiceName(line);
						state.session = header.copy();
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isSessionIdLine(line)) {
					try {
						header.sessionId = TraceLineParser.parseSessionId(line);
						state.session = header.copy();
						// A session id line also carries a timestamp, which sets the begin time.
						state.setBeginTime(TraceLineParser.parseTimestampAfterParenthesis(line));
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isContainerIdLine(line)) {
					try {
						header.containerId = TraceLineParser.parseContainerId(line);
						state.session = header.copy();
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isUnmapLine(line)) {
					// line ignored
				} else if (TraceLineParser.isParseErrorLine(line)) {
					// The first line is copied because line is overwritten by the reads that
					// follow.
					long lineNumberX = lineNumber;               // used for logging
					String lineX = line;                         // used for logging
					boolean finished = false;
					ArrayList<String> logLineNoEx = new ArrayList<String>();
					ArrayList<String> temp = new ArrayList<String>();
					logLineNoEx.add(line);      // add current line
					// Every following line that is not a known trace line is taken as content of
					// the parse error.
					while (!finished) {
						line = in.readLine();
						if (line != null) {
							lineNumber++;
							logLineProgress(options, lineNumber, line);
							if (TraceLineParser.isKnownLine(line)) {
								finished = true;
								advance = false;    // line already read
							} else {
								temp.add(line);
								logLineNoEx.add(line);    // logging not to be ignored
							}
						} else
							finished = true;
					}
					try {
						TraceEvent parseError = TraceLineParser.parseParseError(lineX, temp);
						state.putCursorKey(parseError.cursor, parseError.statement);
						state.processParse(parseError.cursor, parseError.depth, -1, parseError.timestamp, null);
						state.openNode(parseError.cursor, Long.toString(parseError.errorCode), true);
					} catch (Exception ex) {
						logFailedLines(lineNumberX, logLineNoEx, ex);
					}
				} else if (TraceLineParser.isErrorLine(line)) {
					try {
						LabeledValue error = TraceLineParser.parseError(line);
						state.openNode(error.cursor, error.errorCode, false);
					} catch (Exception ex) {
						logLineError(lineNumber, line, ex);
					}
				} else if (TraceLineParser.isBannerLine(line)) {
					String version = null;
					if ((version = TraceLineParser.parseBannerVersion(line)) != null) {
						state.addDatabaseLine(version);
						if ((!bannerWarningDisplayed) && (state.is11107Trace == true)) {
							logger.warning("11.1.0.7 trace file detected, because of bug# 7522002 timing information might be wrong");
							bannerWarningDisplayed = true;    // avoid repetitions, if the banner is printed again
						}
					}
				} else if (line.trim().length() == 0) {
					// line ignored, because it's empty
				} else if (TraceLineParser.hasTimestampMarker(line)) {
					state.setBeginTime(TraceLineParser.parseTimestampAfterStars(line));
				} else if (TraceLineParser.isDumpSizeLimit(line)) {
					// the trace file has exceeded the maximum size
					state.sizeExceeded = true;
					logger.warning("the trace file has exceeded the maximum size, expect missing data");
					logger.finer(line);
				} else if (TraceLineParser.isDumpContinues(line)) {
					state.continuesInAnother = true;
					logger.warning("the trace file continues in another trace file, expect missing data");
					logger.finer(line);
				} else if (TraceLineParser.isDumpContinued(line)) {
					state.continuedFromAnother = true;
					logger.warning("the trace file continued from another trace file, expect missing data");
					logger.finer(line);
				} else if (TraceLineParser.isDateLine(line)) {
					// line ignored
				} else if (line.endsWith(".trc") || line.endsWith(".TRC")) {
					// name of the trace file, possibly with a "Dump file" or "Trace file" prefix
					if (line.startsWith("Dump file ")) {
						// The offsets are the lengths of "Dump file " (10) and "Trace file " (11),
						// so "Trace file a.trc" gives "a.trc".
						state.addTraceFile(line.substring(10));
					} else if (line.startsWith("Trace file ")) {
						state.addTraceFile(line.substring(11));
					} else {
						state.addTraceFile(line);
					}
				} else {
					logUnprocessedLine(lineNumber, line);
				}
			}            // while the end of file is not reported
		} catch (Exception ex) {
			logger.severe(ex.getMessage());
			logger.throwing((String) null, (String) null, ex);
			throw ex;
		} finally {
			// in is null when no suffix matched or when opening failed; the failing close is
			// ignored.
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Logs lines that were not processed.
	 *
	 * @param lineNumber line number of the trace file line that was not processed.
	 * @param line       text of the trace file line.
	 */
	private static void logUnprocessedLine(long lineNumber, String line) {
		// The line text is included only when INFO is loggable; the message itself is always a
		// warning.
		if (logger.isLoggable(Level.INFO) && (line != null))
			logger.warning("line " + lineNumber + " not processed (" + line + ")");
		else
			logger.warning("line " + lineNumber + " not processed");
	}

	/**
	 * Log lines that were not processed by parsing.
	 *
	 * @param lineNumber line number of the first trace file line that was not processed.
	 * @param lineBuffer text of the trace file lines that were not processed.
	 * @param ex         exception.
	 */
	private static void logFailedLines(long lineNumber, ArrayList lineBuffer, Exception ex) {
		// FormatException logs the range, e.g. start 120 with 3 lines gives "lines 120-122".
		// Exceptions from outside this package log their text, and others in this package log
		// nothing extra. In every case each buffered line is then listed.
		if (ex instanceof FormatException) {
			if (lineBuffer.size() > 1)
				logger.warning("lines " + lineNumber + "-" + (lineNumber + lineBuffer.size() - 1) + " incorrectly formatted");
			else
				logger.warning("line " + lineNumber + " incorrectly formatted");
		} else if (!ex.getClass().getPackage().getName().startsWith("com.telroria.xtat"))
			logger.warning(ex.toString());
		// print each single line
		for (int i = 0; i < lineBuffer.size(); i++)
			logUnprocessedLine(lineNumber + i, (String) lineBuffer.get(i));
	}

	/**
	 * Logs a line whose processing failed; exceptions from outside the application's package are logged too.
	 *
	 * @param lineNumber line number of the trace file line that caused the exception.
	 * @param line       text of the trace file line that caused the exception.
	 * @param ex         exception.
	 */
	private static void logLineError(long lineNumber, String line, Exception ex) {
		// Same rules as logFailedLines, but for a single line.
		if (ex instanceof FormatException)
			logger.warning("line " + lineNumber + " incorrectly formatted");
		else if (!ex.getClass().getPackage().getName().startsWith("com.telroria.xtat"))
			logger.warning(ex.toString());
		logUnprocessedLine(lineNumber, line);
	}

	/**
	 * Displays data on lines that have questionable timing information.
	 *
	 * @param event      timestamped event record to be checked out.
	 * @param lineNumber line number of the trace file line.
	 * @param line       text of the trace file line.
	 */
	private static void checkElapsedTime(ParsedLine event, long lineNumber, String line) {
		if (event.questionable) {
			state.questionableTimes = true;
			if (logger.isLoggable(Level.INFO))
				logger.warning("line " + lineNumber + " contains questionable elapsed time (" + line + ")");
			else
				logger.warning("line " + lineNumber + " contains questionable elapsed time");
		}
	}

	/**
	 * Checks whether the clock went backwards compared to the last known time.
	 *
	 * @param newTime    timestamp of the current line.
	 * @param lineNumber line number of the trace file line where the backwards clock has been detected.
	 */
	private static void checkClockBackwards(BigInteger newTime, long lineNumber) {
		// Once a backwards step has been flagged, any later time below lastTime is flagged again
		// without the tolerance. Any check that does not flag, including one with a null time,
		// resets this. For example, with lastTime 1000 and a timeout of 100, a time of 950 passes
		// and 850 is flagged; if lastTime is still 1000, a following 990 is flagged too. lastTime
		// is never changed here.
		boolean clockBackwards = false;
		// the tolerance is applied only if the condition has not been detected on the previous check
		if ((newTime != null) && (state.lastTime != null)
				&& (((state.backwardsAtLastCheck == false) && (state.lastTime.subtract(TraceAnalyzer.options.clockGoingBackwardsTimeout).compareTo(newTime) == 1))
					|| ((state.backwardsAtLastCheck == true) && (state.lastTime.compareTo(newTime) == 1)))) {
			clockBackwards = true;
			state.clockBackwards = true;
			state.backwardsAtLastCheck = true;
		} else {
			clockBackwards = false;
			state.backwardsAtLastCheck = false;    // reset
		}
		if (clockBackwards) logger.warning("at line " + lineNumber + " detected clock going backwards");
	}

	/**
	 * Displays the number of lines read.
	 *
	 * @param options    Configuration parameters.
	 * @param lineNumber number of lines read.
	 * @param line       text of the trace file line read.
	 */
	private static void logLineProgress(Config options, long lineNumber, String line) {
		// Progress is reported every feedback lines; each line is echoed only at FINER.
		if ((lineNumber % options.feedback) == 0) logger.info(lineNumber + " lines processed");
		if (logger.isLoggable(Level.FINER)) logger.finer("(" + lineNumber + ") " + line);
	}

	/**
	 * Outputs the currently loaded tracefile as an XML-based report.
	 *
	 * @param options Configuration parameters.
	 * @param xmlFile XML file name where the output is stored.
	 * @return True if the method is successful, false if an error occurs.
	 */
	public static boolean writeXmlFile(Config options, String xmlFile) {
		boolean retCode = true;

		OutputStreamWriter os = null;
		try {
			// open output file in XML format
			os = new OutputStreamWriter(new FileOutputStream(xmlFile), "UTF-8");

			// prefix
			os.write("<?xml version='1.0' encoding='UTF-8'?>");
			// The schema location is the home directory and the xsd file name joined as plain
			// strings.
			os.write("\n<tvdxtat xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='" + Config.getHomeDir() + options.xsdFile + "'>");
			os.write("\n<header>");
			os.write("\n<version>Examplesoft eXtended Tracefile Analysis Tool 4.0 Beta 11 (1 March 2017 18:13)</version>");
			os.write("\n<author>");
			os.write("<name>Alex Sample</name>");
			os.write("<email>alex.sample@mail.example</email>");
			os.write("</author>");
			os.write("\n<copyright>Copyright 2000-2017 by Alex Sample</copyright>");
			os.write("\n</header>");

			os.write("\n");

			os.write(state.buildReport());

			// suffix
			os.write("\n</tvdxtat>");

			// release memory
			state = null;

			System.gc();
		} catch (Exception ex) {
			logger.severe(ex.toString() + ((ex instanceof InvalidInputException) ? "" : (" : " + ex.getLocalizedMessage())));
			logger.throwing((String) null, (String) null, ex);
			retCode = false;
		} finally {
			// free all resources
			try {
				// Closing flushes the UTF-8 writer, so a failing close fails the write. os is null
				// if the file could not be opened, and then the write has failed already.
				os.close();
			} catch (Exception ex) {
				retCode = false;
			}
		}

		return retCode;
	}

	/**
	 * Converts an XML file into an HTML file.
	 *
	 * @param options  Configuration parameters.
	 * @param xmlFile  XML file name.
	 * @param htmlFile HTML file name.
	 * @return True if the method is successful, false if an error occurs.
	 */
	public static boolean transformTrace(Config options, String xmlFile, String htmlFile) {
		boolean retCode = true;

		try {
			// run transformation
			TransformerFactory tFactory = TransformerFactory.newInstance();
			// The stylesheet is loaded through a file URL built from the home directory and the
			// xsl file name.
			Transformer compiledStyle = tFactory.newTransformer(new StreamSource("file:///" + Config.getHomeDir() + options.xslFile));
			try (FileInputStream input = new FileInputStream(xmlFile);
					FileOutputStream output = new FileOutputStream(htmlFile)) {
				StreamSource source = new StreamSource(input);
				StreamResult result = new StreamResult(output);
				compiledStyle.transform(source, result);
			}
		} catch (Exception ex) {
			logger.severe(ex.getMessage());
			logger.throwing((String) null, (String) null, ex);
			retCode = false;
		}

		return retCode;
	}
}
