/*
 * Holds everything gathered for one traced SQL cursor and renders it as a cursor XML element.
 * Callers feed per-call figures through recordParse, recordExec and recordFetch, which fill the
 * per-phase buckets of ownStats and log CPU events in the profile. addBind, addPlan, addPlanRows,
 * addError and addChild attach binds, execution plans, errors and child cursors linked back
 * through parent. computeCurrentStats has to run after the children are attached and before toXml,
 * since it derives currentStats by taking the children's work out of this cursor's and swaps the
 * profile's CPU entries for one total. normalizeSql and computeSignature reduce the statement text
 * to a literal-free key, and compareTo orders cursors by elapsed time, depth and id.
 */
package com.telroria.xtat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements raw Comparable; compareTo casts its argument to SqlCursor, so comparing against any
 * other type throws ClassCastException.
 */
public class SqlCursor implements Comparable {
  /**
   * Shared by all instances and used only by normalizeSql, at FINER level.
   */
  private static Logger log   = Logger.getLogger(SqlCursor.class.getName());
  /**
   * Read once when the class loads; toXml uses its getLimit both to cap the children listing and
   * to print a limit attribute whenever it is not Long.MAX_VALUE.
   */
  private static TraceConfig settings = TraceConfig.peekInstance();
  /**
   * Stays 0 until setCursorId; it is the id written in the XML, the parent attribute a child
   * prints, and the last tie-break in compareTo.
   */
  private long cursorId;
  /**
   * These session strings start null and are filled only by their setters or, except clientId, by
   * copyFrom; toXml writes each one only when it is non-empty.
   */
  private String actionName  = null;
  private String clientId    = null;
  private String moduleName  = null;
  private String serviceName = null;
  private String sessionId   = null;
  /**
   * Nesting level; among equal elapsed times a deeper cursor sorts first, and depth is part of the
   * signature.
   */
  private long depth;
  /**
   * A value of -1 means no known user, which getUidString reports as unknown.
   */
  private long userId;
  /**
   * Numeric statement code named by getCommandTypeName; 0 also selects the separate branch in
   * computeCurrentStats.
   */
  private long commandType;
  /**
   * Handed to every plan created by addPlan or addPlanRows; setGoal affects only plans created
   * after it.
   */
  private long goal;
  /**
   * Written to the XML only when greater than 0.
   */
  private long hashValue;
  private String sqlId;
  /**
   * Lines of statement text; when the list is empty toXml writes a single unknown line.
   */
  private ArrayList sqlLines;
  /**
   * Cumulated figures per phase (parse, execute, fetch) plus totals, filled by the record methods.
   */
  private TraceStatistics ownStats;
  /**
   * Null until computeCurrentStats finds children or mergeFrom meets a source that has it; holds
   * this cursor's figures with the children's work taken out.
   */
  private TraceStatistics currentStats;
  /**
   * Execution plans keyed by each plan's operations hash, created on first use by addPlan or
   * addPlanRows.
   */
  private HashMap plans;
  /**
   * Key of the plan that addPlanRows extends; set whenever a new plan is stored.
   */
  private Long currentPlanKey;
  /**
   * Executions counted since the last addPlan; addPlan credits them to a plan and resets this to
   * 0.
   */
  private long execCount;
  private long planHash;
  private StatsRegistry profile;
  /**
   * Bind sets in arrival order; null until the first addBind or a merge from a cursor that has
   * binds.
   */
  private StatementList binds;
  private SqlCursor parent;
  /**
   * Sum of each child's profile total taken at the moment the child was added, so events recorded
   * on a child afterwards are not in it; mergeFrom adds the other cursor's sum.
   */
  private long childElapsed;
  /**
   * children and childKinds are parallel lists: the kind string at index i belongs to child i, and
   * computeCurrentStats treats PARSE, EXEC and FETCH specially. Both are null whenever there are
   * no children, and every method that edits one edits the other at the same index.
   */
  private ArrayList children;
  private ArrayList childKinds;
  /**
   * Set only by addFatalError and never cleared; addError alone leaves it false.
   */
  private boolean errorFlag;
  private ArrayList errors;
  /**
   * When true, getUidString prints unknown whatever userId holds.
   */
  private boolean uidHidden;

  /**
   * planHash -1 means that addPlan gives a plan no hash value.
   */
  private SqlCursor(String action, String module, String service,
      String session, String client, long dep, long uid, long type,
      BigInteger firstSnapTim, long goal, long hashVal, String sqlId,
      ArrayList text, boolean uidHidden) {

    this.actionName  = null;
    this.moduleName  = null;
    this.serviceName = null;
    this.sessionId   = null;

    this.depth       = dep;
    this.userId      = uid;
    this.commandType = type;

    this.goal    = goal;
    this.hashValue   = hashVal;
    this.sqlId       = sqlId;
    this.sqlLines    = text;
    // Own statistics and the profile always exist; plans, binds, children and errors stay null
    // until their first add, and each adder checks for that.
    this.ownStats    = new TraceStatistics();

    this.plans       = null;
    this.profile     = new StatsRegistry();
    this.binds       = null;
    this.childElapsed = 0;
    this.children    = null;
    this.childKinds  = null;
    this.errorFlag   = false;
    this.errors      = null;
    this.uidHidden = uidHidden;
    this.currentPlanKey = null;
    this.planHash   = -1;
    this.execCount = 0;
  }
  
  /**
   * Only depth, user id, command type, hash value, sql id, text and uidHidden reach the fields;
   * goal starts at 0 until setGoal.
   */
  public SqlCursor(long currentDepth, long uid, long type,
      BigInteger firstSnapTim, long optMode, long version,
      long openCount, long hashVal, String sqlid, ArrayList text, boolean uidHidden) {
    this(null, null, null, null, null, currentDepth, uid, type,
      firstSnapTim, 0, hashVal, sqlid, text, uidHidden);
  }

  /**
   * currId fills the command type, not cursorId; user id -1 makes the uid print as unknown, and
   * hash value 0 keeps hash_value out of the XML.
   */
  public SqlCursor(long currId, ArrayList text, boolean uidHidden) {
    this(null, null, null, null, null, 0, -1, currId,
        null, 0, 0, null, text, uidHidden);
  }

  /**
   * Command type -1 makes getCommandTypeName return plain unknown, and the empty text list makes
   * toXml print an unknown line.
   */
  public SqlCursor(boolean uidHidden) {
    this(null, null, null, null, null, 0, -1, -1,
        null, 0, 0, null, new ArrayList(), uidHidden);
  }
  
  /**
   * Copies identity, depth, command type, hash, sql id and the text list reference, so both
   * cursors then share one sqlLines list. clientId, goal, statistics, plans, binds and children
   * stay as they were, and uidHidden becomes false whatever either cursor held.
   */
  public final void copyFrom(SqlCursor other) {
    this.actionName  = other.actionName;
    this.moduleName  = other.moduleName;
    this.serviceName = other.serviceName;
    this.sessionId   = other.sessionId;

    this.depth       = other.depth;
    this.userId      = other.userId;
    this.commandType = other.commandType;
    
    this.hashValue   = other.hashValue;
    this.sqlId       = other.sqlId;
    this.sqlLines    = other.sqlLines;
    this.uidHidden   = false;
  }

  public final void setCursorId(long id) {
    cursorId = id;
  }
  
  public final long getCursorId() {
    return cursorId;
  }

  /**
   * Sets only this side of the link; listing the cursor among the parent's children takes a
   * separate addChild call.
   */
  public final void setParent(SqlCursor parent) {
    this.parent = parent;
  }
  
  /**
   * SqlCursor declares no equals, so contains tests identity and adding the same object twice is
   * ignored, which keeps childElapsed from counting it twice. The child's profile total is taken
   * at this moment, and the child's parent field is not set here.
   */
  public final void addChild(SqlCursor child, String kind) {
    if (children == null) {
      children = new ArrayList();
      childKinds = new ArrayList();
    }
    
    if (!children.contains(child)) {
      childElapsed += child.profile.totalElapsed();
      children.add(child);
      childKinds.add(kind);
    }
  }
  
  /**
   * Removes the child and its kind at the same index so the lists stay paired; lists that become
   * empty go back to null, which toXml and computeCurrentStats read as no children.
   */
  public final void removeChild(SqlCursor child) {
    if (children != null && children.contains(child)) {
      int index = children.indexOf(child);
      children.remove(index);
      childKinds.remove(index);
    }
    if (children != null && children.size() == 0) {
      children = null;
      childKinds = null;
    }
  }
  
  public final SqlCursor getParent() {
    return parent;
  }
  
  /**
   * Returns the live list, or null when there are no children; toXml passes this same list to
   * TraceUtil.sortPaired.
   */
  public final ArrayList getChildren() {
    return children;
  }
  
  public final long getCommandType() {
    return commandType;
  }
  
  public final long getDepth() {
    return depth;
  }
  
  public final void setDepth(long depth) {
    this.depth = depth;
  }


  public final void setGoal(long goal) {
    this.goal = goal;
  }

  public final boolean isUidHidden() {
    return uidHidden;
  }
  
  /**
   * Children of other are reparented and appended here, but they are not removed from other's
   * list. Own statistics, profile and binds are accumulated. binds and current statistics are
   * created only if other has some.
   */
  public final void mergeFrom(SqlCursor other) {
    if (other.children != null) {
      for (Iterator i = other.children.iterator(); i.hasNext(); ) {
        SqlCursor child = (SqlCursor) i.next();
        child.parent = this;
        
        if (children == null) {
          children = new ArrayList();
          childKinds = new ArrayList();
        }

        children.add(child);
        // The kind is looked up by the child's position in other's list, keeping this cursor's
        // pairs aligned; unlike addChild, nothing stops a child already listed here from being
        // added again.
        childKinds.add(other.childKinds.get(other.children.indexOf(child)));
      }
      childElapsed += other.childElapsed;
    }
    
    this.ownStats.accumulate(other.ownStats);
    if (other.currentStats != null) {
      if (currentStats == null) {
        currentStats = new TraceStatistics();
      }
      
      currentStats.accumulate(other.currentStats);
    }
    
    this.profile.merge(other.profile);

    if (other.binds != null) {
      if (binds == null) {
        binds        = new StatementList();
      }
      binds.addAll(other.binds);
    }
  }
  
  /**
   * Each record method adds stat to its phase bucket and to the totals and logs a CPU event
   * carrying stat.cpu; computeCurrentStats later removes every CPU entry and puts a single total
   * in their place.
   */
  public final void recordParse(Statistics stat) {
    ownStats.parseStats.add(stat);
    ownStats.totalStats.add(stat);

    profile.addEvent(new PlanStep("CPU", stat.cpu, -1, -1, -1));
  }

  /**
   * Only executions advance execCount, and addPlan credits that count to a plan.
   */
  public final void recordExec(Statistics stat) {
    execCount++;
    ownStats.executeStats.add(stat);
    ownStats.totalStats.add(stat);

    profile.addEvent(new PlanStep("CPU", stat.cpu, -1, -1, -1));
  }

  public final void recordFetch(Statistics stat) {
    ownStats.fetchStats.add(stat);
    ownStats.totalStats.add(stat);

    profile.addEvent(new PlanStep("CPU", stat.cpu, -1, -1, -1));
  }

  /**
   * Events not named CPU survive computeCurrentStats, which removes only the CPU entries.
   */
  public final void addProfileEvent(PlanStep event) {
    profile.addEvent(event);
  }

  public final void addError(String error) {
    if (errors == null) {
      errors = new ArrayList();
    }
    errors.add(error);
  }

  /**
   * Same as addError but also sets errorFlag, which is what hasErrors reports.
   */
  public final void addFatalError(String error) {
    if (errors == null) {
      errors = new ArrayList();
    }
    errors.add(error);
    errorFlag = true;
  }

  /**
   * Binds keep arrival order; toXml prints their count and the list's render output.
   */
  public final void addBind(BindSet bind) {
    if (this.binds == null) {
      this.binds = new StatementList();
    }
    this.binds.addItem(bind);
  }

  /**
   * Plans are keyed by getOperationsHash(). A new key becomes the current plan and gets the
   * cursor's goal and, unless planHash is -1, planHash as its hash value. A known key only gains
   * executions, and the current key is left as it was. Either way the execution counter is reset,
   * so each execution lands in exactly one plan. Example: three recordExec calls, then addPlan,
   * credits 3 executions and leaves the counter at 0.
   */
  public final void addPlan(ExecutionPlan newPlan) {
    // A null map counts as no known key, so the first plan always takes the new-plan branch.
    if (this.plans == null || !this.plans.containsKey(newPlan.getOperationsHash())) {
      newPlan.setGoal(this.goal);
      if (this.plans == null) {
        this.plans = new HashMap();
      }
      this.plans.put(newPlan.getOperationsHash(), newPlan);
      this.currentPlanKey = newPlan.getOperationsHash();
      if (this.planHash != -1) {
        newPlan.setHashValue(this.planHash);
      }
      newPlan.addExecutions(this.execCount);
    } else {
      ExecutionPlan plan = (ExecutionPlan) plans.get(newPlan.getOperationsHash());
      plan.addExecutions(this.execCount);
    }
    this.execCount = 0;
  }

  /**
   * Appends plan rows to the current plan, or to a fresh plan carrying this cursor's goal when
   * there is none; such a fresh plan gets neither planHash nor the pending executions.
   */
  public final void addPlanRows(ArrayList rows) {
    ExecutionPlan plan = null;
    if (plans != null) {
      // With no current key yet, get(null) on the HashMap finds nothing and a new plan is made.
      plan = (ExecutionPlan) plans.get(currentPlanKey);
    } else {
      plans = new HashMap();
    }
    if (plan == null) {
      plan = new ExecutionPlan();
      plan.setGoal(this.goal);
    }
    for (Iterator i = rows.iterator(); i.hasNext(); ) {
      plan.addLine((PlanLine) i.next());
    }
    // Adding lines can change the operations hash, so the plan is dropped under its old key and
    // stored under its new one. Example: current key K1, rows added, hash now K2; K1 is removed
    // and K2 stored. If K2 already held another plan, that plan stays and the extended one is not
    // stored, though currentPlanKey still points at K2.
    if (currentPlanKey != null) {
      plans.remove(currentPlanKey);
    }
    this.currentPlanKey = plan.getOperationsHash();
    if (!plans.containsKey(currentPlanKey)) {
      plans.put(this.currentPlanKey, plan);
    }
  }

  public final void setActionName(String action) {
    this.actionName = action;
  }

  public final void setClientId(String client) {
    this.clientId = client;
  }

  public final void setModuleName(String module) {
    this.moduleName = module;
  }

  public final void setServiceName(String service) {
    this.serviceName = service;
  }

  public final void setSessionId(String session) {
    this.sessionId = session;
  }
  
  /**
   * Has to run after the children are attached and their figures recorded; with no children,
   * currentStats keeps whatever it held. toXml prints currentStats only when it is set and the
   * totals count is positive.
   */
  public final void computeCurrentStats() {
    if (children != null && children.size() > 0) {
      this.currentStats = new TraceStatistics();
      // For non-zero command types, each child's parse, execute and fetch figures are all taken
      // from the parent bucket matching the child's kind, and its totals from the parent totals;
      // kinds other than PARSE, EXEC and FETCH affect only the totals. Each child's profile also
      // goes to addRecursiveTime.
      if (commandType != 0) {
        currentStats.accumulate(ownStats);
        for (int i = 0; i < children.size(); i++) {
          TraceStatistics childStats = ((SqlCursor) children.get(i)).ownStats;
          String childKind = (String) childKinds.get(i);
          
          if (childKind.equals("PARSE")) {
            currentStats.parseStats.subtract(childStats.parseStats);
            currentStats.parseStats.subtract(childStats.executeStats);
            currentStats.parseStats.subtract(childStats.fetchStats);
          } else if (childKind.equals("EXEC")) { 
            currentStats.executeStats.subtract(childStats.parseStats);
            currentStats.executeStats.subtract(childStats.executeStats);
            currentStats.executeStats.subtract(childStats.fetchStats);
          } else if (childKind.equals("FETCH")) { 
            currentStats.fetchStats.subtract(childStats.parseStats);
            currentStats.fetchStats.subtract(childStats.executeStats);
            currentStats.fetchStats.subtract(childStats.fetchStats);
          }
          currentStats.totalStats.subtract(childStats.totalStats);
          profile.addRecursiveTime(((SqlCursor) children.get(i)).profile);
        }
      } else {
        // Command type 0 corrects only CPU and elapsed, using the children's summed execute
        // figures. Example: parent execute cpu 500 and elapsed 800, children's summed execute cpu
        // 300 and elapsed 600, gives 200 and 200 in both the execute and total buckets, so the
        // parent's parse and fetch CPU drop out of its current total.
        TraceStatistics cumulativeChild = new TraceStatistics();
        for (int i = 0; i < children.size(); i++) {
          cumulativeChild.accumulate(((SqlCursor) children.get(i)).ownStats);
          profile.addRecursiveTime(((SqlCursor) children.get(i)).profile);
        }
        currentStats.accumulate(ownStats);
        long parentCpu = currentStats.executeStats.cpu;
        long parentElapsed = currentStats.executeStats.elapsed;
        long childCpu = cumulativeChild.executeStats.cpu;
        // A local variable; the childElapsed field is untouched.
        long childElapsed = cumulativeChild.executeStats.elapsed;
        currentStats.executeStats.cpu = parentCpu - childCpu;
        currentStats.executeStats.elapsed = parentElapsed - childElapsed;
        currentStats.totalStats.cpu = parentCpu - childCpu;
        currentStats.totalStats.elapsed = parentElapsed - childElapsed;
        
        // Runs after currentStats copied ownStats, so the current statistics keep this cursor's
        // own I/O counts, while the cumulated ones now carry the children's summed pio, consistent
        // gets and current gets in every bucket.
        ownStats.parseStats.pio = cumulativeChild.parseStats.pio;
        ownStats.parseStats.consistentGets = cumulativeChild.parseStats.consistentGets;
        ownStats.parseStats.currentGets = cumulativeChild.parseStats.currentGets;
        ownStats.executeStats.pio = cumulativeChild.executeStats.pio;
        ownStats.executeStats.consistentGets = cumulativeChild.executeStats.consistentGets;
        ownStats.executeStats.currentGets = cumulativeChild.executeStats.currentGets;
        ownStats.fetchStats.pio = cumulativeChild.fetchStats.pio;
        ownStats.fetchStats.consistentGets = cumulativeChild.fetchStats.consistentGets;
        ownStats.fetchStats.currentGets = cumulativeChild.fetchStats.currentGets;
        ownStats.totalStats.pio = cumulativeChild.totalStats.pio;
        ownStats.totalStats.consistentGets = cumulativeChild.totalStats.consistentGets;
        ownStats.totalStats.currentGets = cumulativeChild.totalStats.currentGets;
      }
    }
    
    // Also reached when currentStats came only from mergeFrom. Removing every CPU entry before
    // adding one with the current total keeps the per-call CPU events from being counted next to
    // it.
    if (currentStats != null) {
      profile.removeEntry("CPU");
      profile.addEvent(new PlanStep("CPU", currentStats.totalStats.cpu, 0, 0, 0));
    }
  }

  /**
   * Optional parts appear only when they have content: hash when positive, session fields when
   * non-empty, then binds, plans and statistics, profile, children and errors, in that order.
   */
  public final String toXml() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("\n<cursor id='" + cursorId + "'");
    if (hashValue > 0) {
      buffer.append(" hash_value='" + hashValue + "'");
    }
    if (sqlId != null) {
      buffer.append(" sql_id='" + sqlId + "'");
    }
    buffer.append(" depth='" + depth + "'");
    buffer.append(" uid='" + getUidString() + "'");
    buffer.append(" type='" + getCommandTypeName() + "'");
    if (parent != null) {
      buffer.append(" parent='" + parent.cursorId + "'");
    }
    buffer.append(">");
    if (sessionId != null && sessionId.length() > 0) {
      buffer.append("\n<session_id>" + sessionId + "</session_id>");
    }
    if (clientId != null && clientId.length() > 0) {
      buffer.append("\n<client_id>" + clientId + "</client_id>");
    }
    if (serviceName != null && serviceName.length() > 0) {
      buffer.append("\n<service_name><![CDATA[" + serviceName + "]]></service_name>");
    }
    if (moduleName != null && moduleName.length() > 0) {
      buffer.append("\n<module_name><![CDATA[" + moduleName + "]]></module_name>");
    }
    if (actionName != null && actionName.length() > 0) {
      buffer.append("\n<action_name><![CDATA[" + actionName + "]]></action_name>");
    }
    buffer.append("\n<sql>");
    if (!sqlLines.isEmpty()) {
      for (Iterator it = sqlLines.iterator(); it.hasNext(); ) {
        buffer.append("\n<line><![CDATA[");
        buffer.append(TraceUtil.escapeCdata(it.next().toString()));
        buffer.append("]]></line>");
      }
    } else {
      buffer.append("<line>unknown</line>");
    }
    buffer.append("\n</sql>");
    if (binds != null && binds.size() > 0) {
      buffer.append("\n<binds count='" + binds.size() + "'");
      if (settings.getLimit() != Long.MAX_VALUE) {
        buffer.append(" limit='" + settings.getLimit() + "'");
      }
      buffer.append(">");
      buffer.append(binds.render());
      buffer.append("\n</binds>");
    }
    // Plans and both statistics blocks are written only when the totals count is positive; plan
    // order follows the HashMap's key order, and plans whose XML is empty are skipped.
    if (ownStats.totalStats.count > 0) {
      if (plans != null && plans.size() > 0) {
        buffer.append("\n<execution_plans>");
        for (Iterator it = plans.keySet().iterator(); it.hasNext(); ) {
          String planXml = ((ExecutionPlan) plans.get(it.next())).toXml();
          if (planXml.length() > 0) {
            buffer.append("\n" + planXml);
          }
        }
        buffer.append("\n</execution_plans>");
      }
      buffer.append("\n<cumulated_statistics>");
      buffer.append("\n" + ownStats.toXml());
      buffer.append("\n</cumulated_statistics>");
      if (currentStats != null) {
        buffer.append("\n<current_statistics>");
        buffer.append("\n" + currentStats.toXml());
        buffer.append("\n</current_statistics>");
      }
    }
    if (profile.size() > 0) {
      buffer.append("\n<profile total_elapsed='" + profile.totalElapsed() + "'>");
      buffer.append(profile.buildReport());
      buffer.append("\n</profile>");
    }
    if (children != null && children.size() > 0) {
      buffer.append("\n<children count='" + children.size() + "'");
      buffer.append(" elapsed='" + childElapsed + "'");
      if (settings.getLimit() != Long.MAX_VALUE) {
        buffer.append(" limit='" + settings.getLimit() + "'");
      }
      buffer.append(">");
      // Children and their kinds are handed together to TraceUtil.sortPaired, on the live lists
      // held by this cursor.
      TraceUtil.sortPaired(children, childKinds);
      // only the first children up to the configured limit are listed
      long shown = 1;
      for (Iterator it = children.iterator(); it.hasNext(); ) {
        SqlCursor child = (SqlCursor) it.next();
        buffer.append("\n<cursor id='" + child.cursorId + "' ");
        buffer.append("type='" + child.getCommandTypeName() + "' ");
        buffer.append("depth='" + child.depth + "' ");
        buffer.append("uid='" + child.getUidString() + "' ");
        // count is the child's execute count, not its total count.
        buffer.append("count='" + child.ownStats.executeStats.count + "' ");
        buffer.append("elapsed='" + child.profile.totalElapsed() + "'/>");
        // shown is the position of the child just written, starting at 1. With a limit of 3 the
        // loop breaks after the third child; a limit of 0 or below never matches, so all children
        // are written, as with Long.MAX_VALUE.
        if (shown == settings.getLimit()) {
          break;
        }
        shown++;
      }
      buffer.append("\n</children>");
    }
    if (errors != null && errors.size() > 0) {
      buffer.append("\n<errors>");
      for (Iterator it = errors.iterator(); it.hasNext(); ) {
        buffer.append("\n<error>" + it.next() + "</error>");
      }
      buffer.append("\n</errors>");
    }
    buffer.append("\n</cursor>");
    return buffer.toString();
  }

  public final boolean hasErrors() {
    return errorFlag;
  }

  public final long getHashValue() {
    return hashValue;
  }

  // Replaces numeric and string literals so that similar statements compare equal.
  public final ArrayList normalizeSql() {
    ArrayList r = new ArrayList();
    for (Iterator it = sqlLines.iterator(); it.hasNext(); ) {
      String line = it.next().toString();
      String upper = line.toUpperCase();
      // Example: where a = 12.5 and b = 'x' upper-cases, the first replace joins 12.5 into 125,
      // the second drops the number with its leading whitespace, giving WHERE A = AND B = 'X', and
      // the last turns 'X' into ''. The third strips an optionally signed number at the very start
      // of a line; empty '' literals are left alone, since the pattern needs at least one
      // non-quote character.
      String numr  = upper.replaceAll("(\\d+)[,.](\\d+)", "$1$2");
      String reduced = numr.replaceAll("\\s+[+-]?\\d+", "");
      String fnl = reduced.replaceAll("^[+-]?\\d+", "");
      String removed = fnl.replaceAll("'{1}[^']+'{1}", "''");

      r.add(removed);
      if (log.isLoggable(Level.FINER)) {
        log.finer("Normalized text: " + removed);
      }
    }
    return r;
  }

  public final ArrayList getSqlLines() {
    return sqlLines;
  }

  public final StatsRegistry getProfile() {
    return profile;
  }

  public final TraceStatistics getOwnStats() {
    return ownStats; 
  }
  
  public final long getUserId() {
    return userId;
  }

  /**
   * Ascending by profile total elapsed; on equal elapsed the deeper cursor comes first, then the
   * larger cursorId. Example: elapsed 5 against 9 gives -1; with equal elapsed, depth 2 against
   * depth 1 gives -1. It returns 0 only when elapsed, depth and id all match.
   */
  public int compareTo(Object other) {
    SqlCursor second = (SqlCursor) other;
    long d1 = this.depth;
    long d2 = second.depth;
    long id1 = this.cursorId;
    long id2 = second.cursorId;
    long e1 = this.profile.totalElapsed();
    long e2 = second.profile.totalElapsed();

    if (e1 < e2) {
      return -1;
    } else if (e1 == e2) { 
      if (d1 > d2) {
        return -1;
      } else if (d1 == d2) {
        if (id1 > id2) {
          return -1;
        } else if (id1 == id2) {
          return 0;
        } else {
          return 1;
        }
      } else {
        return 1;
      }
    } else {
      return 1;
    }
  }

  /**
   * Joins the String hashCode of each normalized line, then a dash and the depth, then a dash and
   * the parent's signature, recursing up to the root. Example: one line hashing to 42 at depth 2
   * under a root whose line hashes to 7 at depth 1 gives 42-2-7-1.
   */
  public final String computeSignature() {
    String result = "";
    ArrayList node = this.normalizeSql();
    for (Iterator it = node.iterator(); it.hasNext(); ) {
      result = result + it.next().toString().hashCode();
    }
    result = result + '-' + String.valueOf(this.depth);
    if (this.parent != null) {
      result = result + '-' + String.valueOf(this.parent.computeSignature());
    }
    return result;
  }

  public final String getCommandTypeName() {
    String name;
    // Codes missing from the switch fall to default; 170 maps to CALL just like 0.
    switch ((int) commandType) {
      case 0:
        name = "CALL";
        break;
      case 1:
        name = "CREATE TABLE";
        break;
      case 2:
        name = "INSERT";
        break;
      case 3:
        name = "SELECT";
        break;
      case 4:
        name = "CREATE CLUSTER";
        break;
      case 5:
        name = "ALTER CLUSTER";
        break;
      case 6:
        name = "UPDATE";
        break;
      case 7:
        name = "DELETE";
        break;
      case 8:
        name = "DROP CLUSTER";
        break;
      case 9:
        name = "CREATE/ALTER INDEX";
        break;
      case 10:
        name = "DROP INDEX";
        break;
      case 12:
        name = "DROP TABLE";
        break;
      case 13:
        name = "CREATE SEQUENCE";
        break;
      case 14:
        name = "ALTER SEQUENCE";
        break;
      case 15:
        name = "ALTER TABLE";
        break;
      case 16:
        name = "DROP SEQUENCE";
        break;
      case 17:
        name = "GRANT";
        break;
      case 18:
        name = "REVOKE";
        break;
      case 19:
        name = "CREATE SYNONYM";
        break;
      case 20:
        name = "DROP SYNONYM";
        break;
      case 21:
        name = "CREATE VIEW";
        break;
      case 22:
        name = "DROP VIEW";
        break;
      case 24:
        name = "CREATE PROCEDURE";
        break;
      case 26:
        name = "LOCK TABLE";
        break;
      case 29:
        name = "COMMENT";
        break;
      case 30:
        name = "AUDIT";
        break;
      case 31:
        name = "NO AUDIT";
        break;
      case 32:
        name = "CREATE DATABASE LINK";
        break;
      case 33:
        name = "DROP DATABASE LINK";
        break;
      case 35:
        name = "ALTER DATABASE";
        break;
      case 36:
        name = "CREATE ROLLBACK";
        break;
      case 37:
        name = "ALTER ROLLBACK";
        break;
      case 38:
        name = "DROP ROLLBACK";
        break;
      case 39:
        name = "CREATE TABLESPACE";
        break;
      case 40:
        name = "ALTER TABLESPACE";
        break;
      case 41:
        name = "DROP TABLESPACE";
        break;
      case 42:
        name = "ALTER SESSION";
        break;
      case 43:
        name = "ALTER USER";
        break;
      case 44:
        name = "COMMIT";
        break;
      case 45:
        name = "ROLLBACK";
        break;
      case 46:
        name = "SAVEPOINT";
        break;
      case 47:
        name = "PL/SQL";
        break;
      case 48:
        name = "SET TRANSACTION";
        break;
      case 49:
        name = "ALTER SYSTEM";
        break;
      case 50:
        name = "EXPLAIN PLAN";
        break;
      case 51:
        name = "CREATE USER";
        break;
      case 52:
        name = "CREATE ROLE";
        break;
      case 53:
        name = "DROP USER";
        break;
      case 54:
        name = "DROP ROLE";
        break;
      case 55:
        name = "SET ROLE";
        break;
      case 56:
        name = "CREATE SCHEMA";
        break;
      case 59:
        name = "CREATE TRIGGER";
        break;
      case 60:
        name = "ALTER TRIGGER";
        break;
      case 61:
        name = "DROP TRIGGER";
        break;
      case 62:
        name = "ANALYZE";
        break;
      case 65:
        name = "CREATE PROFILE";
        break;
      case 66:
        name = "DROP PROFILE";
        break;
      case 67:
        name = "ALTER PROFILE";
        break;
      case 68:
        name = "DROP PROCEDURE";
        break;
      case 70:
        name = "ALTER RESOURCE COST";
        break;
      case 71:
        name = "CREATE MATERIALIZED VIEW LOG";
        break;
      case 72:
        name = "ALTER MATERIALIZED VIEW LOG";
        break;
      case 73:
        name = "DROP MATERIALIZED VIEW LOG";
        break;
      case 74:
        name = "CREATE MATERIALIZED VIEW";
        break;
      case 75:
        name = "ALTER MATERIALIZED VIEW";
        break;
      case 76:
        name = "DROP MATERIALIZED VIEW";
        break;
      case 77:
        name = "CREATE TYPE";
        break;
      case 78:
        name = "DROP TYPE";
        break;
      case 79:
        name = "ALTER ROLE";
        break;
      case 80:
        name = "ALTER TYPE";
        break;
      case 81:
        name = "CREATE TYPE BODY";
        break;
      case 84:
        name = "DROP LIBRARY";
        break;
      case 85:
        name = "TRUNCATE TABLE";
        break;
      case 88:
        name = "ALTER VIEW";
        break;
      case 90:
        name = "SET CONSTRAINTS";
        break;
      case 91:
        name = "CREATE FUNCTION";
        break;
      case 93:
        name = "DROP FUNCTION";
        break;
      case 94:
        name = "CREATE PACKAGE";
        break;
      case 96:
        name = "DROP PACKAGE";
        break;
      case 97:
        name = "CREATE PACKAGE BODY";
        break;
      case 157:
        name = "CREATE DIRECTORY";
        break;
      case 158:
        name = "DROP DIRECTORY";
        break;
      case 159:
        name = "CREATE LIBRARY";
        break;
      case 160:
        name = "CREATE JAVA";
        break;
      case 161:
        name = "ALTER JAVA";
        break;
      case 162:
        name = "DROP JAVA";
        break;
      case 163:
        name = "CREATE OPERATOR";
        break;
      case 164:
        name = "CREATE INDEXTYPE";
        break;
      case 165:
        name = "DROP INDEXTYPE";
        break;
      case 166:
        name = "ALTER INDEXTYPE";
        break;
      case 167:
        name = "DROP OPERATOR";
        break;
      case 168:
        name = "ASSOCIATE STATISTICS";
        break;
      case 169:
        name = "DISASSOCIATE STATISTICS";
        break;
      case 170:
        name = "CALL";
        break;
      case 174:
        name = "CREATE DIMENSION";
        break;
      case 175:
        name = "ALTER DIMENSION";
        break;
      case 176:
        name = "DROP DIMENSION";
        break;
      case 179:
        name = "ALTER OUTLINE";
        break;
      case 180:
        name = "CREATE OUTLINE";
        break;
      case 181:
        name = "DROP OUTLINE";
        break;
      case 183:
        name = "ALTER OPERATOR";
        break;
      case 187:
        name = "CREATE SPFILE";
        break;
      case 188:
        name = "CREATE PFILE";
        break;
      case 189:
        name = "MERGE";
        break;
      case 193:
        name = "ALTER DISKGROUP";
        break;
      case 194:
        name = "CREATE DISKGROUP";
        break;
      case 195:
        name = "DROP DISKGROUP";
        break;
      case 202:
        name = "FLASHBACK TABLE";
        break;
      default:
        name = "unknown";
        // Positive unlisted codes keep their number, so 11 gives unknown (11); the -1 set by the
        // short constructors gives plain unknown.
        if (commandType > 0) {
          name += " (" + commandType + ")";
        }
        break;
    }
    return name;
  }

  public final String getUidString() {
    if (uidHidden || userId == -1) {
      return "unknown";
    } else {
      return Long.toString(userId);
    }
  }

  /**
   * Read only by addPlan when it stores a new plan, so it reaches plans created after this call
   * and never those built by addPlanRows.
   */
  public final void setPlanHash(long newPlanHash) {
    this.planHash = newPlanHash;
  }
}
