/*
 * Collects the lines of one cursor plan keyed by line id. As each line arrives it derives that
 * line's depth from its parent chain and turns the nearest ancestor's statistics into self values.
 * planHash sums the hash codes of the operation names, so plans with the same operations get the
 * same value whatever the line order. toXml writes the lines with a completeness flag, goal name
 * and execution count.
 */
package com.telroria.xtat;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * represents a plan for the cursor
 *
 */
public class ExecutionPlan {
	private static Logger logger=Logger.getLogger(ExecutionPlan.class.getName());
//	the plan lines keyed by line id
	private Hashtable linesById;
	/**
	 * Changed only by addExecutions and written as the executions attribute.
	 */
	private long executions;
	public long planHash;
	public long hashValue;
	public long goal;
	
	public ExecutionPlan() {
		linesById= new Hashtable();
		executions=0;
		hashValue=-1;
	}
	
	/**
	 * Depth counts steps up the parent chain: a line whose parent is 2, whose parent is 1 with
	 * parent id 0, gets depth 2. An unknown parent still counts one step and ends the walk, so
	 * parents should be added first. The first ancestor with statistics loses this line's elapsed,
	 * pio and lio, leaving its own share while its cum fields keep the inclusive figures.
	 */
	public final void addLine(PlanLine l) {
		// Lines with ids beyond int range are logged and dropped without touching the hash.
		if (l.lineId>Integer.MAX_VALUE) {
			logger.severe("id > "+Integer.MAX_VALUE);
			return;
		}
		long depth = 0;
		long parentId = l.parentId;
		boolean adjustedParent=false;
		while (parentId > 0) {
			depth++;
			PlanLine parent = (PlanLine) linesById.get(parentId);
			if (parent==null) {
				break;
			} else {
				parentId=parent.parentId;
			}
			if (!adjustedParent && parent.hasStats) {
				adjustedParent=true;
				parent.elapsed-=l.elapsed;
				parent.pio-=l.pio;
				parent.lio-=l.lio;
			}
		}
		l.depth=depth;
		linesById.put(l.lineId, l);
/*
 * the plan hash adds up the hash of each line's operation name,
 * i.e. the text before the first '(', so that its arguments do not change it.
 */
		planHash+=l.operation.split("\\(")[0].trim().hashCode();
	}

	public final void addExecutions(long executions) {
		this.executions+=executions;
	}
	
	public final String toXml() {
		StringBuffer myXml = new StringBuffer();
		if (linesById.size() > 0) {
			boolean incomplete = false;
			ArrayList lines = new ArrayList(linesById.values());
			Utils.sort(lines);
/*
 * this checks that the line ids start at 1 and increase without gaps.
 */
			try {
				// The last sorted line's id is taken as the expected number of lines; when fewer
				// lines exist, get throws and the plan is marked incomplete.
				for (int count = 0; count < ((PlanLine) lines.get(lines.size()-1)).lineId; count++) {
					PlanLine l = (PlanLine) lines.get(count);
					if (l.lineId != (count + 1)) {
						incomplete = true;
						break;
					}
				}
			} catch (IndexOutOfBoundsException ioob) {
				incomplete = true;
			}
			myXml.append("<execution_plan");
			myXml.append(" incomplete='" +incomplete+ "'");
			// Goal codes 1 to 4 map to names, and any other value is written as unknown.
			myXml.append(" goal='"+ ((int)goal==1?"ALL_ROWS":((int)goal==2?"FIRST_ROWS":((int)goal==3?"RULE":((int)goal==4?"CHOOSE":"unknown"))))+"'");
			if (hashValue!=-1) myXml.append(" hash_value='"+hashValue+"'");
			myXml.append(" executions='"+executions+"'");
			myXml.append(">");
			Iterator it = lines.iterator();
			while (it.hasNext()) {
				PlanLine l=(PlanLine)it.next();
				myXml.append("\n<line");
				myXml.append(" id='"+l.lineId+"'");
				myXml.append(" pid='"+ l.parentId+"'");
				myXml.append(" level='"+ l.depth+"'");
				myXml.append(" rows='"+ l.rows+"'");
				if (l.hasStats) {
					myXml.append(" elapsed='" + l.elapsed + "'");
					myXml.append(" cum_elapsed='" + l.cumElapsed + "'");
					myXml.append(" pio='" + l.pio + "'");
					myXml.append(" cum_pio='" + l.cumPio + "'");
					myXml.append(" lio='" + l.lio + "'");
					myXml.append(" cum_lio='" + l.cumLio + "'");
				}
				myXml.append(">");
				myXml.append(Utils.toCdata(l.operation));
				myXml.append("</line>");
			}
			myXml.append("\n</execution_plan>");
		}
		return myXml.toString();
	}
}
