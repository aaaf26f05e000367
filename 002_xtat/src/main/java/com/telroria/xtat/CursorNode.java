/*
 * Represents one SQL cursor as a tree node holding statistics, a timing profile, bind executions,
 * execution plans keyed by plan hash, errors and labelled child cursors. Callers build nodes and
 * attach children with addChild, or fold another node in with mergeFrom. They feed executions
 * through accumulate and plan lines through addPlanLines. They then call aggregateChildren to
 * derive the node's own statistics net of its children, and toXml renders everything, including
 * currentStats only when one of those steps created it. compareTo orders nodes by total profile
 * time, and uniqueKey identifies a node by statement hash, depth and ancestry for grouping.
 */
package com.telroria.xtat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public final class CursorNode implements Comparable {

    /**
     * Shared loaded configuration whose limit caps how many child entries toXml writes, and which
     * is echoed as an attribute whenever it is not Long.MAX_VALUE.
     */
    private static Config config=Config.getLoaded();

    long cursorId;

    /**
     * Optimizer goal code, -1 until set; addPlanLines copies it into each new ExecutionPlan, whose
     * XML maps codes 1 to 4 to names.
     */
    public long goal;

    public SqlStatement sqlInfo;

    private Session sessionInfo;

    /**
     * Plans keyed by their planHash; null until addPlanLines first runs.
     */
    public HashMap<Long, ExecutionPlan> plans;

    /**
     * Key in plans of the plan that addPlanLines currently extends; null before the first plan.
     */
    public Long planKey;

    public EventStats profile;

    long depth;

    /**
     * Totals that include everything the children did; currentStats holds the same data with child
     * work removed and is created only by aggregateChildren or mergeFrom.
     */
    CallStatistics cumulativeStats;

    private CallStatistics currentStats;

    Executions binds;

    CursorNode parent;

    /**
     * Sum of child profile totals taken at the moment each child was attached; later growth in a
     * child's profile is not reflected.
     */
    private long childrenElapsed;

    /**
     * Parallel lists: childLabels.get(i) is the call label (PARSE, EXEC or FETCH as read by
     * aggregateChildren) for children.get(i).
     */
    ArrayList children, childLabels;

    boolean closed;

    public long hashValue;

    private ArrayList errors;

    public long executionCount;

    /**
     * Creation order drawn from a shared counter; it serves as the last tie-breaker in compareTo.
     */
    private final int sequence;

    /**
     * A null sql or session is replaced by an empty instance, and hashValue is copied only from a
     * non-null sql, so it stays 0 otherwise.
     */
    private CursorNode(SqlStatement sql, long depth, BigInteger cursorid, long closeTime, Session sd) {
        if (sql == null) {
            this.sqlInfo = new SqlStatement();
        } else {
            this.sqlInfo=sql;
        }
        this.depth = depth;
        goal= -1;

        if (sd == null) {
            this.sessionInfo=new Session();
        } else {
        this.sessionInfo=sd;
        }

        cumulativeStats = new CallStatistics();
        plans=null;
        profile = new EventStats();
        binds = null;
        childrenElapsed=0;
        children=null;
        childLabels=null;
        closed = false;
        errors = null;
        planKey=null;

        hashValue=0;
        if (sql!=null)
            hashValue=sql.hashValue;
        executionCount = 0;

        // Creates the shared counter lazily on the first node built, after which every node takes
        // the next number, so the first node gets 1.
        if (IdCounter.instance==null) {
            IdCounter.instance=new IdCounter();
            IdCounter.counter=new AtomicInteger();
        }
        sequence=IdCounter.counter.incrementAndGet();
    }

    public CursorNode(long depth, SqlStatement sql, Session sd) {
        this(sql, depth, null, -1, sd);
    }

    /**
     * Wraps the line text in a new statement of the given type at depth 0.
     */
    public CursorNode(long id, long type, String line, Session sd) {
        this(new SqlStatement(line, null, -1, type, -1, true), 0, null, -1, sd);
    }

    public CursorNode(long depth) {
        this(new SqlStatement(), depth, null, -1, null);
    }

    /**
     * Skips a child that is already present; contains relies on equals, which CursorNode does not
     * override, so this is an identity check. The child's current profile total is added to
     * childrenElapsed.
     */
    public final void addChild(CursorNode child, String type) {
        if (children==null) {
            children=new ArrayList();
            childLabels=new ArrayList();
        }

        if (!children.contains(child)) {
            childrenElapsed+=child.profile.getTotal();
            children.add(child);
            childLabels.add(type);
        }
    }

    public final void setSessionInfo(Session sd) {
        if (sd != null) {
            this.sessionInfo = sd;
        }
    }

    /**
     * Absorbs node into this one by re-parenting its children and appending them with their
     * labels, then adding its cumulative statistics, current statistics, profile and binds to this
     * node's; node keeps its own lists, so its children end up referenced by both.
     */
    public final void mergeFrom(CursorNode node) {
        if (node.children!=null) {
            Iterator it=node.children.iterator();
            while (it.hasNext()) {
                CursorNode child=(CursorNode)it.next();
                child.parent=this;
                if (children==null) {
                    children=new ArrayList();
                    childLabels=new ArrayList();
                }
                children.add(child);
                // The label comes from the child's first position in node.children, which keeps
                // children and childLabels aligned as long as node holds no child twice.
                childLabels.add(node.childLabels.get(node.children.indexOf(child)));
                childrenElapsed+=child.profile.getTotal();
            }
        }

        // currentStats and binds are created on demand, so a node without them can absorb
        // another's.
        this.cumulativeStats.add(node.cumulativeStats);

        if (node.currentStats!=null) {
            if (this.currentStats==null) 
                this.currentStats=new CallStatistics();

            this.currentStats.add(node.currentStats);            
        }

        this.profile.merge(node.profile);

        if (node.binds!=null) {
            if (this.binds == null) 
                this.binds=new Executions();

            this.binds.mergeFrom(node.binds);
        }
    }

    /**
     * Counts one execution and adds its statistic to the execute and total buckets; its CPU time
     * also enters the profile as a CPU sample.
     */
    public final void accumulate(Statistic es) {
        executionCount++;
        this.cumulativeStats.execute.add(es);
        this.cumulativeStats.total.add(es);
        this.profile.record( new TimingSample("CPU", es.cpu, -1, -1, -1), null, false);
    }

    public final void addError(String err) {
        if (errors==null)
            errors=new ArrayList();
        errors.add(err);
    }

    /**
     * Extends the plan stored under planKey, or a new one carrying goal, then re-files it because
     * each added line changes planHash. Example: a plan under key 10 grows and its hash becomes
     * 25, so the entry at 10 is removed, the plan is put under 25 and planKey becomes 25. If
     * another plan already sits under 25, that one stays and the extended plan is not stored,
     * though planKey still becomes 25.
     */
    public final void addPlanLines(ArrayList newLines) {
        ExecutionPlan ep=null;
        if (plans!=null) {
            ep=(ExecutionPlan)plans.get(planKey);
        } else {
            plans=new HashMap();
        }

        if (ep==null) {
            ep=new ExecutionPlan();
            ep.goal=goal;
        }

        Iterator<PlanLine> iterator = newLines.iterator();
        while (iterator.hasNext()) {
            ep.addLine((PlanLine) iterator.next());
        }
        if (planKey!=null) {
            plans.remove(planKey);
        }

        planKey=ep.planHash;
        if (!plans.containsKey(planKey)) {
            plans.put(planKey, ep);
        }
    }

    public final void aggregateChildren() {
        // Only a node with children and at least one recorded call gets currentStats, built as a
        // copy of the cumulative totals from which each child's work is removed.
        if (children!=null && children.size()>0 && this.cumulativeStats.total.count>0) {
            this.currentStats=new CallStatistics();
            this.currentStats.add(this.cumulativeStats);
            for (int i=0; i<children.size(); i++){
                CallStatistics sub=this.currentStats;
                CallStatistics cub=((CursorNode)children.get(i)).cumulativeStats;
                String childLabel=(String)childLabels.get(i);
                // subtract the child's statistics from the call (parse, exec or fetch) that ran it
                boolean dumpParent = this.sqlInfo.type == -2;
                // All three of the child's buckets come out of the single bucket its label names,
                // and the child's total comes out of the total bucket; a label outside the three
                // changes only the total. dumpParent is true when the statement type is -2 and is
                // passed unchanged to each subtract.
                if (childLabel.equals("PARSE")) {
                    sub.parse.subtract(cub.parse, dumpParent);
                    sub.parse.subtract(cub.execute, dumpParent);
                    sub.parse.subtract(cub.fetch, dumpParent);
                } else if (childLabel.equals("EXEC")) {
                    sub.execute.subtract(cub.parse, dumpParent);
                    sub.execute.subtract(cub.execute, dumpParent);
                    sub.execute.subtract(cub.fetch, dumpParent);
                } else if (childLabel.equals("FETCH")) {
                    sub.fetch.subtract(cub.parse, dumpParent);
                    sub.fetch.subtract(cub.execute, dumpParent);
                    sub.fetch.subtract(cub.fetch, dumpParent);
                }
                sub.total.subtract(cub.total, dumpParent);
                // Each child's profile is also recorded into this one through recordRecursive.
                this.profile.recordRecursive(((CursorNode)children.get(i)).profile);
            }
        }
 
        // Swaps the CPU entry that accumulate built from cumulative totals for the net CPU of
        // currentStats, so the profile shows this node's own CPU.
        if (this.currentStats!=null) {
            this.profile.entries.remove("CPU");
            this.profile.record(new TimingSample("CPU", this.currentStats.total.cpu, 0, 0, 0), null, false);
        }
    }

    public final String toXml() {
        StringBuffer myXml = new StringBuffer();
        myXml.append("\n<cursor id='"+cursorId+"' ");
        // hash_value and sql_id appear only when known: a positive hash value or a non-null id.
        if (sqlInfo.hashValue>0) myXml.append((sqlInfo.hashValue>0?"hash_value='"+Long.toString(sqlInfo.hashValue)+"'":"")+" ");
        if (sqlInfo.sqlId!=null) myXml.append((sqlInfo.sqlId!=null?"sql_id='"+sqlInfo.sqlId+"'":"")+" ");
        myXml.append("depth='" + depth + "' ");
        myXml.append(sqlInfo.describeUid()+" ");
        myXml.append(sqlInfo.describeType());
        if (parent!=null) myXml.append(" parent='" + parent.cursorId +"'");
        myXml.append(">");
        
        myXml.append (this.sessionInfo.toXml());

        myXml.append(this.sqlInfo.toXml());

        if (binds!=null && binds.count>0) {
            myXml.append("\n<binds count='"+binds.count+"'");
            if (config.limit!=Long.MAX_VALUE) myXml.append(" limit='"+config.limit+"'");
            myXml.append(">");
            myXml.append(binds.toXml());
            myXml.append("\n</binds>");
        }
        
        // Plans and statistics are written only for a cursor with at least one recorded call in
        // its totals.
        if (this.cumulativeStats.total.count>0) {
            if (plans!=null && plans.size()>0) {
                myXml.append("\n<execution_plans>");
                Iterator it = plans.keySet().iterator();
                while (it.hasNext()) {
                    // A plan with no lines renders as an empty string and is left out.
                    String planXml=((ExecutionPlan)plans.get(it.next())).toXml();
                    if (planXml.length()>0)
                        myXml.append("\n"+planXml);
                }
                myXml.append("\n</execution_plans>");
            }
            myXml.append("\n<cumulated_statistics>");
            myXml.append("\n"+this.cumulativeStats.toXml().toString());
            myXml.append("\n</cumulated_statistics>");
            
            if (this.currentStats!=null) {
                myXml.append("\n<current_statistics>");
                myXml.append("\n"+this.currentStats.toXml().toString()+"");
                myXml.append("\n</current_statistics>");
            }
            
        }

        if (this.profile.entries.size()>0 ) {
            myXml.append("\n<profile total_elapsed='"+this.profile.getTotal()+"'>");
            myXml.append(this.profile.report());
            myXml.append("\n</profile>");
        }

        if (children!=null && children.size()>0 ) {
            myXml.append("\n<children count='"+children.size()+"'");
            myXml.append(" elapsed='"+childrenElapsed+"'");
            if (config.limit!=Long.MAX_VALUE) myXml.append(" limit='"+config.limit+"'");
            myXml.append(">");
            Utils.sort(children);
            Iterator it = children.iterator();
            long count=1;
            while (it.hasNext()) {
                CursorNode child=(CursorNode)it.next();
                myXml.append("\n<cursor id='"+child.cursorId+"' ");
                myXml.append(child.sqlInfo.describeType());
                myXml.append(" depth='"+child.depth+"' ");
                myXml.append(child.sqlInfo.describeUid());
                myXml.append(" count='"+child.cumulativeStats.execute.count+"'");
                myXml.append(" elapsed='"+child.profile.getTotal()+"'/>");
                // Stops once config.limit entries are written, so with a limit of 3 and five
                // children only three appear; with Long.MAX_VALUE the counter never reaches it.
                if (count==config.limit) break;
                else count++;
            }
            myXml.append("\n</children>");
        }
        
        if (errors!=null && errors.size()>0 ) {
            myXml.append("\n<errors>");
            for (int i=0; i<errors.size(); i++) {
                String error=(String)errors.get(i);
                // Error text is inserted as is, without escaping.
                myXml.append("\n<error>"+error+"</error>");
            }
            myXml.append("\n</errors>");
        }
        myXml.append("\n</cursor>");
        return myXml.toString();
    }

    /**
     * Orders by total profile time ascending, and equal times put the deeper node first, then the
     * later-created one with the higher sequence. Example: with equal totals and depths 2 and 1,
     * the depth-2 node compares as -1. Nodes with different sequence numbers never compare as 0.
     */
    public final int compareTo(Object o) {
        CursorNode cbp = (CursorNode) o;
        int result;
        long mine= profile.getTotal(), theirs= cbp.profile.getTotal();
        if (mine < theirs) {
            result= -1;
        } else if (mine == theirs) {
            if (this.depth > cbp.depth) {
                result= -1;
            } else if (this.depth == cbp.depth) {
                if (this.sequence > cbp.sequence) {
                    result= -1;
                } else {
                    result= 1;
                }
            } else {
                result= 1;
            }
        } else {
            result= 1;
        }
        return result;
    }

    /**
     * Joins statement hash and depth, then appends the parent's key recursively, so hash abc at
     * depth 2 under a parentless node with hash xyz at depth 1 gives abc-2-xyz-1. The key changes
     * when the parent is set later, as mergeFrom does.
     */
    public final String uniqueKey() {
        String uuid=sqlInfo.hash+"-"+depth;
        if (parent!=null) {
            uuid+="-"+parent.uniqueKey();
        }
        return uuid;
    }
}
