/*
 * Formats each log record as text: the time elapsed since the first record this formatter saw, the
 * level padded to seven characters, the source class when Main's logger allows FINE, and the
 * message. For a thrown exception it adds one indented line per stack frame. startMillis is the
 * only state kept between calls.
 */
package com.telroria.xtat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * JDK Formatter to logger output
 * 
 */
public class LoggingFormatter extends Formatter {

    /**
     * Main's logger decides whether the class name column is printed, so the column appears once
     * that logger is at FINE or finer, for example after -x fine.
     */
    private static Logger logger = Logger.getLogger(Main.class.getName());

    private long startMillis = 0;

    /**
     * Format log entries.
     */
    @Override
    public String format(LogRecord record) {

        StringBuffer outputLine = new StringBuffer();

        boolean isException = false;
        if (record.getThrown() != null) {
            isException = true;
        }

        // time
        SimpleDateFormat timestampFormat = null;
        timestampFormat = new SimpleDateFormat("HH:mm:ss");
        timestampFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        if (startMillis == 0) {
            startMillis = record.getMillis();
        }
        // The difference in milliseconds is formatted as a GMT time of day, so it reads as a
        // duration: a record 3,723,000 ms after the first gives 01:02:03, and HH wraps after 24
        // hours.
        String ts = timestampFormat.format(new Date(record.getMillis() - startMillis));

        // adjust content
        outputLine.append(ts);
        outputLine.append(" ");

        // loglevel

        int columnWidth = 7;
        String levelName = record.getLevel().toString();
        StringBuffer filler = new StringBuffer();
        // WARNING is exactly seven characters and gets no padding, INFO gets three blanks, and
        // longer names are appended unpadded.
        int fillerNumberOfChars = columnWidth - levelName.length();
        String fillerBlanks = "                              ";

        // adjust content
        filler.append(levelName);
        if (fillerNumberOfChars > 0) {
            filler.append(fillerBlanks.substring(0, fillerNumberOfChars));
        }
        outputLine.append(filler);

        // classname
        if (logger.isLoggable(Level.FINE)) {
            outputLine.append(" ");
            outputLine.append(record.getSourceClassName());
        }

        // message
        outputLine.append(" ");
        if (isException == false) {
            // getMessage is the raw message text; record parameters are not substituted into it.
            outputLine.append(record.getMessage());
        } else {
            outputLine.append(record.getThrown().getMessage());
        }

        // separator
        outputLine.append(Constants.LINE_SEPARATOR);

        if (isException == true) {
            StackTraceElement[] frames = record.getThrown().getStackTrace();
            for (int i = 0; i < frames.length; i++) {
                // 8 + 1 + 7 + 1 = 17 blanks cover the timestamp, a space, the level column and a
                // space, so frames start where the message starts when no class name is shown.
                int columnWidth2 = 8 + 1 + columnWidth + 1;
                String s3 = "";
                StringBuffer filler2 = new StringBuffer();
                int fillerNumberOfChars2 = columnWidth2 - s3.length();

                // adjust content
                if (fillerNumberOfChars2 > 0) {
                    filler2.append(fillerBlanks.substring(0, fillerNumberOfChars2));
                }
                filler2.append(s3);
                outputLine.append(filler2);
                outputLine.append(frames[i].getClassName());
                outputLine.append(".");
                outputLine.append(frames[i].getMethodName());
                outputLine.append("(");
                outputLine.append(frames[i].getLineNumber());
                outputLine.append(")");
                outputLine.append(Constants.LINE_SEPARATOR);

            }
        }

        return outputLine.toString();
    }
}
