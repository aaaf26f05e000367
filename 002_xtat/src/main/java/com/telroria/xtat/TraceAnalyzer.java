package com.telroria.xtat;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class collects the cursors, calls and timings read from
 * an Oracle SQL trace and builds a textual report with the
 * cursor tree and a time profile.
 *
 */
public class TraceAnalyzer {

    public static Logger log = Logger.getLogger(TraceAnalyzer.class.getName());
    public static Config options = Config.getLoaded();
    private ArrayList databaseLines = new ArrayList();
    public ArrayList nodes;
    public HashMap<Long, CursorNode> nodesById;
    public CursorNode rollbackNode = null;
    /**
     * cursor nodes by their unique key.
     */
    private CursorIndex cursorIndex;
    private HashMap cursorKeys;
    /**
     * Holds the highest recursion depth seen so far, not a time; buildReport uses it to bound the
     * aggregation loop.
     */
    private long maxDepth;
    private HashMap childrenByDepth;
    public HashMap<Long, EventStats> pendingWaits;
    private ArrayList traceFiles;
    private boolean timedStatistics;
    private BigInteger beginTime;
    private BigInteger startOffset;
    private BigInteger minOffset;
    public BigInteger maxTime;
    public CursorNode currentNode;
    public CursorNode commitNode;
    public BigInteger lastTime;
    public HashMap<Long, BindBatch> pendingBinds;
    public long commitCount;
    public long rollbackCount;
    public Session session;
    public boolean noWaitEvents;
    public boolean sizeExceeded;
    public boolean continuesInAnother;
    public boolean continuedFromAnother;
    public boolean clockBackwards;
    public boolean backwardsAtLastCheck;
    public boolean questionableTimes;
    public boolean is11107Trace;
    public EventStats profile;
    private CursorNode rootNode;

    public TraceAnalyzer() {
        rootNode = new CursorNode(0);
        traceFiles = new ArrayList();
        nodes = new ArrayList();
        nodesById = new HashMap();
        cursorIndex = new CursorIndex();
        cursorKeys = new HashMap();
        profile = new EventStats();
        commitNode = null;
        rollbackNode = null;
        currentNode = null;
        pendingBinds = new HashMap();
        pendingWaits = new HashMap();
        childrenByDepth = new HashMap();
        commitCount = 0;
        rollbackCount = 0;
        beginTime = null;
        startOffset = null;
        minOffset = null;
        maxTime = null;
        lastTime = null;
        maxDepth = 0;
        timedStatistics = false;
        noWaitEvents = true;
        sizeExceeded = false;
        continuesInAnother = false;
        continuedFromAnother = false;
        clockBackwards = false;
        backwardsAtLastCheck = false;
        questionableTimes = false;
        is11107Trace = false;
    }

    /**
     * Makes sure that the same database-description-line
     * is only added once. Also detects 11.1.0.7 trace files.
     */
    public final void addDatabaseLine(String line) {
        boolean exists = false;
        for (Object obj : databaseLines) {
            String dbl = (String) obj;
            if (dbl.equals(line)) {
                exists = true;
            }
        }

        if (!exists) {
            databaseLines.add(line);
        }
        // The version check runs even for a duplicate line.
        if (line.indexOf("11.1.0.7") != -1) {
            is11107Trace = true;
        }
    }

    /**
     * Record the beginning of the SQL-Trace file
     */
    public final void setBeginTime(BigInteger t) {
        // A begin time is only taken until recordTime has fixed startOffset; non-positive values
        // are ignored.
        if (beginTime == null || startOffset == null) {
            if (t.compareTo(BigInteger.ZERO) > 0) {
                beginTime = t;
            }
        }
    }

    /**
     * Remember the names of the processed trace files,
     * each one only once.
     */
    public final void addTraceFile(String filename) {
        if (!traceFiles.contains(filename)) {
            traceFiles.add(filename);
        }
    }

    /**
     * Put the statement for a cursor key into a hash map.
     * If the key already exists in the map the existing
     * entry is overwritten. The node registered under this
     * key is dropped from the node map.
     *
     * @param cursorKey An internal cursor id.
     * @param statement The statement belonging to the cursor.
     */
    public final void putCursorKey(long cursorKey, SqlStatement statement) {
        cursorKeys.put(new Long(cursorKey), statement);
        // Removing the mapping makes the next call with this key look up or create a node for the
        // new statement.
        nodesById.remove(new Long(cursorKey));
    }

    /**
     * Updates the start, minimum and maximum times from a call
     * that ended at t and took the given elapsed time.
     */
    public void recordTime(BigInteger t, long elapsed) {
        if (t != null) {
            if (t.compareTo(BigInteger.ZERO) > 0) {
                BigInteger startTime = t.subtract(BigInteger.valueOf(elapsed));
                BigInteger endTime = t;
                // startOffset is the start of the first timed call after the begin time is known.
                // It stays null if no begin time was seen first.
                if (startOffset == null && beginTime != null) {
                    startOffset = startTime;
                }
                // The start of a call is its end time minus its elapsed time, e.g. t 5000 with
                // elapsed 200 gives 4800.
                if (minOffset == null || minOffset.compareTo(startTime) > 0) {
                    minOffset = startTime;
                }
                if (maxTime == null || maxTime.compareTo(endTime) < 0) {
                    maxTime = endTime;
                }
                lastTime = t;
                timedStatistics = true;
            }
        }
    }

    public void setLastTime(BigInteger t) {
        if (t != null) {
            // maxTime is only raised here, never first set; lastTime is set even to null.
            if (maxTime != null) {
                if (maxTime.compareTo(t) == -1) {
                    maxTime = t;
                }
            }
        }
        lastTime = t;
    }

    public void attachPendingChildren(CursorNode parent, String defaultType) {
        ArrayList removeKeys = new ArrayList();
        // Keys are collected and removed after the loop, since removing from the key set while
        // iterating it would fail.
        for (Iterator i = childrenByDepth.keySet().iterator(); i.hasNext();) {
            Long key = (Long) i.next();
            if (parent.depth < key.longValue()) {
                ArrayList children = (ArrayList) childrenByDepth.get(key);
                for (Iterator j = children.iterator(); j.hasNext();) {
                    CursorNode child = (CursorNode) j.next();
                    parent.addChild(child, defaultType);
                    // remove from cursor index and update parent
                    ArrayList cursors = cursorIndex.get(child.uniqueKey());
                    // The child's old index entry is removed before its parent is set and added
                    // back afterwards, so the index lists it once.
                    if (cursors != null) {
                        ArrayList updatedCursors = new ArrayList();
                        for (Iterator c = cursors.iterator(); c.hasNext();) {
                            CursorNode node = (CursorNode) c.next();
                            if (!node.equals(child)) {
                                updatedCursors.add(node);
                            }
                        }
                        cursorIndex.remove(child.uniqueKey());
                        if (updatedCursors.size() > 0) {
                            cursorIndex.put(child.uniqueKey(), updatedCursors);
                        }
                    }
                    child.parent = parent;
                    cursors = cursorIndex.get(child.uniqueKey());
                    if (cursors == null) {
                        cursors = new ArrayList();
                    }
                    cursors.add(child);
                    cursorIndex.put(child.uniqueKey(), cursors);
                }
                // remove added children from HashMap
                removeKeys.add(key);
            }
        }
        for (Iterator r = removeKeys.iterator(); r.hasNext();) {
            Long key = (Long) r.next();
            childrenByDepth.remove(key);
        }
    }

    /**
     * Moves the timing information collected for a cursor key
     * into the node of that cursor and into the overall profile.
     * If there is no node for the key yet, the root node (key 0)
     * or a new node is used.
     */
    public void flushPendingWaits(long cursorKey) {
        // Each key's pending events are merged once and then removed. A key with no node except 0
        // gets a fresh depth-0 node.
        if (pendingWaits.containsKey(new Long(cursorKey))) {
            CursorNode node = (CursorNode) nodesById.get(new Long(cursorKey));
            if (node == null) {
                if (cursorKey == 0) {
                    node = rootNode;
                    if (!nodes.contains(rootNode)) {
                        nodes.add(rootNode);
                    }
                } else {
                    node = new CursorNode(0);
                    node.setSessionInfo(session);
                    nodes.add(node);
                }
            }
            EventStats events = (EventStats) pendingWaits.get(new Long(cursorKey));
            node.profile.mergeWith(events, null);
            profile.mergeWith(events, node);
            pendingWaits.remove(new Long(cursorKey));
        }
    }

    /**
     * Returns the node for the given cursor key. It is looked up by
     * cursor key first and then in the cursor index; if none matches
     * a new node is created and registered. A node found without
     * statement information gets the statement and, if its depth
     * is -1, the given recursion depth.
     *
     * @param cursorKey
     * @param recursionDepth
     */
    private CursorNode findOrCreateNode(long cursorKey, long recursionDepth) {
        CursorNode tmpNode = null;
        SqlStatement sqlInfo = (SqlStatement) cursorKeys.get(new Long(cursorKey));
        CursorNode indexedNode = null;
        CursorNode newNode = new CursorNode(recursionDepth, sqlInfo, session);
        CursorNode existingNode = null;
        existingNode = (CursorNode) nodesById.get(new Long(cursorKey));
        if (existingNode != null) {
            // make sure it is the same node.
            if (sqlInfo != null && !existingNode.sqlInfo.isEmpty() && existingNode.sqlInfo.compareKeys(sqlInfo) != 0) {
                existingNode = null;
            }
        }

        // no existing node can be found for the given cursor key
        // maybe the same statement has been executed before using
        // another cursor.
        if (sqlInfo != null && existingNode == null) {
            // The lookup uses the key of the node just built for this statement, to find the same
            // statement parsed earlier under another cursor number.
            ArrayList list = cursorIndex.get(newNode.uniqueKey());
            if (list != null) {
                for (Iterator i = list.iterator(); i.hasNext();) {
                    CursorNode tmpCursor = (CursorNode) i.next();
                    if (tmpCursor.sqlInfo.compareKeys(sqlInfo) == 0) {
                        indexedNode = tmpCursor;
                        break;
                    }
                }
            }
        }

        // an existing node without statement information gets the statement now
        if (existingNode != null && sqlInfo != null
                && existingNode.sqlInfo.isEmpty()
                ) {

            tmpNode = existingNode;
            // remove it from cursor index, its key changes with the statement
            ArrayList list = cursorIndex.get(tmpNode.uniqueKey());
            if (list != null) {
                list.remove(tmpNode);
            }
            // A depth of -1 comes from openNode and means the depth was not yet known.
            if (tmpNode.depth == -1) {
                tmpNode.depth = recursionDepth;
            }
            tmpNode.sqlInfo = sqlInfo;
            tmpNode.setSessionInfo(session);
            // add it to cursor index again
            cursorIndex.add(tmpNode);
        } else {
            if (existingNode != null) {
                tmpNode = existingNode;
            } else if (indexedNode != null) {
                // the same statement found under another cursor key
                tmpNode = indexedNode;
                nodesById.put(new Long(cursorKey), indexedNode);
            } else {
                tmpNode = newNode;
                // add the node to the node list
                nodes.add(newNode);
                nodesById.put(new Long(cursorKey), newNode);
                // add it to cursor index
                cursorIndex.add(newNode);
                // keep recursive nodes until their parent is known
                if (recursionDepth > 0) {
                    // New recursive nodes are grouped by depth until a call at a lower depth
                    // adopts them in attachPendingChildren, or until buildReport hangs them under
                    // placeholders.
                    ArrayList recursiveCalls = (ArrayList) childrenByDepth.get(recursionDepth);
                    if (recursiveCalls == null) {
                        recursiveCalls = new ArrayList();
                    }
                    recursiveCalls.add(newNode);
                    childrenByDepth.put(recursionDepth, recursiveCalls);
                }
            }
        }
        return tmpNode;
    }

    public void processCall(String type, long cursorKey, long recursionDepth, long goal, BigInteger t, Statistic statistic) throws PlanException {
        // remember the highest recursion depth
        if (maxDepth < recursionDepth) {
            maxDepth = recursionDepth;
        }
        // Key 0 is dropped from the node map and its pending events are flushed first. With no
        // mapping, flushPendingWaits(0) always picks rootNode, so events collected under key 0
        // never attach to a real cursor.
        nodesById.remove(new Long(0));
        flushPendingWaits(0);
        currentNode = findOrCreateNode(cursorKey, recursionDepth);

        if (statistic != null) {
            // PARSE and FETCH add to their own counters and the total; EXEC goes through
            // accumulate. CLOSE records nothing on the node, but its time still counts in
            // recordTime. Any other type throws.
            if (type.equals("PARSE")) {
                currentNode.cumulativeStats.parse.add(statistic);
                currentNode.cumulativeStats.total.add(statistic);
                currentNode.profile.record(new TimingSample("CPU", statistic.cpu, -1, -1, -1), null, false);
            } else if (type.equals("EXEC")) {
                currentNode.accumulate(statistic);
            } else if (type.equals("FETCH")) {
                currentNode.cumulativeStats.fetch.add(statistic);
                currentNode.cumulativeStats.total.add(statistic);
                currentNode.profile.record(new TimingSample("CPU", statistic.cpu, -1, -1, -1), null, false);
            } else if (!type.equals("CLOSE")) {
                log.severe("operation " + type + " not found");
                throw new PlanException();
            }
            if (!type.equals("CLOSE")) {
                if (goal > 0) {
                    currentNode.goal = goal;
                }
                // CPU in the overall profile is flagged as recursive when the call ran at a depth
                // above 0.
                profile.record(new TimingSample("CPU", statistic.cpu, -1, -1, -1), currentNode, (recursionDepth > 0));
            }
        }

        if (statistic != null) {
            recordTime(t, statistic.elapsed);
        }

        // Flushing happens after findOrCreateNode so that the key is mapped to the current node.
        // The pending events then land on that node instead of a new anonymous one.
        flushPendingWaits(cursorKey);
        // Every waiting group deeper than the current node is adopted by it, including groups
        // several levels deeper.
        attachPendingChildren(currentNode, type);
    }

    public final void processParse(long cursorKey, long recursionDepth, long goal, BigInteger t, Statistic statistic) throws PlanException {
        processCall("PARSE", cursorKey, recursionDepth, goal, t, statistic);
    }

    public final void processExec(long cursorKey, long recursionDepth, long goal, long planHash, BigInteger t, Statistic statistic) throws PlanException {
        processCall("EXEC", cursorKey, recursionDepth, goal, t, statistic);

        // attach the pending bind values of this cursor
        BindBatch binds = (BindBatch) pendingBinds.get(new Long(cursorKey));
        if (binds != null) {
            if (currentNode.binds == null) {
                currentNode.binds = new Executions();
            }
            // At most Executions.config.limit bind batches are kept, but count still takes in
            // every execution that brought binds.
            if (currentNode.binds.batches.size() < Executions.config.limit) {
                currentNode.binds.batches.add(binds);
            }
            currentNode.binds.count += 1;
            pendingBinds.remove(new Long(cursorKey));
        }
        currentNode.hashValue = planHash;
    }

    /**
     * Looks up or creates the node of the cursor, passes the
     * error to it and sets its 'closed' flag if requested.
     */
    public final void openNode(long cursorKey, String error, boolean isClosed) {
        // The depth is -1 because it is unknown here; findOrCreateNode fills it in later.
        currentNode = findOrCreateNode(cursorKey, -1);
        if (isClosed) {
            currentNode.addError(error);
            currentNode.closed = true;
        } else {
            currentNode.addError(error);
        }
    }

    /**
     * Here's the actual work of creating a text representation
     * of the parsed input.
     *
     * @return String
     */
    public final String buildReport() throws InvalidInputException {

        StringBuffer retval = new StringBuffer();
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm:ss.SSS", Locale.ENGLISH);
        // make sure we have nodes
        if (nodes.size() == 0) {
            throw new InvalidInputException();
        }

        // double check if there are still statements in the hash map
        Iterator keys = ((HashMap) pendingWaits.clone()).keySet().iterator();
        while (keys.hasNext()) {
            Long key = (Long) keys.next();
            flushPendingWaits(key.longValue());
        }
        // From here on the maps are null, so the analyzer cannot take further input or build a
        // second report.
        pendingWaits = null;
        // free some more memory which we no longer need
        cursorIndex = null;
        nodesById = null;
        cursorKeys = null;

        // THE COMPUTATION OF PARENT-CHILD RELATIONS

        int lowDepth = Integer.MAX_VALUE;
        int highDepth = Integer.MIN_VALUE;
        // the range of recursion depths with nodes still waiting for a parent
        for (Iterator i = childrenByDepth.keySet().iterator(); i.hasNext();) {
            Long key = (Long) i.next();

            int thisDepth = key.intValue();
            if (thisDepth < lowDepth) {
                lowDepth = thisDepth;
            }
            if (thisDepth > highDepth) {
                highDepth = thisDepth;
            }
        }

        // attach the nodes waiting for their parents to a chain
        // of placeholder nodes, one per recursion depth
        if (highDepth >= lowDepth) {

            // The chain holds placeholder nodes of depth 0 to highDepth-1, each a child of the one
            // before. Nodes waiting at depth n hang under the placeholder at index n-1. For
            // example, highDepth 3 gives placeholders of depth 0, 1 and 2, and the depth-3 nodes
            // go under the depth-2 placeholder.
            CursorNode[] dependencyMap = new CursorNode[highDepth];
            for (int n = 0; n < highDepth; n++) {

                CursorNode hashNode = new CursorNode(n);
                dependencyMap[n] = hashNode;
                nodes.add(hashNode);
                if (n > 0) {
                    dependencyMap[n - 1].addChild(dependencyMap[n], "EXEC");
                    dependencyMap[n].parent = dependencyMap[n - 1];
                }
            }
            for (int n = lowDepth; n <= highDepth; n++) {

                CursorNode hashNode = dependencyMap[n - 1];
                // a depth between the lowest and the highest may have no waiting nodes
                if (!childrenByDepth.containsKey(new Long(n))) {
                    continue;
                }

                for (Iterator c = ((ArrayList) childrenByDepth.get(new Long(n))).iterator(); c.hasNext();) {
                    CursorNode child = (CursorNode) c.next();
                    hashNode.addChild(child, "EXEC");
                    hashNode.profile.recordRecursive(child.profile);
                    // The child's recursive time is also added one level further up, but only when
                    // that placeholder is not the depth-0 head of the chain.
                    if (hashNode.depth > 0
                            && hashNode.parent != null) {
                        hashNode.parent.profile.recordRecursive(child.profile);
                    }
                    child.parent = hashNode;
                    profile.record(new TimingSample("CPU", child.profile.getElapsed("CPU"), -1, -1, -1), null, false);
                }
            }
        }

        // log recursive statements that have no parent
        for (Iterator i = nodes.iterator(); i.hasNext();) {
            CursorNode node = (CursorNode) i.next();
            if (node.depth > 0) {
                if (node.parent == null) {
                    log.severe("found recursive statement without parent (hash value = " + node.sqlInfo.hashValue + ")");
                }
            }
        }

        // compact tree
        // children with the same unique key at one level are merged together.
        ArrayList deletables = new ArrayList();
        // Children with the same unique key under one parent are merged into the first one seen.
        // The merged child leaves both the children and childLabels lists at the same index,
        // keeping the two lists parallel.
        for (Iterator i = nodes.iterator(); i.hasNext();) {
            CursorNode node = (CursorNode) i.next();
            HashMap childrenIds = new HashMap();
            if (node.children != null) {
                ArrayList removals = new ArrayList();
                for (Iterator j = node.children.iterator(); j.hasNext();) {
                    CursorNode child = (CursorNode) j.next();
                    CursorNode sameChild = (CursorNode) childrenIds.get(child.uniqueKey());
                    if (sameChild != null) {
                        sameChild.mergeFrom(child);
                        removals.add(child);
                        deletables.add(child);
                        profile.removeCursor(child, sameChild);
                    } else {
                        childrenIds.put(child.uniqueKey(), child);
                    }
                }
                for (Iterator k = removals.iterator(); k.hasNext();) {
                    CursorNode deadChild = (CursorNode) k.next();
                    if (node.children != null) {
                        if (node.children.contains(deadChild)) {
                            int deadChildIndex = node.children.indexOf(deadChild);
                            node.children.remove(deadChildIndex);
                            node.childLabels.remove(deadChildIndex);
                        }
                    }
                    if (node.children != null) {
                        // An empty child list is replaced by null, matching nodes that never had
                        // children.
                        if (node.children.size() == 0) {
                            node.children = null;
                            node.childLabels = null;
                        }
                    }
                }
            }
        }
        // Merged nodes are removed only after the walk, since nodes is being iterated above.
        for (Iterator k = deletables.iterator(); k.hasNext();) {
            CursorNode deletable = (CursorNode) k.next();
            nodes.remove(deletable);
        }

        if (!Config.getLoaded().listUnusedCursors) {
            // remove nodes with no stats
            for (int n = 0; n < nodes.size(); n++) {
                CursorNode node = (CursorNode) nodes.get(n);

                boolean isDead = false;
                // A closed node is kept even without calls or events.
                if (node.cumulativeStats.total.count == 0
                        && node.profile.entries.size() == 0
                        && !node.closed) {
                    isDead = true;
                }

                if (isDead) {
                    nodes.remove(n);
                    // Stepping back keeps the node that moved into this slot from being skipped.
                    n--;
                }
            }
        }

        // aggregate children, deepest level first
        for (long thisDepth = maxDepth - 1; thisDepth >= 0; thisDepth--) {
            for (Iterator i = nodes.iterator(); i.hasNext();) {
                CursorNode cursor = (CursorNode) i.next();
                if (cursor.depth == thisDepth) {
                    cursor.aggregateChildren();
                }
            }
        }

        // sort node list
        Utils.sort(nodes);
        // Ids start at 1 in sorted order. limitOffset becomes the id at which the number of
        // depth-0 nodes reaches options.limit. For example, limit 2 with depths 0, 1, 0 gives
        // limitOffset 3. It stays Long.MAX_VALUE if there are fewer such nodes.
        long count = 0;
        long recursiveCount = 0;
        long limitOffset = Long.MAX_VALUE;
        for (Iterator i = nodes.iterator(); i.hasNext();) {
            CursorNode cursor = (CursorNode) i.next();
            long id = ++count;
            cursor.cursorId = id;
            if (cursor.depth > 0) {
                recursiveCount++;
            }
            if (limitOffset == Long.MAX_VALUE) {
                if (count - recursiveCount == options.limit) {
                    limitOffset = count;
                }
            }
        }

        // display list of files processed
        if (traceFiles.size() > 0) {
            retval.append("\n<tracefiles>");
            for (Iterator i = traceFiles.iterator(); i.hasNext();) {
                String thisFile = (String) i.next();
                retval.append("\n<tracefile>" + thisFile + "</tracefile>");
            }
            retval.append("\n</tracefiles>");
        }

        if (databaseLines.size() > 0) {
            retval.append("\n\n<database>");
            for (Iterator i = databaseLines.iterator(); i.hasNext();) {
                String thisLine = (String) i.next();
                retval.append("\n<line>" + thisLine + "</line>");
            }
            retval.append("\n</database>");
        }
        databaseLines = null;

        retval.append("\n\n<period>");

        long duration = 0;
        // With two or more trace files, no begin, end or duration is written and no
        // unaccounted-for time is added.
        if (traceFiles.size() < 2) {
            if (minOffset != null) {
                // maxTime is always set when minOffset is, as recordTime sets both together.
                duration = maxTime.subtract(minOffset).longValue();
            }
            if (beginTime != null) {
                if (beginTime.compareTo(BigInteger.ZERO) > 0) {
                    BigInteger minimumTime = beginTime;
                    if (startOffset != null && startOffset.compareTo(minOffset) > 0) {
                        // the begin moves back by the time from the earliest call start to the
                        // first timed call after it, in milliseconds
                        minimumTime = minimumTime.subtract(startOffset.subtract(minOffset).divide(BigInteger.valueOf(1000)));
                    }
                    // The duration is divided by 1000 to add it to a millisecond time, e.g. a
                    // duration of 2,500,000 adds 2,500 ms.
                    long maximumTime = minimumTime.longValue() + (duration / 1000);
                    retval.append("\n<begin>" + sdf.format(new Date(minimumTime.longValue())) + "</begin>");
                    if (timedStatistics) {
                        retval.append("\n<end>" + sdf.format(new Date(maximumTime)) + "</end>");
                    } else {
                        retval.append("\n<end>unknown</end>");
                        retval.append("\n<warning>The parameter TIMED_STATISTICS was probably set to FALSE during the generation of the trace file.</warning>");
                    }
                }
            }

            if (duration > 0) {

                retval.append("\n<duration>" + duration + "</duration>");

                // The gap may be negative. For example, a duration of 10,000 with a profile total
                // of 9,200 records 800.
                long unaccounted = duration - profile.getTotal();
                if (unaccounted != 0) {
                    profile.record(new TimingSample("unaccounted-for", unaccounted, 0, 0, 0), null, false);
                }
            }
        }

        if (noWaitEvents) {
            retval.append("\n<warning>The trace file does not contain wait events. This probably means that regular SQL trace has been activated to generate the trace file.</warning>");
        }
        if (sizeExceeded) {
            retval.append("\n<warning>The trace file has exceeded the maximum size. Expect missing data.</warning>");
        }
        if (continuesInAnother) {
            retval.append("\n<warning>The trace file continues in another trace file. Expect missing data.</warning>");
        }
        if (continuedFromAnother) {
            retval.append("\n<warning>The trace file continued from another trace file. Expect missing data.</warning>");
        }
        if (clockBackwards) {
            retval.append("\n<warning>Clock going backwards detected. Expect wrong timing information.</warning>");
        }
        if (questionableTimes) {
            retval.append("\n<warning>Questionable elapsed times detected. Expect wrong timing information.</warning>");
        }
        if (is11107Trace) {
            retval.append("\n<warning>11.1.0.7 trace file detected. Because of bug# 7522002 timing information might be wrong.</warning>");
        }

        retval.append("\n</period>");
        traceFiles = null;

        retval.append("\n\n<transactions>");
        retval.append("\n<commit>" + commitCount + "</commit>");
        retval.append("\n<rollback>" + rollbackCount + "</rollback>");
        retval.append("\n</transactions>");

        retval.append("\n\n<profile total_elapsed='" + profile.getTotal() + "'>");
        retval.append(profile.report());

        // list the contributing cursors with recursion depth 0
        retval.append("\n<contributors ");
        retval.append("count='" + nodes.size() + "' ");
        retval.append("count_recursive='" + recursiveCount + "' ");
        if (options.limit != Long.MAX_VALUE) {
            retval.append("limit='" + options.limit + "'>");
        } else {
            retval.append(">");
        }

        long outerNodeCount = 0;
        for (Iterator i = nodes.iterator(); i.hasNext();) {
            CursorNode node = (CursorNode) i.next();
            if (node.depth == 0) {
                outerNodeCount++;
                retval.append("\n<cursor id='" + node.cursorId + "' ");
                retval.append(node.sqlInfo.describeType());
                retval.append(" depth='" + node.depth + "' ");
                retval.append(node.sqlInfo.describeUid());
                retval.append(" count='" + node.cumulativeStats.execute.count + "'");
                retval.append(" elapsed='" + node.profile.getTotal() + "'");
                retval.append("/>");
            }
            // The list stops after options.limit depth-0 cursors.
            if (outerNodeCount == options.limit) {
                break;
            }
        }

        retval.append("\n</contributors>");
        retval.append("\n</profile>");

        profile = null;

        ArrayList visibleNodes = null;
        // Depth-0 nodes are kept up to limitOffset. Recursive nodes with uid 0 are dropped unless
        // sysDetails is set. Other recursive nodes follow their nearest depth-0 ancestor, or their
        // own id when they have none.
        if (limitOffset < Long.MAX_VALUE || !options.sysDetails) {
            // only include visible cursors, remove the ones with id > limitOffset.
            visibleNodes = new ArrayList();
            for (Iterator i = nodes.iterator(); i.hasNext();) {
                CursorNode node = (CursorNode) i.next();
                if (node.depth == 0) {
                    if (node.cursorId <= limitOffset) {
                        visibleNodes.add(node);
                    }
                } else if (node.sqlInfo.uid != 0 || options.sysDetails) {
                    CursorNode pnode = node.parent;
                    // find the first non-recursive parent
                    while (pnode != null && pnode.depth > 0) {
                        pnode = pnode.parent;
                    }
                    if (pnode == null) {
                        if (node.cursorId <= limitOffset) {
                            visibleNodes.add(node);
                        }
                    } else if (pnode.cursorId <= limitOffset) {
                        visibleNodes.add(node);
                    }
                }
            }
        } else {
            visibleNodes = nodes;
        }

        retval.append("\n\n<cursors>");
        for (Iterator i = visibleNodes.iterator(); i.hasNext();) {
            CursorNode node = (CursorNode) i.next();
            retval.append("\n" + node.toXml());
        }
        retval.append("\n</cursors>");

        nodes = null;

        return retval.toString();
    }
}
