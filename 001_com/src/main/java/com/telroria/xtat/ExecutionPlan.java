/*
 * Builds an execution plan from PlanLine objects keyed by id and serializes it as XML. addLine
 * works out each line's depth from the parent links already stored, so a parent must be added
 * before its children for the level and subtraction to be right. It also subtracts the new line's
 * elapsed, pio and lio from its nearest stored ancestor that has statistics. toXml sorts the lines
 * with TraceUtil.sort, flags gaps in the ids, and maps the numeric goal to a name.
 */
package com.telroria.xtat;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;

public class ExecutionPlan {
	private final static Logger logger = Logger.getLogger(ExecutionPlan.class
			.getName());

	private Hashtable lines = new Hashtable();

	/**
	 * Sum of the hash codes of each operation's text before its first '(' and trimmed. Because it
	 * is a sum, the order of addLine calls does not change it.
	 */
	private long operationsHash;

	/**
	 * -1 means unset, and toXml then omits the hash_value attribute.
	 */
	private long hashValue = -1;

	private long goal;

	private long executions = 0;

	public final Long getOperationsHash() {
		return new Long(operationsHash);
	}

	public final void addLine(PlanLine line) {
		if (line.id > Integer.MAX_VALUE) {
			logger.severe("id > 2147483647");
			return;
		}

		//walk up the parents to compute the level; the nearest parent with
		// statistics gets this line's counters subtracted
		long currentID = line.parentId;
		boolean idFound = false;
		long level = 0;
		// Example: adding id 3 with parent 2, whose parent 1 has parent 0, gives level 2. A parent
		// id of 0 or below gives level 0, and a missing parent stops the count early.
		while (currentID > 0) {
			level++;
			PlanLine parentLine = (PlanLine) lines.get(new Long(currentID));
			if (parentLine != null) {
				currentID = parentLine.parentId;
				// Only the first ancestor with hasStats loses the child's counters, so its values
				// become its own share rather than a cumulative total.
				if (!idFound && parentLine.hasStats) {
					idFound = true;
					parentLine.elapsed = parentLine.elapsed - line.elapsed;
					parentLine.pio = parentLine.pio - line.pio;
					parentLine.lio = parentLine.lio - line.lio;
				}
			}
			else {
				//parent line is missing
				break;
			}
		}

		line.level = level;

		lines.put(new Long(line.id), line);
		operationsHash = operationsHash + line.operation.split("\\(")[0].trim().hashCode();
	}

	public final void setGoal(long goal) {
		this.goal = goal;
	}

	public final void setHashValue(long hashValue) {
		this.hashValue = hashValue;
	}

	public final void addExecutions(long count) {
		this.executions = executions + count;
	}

	public final String toXml() {
		StringBuffer result = new StringBuffer();
		if (lines.size() > 0) {
			ArrayList list = TraceUtil.hashtableValues(lines);
			TraceUtil.sort(list);

			//test if not all lines are present
			boolean incomplete = false;
			try {
				// Position i must hold id i+1 up to the last line's id. For example, ids 1,2,4
				// stop at position 2 because 4 is not 3. An out-of-range index also counts as
				// incomplete.
				for (int i = 0; i < ((PlanLine) list.get(list.size() - 1)).id; i++) {
					PlanLine testLine = (PlanLine) list.get(i);
					if (testLine.id != i + 1) {
						incomplete = true;
						break;
					}
				}
			}
			catch (IndexOutOfBoundsException exc) {
				incomplete = true;
			}

			result.append("<execution_plan");
			result.append(" incomplete" + "=" + "'" + incomplete + "'");
			result.append(" goal" + "=" + "'");
			// Codes 1 to 4 map to names. Any other value, including 0 when setGoal was never
			// called, prints unknown.
			switch ((int) goal) {
			case 1:
				result.append("ALL_ROWS");
				break;
			case 2:
				result.append("FIRST_ROWS");
				break;
			case 3:
				result.append("RULE");
				break;
			case 4:
				result.append("CHOOSE");
				break;
			default:
				result.append("unknown");
				break;
			}
			result.append("'");
			if (hashValue != -1) {
				result.append(" hash_value" + "=" + "'" + hashValue + "'");
			}
			result.append(" executions" + "=" + "'" + executions + "'");
			result.append(">");

			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				PlanLine pl = (PlanLine) iterator.next();
				result.append("\n<line");
				result.append(" id" + "=" + "'" + pl.id + "'");
				result.append(" pid" + "=" + "'" + pl.parentId + "'");
				result.append(" level" + "=" + "'" + pl.level + "'");
				result.append(" rows" + "=" + "'" + pl.rows + "'");
				// Timing and I/O attributes appear only for lines flagged hasStats. elapsed, pio
				// and lio show the values left after addLine's subtractions, next to the stored
				// cum_ fields.
				if (pl.hasStats) {
					result.append(" elapsed" + "=" + "'" + pl.elapsed + "'");
					result.append(" cum_elapsed" + "=" + "'" + pl.cumElapsed + "'");
					result.append(" pio" + "=" + "'" + pl.pio + "'");
					result.append(" cum_pio" + "=" + "'" + pl.cumPio + "'");
					result.append(" lio" + "=" + "'" + pl.lio + "'");
					result.append(" cum_lio" + "=" + "'" + pl.cumLio + "'");
				}
				result.append(">");
				result.append("<"+"![CDATA[" + pl.operation+"]]>");
				result.append("</line>");
			}
			result.append("\n</execution_plan>");
		}
		return result.toString();
	}
}
