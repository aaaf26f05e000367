/*
 * Command-line entry point that runs one fixed pipeline: load the configuration, read and check
 * the arguments, validate the file names, parse the trace file, write a temporary XML report, turn
 * it into the output file with an XSL template, and optionally delete the temporary file. The
 * static fields are shared state. loadSettings must run before parseArguments, which writes option
 * values into settings and sets traceFile, tempFile and outputFile for the later steps. Each stage
 * that fails ends the process with its own exit code: 1 for the configuration, 2 for the
 * arguments, 3 for the file checks, then 4, 5 and 6 for the three processing steps; a full run
 * exits with 0.
 */
package com.telroria.xtat;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class Main {

    /**
     * <code>xtatLogger</code> is the logger of the package, <code>logger</code>
     * is the class logger of this class. 
     */
    private static Logger       xtatLogger                           = Logger.getLogger("com.telroria.xtat");
    private static Logger       logger                               = Logger.getLogger(Main.class.getName());
  
    // contains all initial settings that are read from the property file and from the command line
    private static TraceConfig  settings                             = null;
    
    // parameters (-i, -o)
    private static String       traceFile                            = null;
    /**
     * Never given on the command line: parseArguments derives it from the -o name. The XML report
     * is written here before the stylesheet turns it into outputFile.
     */
    private static String       tempFile                             = null;
    private static String       outputFile                           = null;
      
    /**
     * Main procedure.
     */
    public static void main (String args[]) {
        
      //--
      // Load configuration settings.
      //--
        
      if (!loadSettings()) { System.exit(1); }
        
      //--
      // Log environment information and check command line arguments.
      //--
                
      if (logger.isLoggable(Level.FINE)) {
  
          // The whole dump is guarded by isLoggable, so the system properties are only enumerated
          // when FINE is enabled.
          logger.fine("Java virtual machine and environment information");
          
          String       variableName;
          String       variableValue;
          Properties   systemProperties  = System.getProperties();
          // Properties is a Hashtable, so the keys come in no defined order and the logged list is
          // unsorted.
          Enumeration  properties        = systemProperties.keys();
          
          while (properties.hasMoreElements()) {
              
            variableName  = properties.nextElement().toString();
            variableValue = systemProperties.getProperty(variableName);
            
            logger.fine(" . " + variableName + "=" + variableValue);
              
          }

      }

      // Also reached for -h, which parseArguments turns into a failure on purpose, and for any bad
      // option value. The usage, the current defaults and the config paths are printed, then the
      // process exits with 2.
      if (!parseArguments(args)) {
        
        // The two config paths below are printed relative to home by cutting off home.length()
        // characters, so both paths are expected to start with home.
        String                home   = TraceConfig.getHomeDirectory();  
        HelpFormatter         hf     = new HelpFormatter();
          
        // print version
        printVersion();
        
        // print usage
        hf.printHelp("tvdxtat [-c no|yes] [-f <int>] [-l <int>] [-r 7|8|9|10|11]\n" +
                     "[-s no|yes] [-t <template>] [-w no|yes]\n" + 
                     "[-x severe|warning|info|fine|finer] -i <input> -o <output>", buildOptions());
        
        // print default parameters
        System.out.println("");        
        System.out.println("default parameters:");        
        System.out.println(" cleanup          " + TraceUtil.yesNo(settings.getRemoveXmlTemporaryFile()));
        System.out.println(" feedback         " + settings.getFeedback());
        // The internal value Long.MAX_VALUE is printed as 0, which is the form the -l help text
        // uses for an unlimited list.
        System.out.println(" limit            " + ((settings.getLimit() == Long.MAX_VALUE) ? 0 : settings.getLimit()));
        System.out.println(" release          " + settings.getRelease());
        System.out.println(" sys              " + TraceUtil.yesNo(settings.getSysDetails()));
        System.out.println(" template         " + settings.getXslFile());
        System.out.println(" wait             " + TraceUtil.yesNo(settings.getWaitDetails()));        
        
        // print config files
        System.out.println("");        
        System.out.println("config files:");        
        System.out.println(" logging          " + System.getProperty("java.util.logging.config.file").substring(home.length()));
        System.out.println(" everything else  " + TraceConfig.getConfigFile().substring(home.length()));
        
        // print environment
        System.out.println("");
        System.out.println("environment:");
        System.out.println(" TVD$XTAT home    " + home);
        System.out.println(" Java home        " + System.getProperty("java.home"));
        System.out.println(" JVM              " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));        
        System.out.println("");
                  
        // exit
        System.exit(2);
        
      }
      
      // The null checks cover a -v run: parseArguments succeeds there without setting any file
      // name, so the run ends here with 3 after the version is printed. Because || short-circuits,
      // validateFiles never receives a null name.
      if (traceFile == null || tempFile == null || outputFile == null ||
          !validateFiles(traceFile, settings.getXslFile(), tempFile, outputFile)) {
      
        System.exit(3);
        
      }
      else {
        
        // These names are logged only after every check in validateFiles has passed.
        logger.info("trace file:     " + traceFile);
        logger.info("temporary file: " + tempFile);
        logger.info("xsl file:       " + settings.getXslFile());
        logger.info("output file:    " + outputFile);
        
      }
      
      //--
      // Parse the input file and generate the HTML report.
      //--
      
      // parse the input file
      
      logger.info("loading trace file " + traceFile + " ... ");
      
      try {
  
        // writeXmlReport below takes no result from this call, so the parse must come first; the
        // order parse, write XML, apply stylesheet is required.
        TraceFileReader.parseFile(settings, traceFile);
        
        logMemoryUsage();
        
        logger.info("done");
                      
      }
      catch (Exception e) {
        
        logger.severe("load trace file " + traceFile);
        // Logger.throwing logs at FINER, so the stack trace appears only when that level is
        // enabled, for example with -x finer; the severe line above always shows.
        logger.throwing(null, null, e);
        
        System.exit(4);
        
      }
      
      // create temporary xml file
            
      logger.info("generating temporary file " + tempFile + " ...");
        
      // Failure is reported by a false return rather than an exception, so no exception handling
      // is needed here; it maps to exit code 5.
      if (TraceFileReader.writeXmlReport(settings, tempFile)) {
        
        logMemoryUsage();
        
        logger.info("done");
        
      }
      else {
        
        System.exit(5);
        
      }
      
      // create output files        
        
      logger.info("generating output file " + outputFile + " ...");
        
      // The stylesheet reads the XML just written to tempFile, so tempFile must not be removed
      // before this step.
      if (TraceFileReader.applyStylesheet(settings, tempFile, outputFile)) {
        
        logMemoryUsage();
        
        logger.info("done");
        
      }
      else {
        
        System.exit(6);
        
      }
      
      // remove temporary xml file if requested
      
      if (settings.getRemoveXmlTemporaryFile()) {
        
        // Removal happens only when the cleanup setting is on, either from the configuration or
        // from -c yes.
        logger.info("temporary file " + tempFile + " removed");
                  
        (new File(tempFile)).delete();
                
      }
        
      //--
      // Exit
      //--
  
      System.exit(0);
      
    }

  /**
   * Any exception from TraceConfig.getInstance gives false and exit code 1, with nothing printed.
   * settings then stays null, and parseArguments and the usage text both depend on it.
   */
  private static boolean loadSettings () {
      
    boolean loaded = true;
    
    try {
      
      // load configuration settings
      settings = TraceConfig.getInstance();
      
    }
    catch (Exception e) {
      
      loaded = false;
      
    }    
  
    return loaded;
        
  }
  
  /**
   * Parse the command line arguments. If successful <code>true</code> is
   * returned, otherwise <code>false</code>. 
   */
  private static boolean parseArguments (String[] args) {    
    
    if (logger.isLoggable(Level.FINE)) {
      
      logger.fine("Checking arguments... ");
      
    }
    
    boolean       parsed;
    
    try {
      
      // create the command line parser
      CommandLineParser parser = new PosixParser();
      
      // parse the command line arguments
      CommandLine       cmd    = parser.parse(buildOptions(), args);           
      
      //--
      // Logging.
      //--
      
      if (cmd.hasOption("x")) {
          
        // The value is lower-cased, so "-x FINE" works. This makes -x the only case-insensitive
        // option: -c, -s and -w accept exactly "no" or "yes". Because -x is handled before -v and
        // -h, its level already applies when the version or usage is printed.
        String logging = cmd.getOptionValue("x").toLowerCase();
        
        if (logging.equals("severe")) {
                    
          xtatLogger.setLevel(Level.SEVERE);
        
        }
        else if (logging.equals("warning")) {
          
          xtatLogger.setLevel(Level.WARNING);
        
        }
        else if (logging.equals("info")) {
          
          xtatLogger.setLevel(Level.INFO);
        
        }
        else if (logging.equals("fine")) {
          
          xtatLogger.setLevel(Level.FINE);
        
        }
        else if (logging.equals("finer")) {
          
          xtatLogger.setLevel(Level.FINER);
        
        }
        else {
          
          // QuestionableValueException is only a signal inside this method. It is caught at the
          // end and turned into a false result, so main prints the usage.
          throw new QuestionableValueException();          
          
        }
  
      }
      
      // -v skips every remaining option, including the checks for -i and -o, and parsed still
      // becomes true.
      if (cmd.hasOption("v")) {
          
        // print version information and exit
        printVersion();
        
      }
      else {
        
        // Options handled before this point, such as -x, have already taken effect when -h forces
        // the usage output.
        if (cmd.hasOption("h")) {
                  
          // fake an invalid argument to have the usage printed
          throw new QuestionableValueException();          
                      
        }      
        
        if (cmd.hasOption("c")) {
          
          String cleanup = cmd.getOptionValue("c");
          
          if (cleanup.equals("no")) {
                        
            settings.setRemoveXmlTemporaryFile(false);
            
          }
          else if (cleanup.equals("yes")) {
            
            settings.setRemoveXmlTemporaryFile(true);
            
          }
          else {
            
            throw new QuestionableValueException();
            
          }
    
        }
        
        if (cmd.hasOption("f")) {
          
          String feedback = cmd.getOptionValue("f");
          
          try {
            
            // A non-numeric value such as "ten" makes the Long constructor throw
            // NumberFormatException. It is caught and rethrown as QuestionableValueException.
            settings.setFeedback((new Long(feedback)).longValue());
         
          }
          catch (Exception e) {

            throw new QuestionableValueException();
            
          } 
          
        }
        
        if (cmd.hasOption("l")) {
          
          String limit = cmd.getOptionValue("l");
          
          try {
            
            settings.setLimit((new Long(limit)).longValue());
         
          }
          catch (Exception e) {

            throw new QuestionableValueException();
            
          } 
          
        }
        
        if (cmd.hasOption("r")) {
                  
          String release = cmd.getOptionValue("r");
          
          try {
                        
            // Only the integer format is checked here, not the listed releases 7 to 11.
            settings.setRelease((new Integer(release)).intValue());
            
          }
          catch (Exception e) {
  
            throw new QuestionableValueException();
            
          } 
          
        }
        
        if (cmd.hasOption("s")) {
                    
          String sys = cmd.getOptionValue("s");
          
          if (sys.equals("no")) {
            
            settings.setSysDetails(false);
            
          }
          else if (sys.equals("yes")) {
              
            settings.setSysDetails(true);
            
          }
          else {
            
            throw new QuestionableValueException();
            
          }
            
        }
        
        if (cmd.hasOption("t")) {
          
          String template = cmd.getOptionValue("t");
          
          // A non-empty name is stored as given. validateFiles later looks for it relative to the
          // home directory.
          if (template.length() > 0) {
            
            settings.setXslFile(template);
            
          }
          else {
            
            throw new QuestionableValueException();
            
          }
            
        }
        
        if (cmd.hasOption("w")) {
          
          String wait = cmd.getOptionValue("w");
          
          if (wait.equals("no")) {
            
            settings.setWaitDetails(false);
            
          }
          else if (wait.equals("yes")) {
              
            settings.setWaitDetails(true);
            
          }
          else {
            
            throw new QuestionableValueException();
            
          }
            
        }
        
        if (cmd.hasOption("i")) {
            
          traceFile = cmd.getOptionValue("i");
          
        }
        else {
          
          // -i is registered with setRequired(false), so a missing input is detected here rather
          // than by the parser; it gives QuestionableValueException, not ParseException.
          throw new QuestionableValueException();
          
        }
        
        if (cmd.hasOption("o")) {
          
          outputFile = cmd.getOptionValue("o");
          
          // The part after the last dot is replaced by xml, so "report.html" gives "report.xml". A
          // dot at index 0 or 1, or one in a folder name, is not taken as an extension, so
          // "../report" gives "../report.xml" and "a.d/report" gives "a.d/report.xml". If the
          // output name ends in .xml, the temporary name equals it.
          if (outputFile.lastIndexOf(".") > Math.max(1, outputFile.lastIndexOf(File.separator))) {
            
            tempFile = outputFile.substring(0, outputFile.lastIndexOf(".")) + ".xml";
              
          }
          else {
              
            tempFile = outputFile + ".xml";
            
          }
          
        }
        else {
          
          // A missing -o is handled the same way, so tempFile is set whenever parsing succeeds
          // without -v.
          throw new QuestionableValueException();
          
        }
        
      }
      
      // Also reached on the -v path, where no file name has been set.
      parsed = true;
      
    }
    catch (ParseException e) {
      
      // A syntax error and a bad value both give false; the caller cannot tell them apart, and
      // both print the same usage.
      parsed = false;
        
    }
    catch (QuestionableValueException e) {
      
      parsed = false;
      
    }
    
    return parsed;
    
  }
  
  /**
   * Build the valid options used to interpret the command line parameters. 
   */
  private static Options buildOptions () {
        
    // Called twice per failed run, once for parsing and once by main for the help text, and each
    // call builds a fresh Options. Every option is marked not required, so required values are
    // enforced in parseArguments.
    Options   options  = new Options();
    
    Option    c = new Option("c", "cleanup", true, "remove temporary XML file (no|yes)");    
    c.setRequired(false);
    options.addOption(c);
    
    // The third constructor argument is true for every option except -h and -v, so something like
    // a bare "-c" with no value fails in the parser.
    Option    f = new Option("f", "feedback", true, "display progress every x lines (integer number >= 0, no progress = 0)");
    f.setRequired(false);
    options.addOption(f);

    Option    t = new Option("t", "template", true, "name of the XSL template used to generate the output file (html.xsl|text.xsl)");
    t.setRequired(false);
    options.addOption(t);
        
    Option    x = new Option("x", "logging", true, "logging level (severe|warning|info|fine|finer)");
    x.setRequired(false);
    options.addOption(x);
    
    Option    i = new Option("i", "input", true, "input trace file name (valid extensions are TRC, GZ and ZIP)");    
    i.setRequired(false);
    options.addOption(i);
    
    Option    l = new Option("l", "limit", true, "limit the size of lists (e.g. number of statements) in the output file (integer number >= 0, unlimited = 0)");    
    l.setRequired(false);
    options.addOption(l);

    Option    o = new Option("o", "output", true, "output file name (a temporary XML file with the same name but with the extension xml is also created)");    
    o.setRequired(false);
    options.addOption(o);
     
    Option    r = new Option("r", "release", true, "major release of the database engine that generated the input trace file (7|8|9|10|11)");    
    r.setRequired(false);
    options.addOption(r);
    
    Option    s = new Option("s", "sys", true, "report information about SYS recursive statements (no|yes)");   
    s.setRequired(false);
    options.addOption(s);
    
    Option    w = new Option("w", "wait", true, "report detailed information about wait events (no|yes)");    
    w.setRequired(false);
    options.addOption(w);
    
    Option    h = new Option("h", "help", false, "display this help information and exit");    
    h.setRequired(false);
    options.addOption(h);
    
    Option    v = new Option("v", "version", false, "print product version and exit");    
    v.setRequired(false);
    options.addOption(v);
    
    return(options);    
    
  }
  
  /**
   * Print the version of the program. 
   */
  private static void printVersion () {
       
    // Printed for -v and again above the usage text when parsing fails.
    System.out.println("");
    System.out.println("Example Company eXtended Tracefile Analysis Tool 4.0 Beta 9 (9 April 2009 08:13)");
    System.out.println("Copyright 2000-2009 by Example Author (author@company.example)");
    System.out.println("Example Company AG (www.company.example)");         
    System.out.println("");
    
  }

  /**
   * Log the amount of memory currently used by the program. 
   */
  private static void logMemoryUsage () {
    
    // Integer division truncates to whole megabytes, so 1.9 MB shows as 1. "used" is total minus
    // free within the heap allocated so far, not the maximum heap. The values are computed on
    // every call, even when FINE output is off.
    long total  = Runtime.getRuntime().totalMemory()/1024/1024;
    long free   = Runtime.getRuntime().freeMemory()/1024/1024;
    
    logger.fine("memory utilization in MB: total=" + total + " used=" + (total - free) + " free=" + free);    
    
  }
    
  /**
   * Validate input, output and template file names. Return <code>true</code>
   * if validation of files succeeded, <code>false</code> otherwise.  
   */
  private static boolean validateFiles (String traceFileName, String templateName, String xmlFileName, String outputFileName) {
    
    // Every check runs even after one has failed, so all problems are logged in one pass before
    // false is returned. The method also has side effects: it may create empty temporary and
    // output files.
    boolean   validate = true;
    String    homeDir  = TraceConfig.getHomeDirectory();
    
    // check the input file extension
    
    if (traceFileName.toLowerCase().endsWith(".trc") ||
        traceFileName.toLowerCase().endsWith(".gz")  ||
        traceFileName.toLowerCase().endsWith(".zip")) {
      
      // the extension of the input file is valid
      
    }
    else {
        
      logger.severe("input file extension is invalid, only .trc, .gz and .zip are supported");
      
      validate = false;
      
    }
    
    // input and output file name cannot be equal
    
    if (outputFileName.compareTo(traceFileName) == 0) {
      
      logger.severe("input file and output file have the same name");
      
      validate = false;
      
    }
    
    // output file name should be different from temp file name
    
    if (xmlFileName.compareTo(outputFileName) == 0) {
      
      logger.severe("output file name invalid, don't use .xml as extension");
      
      validate = false;
      
    }
    
    // input file should be readable
    
    if (!(new File(traceFileName)).canRead()) {
      
      logger.severe("cannot read input trace file " + traceFileName);
      
      validate = false;
      
    }
    
    // input file shouldn't be a directory
    
    if ((new File(traceFileName)).isDirectory()) {
      
      logger.severe("input trace file is a directory " + traceFileName);
      
      validate = false;
      
    }
    
    // template file should be readable
    
    if (!(new File(homeDir + templateName)).canRead()) {
      
      logger.severe("cannot read template file " + homeDir + templateName);
      
      validate = false;
      
    }
    
    // template file shouldn't be a directory
    
    if ((new File(templateName)).isDirectory()) {
      
      logger.severe("template file is a directory " + templateName);
      
      validate = false;
      
    }
    
    // temp file should be creatable/writeable
    
    try {
                
      // A missing file is created empty by createNewFile. An existing, non-writable file makes
      // createNewFile return false because the file already exists, so it is reported. An
      // existing, writable file is left untouched.
      File f = new File(xmlFileName);
        
      if (!f.exists() || !f.canWrite()) {
          
        if (!f.createNewFile()) {
                    
          logger.severe("cannot create output XML file " + xmlFileName);
        
          validate = false;
          
        }
        
      }
      
    } 
    catch (Exception e) {
      
      // createNewFile throws IOException, for example when the parent directory does not exist.
      // Only the message is logged here, and validation fails.
      logger.severe(e.getMessage());
        
      validate = false;
        
    }
    
    // output file should be creatable/writeable
    
    try {
          
      File f = new File(outputFileName);
      
      if (!f.exists() || !f.canWrite()) {
        
        if (!f.createNewFile()) {
                    
          logger.severe("cannot create output HTML file " + outputFileName);
          
          validate = false;
          
        }
        
      }
        
    }
    catch (Exception e) {
          
      logger.severe(e.getMessage());
      // Unlike the temporary-file branch, this one also logs the stack trace at FINER.
      logger.throwing(null, null, e);
      
      validate = false;
        
    }
    
    // return the validation result
    
    return validate;
    
  }
  
}
