package com.telroria.xtat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Handles the main trace file processing.
 */
public final class TraceFileReader 
{
  /**
   * Logs under the name of the Main class so all tool output shares one logger.
   */
  private static Logger logger = 
    Logger.getLogger(Main.class.getName());
  /**
   * Shared between calls: parseFile replaces it and writeXmlReport consumes and clears it, so a
   * write must follow a parse.
   */
  private static TraceAnalyzer report = null;

  /**
   * Parses the specified file and extract the diagnostic information.
   * 
   * @param config configuration settings
   * @param filename name of the file to be parsed
   * @throws ValidationException if errors occur while parsing the file
   * @throws IOException if an exception occurs while reading the input file
   */
  public static void parseFile(final TraceConfig config, 
                               final String filename) throws ValidationException, IOException
  {
	  // False means a block loop already read the next line; the loop then reuses that line
	  // instead of reading a new one, so no line is lost.
	  boolean fetchNextLine = true;
    report = new TraceAnalyzer();
    boolean endOfFile;
    BufferedReader reader = null;

    // some state variable for the parser
    long lineNumber = 0L;
    String line = null; // current line read from the input file
    
    try 
    {
      // The checks are independent, but the suffixes are distinct, so at most one reader is
      // opened. All three decode with the platform default charset.
      if (filename.toLowerCase().endsWith(".trc")) 
      {
        reader = new BufferedReader(new FileReader(filename));
      } 
      
      if (filename.toLowerCase().endsWith(".gz")) 
      {
        GZIPInputStream is = new GZIPInputStream(new FileInputStream(filename));
        reader = new BufferedReader(new InputStreamReader(is));
      }
      
      if (filename.toLowerCase().endsWith(".zip")) 
      {
        ZipInputStream is = new ZipInputStream(new FileInputStream(filename));
        // Only the first archive entry is read; any further entries are ignored.
        is.getNextEntry(); // go to the first entry
        reader = new BufferedReader(new InputStreamReader(is));
      }

      endOfFile = false;
      while (!endOfFile) 
      {
        if (fetchNextLine)
        {
      	  // read new line
        	line = reader.readLine();
        	if (line == null) 
        	{
        		endOfFile = true;
        		continue; // goes back to the while statement and terminates loop
        	}
            lineNumber++;
            // getFeedback() must be nonzero, or the modulo throws ArithmeticException; with 10000,
            // progress is logged at 10000, 20000 and so on.
            if (lineNumber % config.getFeedback() == 0) 
            {
              logger.info(lineNumber + " lines processed");
            }
            if (logger.isLoggable(Level.FINER)) 
            {
              logger.finer("(" + lineNumber + ") " + line);
            }
        } else 
        {
          // use stale line
          fetchNextLine = true; // for the next iteration
        }

        // The first matching test wins, so the order of these checks decides how a line is
        // classified. line is never null here, because null ends the loop.
        if (TraceLineParser.isWaitLine(line)) 
        {
          // Each handler catches its own exceptions, so a bad line is logged and skipped and
          // parsing goes on.
          try 
          {
            // process wait event line
            WaitEvent event = TraceLineParser.parseWaitLine(line);
            // Only the elapsed time is scaled by the time scale; the other wait values are passed on
            // as parsed.
            PlanStep step = new PlanStep(event.name, 
                event.elapsed * config.getTimeScale(), event.p1,
                event.p2, event.p3);
            report.recordEvent(event.cursor, event.timestamp, step);
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isFetchLine(line)) 
        {
          try 
          {
            // process fetch line
            FetchEntry fetch = TraceLineParser.parseFetchLine(line);
            
            // CPU and elapsed are scaled, e.g. elapsed 5 with time scale 1000 becomes 5000; the
            // timestamp is a BigInteger scaled by the same factor, so its product cannot overflow a
            // long.
            Statistics stats = new Statistics(1, 
              fetch.cpu * config.getTimeScale(),
              fetch.elapsed * config.getTimeScale(), 
              fetch.pio,
              fetch.consistentGets, 
              fetch.currentGets, 
              fetch.misses, 
              fetch.rows);
            report.fetch(fetch.cursor, fetch.depth, fetch.goal,
              fetch.timestamp.multiply(config.getTimeScaleAsBigInteger()), stats);
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isExecLine(line)) 
        {
          try 
          {
            // process exec line
            ExecEntry exec = TraceLineParser.parseExecLine(line);
            
            Statistics stats = new Statistics(1, 
              exec.cpu * config.getTimeScale(), 
              exec.elapsed * config.getTimeScale(), 
              exec.pio,
              exec.consistentGets, 
              exec.currentGets, 
              exec.misses, 
              exec.rows);
            report.exec(exec.cursor, exec.depth, exec.goal,
              exec.planHash, exec.timestamp.multiply(config.getTimeScaleAsBigInteger()), stats);
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isParseLine(line)) 
        {
          try 
          {
            // process parse line
            ParseEntry parse = TraceLineParser.parseParseLine(line);
            
            Statistics stats = new Statistics(1, 
              parse.cpu * config.getTimeScale(), 
              parse.elapsed * config.getTimeScale(), 
              parse.pio,
              parse.consistentGets, 
              parse.currentGets, 
              parse.misses, 
              parse.rows);
            report.parse(parse.cursor, parse.depth, parse.goal,
              parse.timestamp.multiply(config.getTimeScaleAsBigInteger()), stats);
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isCloseLine(line)) 
        {
          try 
          {
            // process close line, the result is not used
            TraceLineParser.parseCloseLine(line);
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isParsingInCursorLine(line)) 
        {
          try 
          {
            // process PARSING IN CURSOR block
            Statement pic = TraceLineParser.parseParsingInCursor(line);
            // now parse the sql
            ArrayList<String> sqlLines = new ArrayList<>();
            // Everything up to the end-of-statement line becomes SQL text. That line is consumed
            // here, so fetchNextLine stays true; at end of file the next read returns null and
            // ends the loop.
            while ((line = reader.readLine()) != null) {
              lineNumber++;

              if (lineNumber % config.getFeedback() == 0) {
                logger.info(lineNumber + " lines processed");
              }
              if (logger.isLoggable(Level.FINER)) {
                logger.finer("(" + lineNumber + ") " + line);
              }

              if (TraceLineParser.isEndOfStmtLine(line)) {
                // we reached end, no more sql lines expected
                break;
              }

              sqlLines.add(line);
            }

            // store sql text and cursor
            pic.sqlLines = sqlLines;

            // The start time is scaled like the call timings; the three zero counters start empty
            // for the new cursor.
            report.registerCursor(pic.cursor, new SqlCursor(pic.depth,
                pic.userId, pic.commandType, 
                pic.timestamp.multiply(config.getTimeScaleAsBigInteger()), 
                0L, 0L, 0L, pic.hashValue, pic.sqlId, pic.sqlLines, false));
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isStatLine(line)) 
        {
          try 
          {
            // process STAT lines block
            ExecutionPlan executionPlan = null;
            ArrayList<PlanLine> plan = null;
            TraceEntry entry = TraceLineParser.parseStatLine(line);
            long cursor = entry.cursor;
            boolean qepMode = false;
            // Only the first entry's id decides the mode: id 1 builds an ExecutionPlan, any other
            // id a plain list of plan lines.
            if (entry.id==1)
            {
            	qepMode = true;
            } 
            // store stat line occurence
            ArrayList<TraceEntry> qepLines = new ArrayList<>();
            qepLines.add(entry);

            // now parse all stat lines for same cursor
            while ((line = reader.readLine()) != null) {
              lineNumber++;

              if (lineNumber % config.getFeedback() == 0) {
                logger.info(lineNumber + " lines processed");
              }
              if (logger.isLoggable(Level.FINER)) {
                logger.finer("(" + lineNumber + ") " + line);
              }

              if (!TraceLineParser.isStatLine(line)) {
                // no more stat lines, next round
                fetchNextLine = false;
                break;
              }

              entry = TraceLineParser.parseStatLine(line);
              // This entry is not added; the same line is parsed again next round as the start of
              // a new block.
              if (entry.cursor != cursor) {
                // different cursor, next round
                fetchNextLine = false;
                break;
              }

              // we're good keep parsing
              qepLines.add(entry);
            }

            // entries starting at depth 1 go into an execution plan
            if (qepMode)
            	executionPlan = new ExecutionPlan();
            else
                plan = new ArrayList<>();
            
            // build plan lines from the collected entries
            for (TraceEntry line2 : qepLines)
            {
            	String name = line2.operation;
            	// Index steps get their object id appended, e.g. "INDEX ... (object id 42)".
            	if (name.startsWith("INDEX"))
            	{
            		name += " (object id " + line2.objectId + ")";
            	}
            	
                // Physical I/O is the sum of physical reads and writes, e.g. 10 + 3 = 13.
                PlanLine pl = new PlanLine(line2.id,
                        line2.parentId, line2.rows,
                        name, line2.elapsed, 
                        line2.physicalReads+line2.physicalWrites, line2.consistentReads);

      	        if (qepMode)
      	        {
      	        	executionPlan.addLine(pl);
      	        } else
      	        {
      	        	plan.add(pl);
      	        }
            }
            
            // flush entries into analyzer
        	if (qepMode)
        		report.addExecutionPlan(cursor, executionPlan);
        	else
                report.addPlanLines(cursor, plan);
        	
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isBindsLine(line) || 
        		TraceLineParser.isRpcBindsLine(line)) 
        {
          // process binds block
          long blockLineNumber = lineNumber;
          try {
            ArrayList<String> bindLines = new ArrayList<>();
            bindLines.add(line);
            while ((line = reader.readLine()) != null) {
              lineNumber++;

              if (lineNumber % config.getFeedback() == 0) {
                logger.info(lineNumber + " lines processed");
              }
              if (logger.isLoggable(Level.FINER)) {
                logger.finer("(" + lineNumber + ") " + line);
              }

              // Any recognised line ends the block and is reprocessed next round; everything else
              // belongs to the binds.
              if (TraceLineParser.isKnownLine(line)) {
                // known line, handle it in the next round
                fetchNextLine = false;
                break;
              }
              bindLines.add(line);
            }

            Group block = null;
            // bindLines always holds at least the starting line, and that line alone decides which
            // of the two parsers runs.
            if (bindLines.size()>0 && TraceLineParser.isBindsLine(bindLines.get(0)))
            	block = TraceLineParser.parseBindsBlock(bindLines);
            else
            	block = TraceLineParser.parseRpcBinds(bindLines);
            
            // A block without entries registers nothing.
            if (block.binds.size() > 0) {
              BindSet set = new BindSet();
              for (Object entry : block.binds) {
                NameValue nv = (NameValue) entry;
                Bind b = new Bind(nv.name, nv.value);
                set.binds.add(b);
              }
              report.setBindings(block.cursor, set);
            }
          } catch (Exception e) {
            logLineError(blockLineNumber, line, e);
          }
        } else if (TraceLineParser.isSeparatorLine(line)) 
        {
          // ignore separator lines
        } else if (TraceLineParser.isRpcCallLine(line)) 
        {
          // process rpc call blocks
          try 
          {
            ArrayList<Object> list = new ArrayList<>();
            list.add(TraceLineParser.parseRpcCall(line)); // single call per pseudo-cursor block

            // all calls/exec happen in cursor -1 this is a synthetic one
            report.registerCursor(-1, new SqlCursor(0, list, true));
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isRpcExecLine(line)) 
        {
          try 
          {
            // process exec line
            ExecEntry exec = TraceLineParser.parseRpcExec(line);
            
            Statistics stats = new Statistics(1, 
              exec.cpu * config.getTimeScale(), 
              exec.elapsed * config.getTimeScale(), 
              exec.pio,
              exec.consistentGets, 
              exec.currentGets, 
              exec.misses, 
              exec.rows);
            // register with a negative pseudo-cursor id
            report.exec(-1, 0, 0, -1, null, stats);
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isXctendLine(line)) 
        {
          // terminates a transaction
          try 
          {
            Parameter xctend = TraceLineParser.parseXctend(line);
            
            // The flag selects exactly one of rollback or commit for the transaction's timestamp.
            if (xctend.rollback)
            {
            	// the flag is set by rlbk=1: a rollback
            	report.rollback(xctend.timestamp);
            }
            
            if (!xctend.rollback)
            {
            	report.commit(xctend.timestamp);
            }
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        }  else if (TraceLineParser.isAppNameLine(line)) 
        {
          try 
          {
            // parseAppName must return at least two elements: module first, then action.
            String[] app = TraceLineParser.parseAppName(line);
            report.setModule(app[0]);
            report.setAction(app[1]);
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isActionNameLine(line)) 
        {
          try 
          {
            String action = TraceLineParser.parseActionName(line);
            report.setAction(action);
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isClientIdLine(line)) 
        {
          try 
          {
            String clientId = TraceLineParser.parseClientId(line);
            report.setClientId(clientId);
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isModuleNameLine(line)) 
        {
          try 
          {
            String module = TraceLineParser.parseModuleName(line);
            report.setModule(module);
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isServiceNameLine(line)) 
        {
          try 
          {
            String service = TraceLineParser.parseServiceName(line);
            report.setService(service);
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isSessionIdLine(line)) 
        {
          try 
          {
            String sessionId = TraceLineParser.parseSessionId(line);
            // The same line also supplies a timestamp for the begin time.
            report.setSessionId(sessionId);
            report.setBeginTime(TraceLineParser.parseSessionTimestamp(line));
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isUnmapLine(line)) 
        {
          // ignore unmap lines
        } else if (TraceLineParser.isParseErrorLine(line)) 
        {
          // process parse error, failures here abort the parsing
          String mainRecord = line;

          ArrayList<String> moreErrLines = new ArrayList<>();
          // Lines up to the next recognised line belong to the error record; that recognised line
          // is reprocessed next round.
          while ((line = reader.readLine()) != null) {
            lineNumber++;

            if (lineNumber % config.getFeedback() == 0) {
              logger.info(lineNumber + " lines processed");
            }

            if (TraceLineParser.isKnownLine(line)) {
              // reprocess line, exit loop
              fetchNextLine = false;
              break;
            }
            moreErrLines.add(line);
          }
          Statement error = TraceLineParser.parseParseError(mainRecord, moreErrLines);
          SqlCursor cursor = 
            new SqlCursor(error.depth, error.userId, error.commandType, 
              error.timestamp,   
              0, 0, 0, error.hashValue, 
              null, 
              error.sqlLines, 
              false);
          // The error code is stored as text among the cursor's errors.
          cursor.addFatalError(Long.toString(error.errorCode));
          report.registerCursor(error.cursor, cursor);
        } else if (TraceLineParser.isErrorLine(line)) 
        {
          try 
          {
            Binding error = TraceLineParser.parseErrorLine(line);
            report.addCursorError(error.cursor, error.errorCode);
          } catch (Exception e) 
          {
            logLineError(lineNumber, line, e);
          }
        } else if (TraceLineParser.isBannerLine(line)) 
        {
          // update the database info
          String information = TraceLineParser.readFileHeader(line);
          // A null header result records nothing.
          if (information != null) 
          {
            report.addDatabaseLine(information);
          }
        } else if (line.trim().length() == 0) 
        {
          // ignore empty line
        } else if (TraceLineParser.hasStarTimestamp(line)) 
        {
          // record the timestamp
          report.setBeginTime(TraceLineParser.parseStarTimestamp(line));
        } else if (TraceLineParser.isDumpSizeLimitLine(line)) 
        { 
          String warning = "maximum trace file size exceeded, expect missing data";
          report.addWarning(warning);
          logger.warning(warning);
          logger.fine(line);
        } else if (TraceLineParser.isDumpContinuesLine(line)) 
        { 
          String warning = "trace file continues in another trace file, expect missing data";
          report.addWarning(warning);
          logger.warning(warning);
          logger.fine(line);
        } else if (TraceLineParser.isDumpContinuedLine(line)) 
        {
          String warning = "trace file continued from another trace file, expect missing data";
          report.addWarning(warning);
          logger.warning(warning);
          logger.fine(line);
        } 
        else if (TraceLineParser.isDateLine(line)) 
        {
          // ignore date lines
        } else if (line.endsWith(".trc") || line.endsWith(".TRC")) 
        {
          // "Dump file " has 10 characters, so "Dump file a.trc" yields "a.trc".
          if (line.startsWith("Dump file ")) 
          {
            // grab file name
            report.addTraceFile(line.substring(10));
          } 
          else 
          {
            // not a dump line, plain file name
            report.addTraceFile(line);
          }
        } else 
        {
          // Unrecognised lines are only logged; they do not stop parsing.
          logLineNotProcessed(lineNumber);
        }
      } // end loop file lines
      // Logs the final count unless the last periodic message already reported it.
      if (lineNumber % config.getFeedback() != 0) {
        logger.info(lineNumber + " lines processed");
      }
    } 
    catch (Exception e) 
    {
      // Logs and rethrows; the finally block still closes the reader.
      logger.severe(e.getMessage());
      logger.throwing(null, null, e);
      throw e;
    } 
    finally 
    {
      // be sure to close file
      try 
      {
        // Close failures are ignored so they cannot replace the exception being propagated.
        reader.close();
      } catch (Exception e) 
      {
        // nothing
      }
    }
  }

  private static void logLineNotProcessed(final long lineNumber) 
  {
    logger.warning("line " + lineNumber + " not processed");
    if (logger.isLoggable(Level.FINE)) 
    {
      logger.fine("buffer");
    }
  }

  /**
   * Format and value problems get a short message. Other exceptions have their text logged only
   * when they come from outside this package. Every path ends with the "not processed" warning.
   */
  private static void logLineError(final long lineNumber, 
                                   final String line, final Exception e) 
  {
    if (e instanceof ValidationException) 
    {
      logger.warning("line " + lineNumber + " incorrectly formatted");
    } else if (e instanceof TraceException) 
    {
      logger.warning("line " + lineNumber + " contains questionable value");
    } else 
    {
      if (!e.getClass().getPackage().getName().startsWith("com.telroria.xtat")) 
      {
        logger.warning(e.toString());
      }
    }
    logLineNotProcessed(lineNumber);
  }

  /**
   * Processes the analyzed data to generate the report file.
   * 
   * @param config configuration settings
   * @param filename name of the output XML file
   * @return true if operation completed successfully
   */
  public static boolean writeXmlReport(final TraceConfig config, 
                                       final String filename) 
  {
    // Errors are logged and reported through the return value instead of being thrown.
    boolean success = true;
    OutputStreamWriter writer = null;
    try 
    {
      // char to byte converted using specified charset
      writer = 
        new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");

      // The declared encoding must match the writer's UTF-8 charset.
      writer.write("<?xml version='1.0' encoding='UTF-8'?>");
      writer.write("\n<tvdxtat xmlns:xsi='http://www.w3.org/2001/" 
        + "XMLSchema-instance' xsi:noNamespaceSchemaLocation='"
        + TraceConfig.getHomeDirectory() + config.getXsdFile() + "'>");
      writer.write("\n<header>");
      writer.write("\n<version>Acme eXtended Tracefile Analysis Tool 4.0 Beta 9 (9 April 2009 08:13)</version>");
      writer.write("\n<author>");
      writer.write("<name>Jane Example</name>");
      writer.write("<email>jane.example@mail.example</email>");
      writer.write("</author>");
      writer.write("\n<copyright>Copyright 2000-2009 by Jane Example</copyright>");
      writer.write("\n</header>");
      writer.write("\n");

      // Requires the analyzer built by the preceding parseFile call.
      writer.write(report.buildReport());

      writer.write("\n</tvdxtat>");

      // Releases the analyzer and its data after writing; another write needs a new parseFile.
      report = null;
      System.gc();
    } catch (Exception e) 
    {
      logger.severe(e.toString() + " : " + e.getLocalizedMessage());
      logger.throwing(null, null, e);
      success = false;
    } finally 
    {
      try 
      {
        writer.close();
      } catch (Exception e) 
      {
        // nothing
      }
    }
    return success;
  }
  
  /**
   * Applies an XSL stylesheet to an XML report to create an HTML one.
   * 
   * @param config configuration settings
   * @param inputFile name of the input XML file name
   * @param outputFile name of the output HTML file name
   * @return true if operation completed successfully
   */
  public static boolean applyStylesheet(final TraceConfig config, 
                                        final String inputFile, 
                                        final String outputFile) 
  {
    boolean success = true;
    try 
    {
      TransformerFactory factory = TransformerFactory.newInstance();
      // The stylesheet is loaded as a file URL built from the home directory plus the XSL file
      // name.
      Transformer transformer =
        factory.newTransformer(new StreamSource("file:///" + 
          TraceConfig.getHomeDirectory() + config.getXslFile()));
      try (FileInputStream input = new FileInputStream(inputFile);
           FileOutputStream output = new FileOutputStream(outputFile))
      {
        transformer.transform(new StreamSource(input), new StreamResult(output));
      }
    } 
    catch (Exception e) 
    {
      logger.severe(e.getMessage());
      logger.throwing(null, null, e);
      success = false;
    }
    return success;
  }
}
