/*
 * Classifies and parses single lines of a database SQL trace file, using static helpers that work
 * in pairs: an isXxxLine test checks the line's fixed prefix, and the matching parseXxx method
 * cuts the fields out. Each field is taken from between two literal markers by substringBetween,
 * substringAfter or parseLongBetween. Any missing marker or non-numeric field aborts the parse
 * with ValidationException. One piece of state is shared: the release held by releaseConfig.
 * readFileHeader can switch it when a banner line names a release, and the PARSE, EXEC, FETCH,
 * cursor, bind and XCTEND parsers read it to choose the field layout. Header lines should
 * therefore be fed through readFileHeader before the record lines that depend on the release.
 */
package com.telroria.xtat;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TraceLineParser {

    /**
     * Shared by all parsers for FINER tracing of extracted fields; the isLoggable guards keep the
     * string concatenation off the normal path.
     */
    private static Logger logger = Logger.getLogger(TraceLineParser.class.getName());

    /**
     * Release configuration obtained once at class load and read by the release-dependent parsers.
     * readFileHeader mutates it, so a detected release affects every later parse.
     */
    private static TraceConfig releaseConfig = TraceConfig.peekInstance();

    /**
     * True when the line begins with any listed banner or environment prefix. The test is
     * case-sensitive, so "ORACLE" and the mixed-case product prefixes are separate entries.
     */
    public static boolean isBannerLine(String line) {
        return (line.startsWith("Oracle7")
            || line.startsWith("Oracle8")
            || line.startsWith("Oracle8i")
            || line.startsWith("Oracle9i")
            || line.startsWith("Oracle Database 10g")
            || line.startsWith("Oracle Database 11g")
            || line.startsWith("With the Partitioning")
            || line.startsWith("With the OLAP")
            || line.startsWith("With the Oracle Data Mining")
            || line.startsWith("and Oracle Data Mining")
            || line.startsWith("and Real Application Testing")
            || line.startsWith("JServer Release")
            || line.startsWith("PL/SQL Release")
            || line.startsWith("ORACLE_HOME =")
            || line.startsWith("System name:")
        		|| line.startsWith("Node name:")
            || line.startsWith("Release:")
            || line.startsWith("Version:")
            || line.startsWith("Machine:")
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
            || line.startsWith("------------------------------------------------------------")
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
            || line.startsWith(" MVS")
            || line.startsWith(" JOBNAME=")
            || line.startsWith(" ASCB=")
            || line.startsWith(" Trace Dsn is")
            || line.startsWith(" Oracle RDBMS version")
            || line.startsWith("MVS process pid:")
        );
    }
		
		/**
		 * Returns the line itself when it is one of the product or option banner lines, otherwise
		 * null. Only product lines carry a release number, which is pushed into releaseConfig.
		 * Option lines such as "With the Partitioning" are returned as the header but leave
		 * release at 0, so they never trigger a switch.
		 */
		public static String readFileHeader(String line) {
			String header = null;
			if(line.startsWith("Oracle7")
            || line.startsWith("Oracle8")
            || line.startsWith("Oracle8i")
            || line.startsWith("Oracle9i")
            || line.startsWith("Oracle Database 10g")
            || line.startsWith("Oracle Database 11g")
            || line.startsWith("With the Partitioning")
            || line.startsWith("With the OLAP")
            || line.startsWith("With the Oracle Data Mining")
            || line.startsWith("and Oracle Data Mining")
            || line.startsWith("and Real Application Testing")
            || line.startsWith("JServer Release")
            || line.startsWith("PL/SQL Release")
			) {
				header = line;
				// Zero means no release was recognised. The checks are independent ifs, not
				// else-ifs, so the last match wins. For example, "Oracle8i Enterprise Edition"
				// matches both the "Oracle8" and "Oracle8i" checks and ends at 8, and "Oracle9i
				// ..." gives 9.
				int release = 0;
				if(line.startsWith("Oracle7")) {
					release = 7;
				}
				if(line.startsWith("Oracle8")) {
					release = 8;
				}
				if(line.startsWith("Oracle8i")) {
					release = 8;
				}
				if(line.startsWith("Oracle9i")) {
					release = 9;
				}
				if(line.startsWith("Oracle Database 10g")) {
					release = 10;
				}
				if(line.startsWith("Oracle Database 11g")) {
					release = 11;
				}
				
				// Switches only for a recognised release that differs from the configured one.
				// With 10 configured, an "Oracle Database 11g ..." header sets 11, after which
				// EXEC lines are read with the ",og=...,plh=" layout. Any exception from
				// setRelease is swallowed and leaves the configured release in place.
				if((release != 0) && (release != releaseConfig.getRelease())) {
					// most important: switch version automatically
					try {
						logger.warning("automatically switch to release " + release + " (configured=" + releaseConfig.getRelease() + " detected=" + release + ")");
						releaseConfig.setRelease(release);
					} catch(Exception e) {
					}
				}
			}
			
	    // Logs the header even when it is null, i.e. for every non-banner line passed in.
	    if (logger.isLoggable(Level.FINER)) {
	    	logger.finer("file header=>" + header + "<");
	    }
			
			return header;
		}

		public static boolean isDumpSizeLimitLine(String line) {
        return(line.startsWith("*** DUMP FILE SIZE IS LIMITED TO"));
    }

		public static boolean isDumpContinuesLine(String line) {
        return(line.startsWith("*** TRACE DUMP CONTINUES IN FILE"));
    }

		/**
		 * Both spellings of the continuation marker are accepted.
		 */
		public static boolean isDumpContinuedLine(String line) {
        return(line.startsWith("*** TRACE DUMP CONTINUED FROM FILE") || line.startsWith("*** TRACE CONTINUED FROM FILE"));
    }

    public static boolean isAppNameLine(String line) {
        return (line.startsWith("APPNAME mod='"));
    }

    /**
     * Returns a two-element array of {module, action}. For a line like "APPNAME mod='SQL*Plus'
     * mh=12 act='' ah=34", the result is {"SQL*Plus", ""}. If either marker pair is missing,
     * ValidationException is thrown and no partial array is returned.
     */
    public static String[] parseAppName(String line) throws ValidationException {
        String[] names = new String[2];
        String marker1 = "APPNAME mod='";
        String marker2 = "' mh=";
        names[0] = substringBetween(line, marker1, marker2);
        marker1 = " act='";
        marker2 = "' ah=";
        names[1] = substringBetween(line, marker1, marker2);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("mod=>" + names[0] + "< act=>" + names[1] + "<");
        }
        return names;
    }

    public static boolean isActionNameLine(String line) {
        return (line.startsWith("*** ACTION NAME:("));
    }

    /**
     * Takes the text between the opening marker and the first ") " after it. "*** ACTION
     * NAME:(load) 2008-01-10 12:00:00.123" yields "load". A name that itself contains ") " is cut
     * at that point.
     */
    public static String parseActionName(String line) throws ValidationException {
        String name = null;
        String marker1 = "*** ACTION NAME:(";
        String marker2 = ") ";
        name = substringBetween(line, marker1, marker2);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("name=>" + name + "<");
        }
        return name;
    }

    public static boolean isClientIdLine(String line) {
        return (line.startsWith("*** CLIENT ID:("));
    }

    /**
     * Same extraction as parseActionName with the client-id marker; a line without a ") " after
     * the marker throws ValidationException.
     */
    public static String parseClientId(String line) throws ValidationException {
        String sid = null;
        String marker1 = "*** CLIENT ID:(";
        String marker2 = ") ";
        sid = substringBetween(line, marker1, marker2);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("sid=>" + sid + "<");
        }
        return sid;
    }

    public static boolean isModuleNameLine(String line) {
        return (line.startsWith("*** MODULE NAME:("));
    }

    /**
     * Same extraction as parseActionName with the module marker.
     */
    public static String parseModuleName(String line)
        throws ValidationException {
        String name = null;
        String marker1 = "*** MODULE NAME:(";
        String marker2 = ") ";
        name = substringBetween(line, marker1, marker2);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("name=>" + name + "<");
        }
        return name;
    }

    public static boolean isServiceNameLine(String line) {
        return (line.startsWith("*** SERVICE NAME:("));
    }

    /**
     * Same extraction as parseActionName with the service marker.
     */
    public static String parseServiceName(String line)
        throws ValidationException {
        String name = null;
        String marker1 = "*** SERVICE NAME:(";
        String marker2 = ") ";
        name = substringBetween(line, marker1, marker2);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("name=>" + name + "<");
        }
        return name;
    }

    /**
     * Unlike the other tests, this one uses indexOf, so the marker is accepted anywhere in the
     * line, not only at its start.
     */
    public static boolean isSessionIdLine(String line) {
				if(
					(line.indexOf("*** SESSION ID:(") >= 0)
				) {
            return(true);
				}
				return(false);
    }

    /**
     * "*** SESSION ID:(17.3) 2008-01-10 12:00:00.123" yields "17.3"; the result is kept as text,
     * not split into numbers.
     */
    public static String parseSessionId(String line) throws ValidationException {
        String sid = null;
        String marker1 = "*** SESSION ID:(";
        String marker2 = ") ";
        sid = substringBetween(line, marker1, marker2);
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("sid=>" + sid + "<");
        }
        return sid;
    }

    /**
     * Parses whatever follows the first ") " as a timestamp. For the session line above, this
     * gives the epoch milliseconds of "2008-01-10 12:00:00.123" in the default time zone, or null
     * if neither date pattern matches.
     */
    public static BigInteger parseSessionTimestamp(String line) {
        return parseTimestampValue(line, ") ");
    }

    /**
     * True if either pattern parses a date from the start of the line. DateFormat.parse ignores
     * trailing text, so "Thu Jan 10 12:00:00 2008 extra" still matches. Month and day names follow
     * the default locale. Parse failures are swallowed, and both patterns are tried even after a
     * match.
     */
    public static boolean isDateLine(String line) {
        SimpleDateFormat[] f = null;
        boolean match = false;
				f = new SimpleDateFormat[2];
				f[0] = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
				f[1] = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SS:");
        for (int i = 0; i < f.length; i++) {
            try {
                if (f[i].parse(line) != null) {
                    match = true;
                }
            } catch (Exception e) {
            }
        }
				return(match);
    }

    // Parses the timestamp after searchString; returns null if neither format matches
    private static BigInteger parseTimestampValue(String line,
        String searchString) {
        // The marker is searched at its first occurrence. A missing marker raises
        // ValidationException inside the try, which is caught here, so it also ends as null rather
        // than propagating.
        BigInteger star = null;
        SimpleDateFormat f1 = null;
        SimpleDateFormat f2 = null;
        try {
            f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            star = BigInteger.valueOf(f1.parse(substringAfter(line,
                searchString)).getTime());
        } catch (Exception e) {
        }
        // The dotted pattern is tried only when the dash-and-colon pattern failed, so
        // "2008.01.10.12.00.00.123" is still accepted.
        if (star == null) {
            try {
                f2 = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS");
                star = BigInteger.valueOf(f2.parse(substringAfter(line,
                    searchString)).getTime());
            } catch (Exception e) {
            }
        }
        return star;
    }

    /**
     * For "*** 2008-01-10 12:00:00.123", yields that instant in milliseconds; lines whose text
     * after the first "*** " is not a date yield null.
     */
    public static BigInteger parseStarTimestamp(String line) {
        return parseTimestampValue(line, "*** ");
    }

    /**
     * Used by isKnownLine. Because the marker is found by indexOf, "*** " anywhere in the line is
     * enough for a match as long as a date follows it; "*** MODULE NAME:(x)" fails because
     * "MODULE..." is not a date.
     */
    public static boolean hasStarTimestamp(String line) {
        BigInteger timestamp = null;
        boolean match = false;
        timestamp = parseTimestampValue(line, "*** ");
        if (timestamp != null) {
            match = true;
        }
        return match;
    }

		public static boolean isParsingInCursorLine(String line) {
			return (
				line.startsWith("PARSING IN CURSOR #")
			);
		}

		public static boolean isEndOfStmtLine(String line) {
			return (
				line.startsWith("END OF STMT")
			);
		}

    /**
     * Fields are read pairwise between consecutive markers, and each end marker is searched only
     * after its start marker, so the layout must keep the order len, dep, uid, oct, lid, tim, hv,
     * ad. The tim text goes straight into BigInteger, so a non-numeric tim surfaces as
     * NumberFormatException rather than ValidationException. The sqlid is read only for release 11
     * and above; a missing "sqlid='" then throws ValidationException, while earlier releases pass
     * null.
     */
    public static Statement parseParsingInCursor(String line)
        throws ValidationException {
			long nr_value = 0;
			long depth_value = 0;
			long uid_value = 0;
			long oct_value = 0;
			BigInteger tim_value = null;
			long hv_value = 0;
			String sqlId = null;

			nr_value = parseLongBetween(line, " #", " len=");
			depth_value = parseLongBetween(line, " dep=", " uid=");
			uid_value = parseLongBetween(line, " uid=", " oct=");
			oct_value = parseLongBetween(line, " oct=", " lid=");
			tim_value = new BigInteger(substringBetween(line, " tim=", " hv="));
			
			// hv is the hash value of the statement
			hv_value = parseLongBetween(line, " hv=", " ad=");
			
			if (releaseConfig.getRelease() >= 11) {
				sqlId = substringBetween(line, " sqlid='", "'");
			}

			if (logger.isLoggable(Level.FINER)) {
				logger.finer("nr=>" + nr_value + "<" +
					" dep=>" + depth_value + "<" +
					" uid=>" + uid_value + "<" +
					" oct=>" + oct_value + "<" +
					" tim=>" + tim_value + "<" +
					" hv=>" + hv_value + "<");
			}

        return(new Statement(nr_value, depth_value, uid_value, oct_value, tim_value, hv_value, sqlId));
        
    }

		/**
		 * "PARSE ERROR #" does not begin with "PARSE #", so isParseLine never claims these lines.
		 */
		public static boolean isParseErrorLine(String line) {
			if(
				line.startsWith("PARSE ERROR #") 
			) {
				return(true);
			} else {
				return(false);
			}
		}
		
		/**
		 * The cursor number ends at ":len=" here, instead of " len=" as in the cursor line, and
		 * tim is closed by " err=". The hash value is passed as 0, and the caller's parts list
		 * goes unchanged to the Statement.
		 */
		public static Statement parseParseError(String line, ArrayList parts) throws ValidationException {
			long nr_value = 0;
			long depth_value = 0;
			long uid_value = 0;
			long oct_value = 0;
			long err_value = 0;
			BigInteger tim_value = null;

			nr_value = parseLongBetween(line, " #", ":len=");
			depth_value = parseLongBetween(line, " dep=", " uid=");
			uid_value = parseLongBetween(line, " uid=", " oct=");
			oct_value = parseLongBetween(line, " oct=", " lid=");
			tim_value = new BigInteger(substringBetween(line, " tim=", " err="));
			
			// err is the ORA- error code of the parse error
			err_value = parseLongAfter(line, " err=");
			
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("nr=>" + nr_value + "<" +
					" dep=>" + depth_value + "<" +
					" uid=>" + uid_value + "<" +
					" oct=>" + oct_value + "<" +
					" tim=>" + tim_value + "<" +
					" hv=>" + err_value + "<");
			}

			return(new Statement(nr_value, depth_value, uid_value, oct_value, tim_value, 0L, err_value, parts));
        
    }

		public static boolean isErrorLine(String line) {
			if(
				line.startsWith("ERROR #") 
			) {
				return(true);
			} else {
				return(false);
			}
		}
		
		/**
		 * For "ERROR #4:err=1403 tim=123", this yields cursor 4, error "1403" kept as text, and
		 * tim 123. Because tim runs to the end of the line, any trailing text makes BigInteger
		 * throw.
		 */
		public static Binding parseErrorLine(String line) throws ValidationException {
			long nr_value = 0;
			BigInteger tim_value = null;
			String err_value = null;

			nr_value = parseLongBetween(line, "ERROR #", ":err=");
			err_value = substringBetween(line, ":err=", " tim=");
			tim_value = new BigInteger(substringAfter(line, " tim="));

			if (logger.isLoggable(Level.FINER)) {
				logger.finer("err=>" + err_value + "<");
			}

			return(new Binding(nr_value, err_value, tim_value));

    }

		public static boolean isStatLine(String line) {
			return (
				line.startsWith("STAT #")
			);
		}
		
		/**
		 * Reads id, cnt, pid, pos and obj in that fixed order, then takes op from between " op='"
		 * and the next quote. An operation text containing a quote is cut at that quote.
		 */
		public static TraceEntry parseStatLine(String line) throws ValidationException {
			long cursor_value = 0;
			long id_value = 0;
			long parentId_value = 0;
			long cnt_value = 0;
			long position_value = 0;
			long objectId_value = 0;
			String op_value = null;

			long cr_value = -1;
			long r_value = -1;
			long w_value = -1;
			long time_value = -1;

			cursor_value = parseLongBetween(line, "STAT #", " id=");
			id_value = parseLongBetween(line, " id=", " cnt=");
			cnt_value = parseLongBetween(line, " cnt=", " pid=");
			parentId_value = parseLongBetween(line, " pid=", " pos=");
			position_value = parseLongBetween(line, " pos=", " obj=");
			objectId_value = parseLongBetween(line, " obj=", " op=");
			op_value = substringBetween(line, " op='", "'");


			if (logger.isLoggable(Level.FINER)) {
				logger.finer("cursor=>" + cursor_value + "<"
					+ " id=>" + id_value + "<"
					+ " cnt=>" + cnt_value + "<"
					+ " pid=>" + parentId_value + "<"
					+ " pos=>" + position_value + "<"
					+ " obj=>" + objectId_value + "<"
					+ " op=>" + op_value + "<"
					+ " cr=>" + cr_value
					+ " r=>" + r_value
					+ " w=>" + w_value
					+ " time=>" + time_value
				);
			}

			return(new TraceEntry(cursor_value, id_value, parentId_value, cnt_value, position_value, op_value, objectId_value, cr_value, r_value, w_value, time_value));
		}

		public static boolean isParseLine(String line) {
			return (
				line.startsWith("PARSE #")
			);
		}
		
		/**
		 * For release 11 and above, og is first read up to ",plh=". Otherwise a
		 * ValidationException is thrown on purpose so that the same catch reads og up to ",tim=".
		 * A release-11 line that lacks plh also lands in that fallback. With the version-10 sample
		 * above, the result is og=1 and tim=11382798067659.
		 */
		public static ParseEntry parseParseLine(String line) throws TraceException, ValidationException {
			// Version 9
			// PARSE #3:c=40000,e=110092,p=30,cr=80,cu=0,mis=2,r=0,dep=0,og=1,tim=1097240924727357
			// Version 10
			// PARSE #1:c=0,e=158,p=0,cr=1,cu=2,mis=1,r=0,dep=0,og=1,tim=11382798067659
			
			long cursor_value = 0;
			long cpu_value = 0;
			long elapsed_value = 0;
			long physical_value = 0;
			long cr_value = 0;
			long cu_value = 0;
			long mis_value = 0;
			long rows_value = 0;
			long depth_value = 0;
			long og_value = 0;
			long plh_value = -1;

			BigInteger start_value = null;

			cursor_value = parseLongBetween(line, " #", ":c=");
			cpu_value = parseLongBetween(line, ":c=", ",e=");
			elapsed_value = parseLongBetween(line, ",e=", ",p=");
			physical_value = parseLongBetween(line, ",p=", ",cr=");
			cr_value = parseLongBetween(line, ",cr=", ",cu=");
			cu_value = parseLongBetween(line, ",cu=", ",mis=");
			mis_value = parseLongBetween(line, ",mis=", ",r=");
			rows_value = parseLongBetween(line, ",r=", ",dep=");
			depth_value = parseLongBetween(line, ",dep=", ",og=");
			try {
				if (releaseConfig.getRelease() >= 11) {
					og_value = parseLongBetween(line, ",og=", ",plh=");
				} else {
					throw new ValidationException();
				}
			} catch (ValidationException e) {
				og_value = parseLongBetween(line, ",og=", ",tim=");
			}
			start_value = new BigInteger(substringAfter(line, ",tim="));
				
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("nr=>" + cursor_value + "<"
					+ " c=>" + cpu_value + "<"
					+ " e=>" + elapsed_value + "<"
					+ " p=>" + physical_value + "<"
					+ " cr=>" + cr_value + "<"
					+ " cu=>" + cu_value + "<"
					+ " mis=>" + mis_value + "<"
					+ " r=>" + rows_value + "<"
					+ " dep=>" + depth_value + "<"
					+ " og=>" + og_value + "<"
					+ " plh=>" + plh_value + "<"
					+ " tim=>" + start_value + "<"
				);
			}

			return(new ParseEntry(
				cursor_value, 
				cpu_value, 
				elapsed_value, 
				physical_value, 
				cr_value, 
				cu_value, 
				mis_value, 
				rows_value, 
				depth_value, 
				og_value,
				start_value,
				plh_value
			));
		}

		public static boolean isExecLine(String line) {
			return (
				line.startsWith("EXEC #")
			);
		}

		/**
		 * Uses the same release switch as parseParseLine, but also reads plh in the release-11
		 * branch. For the version-11 sample this gives og=1, plh=1090007140 and
		 * tim=11382798067922. If the fallback is taken, plh keeps -1.
		 */
		public static ExecEntry parseExecLine(String line) throws TraceException, ValidationException {
			// ATTENTION: union of old && new version
			// New Version 11
			// EXEC #3:c=0,e=163,p=0,cr=1,cu=2,mis=1,r=0,dep=0,og=1,plh=1090007140,tim=11382798067922
			// Old Version 9
			// EXEC #2:c=0,e=3525,p=26,cr=58,cu=22,mis=0,r=1,dep=0,og=4,tim=1097752626510826
			// Old Version 8
			// EXEC #1:c=3,e=46,p=38,cr=54,cu=51,mis=0,r=0,dep=0,og=4,tim=394421354929

			long cursor_value = 0;
			long cpu_value = 0;
			long elapsed_value = 0;
			long physical_value = 0;
			long cr_value = 0;
			long cu_value = 0;
			long mis_value = 0;
			long rows_value = 0;
			long depth_value = 0;
			long og_value = 0;
			long plh_value = -1;

			BigInteger start_value = null;

			cursor_value = parseLongBetween(line, " #", ":c=");
			cpu_value = parseLongBetween(line, ":c=", ",e=");
			elapsed_value = parseLongBetween(line, ",e=", ",p=");
			physical_value = parseLongBetween(line, ",p=", ",cr=");
			cr_value = parseLongBetween(line, ",cr=", ",cu=");
			cu_value = parseLongBetween(line, ",cu=", ",mis=");
			mis_value = parseLongBetween(line, ",mis=", ",r=");
			rows_value = parseLongBetween(line, ",r=", ",dep=");
			depth_value = parseLongBetween(line, ",dep=", ",og=");
			try {
				if (releaseConfig.getRelease() >= 11) {
					og_value = parseLongBetween(line, ",og=", ",plh=");
					plh_value = parseLongBetween(line, ",plh=", ",tim=");
				} else {
					throw new ValidationException();
				}
			} catch (ValidationException e) {
				og_value = parseLongBetween(line, ",og=", ",tim=");
			}
			start_value = new BigInteger(substringAfter(line, ",tim="));
				
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("nr=>" + cursor_value + "<"
					+ " c=>" + cpu_value + "<"
					+ " e=>" + elapsed_value + "<"
					+ " p=>" + physical_value + "<"
					+ " cr=>" + cr_value + "<"
					+ " cu=>" + cu_value + "<"
					+ " mis=>" + mis_value + "<"
					+ " r=>" + rows_value + "<"
					+ " dep=>" + depth_value + "<"
					+ " og=>" + og_value + "<"
					+ " plh=>" + plh_value + "<"
					+ " tim=>" + start_value + "<"
				);
			}

			return(new ExecEntry(
				cursor_value, 
				cpu_value, 
				elapsed_value, 
				physical_value, 
				cr_value, 
				cu_value, 
				mis_value, 
				rows_value, 
				depth_value, 
				og_value,
				start_value,
				plh_value
			));
		}

		public static boolean isRpcExecLine(String line) {
			return(line.startsWith("RPC EXEC:"));
		}
		
		/**
		 * Only c and e are read. For "RPC EXEC:c=0,e=7755" this gives cpu 0 and elapsed 7755. The
		 * e value runs to the end of the line, so it must be the last field.
		 */
		public static ExecEntry parseRpcExec(String line) throws TraceException, ValidationException {
			// RPC EXEC:c=0,e=7755
			// old format
			// RPC EXEC:c=9,e=14,p=0,cr=125,cu=4,mis=0,r=2,dep=0,og=0,tim=394469271972

			long cpu_value = 0;
			long elapsed_value = 0;

			// The c= figure is passed in the cpu position. Cursor -1 and a null tim mark an entry
			// with no cursor.
			cpu_value = parseLongBetween(line, ":c=", ",e=");
			elapsed_value = parseLongAfter(line, ",e=");

			if (logger.isLoggable(Level.FINER)) {
				logger.finer("c=>" + cpu_value + "<"
					+ " e=>" + elapsed_value
				);
			}

			return(new ExecEntry(
				-1, cpu_value, elapsed_value, 
				0, 0, 0, 0, 0, 0, 0, 
				null, 
				0
			));
		}

		public static boolean isFetchLine(String line) {
			return (
				line.startsWith("FETCH #")
			);
		}
		
		/**
		 * Same field order and release-dependent og handling as parseParseLine. A FETCH line must
		 * carry every field up to ",tim=", or a ValidationException ends the parse.
		 */
		public static FetchEntry parseFetchLine(String line) throws TraceException, ValidationException {
			long cursor_value = 0;
			long cpu_value = 0;
			long elapsed_value = 0;
			long physical_value = 0;
			long cr_value = 0;
			long cu_value = 0;
			long depth_value = 0;
			long mis_value = 0;
			long rows_value = 0;
			long og_value = 0;
			long plh_value = -1;

			BigInteger start_value = null;

			cursor_value = parseLongBetween(line, " #", ":c=");
			cpu_value = parseLongBetween(line, ":c=", ",e=");
			elapsed_value = parseLongBetween(line, ",e=", ",p=");
			physical_value = parseLongBetween(line, ",p=", ",cr=");
			cr_value = parseLongBetween(line, ",cr=", ",cu=");
			cu_value = parseLongBetween(line, ",cu=", ",mis=");
			mis_value = parseLongBetween(line, ",mis=", ",r=");
			rows_value = parseLongBetween(line, ",r=", ",dep=");
			depth_value = parseLongBetween(line, ",dep=", ",og=");
			try {
				if (releaseConfig.getRelease() >= 11) {
					og_value = parseLongBetween(line, ",og=", ",plh=");
				} else {
					throw new ValidationException();
				}
			} catch (ValidationException e) {
				og_value = parseLongBetween(line, ",og=", ",tim=");
			}
			start_value = new BigInteger(substringAfter(line, ",tim="));
				
			
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("nr=>" + cursor_value + "<"
					+ " c=>" + cpu_value + "<"
					+ " e=>" + elapsed_value + "<"
					+ " p=>" + physical_value + "<"
					+ " cr=>" + cr_value + "<"
					+ " cu=>" + cu_value + "<"
					+ " mis=>" + mis_value + "<"
					+ " r=>" + rows_value + "<"
					+ " dep=>" + depth_value + "<"
					+ " og=>" + og_value + "<"
					+ " plh=>" + plh_value + "<"
					+ " tim=>" + start_value + "<"
				);
			}

			return(new FetchEntry(
				cursor_value, 
				cpu_value, 
				elapsed_value, 
				physical_value, 
				cr_value, 
				cu_value, 
				mis_value, 
				rows_value, 
				depth_value, 
				og_value,
				start_value,
				plh_value
			));
		}

		/**
		 * Either prefix counts; isKnownLine relies on this test for both forms.
		 */
		public static boolean isUnmapLine(String line) {
			return(
				line.startsWith("UNMAP #") || line.startsWith("SORT UNMAP #")
			);
		}

		public static boolean isCloseLine(String line) {
			return (
				line.startsWith("CLOSE #")
			);
		}

		/**
		 * Expects the order c, e, dep, type, tim. "CLOSE #2:c=0,e=5,dep=0,type=3,tim=99" gives
		 * cursor 2, elapsed 5, type 3 and tim 99.
		 */
		public static EmptyMarker parseCloseLine(String line) throws ValidationException {
			long cursor_value = 0;
			long cpu_value = 0;
			long elapsed_value = 0;
			long depth_value = 0;
			long type_value = 0;
			BigInteger tim_value = null;

			cursor_value = parseLongBetween(line, " #", ":c=");
			cpu_value = parseLongBetween(line, ":c=", ",e=");
			elapsed_value = parseLongBetween(line, ",e=", ",dep=");
			depth_value = parseLongBetween(line, ",dep=", ",type=");
			type_value = parseLongBetween(line, ",type=", ",tim=");
			tim_value = new BigInteger(substringAfter(line, ",tim="));
				
			
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("nr=>" + cursor_value + "<"
					+ " c=>" + cpu_value + "<"
					+ " e=>" + elapsed_value + "<"
					+ " dep=>" + depth_value + "<"
					+ " type=>" + type_value + "<"
					+ " tim=>" + tim_value + "<"
				);
			}
			return (
				new EmptyMarker(
					cursor_value, 
					cpu_value, 
					elapsed_value, 
					depth_value, 
					type_value, 
					tim_value
				)
			);
		}

		public static boolean isWaitLine(String line) {
			return (
				line.startsWith("WAIT #")
			);
		}
		
		/**
		 * The cursor and event name come from markers, but ela and p1 to p3 are taken by position
		 * as the values after the 2nd to 5th '=', whatever their labels. In "WAIT #1: nam='db file
		 * sequential read' ela= 12 file#=4 block#=100 blocks=1 obj#=51 tim=1000", the '=' of nam
		 * is first, so ela=12, p1=4, p2=100, p3=1, and the 7th '=' gives tim=1000. The counting
		 * relies on each label holding exactly one '='.
		 */
		public static WaitEvent parseWaitLine(String line) throws ValidationException {
			long cursor_value = 0;
			long elapsed_value = 0;
			long p1_value = 0;
			long p2_value = 0;
			long p3_value = 0;
			String nam_value = null;
			BigInteger tim_value = null;

			cursor_value = parseLongBetween(line, " #", ": nam=");
			nam_value = substringBetween(line, "nam='", "' ela= ");

			elapsed_value = parseLongField(line, 2);
			p1_value = parseLongField(line, 3);
			p2_value = parseLongField(line, 4);
			p3_value = parseLongField(line, 5);
	
			// tim is read only when " tim=" is present, and then always from the 7th '=', as in
			// the layout above; otherwise it stays null.
			if(line.indexOf(" tim=") != -1) {
				tim_value = new BigInteger(valueAfterEquals(line, 7));
			}
			
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("cursor=>" + cursor_value + "<"
					+ " nam=>" + nam_value + "<"
					+ " ela=>" + elapsed_value + "<"
					+ " p1=>" + p1_value + "<"
					+ " p2=>" + p2_value + "<"
					+ " p3=>" + p3_value
					+ " tim=>" + tim_value
				);
			}

			return(new WaitEvent(cursor_value, nam_value, elapsed_value, p1_value, p2_value, p3_value, tim_value));
		}

		public static boolean isBindsLine(String line) {
			return(line.startsWith("BINDS #"));
		}
		
		/**
		 * Builds one Group from the lines of a bind block. The "BINDS #n:" header sets the cursor
		 * number, and "RPC BINDS:" sets it to 0. Each bind starts a fresh accumulator s, and the
		 * following detail lines are appended to it. A bind is parsed only when the next bind
		 * starts or the loop ends. Lines other than the header and "kkscoacd" that arrive before
		 * the first bind throw ValidationException. A block with no header at all also throws,
		 * because nr stays -1.
		 */
		public static Group parseBindsBlock(ArrayList parts)
				throws ValidationException {
			long nr_value = -1;
			ArrayList binds = new ArrayList();

			String s = null;
			String u = null;

			Iterator iter = parts.iterator();
			while(iter.hasNext()) {
				u = (String)iter.next();

				if(u.startsWith("BINDS #")) {
					if(s != null) {
						// parse previous bind entry
						binds.add(parseBindVariable(s));
					}
					// "BINDS #3:" gives 3; the value ends at the first ':' after the marker.
					nr_value = parseLongBetween(u, "BINDS #", ":");
					continue;
				}

				// spezial cases
				if(u.startsWith("RPC BINDS:")) {
					nr_value = 0;
					continue;
				}

				// bind can start in different ways
				if((releaseConfig.getRelease() < 10)? u.startsWith(" bind "): u.startsWith(" Bind#")) {
					// bind found
					if(s != null) {
						// parse previous bind entry
						binds.add(parseBindVariable(s));
					}
					// The first line of the new entry is trimmed, so the accumulated text starts
					// with "bind" or "Bind#".
					s = u.trim();
					continue;
				}

				if(u.equals("kkscoacd")) {
					continue;
				}

				if(s == null) {
					throw new ValidationException();
				}
				
				if(u.startsWith("Dump of memory from")) {
					continue;
				}
				
				// Memory-dump rows with a bracketed part are reduced to the text between their
				// first space and the character before '[', so only the dump column text is
				// appended.
				if((u.indexOf('[') < u.indexOf(']'))) {
					u = u.substring(u.indexOf(' '), u.indexOf('[') - 1).trim();
				}
				// A bare "value=" line, with or without "###", appends " value=". The value
				// arriving on the next line is then glued on directly, because s now ends with
				// '='. For example, "Bind#0 ... flg=05" followed by "value=" and then "\"ABC\""
				// becomes "... flg=05 value=\"ABC\"".
				if((u.trim().equals("value=")) || (u.trim().equals("value=###"))) {
					s = s.concat(" value=");
				} else if(
					(s.charAt(s.length() - 1) == ' ')
					|| (s.charAt(s.length() -1) == '=')
				) {
					s = s.concat(u.trim());
				} else {
					s = s.concat(" ".concat(u.trim()));
				}
			}
			if(s != null) {
				// parse last entry
				binds.add(parseBindVariable(s));
			}

			if(nr_value == -1) {
				throw new ValidationException();
			}

			return(new Group(nr_value, binds));
		}

		/**
		 * Pulls type and value from one joined bind text. For "Bind#0 oacdty=01 mxl=32(04) mxlc=00
		 * mal=00 ... avl=03 flg=05 value=\"ABC\"", dty is 1, since "oacdty=" contains "dty=". mxlc
		 * is 0, so the bind is not national, and the result is VARCHAR2 with "\"ABC\"". A missing
		 * dty sends everything to the outer catch, which gives type "unknown".
		 */
		private static NameValue parseBindVariable(String s) {
			boolean national = false;
			long dty_value = -1;
			long avl_value = -1;
			long mxlc_value = -1;
			String value = "unknown";
			String type = null;

			try {
				dty_value = parseLongBetween(s, "dty=", " mxl=");

				try {
					avl_value = parseLongBetween(s, "avl=", " flg=");
				} catch(Exception e) {
					avl_value = -1;
				}

				// A positive mxlc marks the bind as national, which changes the type name only for
				// codes 1 and 96.
				try {
					mxlc_value = parseLongBetween(s, " mxlc=", " mal=");
					if(mxlc_value > 0) {
						national = true;
					}
				} catch(Exception e) {
				}

				// An unquoted value is wrapped in quotes unless it begins "An invalid". An empty
				// quoted value, a missing "value=", or an empty remainder (where charAt(0) throws)
				// all reach the catch. There the result is "NULL" when avl is 0, and "unknown"
				// with national set otherwise, so a code-1 bind then reports NVARCHAR2.
				try {
					value = substringAfter(s, "value=");
					if(value.equals("\"\"")) {
						throw new Exception("Value is empty");
					}
					if((value.charAt(0) != '"') && (!value.startsWith("An invalid"))) {
						value = "\"" + value + "\"";
					}
				} catch(Exception e) {
					if(avl_value == 0) {
						value = "NULL";
					} else {
						value = "unknown";
						national = true;
					}
				}

				logger.finer("dty=>" + dty_value + "< " 
					+ "national=>" + national + "< " 
					+ "value=>" + value + "<");
			} catch(Exception e) {
				dty_value = -1;
				value = "unknown";
				logger.finer("unknown bind variable definition");
			}

			type = oracleTypeName(dty_value, national);
			value = formatBindValue(type, value);

			return(new NameValue(type, value));
		}

		/**
		 * Maps a numeric type code to a type name; several codes share a name. The long is cast to
		 * int before the switch. An unlisted positive code keeps its number, for example 250 gives
		 * "unknown (250)", while unlisted zero or negative codes give plain "unknown".
		 */
		private static String oracleTypeName(long i, boolean national) {
			String s = null;

			switch ((int)i) {
				case -1:
					s = "unknown";
					break;
				case 1:
					s = (national)? "NVARCHAR2": "VARCHAR2";
					break;
				case 2:
					s = "NUMBER";
					break;
				case 3:
					s = "INTEGER";
					break;
				case 6:
					s = "NUMBER";
					break;
				case 8:
					s = "LONG";
					break;
				case 9:
					s = "(N)VARCHAR";
					break;
				case 11:
					s = "ROWID";
					break;
				case 12:
					s = "DATE";
					break;
				case 21:
					s = "BINARY_FLOAT";
					break;
				case 22:
					s = "BINARY_DOUBLE";
					break;
				case 23:
					s = "RAW";
					break;
				case 24:
					s = "LONG RAW";
					break;
				case 69:
					s = "ROWID";
					break;
				case 96:
					s = (national)? "NCHAR": "CHAR";
					break;
				case 100:
					s = "BINARY_FLOAT";
					break;
				case 101:
					s = "BINARY_DOUBLE";
					break;
				case 104:
					s = "UROWID";
					break;
				case 105:
					s = "MLSLABEL";
					break;
				case 106:
					s = "MLSLABEL";
					break;
				case 111:
					s = "REF";
					break;
				case 112:
					s = "(N)CLOB";
					break;
				case 113:
					s = "BLOB";
					break;
				case 114:
					s = "BFILE";
					break;
				case 115:
					s = "CFILE";
					break;
				case 208:
					s = "UROWID";
					break;
				case 231:
					s = "TIMESTAMP WITH LOCAL TIME ZONE";
					break;

				case 58:
					s = "TYPE";
					break;
				case 108:
					s = "TYPE";
					break;
				case 121:
					s = "TYPE";
					break;
				case 122:
					s = "TYPE";
					break;
				case 123:
					s = "TYPE";
					break;

				case 178:
					s = "TIME";
					break;
				case 179:
					s = "TIME WITH TIME ZONE";
					break;
				case 180:
					s = "TIMESTAMP";
					break;
				case 181:
					s = "TIMESTAMP WITH TIME ZONE";
					break;
				case 182:
					s = "INTERVAL YEAR TO MONTH";
					break;
				case 183:
					s = "INTERVAL DAY TO SECOND";
					break;

				case 187:
					s = "TIMESTAMP";
					break;
				case 188:
					s = "TIMESTAMP WITH TIME ZONE";
					break;
				case 189:
					s = "INTERVAL YEAR TO MONTH";
					break;
				case 190:
					s = "INTERVAL DAY TO SECOND";
					break;

				case 232:
					s = "TIMESTAMP WITH LOCAL TIME ZONE";
					break;

				default:
					s = "unknown";
					if(i > 0) {
						s = s + " (" + i + ")";
					}
					break;
			}

			return(s);
		}

		/**
		 * Only DATE values are rewritten. The surrounding quotes are stripped and the text is
		 * parsed as month/day/year, then reformatted with an English month name: "\"1/10/2008
		 * 12:00:00\"" becomes "\"10 Jan 2008 12:00:00\"". TIMESTAMP types and all other types pass
		 * through unchanged. A DATE that fails to parse also stays as it was, because the
		 * exception is swallowed.
		 */
		private static String formatBindValue(String type, String value) {
			SimpleDateFormat s = new SimpleDateFormat("M/d/yyyy HH:mm:ss", Locale.ENGLISH);
			SimpleDateFormat t = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.ENGLISH);
			String buffer = value;

			try {
				if(type.equals("TIMESTAMP")) {
					return(buffer);
				}
				if(type.equals("TIMESTAMP WITH TIME ZONE")) {
					return(buffer);
				}
				if(type.equals("DATE")) {
					buffer = "\"" + t.format(s.parse(value.substring(1, value.length() - 1))) + "\"";
				}
			} catch(Exception e) {
			}
			
			return(buffer);
		}

	  public static boolean isRpcBindsLine(String line) {
				return(line.startsWith("RPC BINDS:"));
		}
		
		/**
		 * Each line after the "RPC BINDS:" header becomes one bind. dty is read up to " bfp=", and
		 * the raw text after "val=" is taken without quoting. For a line such as "... dty=2
		 * bfp=... val=42", the result is NUMBER with "42". A line missing either marker aborts the
		 * whole block with ValidationException. The Group always carries cursor -1.
		 */
		public static Group parseRpcBinds(ArrayList parts)
		    throws ValidationException {
			ArrayList binds = new ArrayList();
			String u = null;
			String s = null;
			String type = null;
			String value = null;
			long dty_value = -1;

			Iterator iter = parts.iterator();
			while(iter.hasNext()) {
				u = (String)iter.next();
				s = u;

				if(u.startsWith("RPC BINDS:")) {
					continue;
				}
				
				dty_value = parseLongBetween(s, "dty=", " bfp=");
				value = substringAfter(s, "val=");
				logger.finer("dty=>" + dty_value + "< " 
					+ "national=>" + false + "< " 
					+ "value=>" + value + "<");

				type = oracleTypeName(dty_value, false);
				value = formatBindValue(type, value);
				
				binds.add(new NameValue(type, value));
			}

			return(new Group (-1, binds));
		}

  public static boolean isXctendLine(String line) {
			return(line.startsWith("XCTEND "));
	}
		
	/**
	 * Only a value of exactly 1 counts as true. "XCTEND rlbk=0, rd_only=1, tim=123" under release
	 * 11 gives rollback false, read-only true and tim 123. The release is read through a new
	 * TraceConfig.peekInstance() call rather than the releaseConfig field.
	 */
	public static Parameter parseXctend(String line)
			    throws ValidationException {
				long rollback = -1;
				long readOnly = -1;
				BigInteger tim = null;
	
				rollback = parseLongBetween(line, "rlbk=", ", rd_only=");
				
				if(TraceConfig.peekInstance().getRelease() < 11) {
					readOnly = parseLongAfter(line, ", rd_only=");
				} else {
					// If ", tim=" is missing or not numeric, rd_only is reread up to the end of
					// the line and tim stays null, so release-11 parsing also accepts the shorter
					// layout.
					try {
						readOnly = parseLongBetween(line, ", rd_only=", ", tim=");
						tim = new BigInteger(substringAfter(line, ", tim="));
					} catch(Exception e) {
						readOnly = parseLongAfter(line, ", rd_only=");
					}
				}
			
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("rollback=>" + rollback + "<"
						+ " readOnly=>" + readOnly			
					);
				}

				return (new Parameter(rollback == 1, readOnly == 1, tim));
			}

	public static boolean isRpcCallLine(String line) {
		return(line.startsWith("RPC CALL:"));
	}
	
	public static String parseRpcCall(String line) {
		// Drops the nine characters of "RPC CALL:", so "RPC CALL:PKG.PROC" yields "PKG.PROC". The
		// caller must have checked isRpcCallLine, because shorter lines throw
		// StringIndexOutOfBoundsException.
		String call = line.substring(9);

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("call=>" + call + "<");
		}

		return(call);
	}

		public static boolean isSeparatorLine(String line) {
			return (
				line.startsWith("=====================")
			);
		}
		
    /**
     * True when the line matches any record prefix, the star-timestamp, session-id, banner or
     * dump-limit tests, or a date pattern. Short-circuit evaluation means the date-parsing tests
     * near the end run only for lines that no cheaper prefix matched.
     */
    public static boolean isKnownLine(String line) {
			if(
				(line.startsWith("WAIT #") 
				|| line.startsWith("FETCH #")
				|| line.startsWith("STAT #") 
				|| line.startsWith("PARSE #") 
				|| line.startsWith("EXEC #") 
				|| line.startsWith("CLOSE #") 
				|| isUnmapLine(line)
				|| line.startsWith("BINDS #") 
				|| line.startsWith("PARSING IN CURSOR #") 
				|| line.startsWith("END OF STMT")
				|| line.startsWith("=====================")
				|| line.startsWith("PARSE ERROR #")
				|| line.startsWith("ERROR #")
				|| line.startsWith("XCTEND ")
				|| line.startsWith("RPC CALL:")
				|| line.startsWith("RPC EXEC:") 
				|| hasStarTimestamp(line)
				|| line.startsWith("APPNAME mod='") 
				|| line.startsWith("*** ACTION NAME:(") 
				|| line.startsWith("*** CLIENT ID:(") 
				|| line.startsWith("*** MODULE NAME:(") 
				|| line.startsWith("*** SERVICE NAME:(") 
				|| isSessionIdLine(line) 
				|| TraceLineParser.isBannerLine(line)
				|| line.startsWith("*** DUMP FILE SIZE IS LIMITED TO")
				|| TraceLineParser.isDateLine(line)
			)
			) {
				return(true);
			} else {
				return(false);
			}
    }

		
		/******************************* private ********************************/
		
		private static String substringAfter(String s, String searchString) throws ValidationException {
			// Returns everything after the first occurrence of the marker. For example,
			// substringAfter("x,tim=5", ",tim=") gives "5". A null line yields null, and a missing
			// marker throws ValidationException.
			String result = null;
	
			if (s != null) {
				int startIndex = 1;
				if (searchString != null) {
					startIndex = s.indexOf(searchString);
					if (startIndex == -1) {
						throw (new ValidationException());
					}
				}
				result = s.substring(startIndex + searchString.length());
			}
			return (result);
		}

		private static String substringBetween(
			String s, 
			String searchString1,
			String searchString2
		) throws ValidationException {
			// The end marker is searched only from just past the start marker, so it is the first
			// end marker after the start. In "STAT #3 id=1 cnt=0", the text between " id=" and "
			// cnt=" is "1". A null end marker takes the rest of the line, and a null line yields
			// null.
			String result = null;

			if (s != null) {
				int startIndex = 1;
				int endIndex = -1;

				if (searchString1 != null) {
					startIndex = s.indexOf(searchString1);
					if (startIndex == -1) {
						throw (new ValidationException());
					}
					startIndex = startIndex + searchString1.length();
				}
				if (searchString2 != null) {
					endIndex = s.indexOf(searchString2, startIndex);
					if (endIndex == -1) {
						throw (new ValidationException());
					}
				} else {
					endIndex = s.length();
				}
				result = s.substring(startIndex, endIndex);
			}
			return (result);
		}

		// Returns the space-delimited value following the n-th '=' of the line
		private static String valueAfterEquals(String line, int n) throws ValidationException {
			// The first search starts at index 2, because startIndex starts at 1 and each search
			// begins one past it. One space directly after the '=' is skipped, so "ela= 12" yields
			// "12". The value ends at the next space or at the end of the line.
			String result = null;
	
			if (line != null) {
				int startIndex = 1;
				int endIndex = -1;
	
				for (int i = 1; i <= n; i++) {
					startIndex = line.indexOf('=', startIndex + 1);
					if (startIndex == -1) {
						throw (new ValidationException());
					}
				}
				startIndex++;
				if (line.charAt(startIndex) == ' ') {
					startIndex++;
				}
				endIndex = line.indexOf(' ', startIndex + 1);
				if (endIndex != -1) {
					result = line.substring(startIndex, endIndex).trim();
				} else {
					result = line.substring(startIndex).trim();
				}
			}
			return (result);
		}

		// Values that do not fit a long are reduced to their lower 31 bits
		private static long parseLongAfter(String line, String parameter) throws ValidationException {
			long lValue = 0;
			try {
				// No trimming is done here, so any text after the number makes both attempts fail
				// and raises ValidationException.
				lValue = new Long(substringAfter(line, parameter)).longValue();
			} catch (java.lang.NumberFormatException e) {
				try {
					// Reached only when Long cannot take the text. "18446744073709551621", which
					// is 2^64+5, keeps its low 31 bits and becomes 5. The mask is positive, so the
					// result is never negative.
					lValue = new BigInteger(substringAfter(line, parameter)).and(new BigInteger(Integer.toString(Integer.MAX_VALUE))).longValue();
				} catch (Exception f) {
					throw new ValidationException();
				}
			}
			return (lValue);
		}
	
		private static long parseLongBetween(String line, String parameter1, String parameter2) throws ValidationException {
			long lValue = 0;
			try {
				// The text is trimmed before the Long attempt, so " 5 " gives 5. The BigInteger
				// fallback works on the untrimmed text, so an oversized value padded with spaces
				// ends in ValidationException.
				lValue = new Long(substringBetween(line, parameter1, parameter2).trim()).longValue();
			} catch (java.lang.NumberFormatException e) {
				try {
					lValue = new BigInteger(substringBetween(line, parameter1, parameter2)).and(new BigInteger(Integer.toString(Integer.MAX_VALUE))).longValue();
				} catch (Exception f) {
					throw new ValidationException();
				}
			}
			return (lValue);
		}
	
		private static long parseLongField(String line, int nr) throws ValidationException {
			long lValue = 0;
			try {
				// Same Long-then-masked-BigInteger rule as parseLongBetween, applied to the value
				// after the nr-th '=' as found by valueAfterEquals.
				lValue = new Long(valueAfterEquals(line, nr)).longValue();
			} catch (java.lang.NumberFormatException e) {
				try {
					lValue = new BigInteger(valueAfterEquals(line, nr)).and(new BigInteger(Integer.toString(Integer.MAX_VALUE))).longValue();
				} catch (Exception f) {
					throw new ValidationException();
				}
			}
			return (lValue);
		}

}
