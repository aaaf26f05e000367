/*
 * Loads the tool's settings once from a properties file under the directory named by the
 * tvdxtat.home system property and keeps them in a static singleton. Optional keys fall back to
 * defaults, and each value passes through a setter that validates or normalises it. getInstance
 * must succeed before getLoaded returns anything but null, and loading also fills the static
 * homeDir and configPath as a side effect.
 */
package com.telroria.xtat;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Config {
  private static Logger LOGGER = Logger.getLogger(Config.class.getName());
  // Singleton
  private static Config instance = null;
  /**
   * Set by getInstance before the file is opened, so it still names the attempted path after a
   * failed load; null before any call.
   */
  private static String configPath;
  private static String homeDir;
  
  // configuration parameters
  public boolean waitDetails;
  public boolean sysDetails;
  /**
   * Written through setFeedback, where a configured 0 becomes Long.MAX_VALUE.
   */
  long feedback;
  String xsdFile;
  String xslFile;
  public int release;
  /**
   * A configured 0 is stored as Long.MAX_VALUE, so a check such as size() < limit never stops
   * adding.
   */
  public long limit;
  boolean removeXmlTemporaryFile;
  public  boolean listUnusedCursors;
  /**
   * Required key with no default, parsed as a BigInteger so values beyond the long range are
   * accepted.
   */
  public  BigInteger clockGoingBackwardsTimeout;
  
  
  /**
   * Private, so instances only come from getInstance.
   */
  private Config() {
  }

  /**
   * Loads until a call succeeds, and later calls return the same object without rereading the
   * file. Throws when tvdxtat.home is unset, the file cannot be read, a value does not parse or is
   * out of range, or xslFile or clockGoingBackwardsTimeout is missing.
   */
  public static Config getInstance() throws Exception {
    if (instance == null) {
      // get home directory
      boolean status = true;
      // Assigns homeDir inside the test; the appended separator lets configPath below be a plain
      // concatenation.
      if ((homeDir = System.getProperty("tvdxtat.home")) == null) {
        status = false;
      } else {
        // add separator to home directory
        homeDir = homeDir + Constants.FILE_SEPARATOR;
      }
      if (!status) {
        String message = "cannot get home directory - the system property tvdxtat.home must be defined!";
        LOGGER.severe(message);
        throw new Exception(message);
      }
      // init config file
      configPath = homeDir + Constants.CONFIG_FILE;
      // Every failure inside this block, including the rethrown ones, is replaced by a new
      // exception naming the file path, so the original cause reaches only the log.
      try {
        // create instance
        instance = new Config();

        // load properties
        Properties props = new Properties();
        // try-with-resources closes the stream whether or not load succeeds.
        try (FileInputStream stream = new FileInputStream(configPath)) {
          props.load(stream);
        }
        catch (Exception e) {
          LOGGER.severe("load property file " + configPath);
          LOGGER.throwing(null, null, e);
          throw e;
        }

        // get properties - missing optional properties fall back to default values
        String propName = null;
        try {
          // release
          propName = "release";
          String release = props.getProperty(propName);
          if (release == null) {
            // quiet config
            release = "11";
          }
          // A non-numeric value throws NumberFormatException, and a number outside 7 to 12 is
          // rejected by setRelease.
          instance.setRelease((new Integer(release)).intValue());
          // waitDetails
          propName = "waitDetails";
          String waitDetails= props.getProperty(propName);
          if (waitDetails == null) {
            // quiet config
            waitDetails = "yes";
          }
          // yesNoToBoolean matches only the exact lowercase yes, so Yes or true in the file gives
          // false.
          instance.setWaitDetails(Utils.yesNoToBoolean(waitDetails));
          // sysDetails
          propName = "sysDetails";
          String sysDetails = props.getProperty(propName);
          if (sysDetails== null) {
            // quiet config
            sysDetails = "yes";
          }
          instance.setSysDetails(Utils.yesNoToBoolean(sysDetails));
          // feedback
          propName = "feedback";
          String feedback = props.getProperty(propName);
          if (feedback == null) {
            // quiet config
            feedback = "100000";
          }
          // A non-numeric value throws here; 0 and negative numbers are handled inside
          // setFeedback.
          instance.setFeedback((new Long(feedback)).longValue());
          // limit
          propName = "limit";
          String limit = props.getProperty(propName);
          if (limit == null) {
            // quiet config
            limit = "25";
          }
          instance.setLimit((new Long(limit)).longValue());
          // removeXmlTemporaryFile
          propName = "removeXmlTemporaryFile";
          String removeXmlTemporaryFile = props.getProperty(propName);
          if (removeXmlTemporaryFile == null) {
            // quiet config
            removeXmlTemporaryFile = "yes";
          }
          instance.setRemoveXmlTemporaryFile(Utils.yesNoToBoolean(removeXmlTemporaryFile));
          // listUnusedCursors
          propName = "listUnusedCursors";
          String listUnusedCursors = props.getProperty(propName);
          if (listUnusedCursors == null) {
            // quiet config
            listUnusedCursors = "no";
          }
          // Assigned directly to the field rather than through a setter, with the same fine-level
          // logging the setters use.
          boolean listUnusedCursorsBool = Utils.yesNoToBoolean(listUnusedCursors);
          if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("set listUnusedCursors to " + listUnusedCursorsBool);
          }
          instance.listUnusedCursors = listUnusedCursorsBool;
          // xsdFile
          propName = "xsdFile";
          String xsdFile = props.getProperty(propName);
          if (xsdFile == null) {
            // quiet config
            xsdFile = "tvdxtat.xsd";
          }
          // add prefix directory and log with full path
          xsdFile = "templates" + Constants.FILE_SEPARATOR + xsdFile;
          if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("set xsdFile to " + xsdFile);
          }
          instance.xsdFile = xsdFile;
          // xslFile
          propName = "xslFile";
          String xslFile = props.getProperty(propName);
          // xslFile has no default, so its absence aborts the whole load.
          if (xslFile == null) {
            String message = "property " + propName + " not found";
            LOGGER.severe(message);
            throw new Exception(message);
          }
          // set xslFile
          instance.setXslFile(xslFile);
          // clockGoingBackwardsTimeout
          propName = "clockGoingBackwardsTimeout";
          String clockGoingBackwardsTimeout = props.getProperty(propName);
          if (clockGoingBackwardsTimeout == null) {
            String message = "property " + propName + " not found";
            LOGGER.severe(message);
            throw new Exception(message);
          }
          // A non-integer value throws NumberFormatException, which the catch below reports under
          // this key.
          instance.clockGoingBackwardsTimeout = new BigInteger(clockGoingBackwardsTimeout);
        }
        catch (Exception e) {
          LOGGER.severe("cannot get property " + propName);
          LOGGER.throwing(null, null, e);
          throw e;
        }
      }
      catch (Exception e) {
        // A failed load leaves no instance behind, so the next call loads again.
        instance = null;
        String message = "cannot load configuration file " + configPath;
        LOGGER.severe(message);
        throw new Exception(message);
      }
    }

    return instance;
  }

  /**
   * Returns null without throwing when nothing has loaded; only a severe log marks that case.
   * Executions reads this during class initialisation, so getInstance must have succeeded first.
   */
  public static Config getLoaded() {
    if (instance == null) {
      String message = "configuration not loaded yet";
      LOGGER.severe(message);
    }

    return instance;
  }

  public static String getConfigPath() {
    return configPath;
  }

  /**
   * Adds the templates prefix and adds .xsl only when the name lacks it in any case, e.g. report
   * becomes templates/report.xsl while Report.XSL becomes templates/Report.XSL.
   */
  public final void setXslFile(String xslFile) {
    // add prefix directory and suffix xsl (if not already set)
    xslFile = "templates" + Constants.FILE_SEPARATOR + xslFile +
      ((xslFile.toLowerCase().endsWith(".xsl"))?"":".xsl");

    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine("set xslFile to " + xslFile);
    }
    this.xslFile = xslFile;
  }

  /**
   * Returns 10000 for releases 7 and 8 and 1 otherwise. Since setRelease keeps release within 7 to
   * 12, releases 9 to 12 take the default.
   */
  public final long getClockResolution() {
    long clockResolution;
    switch (this.release) {
      case 7: clockResolution = 10000;  // centiseconds
              break;
      case 8: clockResolution = 10000;  // centiseconds
              break;
      default:clockResolution = 1;      // microseconds
              break;
    }
    
    return clockResolution;
  }

  public final void setRelease(int release) throws Exception {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine("set release to " + release);
    }
    // Accepts 7 to 12 inclusive; any other number leaves the field unchanged and throws.
    if (release >= 7 && release <= 12) {
      this.release = release;
    } else {
      String message = "Invalid release number (" + release +
              ")";
      LOGGER.severe(message);
      throw new Exception(message);
    }
  }

  public final void setLimit(long limit) throws Exception {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine("set limit to " + limit);
    }
    // 0 stands for no limit and negatives are rejected; e.g. 25 is stored as is.
    if (limit >= 0) {
      if (limit == 0) {
        // set "infinite" value
        this.limit = Long.MAX_VALUE;
      } else {
        this.limit = limit;
      }
    } else {
      String message = "Invalid value (" + limit + ") for parameter limit";
      LOGGER.severe(message);
      throw new Exception(message);
    }
  }

  public final void setWaitDetails(boolean waitDetails) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine("set waitDetails to " + waitDetails);
    }
    this.waitDetails = waitDetails;
  }

  public final void setSysDetails(boolean sysDetails) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine("set sysDetails to " + sysDetails);
    }
    this.sysDetails = sysDetails;
  }

  public final void setFeedback(long feedback) throws Exception {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine("set feedback to " + feedback);
    }
    // Same rule as setLimit: 0 maps to Long.MAX_VALUE and negatives throw.
    if (feedback >= 0) {
      if (feedback == 0) {
        // set "no" value
        this.feedback = Long.MAX_VALUE;
      } else {
        this.feedback = feedback;
      }
    } else {
      String message = "Invalid value (" + feedback + ") for parameter feedback";
      LOGGER.severe(message);
      throw new Exception(message);
    }
  }

  public final void setRemoveXmlTemporaryFile(boolean removeXmlTemporaryFile) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine("set removeXmlTemporaryFile to " + removeXmlTemporaryFile);
    }
    this.removeXmlTemporaryFile = removeXmlTemporaryFile;
  }

  /**
   * Ends with the file separator once getInstance has read the property, and is null before that.
   */
  public static String getHomeDir() {
    return homeDir;
  }

}
