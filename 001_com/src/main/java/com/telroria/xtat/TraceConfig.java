/*
 * Loads the program's settings once from a properties file under the directory named by the system
 * property tvdxtat.home and hands out that single TraceConfig to the rest of the program.
 * getInstance builds the file path, reads the file, then applies each setting through setters that
 * check ranges and log at FINE, using a default when a key is absent; only xslFile has no default,
 * and without it the load fails. The home directory and config path are static and stay set even
 * if loading fails, while the instance is cleared so a later call tries again. Checked exceptions
 * leave the undeclared methods through rethrow.
 */
package com.telroria.xtat;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Construction is private; callers get the object through getInstance, or through peekInstance
 * once it has been loaded.
 */
public class TraceConfig {

    // Creation of the logger
    private static Logger logger = Logger.getLogger(TraceConfig.class.getName());

    // Singleton instance
    private static TraceConfig instance;

    // Parameters

    // configuration file and home directory
    private static String configFile;
    /**
     * Holds the tvdxtat.home value with a file separator appended, so configFile can be built by
     * plain concatenation.
     */
    private static String homeDir;

    // parsing
    private boolean waitDetails;
    private boolean sysDetails;
    /**
     * setLimit stores an explicit 0 as Long.MAX_VALUE, so readers never see 0 here.
     */
    private long limit;
    private long feedback;
    /**
     * Only values 7 to 11 are accepted; getTimeScale derives its scale from this value.
     */
    private int release;
    private boolean removeXmlTemporaryFile;
    private boolean listUnusedCursors;

    // template files
    private String xsdFile;
    private String xslFile;

    private TraceConfig() {
    }

    /**
     * The file is read until a call succeeds; later calls return the same instance without
     * rereading it.
     */
    public static TraceConfig getInstance() {
        // The outer try sends every throwable, checked or not, through rethrow, so the method
        // needs no throws clause.
        try {
            if (instance == null) {

                boolean found;
                found = false;
                // Home properties set?
                if ((homeDir=System.getProperty("tvdxtat.home")) != null) {
                    homeDir = homeDir + Constants.fileSeparator;
                    found = true;
                }

                // An unset property ends the call here, before configFile is set and before any
                // instance exists.
                if (!found) {
                    String strReason = "cannot get home directory - the system property tvdxtat.home must be defined!";
                    logger.severe(strReason);
                    throw new Exception(strReason);
                }

                configFile = homeDir + Constants.configPath;

                // Read properties file
                try {
                    // The instance is stored in the static field before any property is applied;
                    // the catch further down clears it again if anything fails.
                    instance = new TraceConfig();

                    Properties prop;
                    InputStream is;
                    String strFile = configFile;
                    prop = null;
                    // The stream is closed in finally even when load fails; a missing or
                    // unreadable file surfaces here and is logged with its path before the
                    // exception is rethrown.
                    try {
                        prop = new Properties();
                        is = new FileInputStream(strFile);
                        try {
                            prop.load(is);
                        } finally {
                            is.close();
                        }
                    }
                    catch (Exception ex) {
                        logger.severe("load property file " + strFile);
                        logger.throwing(null, null, ex);
                        throw ex;
                    }

                    // strProp tracks the key being handled, so the catch can name the property
                    // that failed, including one whose number cannot be parsed.
                    String strProp = null;
                    try {
                        strProp = "release";
                        String strValue = null;
                        strValue = prop.getProperty(strProp);
                        if (strValue == null) {
                            // An absent release defaults to 9, which getTimeScale maps to a scale
                            // of 1.
                            strValue = "9";
                        }
                        // A non-numeric value throws NumberFormatException here, and setRelease
                        // throws for values outside 7 to 11; both end in the catch below.
                        instance.setRelease(new Integer(strValue).intValue());

                        strProp = "waitDetails";
                        strValue = prop.getProperty(strProp);
                        if (strValue == null) {
                            strValue = "yes";
                        }
                        instance.setWaitDetails(TraceUtil.parseYesNo(strValue));

                        strProp = "sysDetails";
                        strValue = prop.getProperty(strProp);
                        if (strValue == null) {
                            strValue = "yes";
                        }
                        instance.setSysDetails(TraceUtil.parseYesNo(strValue));

                        strProp = "feedback";
                        strValue = prop.getProperty(strProp);
                        if (strValue == null) {
                            // feedback defaults to 100000; setFeedback turns an explicit 0 into
                            // Long.MAX_VALUE and rejects negatives.
                            strValue = "100000";
                        }
                        instance.setFeedback(new Long(strValue).longValue());

                        strProp = "limit";
                        strValue = prop.getProperty(strProp);
                        if (strValue == null) {
                            // With the default of 25 the limit is stored unchanged; only 0 gets
                            // special handling in setLimit.
                            strValue = "25";
                        }
                        instance.setLimit(new Long(strValue).longValue());

                        strProp = "removeXmlTemporaryFile";
                        strValue = prop.getProperty(strProp);
                        if (strValue == null) {
                            strValue = "yes";
                        }
                        instance.setRemoveXmlTemporaryFile(TraceUtil.parseYesNo(strValue));

                        boolean bValueList;
                        strProp = "listUnusedCursors";
                        strValue = prop.getProperty(strProp);
                        if (strValue == null) {
                            strValue = "no";
                        }

                        bValueList = TraceUtil.parseYesNo(strValue);

                        if (logger.isLoggable(Level.FINE))
                            logger.fine("set listUnusedCursors to " + bValueList);
                        // This setting has no setter, so the field is assigned directly.
                        instance.listUnusedCursors = bValueList;

                        strProp = "xsdFile";
                        strValue = prop.getProperty(strProp);
                        if (strValue == null) {
                            strValue = "tvdxtat.xsd";
                        }

                        // The templates directory is prefixed here, so the default becomes
                        // templates, the separator, then tvdxtat.xsd, and getXsdFile returns that
                        // prefixed path.
                        strValue = "templates" + Constants.fileSeparator + strValue;
                        if (logger.isLoggable(Level.FINE))
                            logger.fine("set xsdFile to " + strValue);
                        instance.xsdFile = strValue;

                        strProp = "xslFile";
                        strValue = prop.getProperty(strProp);
                        if (strValue == null) {
                            // xslFile is the only required key, and without it the whole load
                            // fails.
                            strValue = "property xslFile not found";
                            logger.severe(strValue);
                            throw new Exception(strValue);
                        }
                        // The raw property value is passed because setXslFile adds the templates
                        // prefix itself.
                        instance.setXslFile(strValue);
                    }
                    catch (Exception ex) {
                        logger.severe("cannot get property " + strProp);
                        logger.throwing(null, null, ex);
                        throw ex;
                    }
                }
                catch (Exception e) {
                    // A failed load leaves no instance behind, so the next call loads again.
                    instance = null;
                    // Whatever failed inside, the caller receives a new Exception that names only
                    // the config file; the detail was logged above.
                    String strReason = null;
                    strReason = "cannot load configuration file " + configFile;
                    logger.severe(strReason);
                    throw new Exception(strReason);
                }
            }

            // Later calls reach this directly with the cached instance and skip the file entirely.
            return instance;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Unlike getInstance, this never reads the file; before a successful load it logs and returns
     * null.
     */
    public static TraceConfig peekInstance() {
        if (instance == null) {
            logger.severe("configuration not loaded yet");
        }
        return instance;
    }

    /**
     * Null until getInstance has found tvdxtat.home.
     */
    public static String getConfigFile() {
        return configFile;
    }

    // Methods for XSD and XSL files

    public final String getXsdFile() {
        return xsdFile;
    }

    public final String getXslFile() {
        return xslFile;
    }

    /**
     * Expects a bare file name relative to the templates directory; a value that already has the
     * prefix would get it twice.
     */
    public final void setXslFile(String xslFile) {
        String xslFileFull;
        xslFileFull = "templates" + Constants.fileSeparator + xslFile;
        if (logger.isLoggable(Level.FINE))
            logger.fine("set xslFile to " + xslFileFull);
        this.xslFile = xslFileFull;
    }

    /**
     * Release 7 or 8 gives 10000 and every other release gives 1; for example, the default release
     * 9 yields 1.
     */
    public final long getTimeScale() {
        long scale = 1;
        switch (release) {
        case 7:
            scale = 10000;
            break;
        case 8:
            scale = 10000;
            break;
        }
        return scale;
    }

    public final BigInteger getTimeScaleAsBigInteger() {
        BigInteger scale = BigInteger.valueOf(getTimeScale());
        return scale;
    }

    public final void setRelease(int release) {
        try {
            if (logger.isLoggable(Level.FINE))
                logger.fine("set release to " + release);
            // The check runs before assignment, so a rejected value leaves the previous release in
            // place.
            if (release < 7 || release > 11) {
                String strReason;
                strReason = "Invalid release number (" + release + ")";
                logger.severe(strReason);
                throw new Exception(strReason);
            }
            this.release = release;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final int getRelease() {
        return this.release;
    }

    public final long getLimit() {
        return this.limit;
    }

    public final void setLimit(long limit) {
        try {
            if (logger.isLoggable(Level.FINE))
                logger.fine("set limit to " + limit);
            // Example: 25 is kept as 25, 0 becomes Long.MAX_VALUE, and -1 throws while leaving the
            // old limit unchanged.
            if (limit < 0) {
                String strReason;
                strReason = "Invalid value (" + limit +
                        ") for parameter limit";
                logger.severe(strReason);
                throw new Exception(strReason);
            } else if (limit == 0) {
                this.limit = Long.MAX_VALUE;
            } else {
                this.limit = limit;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final boolean getWaitDetails() {
        return this.waitDetails;
    }

    public final void setWaitDetails(boolean waitDetails) {
        if (logger.isLoggable(Level.FINE))
            logger.fine("set waitDetails to " + waitDetails);
        this.waitDetails = waitDetails;
    }

    public final boolean getSysDetails() {
        return this.sysDetails;
    }

    public final void setSysDetails(boolean sysDetails) {
        if (logger.isLoggable(Level.FINE))
            logger.fine("set sysDetails to " + sysDetails);
        this.sysDetails = sysDetails;
    }

    public final long getFeedback() {
        return this.feedback;
    }

    public final void setFeedback(long feedback) {
        try {
            if (logger.isLoggable(Level.FINE))
                logger.fine("set feedback to " + feedback);
            // The same rule as setLimit applies: a negative value throws and 0 means
            // Long.MAX_VALUE.
            if (feedback < 0) {
                String strReason;
                strReason = "Invalid value (" + feedback +
                        ") for parameter feedback";
                logger.severe(strReason);
                throw new Exception(strReason);
            } else if (feedback == 0) {
                this.feedback = Long.MAX_VALUE;
            } else {
                this.feedback = feedback;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final boolean getListUnusedCursors() {
        return this.listUnusedCursors;
    }

    public final boolean getRemoveXmlTemporaryFile() {
        return this.removeXmlTemporaryFile;
    }

    public final void setRemoveXmlTemporaryFile(
        boolean removeXmlTemporaryFile) {
        if (logger.isLoggable(Level.FINE))
            logger.fine("set removeXmlTemporaryFile to " +
                        removeXmlTemporaryFile);
        this.removeXmlTemporaryFile = removeXmlTemporaryFile;
    }

    /**
     * Includes the trailing separator, and is null until getInstance has found tvdxtat.home.
     */
    public static String getHomeDirectory() {
        return homeDir;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so any
        // Throwable leaves unchanged; the return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
