/*
 * Command-line entry point that runs the trace analysis as a fixed sequence of steps. On failure
 * each step ends the process with its own exit code: configuration load (1), argument parsing with
 * Commons CLI (2, after printing help), file validation (3), reading the trace (4), writing the
 * temporary XML (5) and the XSL transformation into the output file (6). The static settings
 * object is loaded first because parseArguments writes option values into it. The static file
 * names set by parseArguments feed every later step. On success the temporary file is optionally
 * deleted and the exit code is 0.
 */
package com.telroria.xtat;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * Main class.
 * 
 */
public class Main {

    /**
     * This is the package-level logger. Setting its level with -x applies to every logger below
     * com.telroria.xtat, including Main's own logger.
     */
    private static Logger rootLogger = Logger.getLogger("com.telroria.xtat");

    /**
     * Child of the package logger, so its effective level follows -x unless a level is set for
     * this logger directly.
     */
    private static Logger logger = Logger.getLogger(Main.class.getName());

    private static Config settings;

    /**
     * These are set by parseArguments from -i and -o. main stops at the null check with exit code 3
     * while any of them is null.
     */
    private static String traceFile = null;
    private static String tempFile = null;
    private static String outputFile = null;

    /**
     * Main.
     * 
     * @param args
     */
    public static void main(String[] args) {

        // Check configuration.
        if (!loadSettings()) {
            // Argument parsing and validation both read or write settings, so nothing further can
            // run without it.
            System.exit(1);
        }

        // Check system information and settings for troubleshooting purposes.
        if (logger.isLoggable(Level.FINE)) {
            // This listing depends only on the configured logging level, because -x is not read
            // until parseArguments runs below.
            logger.fine("Java virtual machine and environment information");
            Properties p = System.getProperties();
            Enumeration e = p.keys();
            while (e.hasMoreElements()) {
                String name = e.nextElement().toString();
                logger.fine(" . " + name + "=" + p.getProperty(name));
            }
        }

        // Check arguments.
        if (!parseArguments(args)) {

            // The home directory is used below to print configuration paths relative to it, by
            // cutting its length off the front of each path.
            String basePath = Config.getHomeDir();

            HelpFormatter formatter;

            printVersion();

            formatter = new HelpFormatter();
            formatter.printHelp(
                    "tvdxtat [-c no|yes] [-f <int>] [-l <int>] [-r 7|8|9|10|11|12]\n"
                            + "[-s no|yes] [-t <template>] [-w no|yes]\n"
                            + "[-x severe|warning|info|fine|finer] -i <input> -o <output>",
                    buildOptions());

            System.out.println("");
            System.out.println("default parameters:");
            System.out.println(" cleanup          " + Utils.booleanToYesNo(settings.removeXmlTemporaryFile));
            System.out.println(" feedback         " + settings.feedback);
            // Long.MAX_VALUE is shown as 0, matching the option text where 0 means unlimited.
            System.out.println(" limit            " + (settings.limit == Long.MAX_VALUE ? 0 : settings.limit));
            System.out.println(" release          " + settings.release);
            System.out.println(" sys              " + Utils.booleanToYesNo(settings.sysDetails));
            System.out.println(" template         " + settings.xslFile);
            System.out.println(" wait             " + Utils.booleanToYesNo(settings.waitDetails));

            System.out.println("");
            System.out.println("config files:");
            System.out.println(" logging          " + System.getProperty("java.util.logging.config.file")
                    .substring(basePath.length()));
            System.out.println(" everything else  " + Config.getConfigPath().substring(basePath.length()));

            System.out.println("");
            System.out.println("environment:");
            System.out.println(" TVD$XTAT home    " + basePath);
            System.out.println(" Java home        " + System.getProperty("java.home"));
            System.out.println(
                    " JVM              " + System.getProperty("java.vm.name") + " "
                            + System.getProperty("java.vm.version"));
            System.out.println("");

            // Exit code 2 covers an unknown option, -h, a bad option value and a missing -i or -o
            // alike.
            System.exit(2);
        }

        // Validate files.
        if (null == traceFile
                || null == tempFile
                || null == outputFile
                || !validateFiles(traceFile, settings.xslFile, tempFile,
                        outputFile)) {
            // Reached when a name is unset or any validation check failed; the null checks
            // short-circuit, so validateFiles only sees set names and has already logged each
            // failed check.
            System.exit(3);
        } else {
            logger.info("trace file:     " + traceFile);
            logger.info("temporary file: " + tempFile);
            logger.info("xsl file:       " + settings.xslFile);
            logger.info("output file:    " + outputFile);
        }

        // Parse trace file.
        logger.info("loading trace file " + traceFile + " ... ");
        // Any exception from reading the trace, of whatever type, ends the run with code 4 after
        // the severe log.
        try {
            TraceFileParser.parseTraceFile(settings, traceFile);
            logMemoryUsage();
            logger.info("done");
        } catch (Exception e) {
            logger.severe("load trace file " + traceFile);
            logger.throwing(null, null, e);
            System.exit(4);
        }

        // Write temporary XML file.
        logger.info("generating temporary file " + tempFile + " ...");
        // writeXmlFile and transformTrace report failure by returning false rather than throwing,
        // so their results select exit codes 5 and 6.
        if (TraceFileParser.writeXmlFile(settings, tempFile)) {
            logMemoryUsage();
            logger.info("done");
        } else {
            System.exit(5);
        }

        // Transform temporary XML file into output file.
        logger.info("generating output file " + outputFile + " ...");
        // The transform reads the temporary XML written in the step above, so the two steps must
        // stay in this order.
        if (TraceFileParser.transformTrace(settings, tempFile, outputFile)) {
            logMemoryUsage();
            logger.info("done");
        } else {
            System.exit(6);
        }

        // Cleanup.
        if (settings.removeXmlTemporaryFile == true) {
            // The message is logged before the delete, and the process exits 0 whatever
            // File.delete returns.
            logger.info("temporary file " + tempFile + " removed");
            File temporaryFile = new File(tempFile);
            temporaryFile.delete();
        }

        System.exit(0);
    }

    /**
     * Load configuration.
     * 
     * @return true if everything is fine, false otherwise
     */
    private static boolean loadSettings() {

        try {
            // Any exception from Config.getInstance becomes false without being logged, and main
            // then exits with code 1.
            settings = Config.getInstance();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Check arguments.
     * 
     * @param args
     * @return true if everything is fine, false otherwise
     */
    private static boolean parseArguments(String[] args) {

        // Returns false for every case main answers with the help text: an unknown option
        // (ParseException), or a ProcessingException thrown for -h, an invalid value or a missing
        // -i or -o. Only -v leaves the process from inside this method, with exit code 0.
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Checking arguments... ");
        }

        CommandLine commandLine = null;

        try {

            // Create a parser.
            PosixParser parser = new PosixParser();

            // Create the command line options.
            Options options = buildOptions();

            // Parse the program arguments.
            commandLine = parser.parse(options, args);

            // Check logging level.
            if (commandLine.hasOption("x")) {

                // The value is lowercased, so "FINE" and "fine" both work, while any other word
                // leads to the help text.
                String level = commandLine.getOptionValue("x").toLowerCase();

                if (level.equals("severe")) {
                    rootLogger.setLevel(Level.SEVERE);
                } else if (level.equals("warning")) {
                    rootLogger.setLevel(Level.WARNING);
                } else if (level.equals("info")) {
                    rootLogger.setLevel(Level.INFO);
                } else if (level.equals("fine")) {
                    rootLogger.setLevel(Level.FINE);
                } else if (level.equals("finer")) {
                    rootLogger.setLevel(Level.FINER);
                } else {
                    throw new ProcessingException();
                }
            }

            // Get program version and exit.
            if (commandLine.hasOption("v")) {
                // -x has already been applied at this point; -v takes precedence over -h and every
                // other option and exits before -i and -o are checked.
                printVersion();
                System.exit(0);
            }

            // Get help.
            else if (commandLine.hasOption("h")) {
                // -h reuses the invalid-argument path, so main prints the help and exits with 2.
                throw new ProcessingException();
            } else {

                // Each value below overrides what Config loaded on the same settings object;
                // yes/no values are matched case-sensitively, so "YES" is rejected.
                if (commandLine.hasOption("c")) {
                    String value = commandLine.getOptionValue("c");

                    if (value.equals("no")) {
                        settings.setRemoveXmlTemporaryFile(false);
                    } else if (value.equals("yes")) {
                        settings.setRemoveXmlTemporaryFile(true);
                    } else {
                        throw new ProcessingException();
                    }
                }

                if (commandLine.hasOption("f")) {
                    String value = commandLine.getOptionValue("f");

                    try {
                        // new Long throws NumberFormatException for text like "10k". The catch
                        // also covers anything the setter throws, and both lead to the help text.
                        // No range check is done in this method.
                        settings.setFeedback(new Long(value).longValue());
                    } catch (Exception e) {
                        throw new ProcessingException();
                    }
                }

                if (commandLine.hasOption("l")) {
                    String value = commandLine.getOptionValue("l");

                    try {
                        settings.setLimit(new Long(value).longValue());
                    } catch (Exception e) {
                        throw new ProcessingException();
                    }
                }

                if (commandLine.hasOption("r")) {
                    String value = commandLine.getOptionValue("r");

                    try {
                        // The release is parsed as an int the same way; whether the number is one
                        // of the listed releases is not checked in this method.
                        settings.setRelease(new Integer(value).intValue());
                    } catch (Exception e) {
                        throw new ProcessingException();
                    }
                }

                if (commandLine.hasOption("s")) {
                    String value = commandLine.getOptionValue("s");

                    if (value.equals("no")) {
                        settings.setSysDetails(false);
                    } else if (value.equals("yes")) {
                        settings.setSysDetails(true);
                    } else {
                        throw new ProcessingException();
                    }
                }

                if (commandLine.hasOption("t")) {
                    String value = commandLine.getOptionValue("t");

                    // An empty template name is rejected; any other text is accepted here and then
                    // checked as a file under the home directory by validateFiles.
                    if (value.length() > 0) {
                        settings.setXslFile(value);
                    } else {
                        throw new ProcessingException();
                    }
                }

                if (commandLine.hasOption("w")) {
                    String value = commandLine.getOptionValue("w");

                    if (value.equals("no")) {
                        settings.setWaitDetails(false);
                    } else if (value.equals("yes")) {
                        settings.setWaitDetails(true);
                    } else {
                        throw new ProcessingException();
                    }
                }

                if (commandLine.hasOption("i")) {
                    // -i and -o are enforced here because buildOptions marks every option
                    // optional.
                    traceFile = commandLine.getOptionValue("i");
                } else {
                    throw new ProcessingException();
                }

                if (commandLine.hasOption("o")) {
                    outputFile = commandLine.getOptionValue("o");
                } else {
                    throw new ProcessingException();
                }

                // The last extension is replaced with .xml, so "out.html" becomes "out.xml" and
                // "report" becomes "report.xml". A dot at index 0 or 1, or one in a folder name,
                // does not count, so "a.txt" becomes "a.txt.xml" and "a.d/report" "a.d/report.xml".
                if (outputFile.lastIndexOf(".") > Math.max(1, outputFile.lastIndexOf(File.separator))) {
                    // When the output already ends in .xml, e.g. "out.xml", the temporary name
                    // equals it and validateFiles rejects the pair.
                    tempFile = outputFile.substring(0, outputFile.lastIndexOf("."))
                            + ".xml";
                } else {
                    tempFile = outputFile + ".xml";
                }

            }
        } catch (ParseException e) {
            return false;
        } catch (ProcessingException e) {
            return false;
        }

        return true;
    }

    /**
     * Creates the command line options.
     * 
     * @return options
     */
    private static Options buildOptions() {

        // Declare an empty command line options object.
        Options options = new Options();

        // Create each command line option.
        Option option;

        // Every option is declared optional, so Commons CLI does not reject a missing one itself.
        // This method is called both for parsing and for the help listing, so both show the same
        // options.
        option = new Option("c", "cleanup", true,
                "remove temporary XML file (no|yes)");
        option.setRequired(false);
        options.addOption(option);

        option = new Option("f", "feedback", true,
                "display progress every x lines (integer number >= 0, no progress = 0)");
        option.setRequired(false);
        options.addOption(option);

        option = new Option("t", "template", true,
                "name of the XSL template used to generate the output file (active|html|text)");
        option.setRequired(false);
        options.addOption(option);

        option = new Option("x", "logging", true,
                "logging level (severe|warning|info|fine|finer)");
        option.setRequired(false);
        options.addOption(option);

        option = new Option("i", "input", true,
                "input trace file name (valid extensions: trc|gz|zip)");
        option.setRequired(false);
        options.addOption(option);

        option = new Option("l", "limit", true,
                "limit the size of lists (e.g. number of statements) in the output file (integer number >= 0, unlimited = 0)");
        option.setRequired(false);
        options.addOption(option);

        option = new Option(
                "o",
                "output",
                true,
                "output file name (a temporary XML file with the same name but with the extension xml is also created)");
        option.setRequired(false);
        options.addOption(option);

        option = new Option(
                "r",
                "release",
                true,
                "major release of the database engine that generated the input trace file (7|8|9|10|11|12)");
        option.setRequired(false);
        options.addOption(option);

        option = new Option("s", "sys", true,
                "report information about SYS recursive statements (no|yes)");
        option.setRequired(false);
        options.addOption(option);

        option = new Option("w", "wait", true,
                "report detailed information about wait events (no|yes)");
        option.setRequired(false);
        options.addOption(option);

        option = new Option("h", "help", false,
                "display this help information and exit");
        option.setRequired(false);
        options.addOption(option);

        option = new Option("v", "version", false,
                "print product version and exit");
        option.setRequired(false);
        options.addOption(option);

        // Return the options object.
        return options;
    }

    /**
     * Print program version.
     * 
     */
    private static void printVersion() {

        // Printed both for -v and above the help text.
        System.out.println("");
        System.out.println("Example eXtended Tracefile Analysis Tool 4.0 Beta 11 (1 March 2017 18:13)");
        System.out.println("Copyright 2000-2017 by Jane Doe (jane.doe@vendor.example)");
        System.out.println("Example Software AG (www.vendor.example)");
        System.out.println("");
    }

    /**
     * Log memory usage.
     * 
     */
    private static void logMemoryUsage() {

        // Each figure is truncated to whole MB before the subtraction: total 255.9 MB and free
        // 100.5 MB show as total=255 used=155 free=100. The message is built on every call but
        // logged only at FINE.
        long memoryTotal = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        long memoryFree = Runtime.getRuntime().freeMemory() / 1024 / 1024;
        long memoryUsed = memoryTotal - memoryFree;

        logger.fine("memory utilization in MB: total=" + memoryTotal
                + " used=" + memoryUsed + " free=" + memoryFree);
    }

    /**
     * Validate file names.
     * 
     */
    private static boolean validateFiles(
            String inputFileName, String xsl, String xmlFileName,
            String outputFileName) {
        // Every check runs even after one fails, so all problems are logged in a single run;
        // result only ever turns false.
        boolean result = true;
        String homeDir = Config.getHomeDir();

        // Validate input file extension.
        if (!(inputFileName.toLowerCase().endsWith(".trc")
                || inputFileName.toLowerCase().endsWith(".gz") || inputFileName
                    .toLowerCase().endsWith(".zip"))) {
            // The extension test is case-insensitive, so "A.TRC" passes.
            logger.severe("input file extension is invalid, only .trc, .gz and .zip are supported");
            result = false;
        }

        // Validate output file name.
        if (outputFileName.compareTo(inputFileName) == 0) {
            // Names are compared as plain strings, so "./a.trc" and "a.trc" count as different
            // even when they name the same file.
            logger.severe("input file and output file have the same name");
            result = false;
        }

        // Validate XML output file name.
        if (xmlFileName.compareTo(outputFileName) == 0) {
            logger.severe("output file name invalid, don't use .xml as extension");
            result = false;
        }

        // Input file can be read.
        File file = new File(inputFileName);
        // canRead is also false for a missing file, so a wrong path is reported here.
        if (file.canRead() == false) {
            logger.severe("cannot read input trace file " + inputFileName);
            result = false;
        }

        // Input file cannot be a directory.
        file = new File(inputFileName);
        if (file.isDirectory() == true) {
            logger.severe("input trace file is a directory " + inputFileName);
            result = false;
        }

        // XSL file can be read.
        file = new File(homeDir + xsl);
        if (file.canRead() == false) {
            logger.severe("cannot read template file " + homeDir + xsl);
            result = false;
        }

        // XSL file cannot be a directory.
        file = new File(homeDir + xsl);
        if (file.isDirectory() == true) {
            logger.severe("template file is a directory " + xsl);
            result = false;
        }

        // Verify if we can create XML output file.
        try {
            file = new File(xmlFileName);
            // An existing writable file passes as it is; otherwise createNewFile must create it,
            // so a file that exists but cannot be written fails. A file created here stays on
            // disk, empty, even when another check fails.
            if ((file.exists() && file.canWrite()) || file.createNewFile()) {
                // NOP
            } else {
                logger.severe("cannot create intermediate XML file "
                        + xmlFileName);
                result = false;
            }
        } catch (Exception e) {
            logger.severe(e.getMessage());
            result = false;
        }

        // Try to create output file.
        try {
            // Same test for the output file; an IOException from createNewFile, such as for a
            // missing parent folder, is caught and counts as a failure.
            file = new File(outputFileName);
            if ((file.exists() && file.canWrite()) || file.createNewFile()) {
                // NOP
            } else {
                logger.severe("cannot create output file " + outputFileName);
                result = false;
            }
        } catch (Exception e) {
            logger.severe(e.getMessage());
            logger.throwing(null, null, e);
            result = false;
        }

        return result;
    }
}
