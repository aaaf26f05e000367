/*
 * Recognises and takes apart single lines of a database trace dump. Most record kinds pair an
 * is…Line predicate, which tests a fixed prefix, with a parse… method that cuts fields out between
 * literal markers and builds a record object such as Sample, ExecRecord or WaitEvent. The parsers
 * assume their predicate has already accepted the line, and they throw FormatException when a
 * marker is missing or a number cannot be read. A static Config loaded once holds the release
 * number: parseBannerVersion may change it, and the cursor, PARSE, EXEC, FETCH and bind parsers
 * branch on it. All cutting goes through substringAfter, substringBetween and fieldValueAt, and
 * all numbers through three long parsers that share the same overflow fallback.
 */
package com.telroria.xtat;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state of its own besides the logger and config, and every member is static, so nothing
 * is ever instantiated or overridden.
 */
public abstract class TraceLineParser {
	private static Logger logger = Logger.getLogger(TraceLineParser.class
			.getName());

	/**
	 * Fetched once when the class is initialised and shared by every parse call, so a release
	 * switch made by parseBannerVersion is read by whatever parsing runs after it.
	 */
	private static Config config = Config.getLoaded();

	/**
	 * Prefix tests are case-sensitive and several keep their exact leading blanks, so a line
	 * indented differently is not recognised. Overlapping prefixes are harmless: "Oracle8" also
	 * catches "Oracle8i" lines, and "ORACLE" catches any line starting with those capitals.
	 */
	public static boolean isBannerLine(String line) {
		if (line.startsWith("Oracle Database 12c")
				|| line.startsWith("Oracle Database 11g")
				|| line.startsWith("Oracle Database 10g")
				|| line.startsWith("Oracle9i")
				|| line.startsWith("Oracle8i")
				|| line.startsWith("Oracle8")
				|| line.startsWith("Oracle7")
				|| line.startsWith("With the Partitioning")
				|| line.startsWith("With the Real Application Clusters")
				|| line.startsWith("Real Application Clusters")
				|| line.startsWith("and Real Application Clusters")
				|| line.startsWith("With the Automatic Storage Management")
				|| line.startsWith("Real Automatic Storage Management")
				|| line.startsWith("and Automatic Storage Management")
				|| line.startsWith("With the OLAP")
				|| line.startsWith("OLAP") || line.startsWith("and OLAP")
				|| line.startsWith("With the Oracle Data Mining")
				|| line.startsWith("Oracle Data Mining")
				|| line.startsWith("and Oracle Data Mining")
				|| line.startsWith("With Real Application Testing")
				|| line.startsWith("Real Application Testing")
				|| line.startsWith("and Real Application Testing")
				|| line.startsWith("With Advanced Analytics")
				|| line.startsWith("Advanced Analytics")
				|| line.startsWith("and Advanced Analytics")
				|| line.startsWith("Unified Auditing")
				|| line.startsWith("and Unified Auditing")
				|| line.startsWith("JServer Release")
				|| line.startsWith("PL/SQL Release")
				|| line.startsWith("ORACLE_HOME")
				|| line.startsWith("Build label:")
				|| line.startsWith("System name:")
				|| line.startsWith("\"System name:")
				|| line.startsWith("Node name:")
				|| line.startsWith("\"Node name:")
				|| line.startsWith("Release:")
				|| line.startsWith("\"Release:")
				|| line.startsWith("Version:")
				|| line.startsWith("\"Version:")
				|| line.startsWith("Machine:")
				|| line.startsWith("\"Machine:")
				|| line.startsWith("VM name:")
				|| line.startsWith("VM name             :")
				|| line.startsWith("Storage:")
				|| line.startsWith("Instance name:")
				|| line.startsWith("Redo thread mounted by this instance:")
				|| line.startsWith("Oracle process number:")
				|| line.startsWith("kvotenlg: epc_init failed.  EPC error:")
				|| line.startsWith("ORACLE")
				|| line.startsWith("vsnsql=")
				|| line.startsWith("Windows 2003")
				|| line.startsWith("Windows XP")
				|| line.startsWith("Windows NT")
				|| line.startsWith("Windows 2000")
				|| line.startsWith("Windows Server")
				|| line.startsWith("Windows thread id:")
				|| line.startsWith("CPU             :")
				|| line.startsWith("CPU                 :")
				|| line.startsWith("Process Affinity:")
				|| line.startsWith("Process Affinity    :")
				|| line.startsWith("Memory (A/P)    :")
				|| line.startsWith("Memory (Avail/Total):")
				|| line.startsWith("Unix process pid:")
				|| line.startsWith("*** [ Unix process pid:")
				|| line.startsWith("Parallel server mode")
				|| line.startsWith("RAC mode:")
				|| line.startsWith("------------------------------------------------------------")  				// VMS
				|| line.startsWith("Proc:")
				|| line.startsWith("Image:")
				|| line.startsWith("  CPU Time Used (10ms):")
				|| line.startsWith("  $CREPRC flags:")
				|| line.startsWith("  Event Flags")
				|| line.startsWith("  Job Subprocesses/Current Mode/PHD Flags:")
				|| line.startsWith("  ASTs Active/Avail./Enabled/Limit:")
				|| line.startsWith("  Buffered IO Count Avail./Limit:")
				|| line.startsWith("  Buffered IO Byte Count Avail./Limit:")
				|| line.startsWith("  Direct IO Count Avail./Limit/Operations:")
				|| line.startsWith("  Enqueue Count Avail./Limit:")
				|| line.startsWith("  Open File Count Avail./Limit/ShFilLm:")
				|| line.startsWith("  Page File Count Avail./Limit/Location:")
				|| line.startsWith("  Active Page Table Count:")
				|| line.startsWith("  Pages in Working Set - Global/Process-Private:")
				|| line.startsWith("  FreePTEs (unsigned longwords 0:1):")
				|| line.startsWith("  Subprocess Count/Limit:")
				|| line.startsWith("  Timer Queue Count Avail/Limit:")
				|| line.startsWith("  Working Set Max. Size/Max. Extent/Quota:")
				|| line.startsWith("  Working Set Current Extent/Size/Peak:")
				|| line.startsWith("cpu ALPH")
				|| line.startsWith("scsnd:")
				|| line.startsWith("hwmdl:")
				|| line.startsWith("locktbl size")
				|| line.startsWith("VMS process pid:")
				|| line.startsWith(" MVS")                  // IBM z/OS
				|| line.startsWith(" JOBNAME=")
				|| line.startsWith(" ASCB=")
				|| line.startsWith(" Trace Dsn is")         
				|| line.startsWith(" Oracle RDBMS version") 
				|| line.startsWith("MVS process pid:")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the whole line for the product and option lines in the list and null for everything
	 * else, including machine and process lines that isBannerLine accepts. Only the product lines
	 * starting with a release name yield a version; option lines such as "With the Partitioning"
	 * return the line but leave the release alone.
	 */
	public static String parseBannerVersion(String line) {
		String result = null;
		if (line.startsWith("Oracle Database 12c")
				|| line.startsWith("Oracle Database 11g")
				|| line.startsWith("Oracle Database 10g")
				|| line.startsWith("Oracle9i")
				|| line.startsWith("Oracle8i")
				|| line.startsWith("Oracle8")
				|| line.startsWith("Oracle7")
				|| line.startsWith("With the Partitioning")
				|| line.startsWith("With the Real Application Clusters")
				|| line.startsWith("Real Application Clusters")
				|| line.startsWith("and Real Application Clusters")
				|| line.startsWith("With the Automatic Storage Management")
				|| line.startsWith("Real Automatic Storage Management")
				|| line.startsWith("and Automatic Storage Management")
				|| line.startsWith("With the OLAP")
				|| line.startsWith("OLAP") || line.startsWith("and OLAP")
				|| line.startsWith("With the Oracle Data Mining")
				|| line.startsWith("Oracle Data Mining")
				|| line.startsWith("and Oracle Data Mining")
				|| line.startsWith("With Real Application Testing")
				|| line.startsWith("Real Application Testing")
				|| line.startsWith("and Real Application Testing")
				|| line.startsWith("With Advanced Analytics")
				|| line.startsWith("Advanced Analytics")
				|| line.startsWith("and Advanced Analytics")
				|| line.startsWith("JServer Release")
				|| line.startsWith("PL/SQL Release")) {

			result = line;
			// Zero means no release was recognised. "Oracle8i" and "Oracle8" both give 8, so the
			// order of these tests does not change the outcome.
			int version = 0;
			if (line.startsWith("Oracle Database 12c"))
				version = 12;
			if (line.startsWith("Oracle Database 11g"))
				version = 11;
			if (line.startsWith("Oracle Database 10g"))
				version = 10;
			if (line.startsWith("Oracle9i"))
				version = 9;
			if (line.startsWith("Oracle8i"))
				version = 8;
			if (line.startsWith("Oracle8"))
				version = 8;
			if (line.startsWith("Oracle7"))
				version = 7;

			// A release is switched only when one was detected and it differs from the configured
			// one, so a repeated banner does not log again.
			if ((version != 0) && (version != config.release)) {
				try {
					logger.warning("automatically switch to release " + version
							+ " (configured=" + config.release
							+ " detected=" + version + ")");
					// Any exception from setRelease is swallowed, so the header is still returned
					// and parsing continues with whatever release the config then holds.
					TraceLineParser.config.setRelease(version);
				} catch (Exception ignore) {
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("file header=>" + result + "<");
		}
		return result;
	}

	public static boolean isDumpSizeLimit(String line) {
		return line.startsWith("*** DUMP FILE SIZE IS LIMITED TO");
	}

	public static boolean isDumpContinues(String line) {
		return line.startsWith("*** TRACE DUMP CONTINUES IN FILE");
	}

	public static boolean isDumpContinued(String line) {
		return line.startsWith("*** TRACE DUMP CONTINUED FROM FILE")
				|| line.startsWith("*** TRACE CONTINUED FROM FILE");
	}

	public static boolean isAppNameLine(String line) {
		return line.startsWith("APPNAME mod='");
	}

	public static String[] parseAppName(String line) throws FormatException {
		// Each value ends at the first closing marker after its opening one, so a module name
		// holding "' mh=" would be cut short. A line that lacks either pair of markers raises
		// FormatException.
		String mod = substringBetween(line, "APPNAME mod='", "' mh=");
		String act = substringBetween(line, " act='", "' ah=");

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("mod=>" + mod + "< act=>" + act + "<");
		}
		return new String[] { mod, act };
	}

	public static boolean isActionNameLine(String line) {
		return line.startsWith("*** ACTION NAME:(");
	}

	public static String parseActionName(String line) throws FormatException {
		// The closing marker is a parenthesis followed by a blank, so a line ending right after
		// ")" raises FormatException. For "*** ACTION NAME:(abc) " the result is "abc".
		String name = substringBetween(line, "*** ACTION NAME:(", ") ");

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("name=>" + name + "<");
		}
		return name;
	}

	public static boolean isClientIdLine(String line) {
		return line.startsWith("*** CLIENT ID:(");
	}

	public static String parseClientId(String line) throws FormatException {
		String name = substringBetween(line, "*** CLIENT ID:(", ") ");

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("cid=>" + name + "<");
		}
		return name;
	}

	public static boolean isClientDriverLine(String line) {
		return line.startsWith("*** CLIENT DRIVER:(");
	}

	public static String parseClientDriver(String line) throws FormatException {
		String name = substringBetween(line, "*** CLIENT DRIVER:(", ") ");

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("driver=>" + name + "<");
		}
		return name;
	}

	public static boolean isModuleNameLine(String line) {
		return line.startsWith("*** MODULE NAME:(");
	}

	public static String parseModuleName(String line) throws FormatException {
		String name = substringBetween(line, "*** MODULE NAME:(", ") ");

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("name=>" + name + "<");
		}
		return name;
	}

	public static boolean isServiceNameLine(String line) {
		return line.startsWith("*** SERVICE NAME:(");
	}

	public static String parseServiceName(String line) throws FormatException {
		String name = substringBetween(line, "*** SERVICE NAME:(", ") ");

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("name=>" + name + "<");
		}
		return name;
	}
	
	public static boolean isContainerIdLine(String line) {
		return line.startsWith("*** CONTAINER ID:(");
	}

	public static String parseContainerId(String line) throws FormatException {
		String name = substringBetween(line, "*** CONTAINER ID:(", ") ");

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("name=>" + name + "<");
		}
		return name;
	}

	public static boolean isSessionIdLine(String line) {
		// Unlike the other header tests this looks for the marker anywhere in the line, which
		// matches parseSessionId, since substringBetween also uses indexOf. For "*** SESSION
		// ID:(123.45) " the id is "123.45".
		return (line.indexOf("*** SESSION ID:(") >= 0);
	}

	public static String parseSessionId(String line) throws FormatException {
		String sessionId = substringBetween(line, "*** SESSION ID:(", ") ");

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("sid=>" + sessionId + "<");
		}
		return sessionId;
	}
	
	public static BigInteger parseTimestampAfterParenthesis(String line) {
		// The timestamp is read from the text after the first ") " in the line, so it suits the
		// "(…) " header lines whose time follows the closing parenthesis.
		return parseTimestampAfter(line, ") ");
	}

	/**
	 * The two formatters are built on every call. DateFormat.parse only needs the start of the
	 * line to match, so trailing text after the date is ignored, and any parse failure just moves
	 * on to the next layout.
	 */
	public static boolean isDateLine(String line) {
		boolean found = false;
		Date date = null;
		// The trace spells day and month names in English, whatever the default locale.
		SimpleDateFormat[] dateFormats = new SimpleDateFormat[] {
				new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH),
				new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SS:", Locale.ENGLISH)
		};
		for (int i = 0; i < dateFormats.length; i++) {
			try {
				date = dateFormats[i].parse(line);
				if (date != null) {
					found = true;
					break;
				}
			} catch (Exception ignore) {}
		}
		return found;
	}

	/**
	 * Returns null rather than throwing: for a missing marker, for fewer than 23 characters after
	 * it, or when none of the three layouts parse. The value is Date.getTime(), i.e. milliseconds
	 * in the default time zone.
	 */
	private static BigInteger parseTimestampAfter(String line, final String afterString) {
		BigInteger milliseconds = null;

		try {
			// Each of the three layouts below is exactly 23 characters long; a shorter remainder
			// makes substring throw, which the outer catch turns into a null result.
			String ts = substringAfter(line, afterString).substring(0, 23);
			try {
				Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
						.parse(ts);
				milliseconds = BigInteger.valueOf(date.getTime());
			} catch (Exception ignore) {
			}
			// The layouts are tried in order until one gives a value, so the first that parses
			// wins.
			if (milliseconds == null) {
				try {
					Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
							.parse(ts);
					milliseconds = BigInteger.valueOf(date.getTime());
				} catch (Exception ignore) {
				}
			}
			if (milliseconds == null) {
				try {
					Date date = new SimpleDateFormat(
							"yyyy.MM.dd.HH.mm.ss.SSS").parse(ts);
					milliseconds = BigInteger.valueOf(date.getTime());
				} catch (Exception ignore) {
				}
			}

		} catch (Exception ignore) {
		}

		return milliseconds;
	}	
	
	public static BigInteger parseTimestampAfterStars(String line) {
		return parseTimestampAfter(line, "*** ");
	}

	public static boolean hasTimestampMarker(String line) {
		boolean found = false;
		BigInteger date;
		// Only the first "*** " in the line is used, so header lines such as "*** MODULE NAME:("
		// fail here because the text after the marker is not a timestamp.
		if ((date = parseTimestampAfter(line, "*** ")) != null) {
			found = true;
		}
		return found;
	}	
	
	public static boolean isParsingInCursorLine(String line) {
		return line.startsWith("PARSING IN CURSOR #");
	}

	public static boolean isEndOfStmtLine(String line) {
		return line.startsWith("END OF STMT");
	}

	public static Sample parseParsingInCursor(String line)
			throws FormatException {
		// The cursor number sits between " #" and " len=", and the other fields are cut between
		// their own key and the next key in the order uid, oct, lid, hv, ad.
		long nr = parseLongBetween(line, " #", " len=");
		long uid = parseLongBetween(line, " uid=", " oct=");
		long oct = parseLongBetween(line, " oct=", " lid=");
		long hv = parseLongBetween(line, " hv=", " ad=");
		String sqlId = null;
		// From release 11 on a missing sqlid marker is not optional: substringBetween throws and
		// the whole line fails with FormatException.
		if (config.release >= 11) {
			sqlId = substringBetween(line, " sqlid='", "'");
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("nr=>" + nr + "< uid=>" + uid + "< oct=>" + oct
					+ "< hv=>" + hv + "<");
		}
		Sample sample = new Sample(nr, uid, oct, hv, sqlId);
		return sample;
	}

	public static boolean isParseErrorLine(String line) {
		return line.startsWith("PARSE ERROR #");
	}

	public static TraceEvent parseParseError(String line, ArrayList lines)
			throws FormatException {
		// The cursor ends at ":len=" with no blank, unlike the PARSING IN CURSOR layout.
		long cursor = parseLongBetween(line, " #", ":len=");
		long depth = parseLongBetween(line, " dep=", " uid=");
		long uid = parseLongBetween(line, " uid=", " oct=");
		long oct = parseLongBetween(line, " oct=", " lid=");
		// tim may exceed a long, so it is kept as BigInteger and must lie between " tim=" and "
		// err="; the error code is the whole remainder after " err=".
		BigInteger tim = new BigInteger((substringBetween(line, " tim=",
				" err=")));
		long error = parseLongAfter(line, " err=");

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("nr=>" + cursor + "< uid=>" + uid + "< oct=>" + oct
					+ "< tim=>" + tim + "< hv=>" + error + "<");
		}
		// The collected lines go to SqlStatement unchanged, together with -1L, the parsed oct and
		// uid, and false.
		SqlStatement sqlStatement = new SqlStatement(lines, null, -1L, oct,
				uid, false);
		return new TraceEvent(cursor, depth, tim, error, sqlStatement);
	}

	public static boolean isErrorLine(String line) {
		return line.startsWith("ERROR #");
	}

	public static LabeledValue parseError(String line) throws FormatException {
		// "ERROR #" is matched from the start of the line, so PARSE ERROR lines never reach here
		// through isErrorLine. The error text is kept as a string, and tim is the whole remainder
		// after " tim=".
		long cursor = parseLongBetween(line, "ERROR #", ":err=");
		String error = substringBetween(line, ":err=", " tim=");
		BigInteger tim = new BigInteger(substringAfter(line, " tim="));

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("err=>" + error + "<");
		}
		return new LabeledValue(cursor, error, tim);
	}

	public static boolean isStatLine(String line) {
		return line.startsWith("STAT #");
	}

	public static Statistics parseStat(String line) throws FormatException {
		// Every numeric field needs the next key to follow it in this exact order; a missing or
		// reordered key raises FormatException.
		long cursor = parseLongBetween(line, "STAT #", " id=");
		long id = parseLongBetween(line, " id=", " cnt=");
		long cnt = parseLongBetween(line, " cnt=", " pid=");
		long pid = parseLongBetween(line, " pid=", " pos=");
		long pos = parseLongBetween(line, " pos=", " obj=");
		long obj = parseLongBetween(line, " obj=", " op=");
		// The operation text ends at the first quote after " op='", so a quote inside it truncates
		// the text.
		String op = substringBetween(line, " op='", "'");
		long p = -1L;
		long r = -1L;
		long w = -1L;
		long t = -1L;

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("cursor=>" + cursor + "< id=>" + id + "< cnt=>" + cnt
					+ "< pid=>" + pid + "< pos=>" + pos + "< obj=>" + obj
					+ "< op=>" + op + "< cr=>" + p + " r=>" + r + " w=>" + w
					+ " time=>" + t);
		}
		return new Statistics(cursor, id, pid, cnt, pos, op, obj, p, r, w, t);
	}

	public static boolean isParseLine(String line) {
		return line.startsWith("PARSE #");
	}

	public static ExecLine parseParse(String line) throws FormatException {
		// The cursor number runs from " #" to ":c=", and the counters follow in the fixed order c,
		// e, p, cr, cu, mis, r, dep, og; each must be present.
		long cursor = parseLongBetween(line, " #", ":c=");
		long c = parseLongBetween(line, ":c=", ",e=");
		long e = parseLongBetween(line, ",e=", ",p=");
		long p = parseLongBetween(line, ",p=", ",cr=");
		long cr = parseLongBetween(line, ",cr=", ",cu=");
		long cu = parseLongBetween(line, ",cu=", ",mis=");
		long mis = parseLongBetween(line, ",mis=", ",r=");
		long r = parseLongBetween(line, ",r=", ",dep=");
		long dep = parseLongBetween(line, ",dep=", ",og=");

		long og;
		try {
			// plh= is only expected from release 11 on
			if (config.release >= 11) {
				og = parseLongBetween(line, ",og=", ",plh=");
			} else {
				throw new FormatException();
			}
		} catch (FormatException ignore) {
			// Below release 11 a line that does carry ",plh=" fails here: the text "1,plh=123"
			// between ",og=" and ",tim=" is not a number, and this FormatException is outside the
			// try, so it propagates.
			og = parseLongBetween(line, ",og=", ",tim=");
		}

		// The whole rest of the line after ",tim=" must be digits, otherwise the BigInteger
		// constructor throws NumberFormatException rather than FormatException.
		BigInteger tim = new BigInteger(substringAfter(line, ",tim="));
		long plh = -1L;

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("nr=>" + cursor + "< c=>" + c + "< e=>" + e + "< p=>"
					+ p + "< cr=>" + cr + "< cu=>" + cu + "< mis=>" + mis
					+ "< r=>" + r + "< dep=>" + dep + "< og=>" + og + "< plh=>"
					+ plh + "< tim=>" + tim + "<");
		}
		return new ExecLine(cursor, c, e, p, cr, cu, mis, r, dep, og, tim, plh);
	}

	public static boolean isExecLine(String line) {
		return line.startsWith("EXEC #");
	}

	public static ExecRecord parseExec(String line) throws FormatException {
		long cursor = parseLongBetween(line, " #", ":c=");
		long c = parseLongBetween(line, ":c=", ",e=");
		long e = parseLongBetween(line, ",e=", ",p=");
		long p = parseLongBetween(line, ",p=", ",cr=");
		long cr = parseLongBetween(line, ",cr=", ",cu=");
		long cu = parseLongBetween(line, ",cu=", ",mis=");
		long mis = parseLongBetween(line, ",mis=", ",r=");
		long r = parseLongBetween(line, ",r=", ",dep=");
		long dep = parseLongBetween(line, ",dep=", ",og=");

		long og;
		long plh;
		try {
			// plh= is only expected from release 11 on
			if (config.release >= 11) {
				og = parseLongBetween(line, ",og=", ",plh=");
				plh = parseLongBetween(line, ",plh=", ",tim=");
			} else {
				throw new FormatException();
			}
		} catch (FormatException ignore) {
			og = parseLongBetween(line, ",og=", ",tim=");
			plh = -1L;
		}

		BigInteger tim = new BigInteger(substringAfter(line, ",tim="));

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("nr=>" + cursor + "< c=>" + c + "< e=>" + e + "< p=>"
					+ p + "< cr=>" + cr + "< cu=>" + cu + "< mis=>" + mis
					+ "< r=>" + r + "< dep=>" + dep + "< og=>" + og + "< plh=>"
					+ plh + "< tim=>" + tim + "<");
		}
		return new ExecRecord(cursor, c, e, p, cr, cu, mis, r, dep, og, tim,
				plh);
	}

	public static boolean isFetchLine(String line) {
		return line.startsWith("FETCH #");
	}

	public static FetchRecord parseFetch(String line) throws FormatException {
		long cursor = parseLongBetween(line, " #", ":c=");
		long c = parseLongBetween(line, ":c=", ",e=");
		long e = parseLongBetween(line, ",e=", ",p=");
		long p = parseLongBetween(line, ",p=", ",cr=");
		long cr = parseLongBetween(line, ",cr=", ",cu=");
		long cu = parseLongBetween(line, ",cu=", ",mis=");
		long mis = parseLongBetween(line, ",mis=", ",r=");
		long r = parseLongBetween(line, ",r=", ",dep=");
		long dep = parseLongBetween(line, ",dep=", ",og=");

		long og;
		long plh;
		try {
			// plh= is only expected from release 11 on
			if (config.release >= 11) {
				og = parseLongBetween(line, ",og=", ",plh=");
				plh = parseLongBetween(line, ",plh=", ",tim=");
			} else {
				throw new FormatException();
			}
		} catch (FormatException ignore) {
			og = parseLongBetween(line, ",og=", ",tim=");
			plh = -1L;
		}

		BigInteger tim = new BigInteger(substringAfter(line, ",tim="));

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("nr=>" + cursor + "< c=>" + c + "< e=>" + e + "< p=>"
					+ p + "< cr=>" + cr + "< cu=>" + cu + "< mis=>" + mis
					+ "< r=>" + r + "< dep=>" + dep + "< og=>" + og + "< plh=>"
					+ plh + "< tim=>" + tim + "<");
		}
		return new FetchRecord(cursor, c, e, p, cr, cu, mis, r, dep, og, tim,
				plh);
	}

	public static boolean isUnmapLine(String line) {
		if (line.startsWith("UNMAP #") || line.startsWith("SORT UNMAP #")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isCloseLine(String line) {
		return line.startsWith("CLOSE #");
	}

	public static RecordStats parseClose(String line) throws FormatException {
		// CLOSE lines carry only c, e, dep and type before tim, so the markers differ from the
		// other cursor calls.
		long cursor = parseLongBetween(line, " #", ":c=");
		long c = parseLongBetween(line, ":c=", ",e=");
		long e = parseLongBetween(line, ",e=", ",dep=");
		long dep = parseLongBetween(line, ",dep=", ",type=");
		long type = parseLongBetween(line, ",type=", ",tim=");
		BigInteger tim = new BigInteger(substringAfter(line, ",tim="));

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("nr=>" + cursor + "< c=>" + c + "< e=>" + e
					+ "< dep=>" + dep + "< type=>" + type + "< tim=>" + tim
					+ "<");
		}
		return new RecordStats(cursor, c, e, dep, type, tim);
	}

	public static boolean isWaitLine(String line) {
		return line.startsWith("WAIT #");		
	}

	public static WaitEvent parseWait(String line) throws FormatException {
		// The event name is taken between "nam='" and "' ela= ", so the blank after "ela=" is
		// required.
		long cursor = parseLongBetween(line, " #", ": nam=");
		String nam = substringBetween(line, "nam='", "' ela= ");
		// The numbers are picked by counting '=' characters: the second is ela, the third to fifth
		// are the three parameters and the seventh is tim. An event name containing '=' would
		// shift every count.
		long ela = parseLongField(line, 2);
		long p1 = parseLongField(line, 3);
		long p2 = parseLongField(line, 4);
		long p3 = parseLongField(line, 5);
		BigInteger tim = null;
		// tim is optional and read only when " tim=" occurs; without it the record carries a null
		// tim.
		if (line.indexOf(" tim=") != -1) {
			tim = new BigInteger(fieldValueAt(line, 7));
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("cursor=>" + cursor + "< nam=>" + nam + "< ela=>" + ela
					+ "< p1=>" + p1 + "< p2=>" + p2 + "< p3=>" + p3 + " tim=>"
					+ tim);
		}
		return new WaitEvent(cursor, nam, ela, p1, p2, p3, tim);
	}

	public static boolean isBindsLine(String line) {
		return line.startsWith("BINDS #");
	}

	/**
	 * Works through a whole bind block line by line, keeping one bind variable pending in bindLine
	 * and adding it to the list when the next variable or header starts and once more at the end.
	 * The "BINDS #" header gives the cursor, and "RPC BINDS:" gives cursor 0. The block must
	 * contain one of these two headers, and any other line before the first variable raises
	 * FormatException.
	 */
	public static TimedList parseBinds(ArrayList lines) throws FormatException {
		long cursor = -1;
		ArrayList bindings = new ArrayList();
		String bindLine = null;
		for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
			String line = (String) iterator.next();

			if (line.startsWith("BINDS #")) {
				if (bindLine != null) {
					bindings.add(parseBindVariable(bindLine));
				}
				// The cursor is the text between "BINDS #" and the first ":" after it.
				cursor = parseLongBetween(line, "BINDS #", ":");
			} else if (line.startsWith("RPC BINDS:")) {
				cursor = 0;
			} else if ((config.release < 10) ? line.startsWith(" bind ")
					: line.startsWith(" Bind#")) {
				// Variable lines start with " bind " below release 10 and with " Bind#" from 10
				// on; the pending variable is added before the new line becomes the pending one.
				if (bindLine != null) {
					bindings.add(parseBindVariable(bindLine));
				}
				bindLine = line.trim();

			} else if (line.equals("kkscoacd")) {
				// ignore
			} else if (bindLine != null) {
				// Lines starting "Dump of memory from" are skipped; other continuation lines are
				// merged into the pending variable.
				if (line.startsWith("Dump of memory from")) {
					// ignore
				} else {
					// A line with a bracketed part is cut down to the text between its first blank
					// and the character before '['; for "ab cd [ef]" that is substring(2, 5),
					// trimmed to "cd".
					if (line.indexOf('[') >= 0
							&& line.indexOf('[') < line.indexOf(']')) {
						line = line.substring(line.indexOf(' '),
								line.indexOf('[') - 1).trim();
					}
					// A bare "value=" or "value=###" appends " value=", so the value on the next
					// line is glued straight on.
					if (line.trim().equals("value=")
							|| line.trim().equals("value=###")) {
						bindLine = bindLine.concat(" value=");
					} else {
						// A blank separates the pieces unless the line already ends in a blank or
						// '='; "x value=" followed by "abc" becomes "x value=abc".
						if ((bindLine.charAt(bindLine.length() - 1) != ' ')
								&& (bindLine.charAt(bindLine.length() - 1) != '=')) {
							bindLine = bindLine.concat(" ");
						}
						bindLine = bindLine.concat(line.trim());
					}
				}
			} else {
				// Reached only for a line that matches no header and comes before any variable
				// line.
				throw new FormatException();
			}
		}
		if (bindLine != null) {
			bindings.add(parseBindVariable(bindLine));
		}
		// Without any header the cursor stays at -1 and the block is rejected.
		if (cursor == -1) {
			throw new FormatException();
		}
		return new TimedList(cursor, bindings);
	}

	/**
	 * Turns one merged bind line into a type name and a display value without throwing. dty is
	 * required; failing that, the type is "unknown" with value "unknown". avl and mxlc are
	 * optional, and a positive mxlc marks the value as national.
	 */
	private static BindValue parseBindVariable(String line) {
		long dty;
		long avl;
		long mxlc;
		String datatype;
		String value;
		boolean national = false;
		try {
			// The first "dty=" anywhere in the line is used, including one at the end of a longer
			// key, and it must be followed by " mxl=".
			dty = parseLongBetween(line, "dty=", " mxl=");
			try {
				avl = parseLongBetween(line, "avl=", " flg=");
			} catch (Exception e1) {
				avl = -1;
			}
			try {
				// Only the sign of mxlc matters; a missing mxlc is ignored and leaves national
				// false.
				if ((mxlc = parseLongBetween(line, " mxlc=", " mal=")) > 0) {
					national = true;
				}
			} catch (Exception ignore) {
			}
			try {
				// The value is the rest of the line after "value=". An empty pair of quotes is
				// treated like a missing value and sent to the catch below.
				value = substringAfter(line, "value=");
				if (value.equals("\"\"")) {
					throw new Exception("Value is empty");
				}
				// Bare values are wrapped in double quotes unless they start with "An invalid"; a
				// value that already starts with a quote is kept as it is. An empty remainder
				// makes charAt throw and also lands in the catch.
				if ((value.charAt(0) != '"')
						&& (!value.startsWith("An invalid"))) {

					value = "\"" + value + "\"";
				}
			} catch (Exception e) {
				// With avl=0 the value is shown as NULL. Otherwise it becomes "unknown" and
				// national is set, which turns dty 1 into NVARCHAR2 and dty 96 into NCHAR.
				if (avl == 0) {
					value = "NULL";
				} else {
					value = "unknown";
					national = true;
				}
			}
			logger.finer("dty=>" + dty + "< national=>" + national
					+ "< value=>" + value + "<");
		} catch (Exception e) {
			// Reached when dty cannot be read; the logger call above is skipped in that case.
			dty = -1;
			value = "unknown";
			logger.finer("unknown bind variable definition");
		}
		datatype = bindTypeName(dty, national);
		value = formatBindValue(datatype, value);
		return new BindValue(datatype, value);
	}

	/**
	 * Maps the numeric type code to a display name; only codes 1 and 96 depend on nchar. -1 gives
	 * plain "unknown", any other positive code not listed gives e.g. "unknown (7)", and zero or
	 * other negatives give "unknown".
	 */
	private static String bindTypeName(long dty, boolean nchar) {
		String datatype;
		switch ((int) dty) {
		case -1:
			datatype = "unknown";
			break;
		case 1:
			datatype = nchar ? "NVARCHAR2" : "VARCHAR2";
			break;
		case 2:
			datatype = "NUMBER";
			break;
		case 3:
			datatype = "PLS/BINARY_INTEGER";
			break;
		case 6:
			datatype = "NUMBER";
			break;
		case 8:
			datatype = "LONG";
			break;
		case 9:
			datatype = "(N)VARCHAR";
			break;
		case 11:
			datatype = "ROWID";
			break;
		case 12:
			datatype = "DATE";
			break;
		case 21:
			datatype = "BINARY_FLOAT";
			break;
		case 22:
			datatype = "BINARY_DOUBLE";
			break;
		case 23:
			datatype = "RAW";
			break;
		case 24:
			datatype = "LONG RAW";
			break;
		case 58:
			datatype = "ANYTYPE/XMLTYPE";
			break;
		case 69:
			datatype = "ROWID";
			break;
		case 96:
			datatype = nchar ? "NCHAR" : "CHAR";
			break;
		case 100:
			datatype = "BINARY_FLOAT";
			break;
		case 101:
			datatype = "BINARY_DOUBLE";
			break;
		case 102:
			datatype = "REF CURSOR";
			break;
		case 104:
			datatype = "UROWID";
			break;
		case 105:
			datatype = "MLSLABEL";
			break;
		case 106:
			datatype = "MLSLABEL";
			break;
		case 108:
			datatype = "OBJECT/NESTED TABLE/VARRAY";
			break;
		case 111:
			datatype = "REF";
			break;
		case 112:
			datatype = "(N)CLOB";
			break;
		case 113:
			datatype = "BLOB";
			break;
		case 114:
			datatype = "BFILE";
			break;
		case 115:
			datatype = "CFILE";
			break;
		case 121:
			datatype = "OBJECT";
			break;
		case 122:
			datatype = "NESTED TABLE";
			break;
		case 123:
			datatype = "VARRAY";
			break;
		case 178:
			datatype = "TIME";
			break;
		case 179:
			datatype = "TIME WITH TIME ZONE";
			break;
		case 180:
			datatype = "TIMESTAMP";
			break;
		case 181:
			datatype = "TIMESTAMP WITH TIME ZONE";
			break;
		case 182:
			datatype = "INTERVAL YEAR TO MONTH";
			break;
		case 183:
			datatype = "INTERVAL DAY TO SECOND";
			break;
		case 187:
			datatype = "TIMESTAMP";
			break;
		case 188:
			datatype = "TIMESTAMP WITH TIME ZONE";
			break;
		case 189:
			datatype = "INTERVAL YEAR TO MONTH";
			break;
		case 190:
			datatype = "INTERVAL DAY TO SECOND";
			break;
		case 208:
			datatype = "UROWID";
			break;
		case 231:
			datatype = "TIMESTAMP WITH LOCAL TIME ZONE";
			break;
		case 232:
			datatype = "TIMESTAMP WITH LOCAL TIME ZONE";
			break;
		default:
			datatype = "unknown" + (dty > 0 ? " (" + dty + ")" : "");
			break;
		}
		return datatype;
	}

	/**
	 * Only DATE values are rewritten. The quotes are stripped, the text is parsed as
	 * month/day/year with a 24-hour time, and it is printed again as day, English month
	 * abbreviation and year. TIMESTAMP values pass through unchanged.
	 */
	private static String formatBindValue(String datatype, String value) {

		SimpleDateFormat sdf0 = new SimpleDateFormat("M/d/yyyy HH:mm:ss", Locale.ENGLISH);
		SimpleDateFormat sdf1 = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.ENGLISH);
		String res = value;
		try {
			if (datatype.equals("TIMESTAMP")) {
				// left unchanged
			} else if (datatype.equals("TIMESTAMP WITH TIME ZONE")) {
				// left unchanged
			} else if (datatype.equals("DATE")) {
				// A value that is not quoted or does not parse, such as "unknown", throws here and
				// the original string is returned.
				String dateString = value.substring(1, value.length() - 1);
				res = "\"" + sdf1.format(sdf0.parse(dateString)) + "\"";
			}
		} catch (Exception ignore) {}

		return res;
	}
	
	public static boolean isRpcBindsLine(String line) {
		return line.startsWith("RPC BINDS:");
	}

	/**
	 * Every line other than the header must carry "dty=" followed later by " bfp=", and the value
	 * is the whole rest after "val=". A line missing these markers raises FormatException.
	 * National is never set, and the cursor is always 0.
	 */
	public static TimedList parseRpcBinds(ArrayList lines)
			throws FormatException {
		ArrayList bindings = new ArrayList();
		for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
			String line = (String) iterator.next();

			if (line.startsWith("RPC BINDS:")) {
			} else {
				String datatype;
				// The type is read from between "dty=" and " bfp="; the shared mapping and DATE
				// reformatting then apply as for ordinary binds.
				long dty = parseLongBetween(line, "dty=", " bfp=");
				boolean national = false;
				String value = substringAfter(line, "val=");

				logger.finer("dty=>" + dty + "< national=>" + national
						+ "< value=>" + value + "<");
				datatype = bindTypeName(dty, national);
				value = formatBindValue(datatype, value);

				bindings.add(new BindValue(datatype, value));
			}
		}
		return new TimedList(0, bindings);
	}

	public static boolean isXctEndLine(String line) {
		return line.startsWith("XCTEND ");
	}

	/**
	 * rlbk must be followed by ", rd_only=". The two flags are true only for the value 1; any
	 * other number gives false.
	 */
	public static Flag parseXctEnd(String line) throws FormatException {
		BigInteger tim;
		long rlbk = parseLongBetween(line, "rlbk=", ", rd_only=");
		long rd_only;

		// Reads Config.getLoaded() again instead of the class's static config field.
		Config config = Config.getLoaded();

		// Below release 11 rd_only is the whole rest of the line and no tim is read. From release
		// 11, rd_only up to ", tim=" plus a BigInteger tim is tried first, and on any failure
		// rd_only is read to the end of the line with tim left null.
		if (config.release < 11) {
			rd_only = parseLongAfter(line, ", rd_only=");
			tim = null;
		} else {
			try {
				rd_only = parseLongBetween(line, ", rd_only=", ", tim=");
				tim = new BigInteger(substringAfter(line, ", tim="));
			} catch (Exception ignore) {
				rd_only = parseLongAfter(line, ", rd_only=");
				tim = null;
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("rollback=>" + rlbk + "< readOnly=>" + rd_only);
		}

		return new Flag(rlbk == 1, rd_only == 1, tim);
	}

	public static boolean isRpcCallLine(String line) {
		return line.startsWith("RPC CALL:");
	}

	public static String parseRpcCall(String line) {
		// Nine is the length of "RPC CALL:", so the result is everything after that prefix; "RPC
		// CALL:abc" gives "abc". A shorter line makes substring throw.
		String call = line.substring(9);

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("call=>" + call + "<");
		}
		return call;
	}

	public static boolean isRpcExecLine(String line) {
		return line.startsWith("RPC EXEC:");
	}

	public static ExecRecord parseRpcExec(String line) throws FormatException {
		// Only c and e are read; e is the whole rest of the line after ",e=".
		long c = parseLongBetween(line, ":c=", ",e=");
		long e = parseLongAfter(line, ",e=");
		long dep = 0;
		long cr = 0;
		long p = 0;
		long cu = 0;
		long mis = 0;
		long r = 0;
		long og = 0;
		long plh = 0;
		BigInteger tim = null;

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("c=>" + c + "< e=>" + e);
		}
		// The cursor is -1, tim is null and every other counter is zero.
		return new ExecRecord(-1, c, e, p, cr, cu, mis, r, dep, og, tim, plh);
	}

	public static boolean isSeparatorLine(String line) {
		return line.startsWith("=====================");
	}

	/**
	 * True when any recogniser in this class accepts the line. The simple prefix tests come first;
	 * the tests that build date formatters, hasTimestampMarker and isDateLine, come near the end
	 * and last.
	 */
	public static boolean isKnownLine(String line) {
		if (line.startsWith("WAIT #")) {
			return true;
		} else if (line.startsWith("FETCH #")) {
			return true;
		} else if (line.startsWith("STAT #")) {
			return true;
		} else if (line.startsWith("PARSE #")) {
			return true;
		} else if (line.startsWith("EXEC #") || isUnmapLine(line)) {
			return true;
		} else if (line.startsWith("CLOSE #")) {
			return true;
		} else if (line.startsWith("BINDS #")) {
			return true;
		} else if (line.startsWith("PARSING IN CURSOR #")) {
			return true;
		} else if (line.startsWith("END OF STMT")) {
			return true;
		} else if (line.startsWith("=====================")) {
			return true;
		} else if (line.startsWith("PARSE ERROR #")) {
			return true;
		} else if (line.startsWith("ERROR #")) {
			return true;
		} else if (line.startsWith("XCTEND ")) {
			return true;
		} else if (line.startsWith("RPC CALL:")) {
			return true;
		} else if (line.startsWith("RPC EXEC:")) {
			return true;
		} else if (line.startsWith("RPC BINDS:")) {
			return true;
		} else if (hasTimestampMarker(line)) {
			return true;
		} else if (line.startsWith("APPNAME mod='")) {
			return true;
		} else if (line.startsWith("*** ACTION NAME:(")) {
			return true;
		} else if (line.startsWith("*** CLIENT ID:(")) {
			return true;
		} else if (line.startsWith("*** CLIENT DRIVER:(")) {
			return true;
		} else if (line.startsWith("*** CONTAINER ID:(")) {
			return true;
		} else if (line.startsWith("*** MODULE NAME:(")) {
			return true;
		} else if (line.startsWith("*** SERVICE NAME:(")) {
			return true;
		} else if (isSessionIdLine(line)) {
			return true;
		} else if (isBannerLine(line)) {
			return true;
		} else if (line.startsWith("*** DUMP FILE SIZE IS LIMITED TO")) {
			return true;
		} else if (line.startsWith("*** TRACE DUMP CONTINUES IN FILE")) {
			return true;
		} else if (isDumpContinued(line)) {
			return true;
		} else if (isDateLine(line)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns everything after the first occurrence of the pattern, throwing FormatException if it
	 * is absent and returning null for a null string.
	 */
	private static String substringAfter(String string, String pattern)
			throws FormatException {
		String result = null;

		if (string != null) {
			int s;
			if (pattern != null) {
				if ((s = string.indexOf(pattern)) == -1) {
					throw new FormatException();
				}
			} else {
				s = 1;
			}
			result = string.substring(s + pattern.length());
		}

		return result;
	}

	/**
	 * Finds the first pattern1, then the first pattern2 at or after its end, and returns the text
	 * in between. If either pattern is missing the method throws FormatException, and for a null
	 * string it returns null. With a null pattern2 the text runs to the end of the line.
	 */
	private static String substringBetween(String string, String pattern1,
			String pattern2) throws FormatException {
		String result = null;

		if (string != null) {
			int s;
			int e;
			if (pattern1 != null) {
				if ((s = string.indexOf(pattern1)) == -1) {
					throw new FormatException();
				}
				s += pattern1.length();
			} else {
				s = 1;
			}
			if (pattern2 != null) {
				// The search starts after pattern1, so "a=1 b=2 c=3" between "b=" and " " gives
				// "2", not anything before b.
				if ((e = string.indexOf(pattern2, s)) == -1) {
					throw new FormatException();
				}
			} else {
				e = string.length();
			}
			result = string.substring(s, e);
		}

		return result;
	}

	// value following the index-th '=' of the line, up to the next blank
	private static String fieldValueAt(String line, int index)
			throws FormatException {
		String result = null;

		if (line != null) {
			// The search for the first '=' starts at index 2, so an '=' in the first two
			// characters is never counted.
			int s = 1;
			for (int i = 1; i <= index; i++) {
				s = line.indexOf('=', s + 1);
				if (s == -1) {
					throw new FormatException();
				}
			}
			// A single blank right after '=' is skipped, so "ela= 12 x" yields "12" just as
			// "ela=12 x" would.
			s++;
			if (line.charAt(s) == ' ') {
				s++;
			}
			int e;
			// The value ends at the next blank, or at the end of the line when none follows.
			if ((e = line.indexOf(' ', s + 1)) != -1) {
				result = line.substring(s, e).trim();
			} else {
				result = line.substring(s).trim();
			}
		}

		return result;
	}

	/**
	 * No trimming is done, so trailing blanks or text after the number make both attempts fail and
	 * raise FormatException.
	 */
	private static long parseLongAfter(String line, String after)
			throws FormatException {
		long r;
		try {
			r = new Long(substringAfter(line, after)).longValue();
		} catch (NumberFormatException e) {
			// Reached for numbers too large for a long. The BigInteger is masked with
			// Integer.MAX_VALUE, keeping only the low 31 bits; for example 18446744073709551615
			// becomes 2147483647.
			try {
				r = new BigInteger(substringAfter(line, after)).and(
						new BigInteger(Integer.toString(Integer.MAX_VALUE)))
						.longValue();
			} catch (Exception ee) {
				throw new FormatException();
			}
		}
		return r;
	}

	/**
	 * The first attempt trims blanks around the number, but the BigInteger fallback does not, so
	 * an oversized number with surrounding blanks raises FormatException.
	 */
	private static long parseLongBetween(String line, String from, String to)
			throws FormatException {
		long r;
		try {
			r = new Long(substringBetween(line, from, to).trim())
					.longValue();
		} catch (NumberFormatException e) {
			try {
				r = new BigInteger(substringBetween(line, from, to)).and(
						new BigInteger(Integer.toString(Integer.MAX_VALUE)))
						.longValue();
			} catch (Exception ee) {
				throw new FormatException();
			}
		}
		return r;
	}

	/**
	 * Same two-step parse as parseLongBetween, applied to the value after the index-th '=' from
	 * fieldValueAt.
	 */
	private static long parseLongField(String line, int index)
			throws FormatException {
		long r;
		try {
			r = new Long(fieldValueAt(line, index)).longValue();
		} catch (NumberFormatException e) {
			try {
				r = new BigInteger(fieldValueAt(line, index)).and(
						new BigInteger(Integer.toString(Integer.MAX_VALUE)))
						.longValue();
			} catch (Exception ee) {
				throw new FormatException();
			}
		}
		return r;
	}

}
