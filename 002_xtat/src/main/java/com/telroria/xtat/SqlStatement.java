/*
 * Holds one SQL statement as a list of text lines, together with its ID, hash value, user ID and
 * numeric command type, and derives a normalized form whose per-line string hashes are summed into
 * a grouping key. Every constructor sets the lines first and then calls normalize, so hash and
 * normalizedLines are computed once, at construction, from the lines given then. compareKeys and
 * compareTo look only at type and that summed hash, so statements that differ only in numeric or
 * string literals compare as 0. toXml, describeUid and describeType render the lines, the user and
 * the type as XML or as attribute-style text for output.
 */
package com.telroria.xtat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Comparable is used raw, so compareTo takes an Object and casts it; comparing against anything
 * other than a SqlStatement throws ClassCastException.
 */
public final class SqlStatement implements Comparable {

    /**
     * The raw statement lines as supplied; the first constructor stores the caller's list itself,
     * so later changes to that list show up in toString and toXml but not in hash, which was fixed
     * at construction.
     */
    private ArrayList lines;
    /**
     * One entry per line, upper-cased and with literals stripped, rebuilt from scratch by each
     * normalize call.
     */
    private ArrayList normalizedLines;

    /**
     * -1 marks an unknown hash value, user or type, and sqlId is null when unknown.
     */
    long hashValue;
    /**
     * -1 when unknown; describeUid prints the number only when uidUnknown is false and this is not
     * -1.
     */
    long uid;
    /**
     * Numeric command type that describeType turns into a name; it is also the first field
     * compareKeys checks.
     */
    public long type;
    /**
     * Sum of String.hashCode over the normalized lines, set in normalize; it is 0 for a statement
     * with no lines.
     */
    long hash;
    /**
     * When true, describeUid reports the user as unknown whatever uid holds.
     */
    public boolean uidUnknown;
    String sqlId;

    /**
     * Creates a statement from its lines with a known UID.
     * @param lines - The lines which make up the statement
     * @param sqlId - The ID of the SQL statement
     * @param hashValue - The hash value of the statement
     * @param type - The statement type
     * @param uid - The user ID of the user who ran this smt.
     * @param uidUnknown - Not used; the UID is always taken as known.
     */
    public SqlStatement(ArrayList lines, String sqlId, long hashValue,
            long type, long uid, boolean uidUnknown) {
        // A null list becomes an empty one, so normalize, isEmpty and toXml never meet a null
        // list.
        if (lines == null) {
            this.lines = new ArrayList();
        } else {
            this.lines = lines;
        }
        // normalize iterates lines, so it has to run after lines is assigned and before the
        // statement is compared.
        normalize();
        this.sqlId = sqlId;
        this.hashValue = hashValue;
        this.type = type;
        this.uid = uid;
        this.uidUnknown = false;
    }

    /**
     * Creates a single-line statement of the given type with an unknown UID.
     * Only line and type are used.
     * @param line - The only line of the statement
     * @param sqlId - Not used
     * @param hashValue - Not used
     * @param type - The statement type
     * @param uid - Not used
     * @param uidUnknown - Not used
     */
    public SqlStatement(String line, String sqlId, long hashValue,
            long type, long uid, boolean uidUnknown) {
            // The list holds exactly this one line; a null line is stored as is, and normalize
            // then throws NullPointerException when it calls toString on it.
            lines = new ArrayList();
            lines.add(line);
            normalize();
            // The sqlId, hashValue and uid arguments are ignored. The values null and -1 mark them
            // as absent, as in the default constructor.
            this.sqlId = null;
            this.hashValue = -1;
            this.type = type;
            this.uid = -1;
            this.uidUnknown = true;
    }

    /**
     * Default constructor creating an empty SQL statement
     */
    public SqlStatement() {
        // With no lines, normalize leaves normalizedLines empty and hash 0, so two
        // default-constructed statements compare as equal.
        lines = new ArrayList();
        normalize();
        this.sqlId = null;
        this.hashValue = -1;
        // -1 is the type that describeType renders as "unknown".
        this.type = -1;
        this.uid = -1;
        this.uidUnknown = true;
    }

    /**
     * True only for a list with no elements; a statement built from a single line always has one
     * element, even when that line is blank.
     */
    public final boolean isEmpty() {
        if (lines.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
        public final String toString() {
            // Delegates to ArrayList.toString, so two lines print as, for example, "[SELECT A,
            // FROM T]".
            return lines.toString();
    }

    /**
     * Builds an <sql> element with one <line> child per stored line, each line passed through
     * Utils.toCdata; two lines give "\n<sql>\n<line>…</line>\n<line>…</line>\n</sql>".
     */
    public final String toXml() {
        StringBuffer xml = new StringBuffer();
        xml.append("\n<sql>");

        // An empty statement still gets a single line element reading unknown, so the output
        // always has at least one line; unlike the per-line branch, this one adds no newline
        // before it.
        if (lines.isEmpty()) {
            xml.append("<line>");
            xml.append("unknown");
            xml.append("</line>");
        } else {
            Iterator it = lines.iterator();
            while (it.hasNext()) {
                xml.append("\n<line>");
                // The cast requires String elements; any other element type throws
                // ClassCastException here, although normalize accepted it through toString.
                xml.append(Utils.toCdata((String) it.next()));
                xml.append("</line>");
            }
        }
        xml.append("\n</sql>");
        return xml.toString();
    }


    /**
     * Returns text such as "uid='42'", or "uid='unknown'" when uidUnknown is true or uid is -1.
     */
    public final String describeUid() {

        String uidStr = "";
        // uidUnknown is checked first; the -1 check covers a statement whose flag is false but
        // whose uid was still passed as -1.
        if (!uidUnknown) {
            if (uid != -1) {
                uidStr = Long.toString(uid);
            } else {
                uidStr = "unknown";
            }
        } else {
                uidStr = "unknown";
        }

        StringBuilder s = new StringBuilder();
        s.append("uid='");
        s.append(uidStr);
        s.append("'");
        return s.toString();
    }

    /**
     * Describes the command type by the internal command type number.
     * @return A String describing the command type.
     */
    public final String describeType() {

        String typeStr = "";

        // The long type is cast to int before the switch, so values beyond the int range wrap:
        // 4294967299 (2^32 + 3) casts to 3 and is described as SELECT.
        switch ((int) type) {
            // -1 and -2 are the only negative codes with names; other negatives reach the default
            // branch.
            case -1:
                typeStr = "unknown";
                break;
            case -2:
                typeStr = "CALL";
                break;
            case 1:
                typeStr = "CREATE TABLE";
                break;
            case 2:
                typeStr = "INSERT";
                break;
            case 3:
                typeStr = "SELECT";
                break;
            case 4:
                typeStr = "CREATE CLUSTER";
                break;
            case 5:
                typeStr = "ALTER CLUSTER";
                break;
            case 6:
                typeStr = "UPDATE";
                break;
            case 7:
                typeStr = "DELETE";
                break;
            case 8:
                typeStr = "DROP CLUSTER";
                break;
            case 9:
                typeStr = "CREATE/REBUILD INDEX";
                break;
            case 10:
                typeStr = "DROP INDEX";
                break;
            case 11:
                typeStr = "ALTER INDEX";
                break;
            case 12:
                typeStr = "DROP TABLE";
                break;
            case 13:
                typeStr = "CREATE SEQUENCE";
                break;
            case 14:
                typeStr = "ALTER SEQUENCE";
                break;
            case 15:
                typeStr = "ALTER TABLE";
                break;
            case 16:
                typeStr = "DROP SEQUENCE";
                break;
            case 17:
                typeStr = "GRANT";
                break;
            case 18:
                typeStr = "REVOKE";
                break;
            case 19:
                typeStr = "CREATE SYNONYM";
                break;
            case 20:
                typeStr = "DROP SYNONYM";
                break;
            case 21:
                typeStr = "CREATE VIEW";
                break;
            case 22:
                typeStr = "DROP VIEW";
                break;
            case 23:
                typeStr = "VALIDATE INDEX";
                break;
            case 24:
                typeStr = "CREATE PROCEDURE";
                break;
            case 25:
                typeStr = "ALTER PROCEDURE";
                break;
            case 26:
                typeStr = "LOCK";
                break;
            case 27:
                typeStr = "NO-OP";
                break;
            case 28:
                typeStr = "RENAME";
                break;
            case 29:
                typeStr = "COMMENT";
                break;
            case 30:
                typeStr = "AUDIT";
                break;
            case 31:
                typeStr = "NOAUDIT";
                break;
            case 32:
                typeStr = "CREATE DATABASE LINK";
                break;
            case 33:
                typeStr = "DROP DATABASE LINK";
                break;
            case 34:
                typeStr = "CREATE DATABASE";
                break;
            case 35:
                typeStr = "ALTER DATABASE";
                break;
            case 36:
                typeStr = "CREATE ROLLBACK SEG";
                break;
            case 37:
                typeStr = "ALTER ROLLBACK SEG";
                break;
            case 38:
                typeStr = "DROP ROLLBACK SEG";
                break;
            case 39:
                typeStr = "CREATE TABLESPACE";
                break;
            case 40:
                typeStr = "ALTER TABLESPACE";
                break;
            case 41:
                typeStr = "DROP TABLESPACE";
                break;
            case 42:
                typeStr = "ALTER SESSION";
                break;
            case 43:
                typeStr = "ALTER USER";
                break;
            case 44:
                typeStr = "COMMIT";
                break;
            case 45:
                typeStr = "ROLLBACK";
                break;
            case 46:
                typeStr = "SAVEPOINT";
                break;
            case 47:
                typeStr = "PL/SQL";
                break;
            case 48:
                typeStr = "SET TRANSACTION";
                break;
            case 49:
                typeStr = "ALTER SYSTEM";
                break;
            case 50:
                typeStr = "EXPLAIN PLAN";
                break;
            case 51:
                typeStr = "CREATE USER";
                break;
            case 52:
                typeStr = "CREATE ROLE";
                break;
            case 53:
                typeStr = "DROP USER";
                break;
            case 54:
                typeStr = "DROP ROLE";
                break;
            case 55:
                typeStr = "SET ROLE";
                break;
            case 56:
                typeStr = "CREATE SCHEMA";
                break;
            case 57:
                typeStr = "CREATE CONTROL FILE";
                break;
            case 58:
                typeStr = "ALTER TRACING";
                break;
            case 59:
                typeStr = "CREATE TRIGGER";
                break;
            case 60:
                typeStr = "ALTER TRIGGER";
                break;
            case 61:
                typeStr = "DROP TRIGGER";
                break;
            case 62:
                typeStr = "ANALYZE TABLE";
                break;
            case 63:
                typeStr = "ANALYZE INDEX";
                break;
            case 64:
                typeStr = "ANALYZE CLUSTER";
                break;
            case 65:
                typeStr = "CREATE PROFILE";
                break;
            case 66:
                typeStr = "DROP PROFILE";
                break;
            case 67:
                typeStr = "ALTER PROFILE";
                break;
            case 68:
                typeStr = "DROP PROCEDURE";
                break;
            // No case exists for 69, so type 69 falls to the default branch and becomes "unknown
            // (69)"; the same holds for the other gaps, such as 124, 127, 132, 156, 184 to 186 and
            // 252 to 304.
            case 70:
                typeStr = "ALTER RESOURCE COST";
                break;
            case 71:
                typeStr = "CREATE MATERIALIZED VIEW LOG";
                break;
            case 72:
                typeStr = "ALTER MATERIALIZED VIEW LOG";
                break;
            case 73:
                typeStr = "DROP MATERIALIZED VIEW LOG";
                break;
            case 74:
                typeStr = "CREATE MATERIALIZED VIEW";
                break;
            case 75:
                typeStr = "ALTER MATERIALIZED VIEW";
                break;
            case 76:
                typeStr = "DROP MATERIALIZED VIEW";
                break;
            case 77:
                typeStr = "CREATE TYPE";
                break;
            case 78:
                typeStr = "DROP TYPE";
                break;
            case 79:
                typeStr = "ALTER ROLE";
                break;
            case 80:
                typeStr = "ALTER TYPE";
                break;
            case 81:
                typeStr = "CREATE TYPE BODY";
                break;
            case 82:
                typeStr = "ALTER TYPE BODY";
                break;
            case 83:
                typeStr = "DROP TYPE BODY";
                break;
            case 84:
                typeStr = "DROP LIBRARY";
                break;
            case 85:
                typeStr = "TRUNCATE TABLE";
                break;
            case 86:
                typeStr = "TRUNCATE CLUSTER";
                break;
            case 87:
                typeStr = "CREATE BITMAPFILE";
                break;
            case 88:
                typeStr = "ALTER VIEW";
                break;
            case 89:
                typeStr = "DROP BITMAPFILE";
                break;
            case 90:
                typeStr = "SET CONSTRAINTS";
                break;
            case 91:
                typeStr = "CREATE FUNCTION";
                break;
            case 92:
                typeStr = "ALTER FUNCTION";
                break;
            case 93:
                typeStr = "DROP FUNCTION";
                break;
            case 94:
                typeStr = "CREATE PACKAGE";
                break;
            case 95:
                typeStr = "ALTER PACKAGE";
                break;
            case 96:
                typeStr = "DROP PACKAGE";
                break;
            case 97:
                typeStr = "CREATE PACKAGE BODY";
                break;
            case 98:
                typeStr = "ALTER PACKAGE BODY";
                break;
            case 99:
                typeStr = "DROP PACKAGE BODY";
                break;
            case 100:
                typeStr = "LOGON";
                break;
            case 101:
                typeStr = "LOGOFF";
                break;
            case 102:
                typeStr = "LOGOFF BY CLEANUP";
                break;
            case 103:
                typeStr = "SESSION REC";
                break;
            case 104:
                typeStr = "SYSTEM AUDIT";
                break;
            case 105:
                typeStr = "SYSTEM NOAUDIT";
                break;
            case 106:
                typeStr = "AUDIT DEFAULT";
                break;
            case 107:
                typeStr = "NOAUDIT DEFAULT";
                break;
            case 108:
                typeStr = "SYSTEM GRANT";
                break;
            case 109:
                typeStr = "SYSTEM REVOKE";
                break;
            case 110:
                typeStr = "CREATE PUBLIC SYNONYM";
                break;
            case 111:
                typeStr = "DROP PUBLIC SYNONYM";
                break;
            case 112:
                typeStr = "CREATE PUBLIC DATABASE LINK";
                break;
            case 113:
                typeStr = "DROP PUBLIC DATABASE LINK";
                break;
            case 114:
                typeStr = "GRANT ROLE";
                break;
            case 115:
                typeStr = "REVOKE ROLE";
                break;
            case 116:
                typeStr = "EXECUTE PROCEDURE";
                break;
            case 117:
                typeStr = "USER COMMENT";
                break;
            case 118:
                typeStr = "ENABLE TRIGGER";
                break;
            case 119:
                typeStr = "DISABLE TRIGGER";
                break;
            case 120:
                typeStr = "ENABLE ALL TRIGGERS";
                break;
            case 121:
                typeStr = "DISABLE ALL TRIGGERS";
                break;
            case 122:
                typeStr = "NETWORK ERROR";
                break;
            case 123:
                typeStr = "EXECUTE TYPE";
                break;
            case 125:
                typeStr = "READ DIRECTORY";
                break;
            case 126:
                typeStr = "WRITE DIRECTORY";
                break;
            case 128:
                typeStr = "FLASHBACK";
                break;
            case 129:
                typeStr = "BECOME USER";
                break;
            case 130:
                typeStr = "ALTER MINING MODEL";
                break;
            case 131:
                typeStr = "SELECT MINING MODEL";
                break;
            case 133:
                typeStr = "CREATE MINING MODEL";
                break;
            case 134:
                typeStr = "ALTER PUBLIC SYNONYM";
                break;
            case 135:
                typeStr = "EXECUTE DIRECTORY";
                break;
            case 136:
                typeStr = "SQL*LOADER DIRECT PATH LOAD";
                break;
            case 137:
                typeStr = "DATAPUMP DIRECT PATH UNLOAD";
                break;
            case 138:
                typeStr = "DATABASE STARTUP";
                break;
            case 139:
                typeStr = "DATABASE SHUTDOWN";
                break;
            case 140:
                typeStr = "CREATE SQL TXLN PROFILE";
                break;
            case 141:
                typeStr = "ALTER SQL TXLN PROFILE";
                break;
            case 142:
                typeStr = "USE SQL TXLN PROFILE";
                break;
            case 143:
                typeStr = "DROP SQL TXLN PROFILE";
                break;
            case 144:
                typeStr = "CREATE MEASURE FOLDER";
                break;
            case 145:
                typeStr = "ALTER MEASURE FOLDER";
                break;
            case 146:
                typeStr = "DROP MEASURE FOLDER";
                break;
            case 147:
                typeStr = "CREATE CUBE BUILD PROCESS";
                break;
            case 148:
                typeStr = "ALTER CUBE BUILD PROCESS";
                break;
            case 149:
                typeStr = "DROP CUBE BUILD PROCESS";
                break;
            case 150:
                typeStr = "CREATE CUBE";
                break;
            case 151:
                typeStr = "ALTER CUBE";
                break;
            case 152:
                typeStr = "DROP CUBE";
                break;
            case 153:
                typeStr = "CREATE CUBE DIMENSION";
                break;
            case 154:
                typeStr = "ALTER CUBE DIMENSION";
                break;
            case 155:
                typeStr = "DROP CUBE DIMENSION";
                break;
            case 157:
                typeStr = "CREATE DIRECTORY";
                break;
            case 158:
                typeStr = "DROP DIRECTORY";
                break;
            case 159:
                typeStr = "CREATE LIBRARY";
                break;
            case 160:
                typeStr = "CREATE JAVA";
                break;
            case 161:
                typeStr = "ALTER JAVA";
                break;
            case 162:
                typeStr = "DROP JAVA";
                break;
            case 163:
                typeStr = "CREATE OPERATOR";
                break;
            case 164:
                typeStr = "CREATE INDEXTYPE";
                break;
            case 165:
                typeStr = "DROP INDEXTYPE";
                break;
            case 166:
                typeStr = "ALTER INDEXTYPE";
                break;
            case 167:
                typeStr = "DROP OPERATOR";
                break;
            case 168:
                typeStr = "ASSOCIATE STATISTICS";
                break;
            case 169:
                typeStr = "DISASSOCIATE STATISTICS";
                break;
            case 170:
                typeStr = "CALL METHOD";
                break;
            case 171:
                typeStr = "CREATE SUMMARY";
                break;
            case 172:
                typeStr = "ALTER SUMMARY";
                break;
            case 173:
                typeStr = "DROP SUMMARY";
                break;
            case 174:
                typeStr = "CREATE DIMENSION";
                break;
            case 175:
                typeStr = "ALTER DIMENSION";
                break;
            case 176:
                typeStr = "DROP DIMENSION";
                break;
            case 177:
                typeStr = "CREATE CONTEXT";
                break;
            case 178:
                typeStr = "DROP CONTEXT";
                break;
            case 179:
                typeStr = "ALTER OUTLINE";
                break;
            case 180:
                typeStr = "CREATE OUTLINE";
                break;
            case 181:
                typeStr = "DROP OUTLINE";
                break;
            case 182:
                typeStr = "UPDATE INDEXES";
                break;
            case 183:
                typeStr = "ALTER OPERATOR";
                break;
            case 187:
                typeStr = "CREATE SPFILE";
                break;
            case 188:
                typeStr = "CREATE PFILE";
                break;
            case 189:
                typeStr = "MERGE";
                break;
            case 190:
                typeStr = "PASSWORD CHANGE";
                break;
            case 191:
                typeStr = "UPDATE JOIN INDEX";
                break;
            case 192:
                typeStr = "ALTER SYNONYM";
                break;
            case 193:
                typeStr = "ALTER DISKGROUP";
                break;
            case 194:
                typeStr = "CREATE DISKGROUP";
                break;
            case 195:
                typeStr = "DROP DISKGROUP";
                break;
            case 196:
                typeStr = "ALTER LIBRARY";
                break;
            case 197:
                typeStr = "PURGE USER_RECYCLEBIN";
                break;
            case 198:
                typeStr = "PURGE DBA_RECYCLEBIN";
                break;
            case 199:
                typeStr = "PURGE TABLESPACE";
                break;
            case 200:
                typeStr = "PURGE TABLE";
                break;
            case 201:
                typeStr = "PURGE INDEX";
                break;
            case 202:
                typeStr = "UNDROP OBJECT";
                break;
            case 203:
                typeStr = "DROP DATABASE";
                break;
            case 204:
                typeStr = "FLASHBACK DATABASE";
                break;
            case 205:
                typeStr = "FLASHBACK TABLE";
                break;
            case 206:
                typeStr = "CREATE RESTORE POINT";
                break;
            case 207:
                typeStr = "DROP RESTORE POINT";
                break;
            case 208:
                typeStr = "PROXY AUTHENTICATION ONLY";
                break;
            case 209:
                typeStr = "DECLARE REWRITE EQUIVALENCE";
                break;
            case 210:
                typeStr = "ALTER REWRITE EQUIVALENCE";
                break;
            case 211:
                typeStr = "DROP REWRITE EQUIVALENCE";
                break;
            case 212:
                typeStr = "CREATE EDITION";
                break;
            case 213:
                typeStr = "ALTER EDITION";
                break;
            case 214:
                typeStr = "DROP EDITION";
                break;
            case 215:
                typeStr = "DROP ASSEMBLY";
                break;
            case 216:
                typeStr = "CREATE ASSEMBLY";
                break;
            case 217:
                typeStr = "ALTER ASSEMBLY";
                break;
            case 218:
                typeStr = "CREATE FLASHBACK ARCHIVE";
                break;
            case 219:
                typeStr = "ALTER FLASHBACK ARCHIVE";
                break;
            case 220:
                typeStr = "DROP FLASHBACK ARCHIVE";
                break;
            case 221:
                typeStr = "DEBUG CONNECT";
                break;
            case 222:
                typeStr = "CREATE SCHEMA SYNONYM";
                break;
            case 223:
                typeStr = "DEBUG PROCEDURE";
                break;
            case 224:
                typeStr = "DROP SCHEMA SYNONYM";
                break;
            case 225:
                typeStr = "ALTER DATABASE LINK";
                break;
            case 226:
                typeStr = "CREATE PLUGGABLE DATABASE";
                break;
            case 227:
                typeStr = "ALTER PLUGGABLE DATABASE";
                break;
            case 228:
                typeStr = "DROP PLUGGABLE DATABASE";
                break;
            case 229:
                typeStr = "CREATE AUDIT POLICY";
                break;
            case 230:
                typeStr = "ALTER AUDIT POLICY";
                break;
            case 231:
                typeStr = "DROP AUDIT POLICY";
                break;
            case 232:
                typeStr = "CODE-BASED GRANT";
                break;
            case 233:
                typeStr = "CODE-BASED REVOKE";
                break;
            case 234:
                typeStr = "CREATE LOCKDOWN PROFILE";
                break;
            case 235:
                typeStr = "DROP LOCKDOWN PROFILE";
                break;
            case 236:
                typeStr = "ALTER LOCKDOWN PROFILE";
                break;
            case 237:
                typeStr = "TRANSLATE SQL";
                break;
            case 238:
                typeStr = "ADMINISTER KEY MANAGEMENT";
                break;
            case 239:
                typeStr = "CREATE MATERIALIZED ZONEMAP";
                break;
            case 240:
                typeStr = "ALTER MATERIALIZED ZONEMAP";
                break;
            case 241:
                typeStr = "DROP MATERIALIZED ZONEMAP";
                break;
            case 242:
                typeStr = "DROP MINING MODEL";
                break;
            case 243:
                typeStr = "CREATE ATTRIBUTE DIMENSION";
                break;
            case 244:
                typeStr = "ALTER ATTRIBUTE DIMENSION";
                break;
            case 245:
                typeStr = "DROP ATTRIBUTE DIMENSION";
                break;
            case 246:
                typeStr = "CREATE HIERARCHY";
                break;
            case 247:
                typeStr = "ALTER HIERARCHY";
                break;
            case 248:
                typeStr = "DROP HIERARCHY";
                break;
            case 249:
                typeStr = "CREATE ANALYTIC VIEW";
                break;
            case 250:
                typeStr = "ALTER ANALYTIC VIEW";
                break;
            case 251:
                typeStr = "DROP ANALYTIC VIEW";
                break;
            case 305:
                typeStr = "ALTER PUBLIC DATABASE LINK";
                break;
            // Unmapped codes end up here: type 69 gives "type='unknown (69)'", while 0 or a
            // negative such as -5 gives plain "type='unknown'" because of the sign check below.
            default:
                String tmp = "unknown";
                // Only positive codes keep their number in the text; zero and negatives are shown
                // without it.
                if (type > 0) {
                    tmp += " (" + type + ")";
                }
                typeStr = tmp;
        }
        // The name is wrapped as an attribute-style pair, for example "type='INSERT'" for type 2.
        StringBuilder s = new StringBuilder();
        s.append("type='");
        s.append(typeStr);
        s.append("'");
        return s.toString();
    }
    /**
     * Use this simple method to compare algorithmically identical statements
     * by type and hash of the normalized lines.
     *
     * @param o - The other sql statement to compare this one against
     * @return 0 if identical any other value if not identical
     */
    public final int compareKeys(SqlStatement o) {
        // Only type and hash are compared; sqlId, hashValue and uid play no part. Only 0 and 1 are
        // returned, so the result tells equal from different but gives no order. A null argument
        // throws NullPointerException.
        if (this.type != o.type) {
            return 1;
        }
        // Equality rests on the summed hash alone, so two statements whose normalized texts differ
        // but whose hash sums happen to match also return 0.
        if (this.hash != o.hash) {
            return 1;
        }
        return 0;
    }

    /**
     * This method normalizes SQL statements so that statements differing only
     * in their literals get the same hash.
     */
    private void normalize() {
        // The list and the hash are both reset on every call, so running normalize again does not
        // add on top of an earlier result.
        normalizedLines = new ArrayList();
        String line;
        Iterator ite = lines.iterator();
        hash = 0;
        while (ite.hasNext()) {
            // Each element is read through toString; a null element throws NullPointerException
            // here.
            line = ite.next().toString();
            // Upper-casing comes first so that the ALTER SESSION check below and the hash ignore
            // case; "select x" and "SELECT X" normalize alike.
            line = line.toUpperCase();

            // Join decimal numbers by removing the dot between digits
            line = line.replaceAll("(\\d+)[.](\\d+)", "$1$2");

            // Replace all numeric constants
            line = line.replaceAll("[=<>\\s]+[+-]?\\d+", "");
            // Catches a number at the very start of a line, which the previous pattern misses
            // because nothing precedes it: a continuation line "42)" becomes ")".
            line = line.replaceAll("^[+-]?\\d+", "");

            // Replace all string constants, except in ALTER SESSION SET EVENTS
            // statements
            Pattern p = Pattern.compile("^ALTER SESSION SET EVENTS");
            Matcher m = p.matcher(line);
            if (!m.lookingAt()) {
                // Each quoted run becomes an empty pair of quotes: "NAME = 'BOB'" becomes "NAME =
                // ''". A doubled quote inside a literal splits it, so "'IT''S'" becomes "''''".
                line = line.replaceAll("'{1}[^']*'{1}", "''");
            }

            normalizedLines.add(line);
            // The line hashes are added up in a long, so the line order does not matter: lines A
            // then B hash the same as B then A.
            hash += line.hashCode();
        }

    }

    @Override
        public final int compareTo(Object o) {
            // The cast throws ClassCastException for a non-SqlStatement argument; the result is
            // compareKeys' 0 or 1.
            return compareKeys((SqlStatement) o);
    }
}
