/*
 * Formats java.util.logging records as one line each. The line holds the time since the first
 * record this instance formatted, the level name padded to seven characters, the source class when
 * the Main logger is loggable at FINE, and the message. For a record with a throwable, it prints
 * the throwable's message instead of the record message, followed by one indented line per stack
 * frame.
 */
package com.telroria.xtat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LoggingFormatter extends Formatter {
	private static Logger logger = Logger.getLogger(Main.class
			.getName());
	private long startMillis = 0;
	
	@Override
	public String format(LogRecord logRecord) {
		StringBuffer buffer = new StringBuffer();
		
		boolean stackTraceMessage = logRecord.getThrown() != null;
		SimpleDateFormat shortFormatter = new SimpleDateFormat("HH:mm:ss");
		// Formatting a duration as a clock time needs zone offset 0. For example, a record 65000
		// ms after the first shows 00:01:05, and durations past a day wrap around.
		shortFormatter.setTimeZone(new SimpleTimeZone(0,"GMT"));
		if (startMillis == 0) {
			startMillis = logRecord.getMillis();
		}
		buffer.append(shortFormatter.format(new Date(logRecord.getMillis()-startMillis)));
		buffer.append(" ");
		
		String levelName = logRecord.getLevel().toString();
		int levelLength = 7;
		StringBuffer paddedLevel = new StringBuffer();
		int blanks = levelLength - levelName.length();
		paddedLevel.append(levelName);
		
		if (blanks > 0) {
			paddedLevel.append("                              ".substring(0,blanks));
		}
		
		buffer.append(paddedLevel);
		
		if (logger.isLoggable(Level.FINE)) {
			buffer.append(" ");
			buffer.append(logRecord.getSourceClassName());
		}
		buffer.append(" ");
		if (stackTraceMessage) {
			buffer.append(logRecord.getThrown().getMessage());
		} else {
			buffer.append(logRecord.getMessage());
		}
		buffer.append(Constants.lineSeparator);
		if (stackTraceMessage) {
			StackTraceElement[] stackTraceElements = logRecord.getThrown().getStackTrace();
			for (int i=0; i < stackTraceElements.length;i++) {
				String leadingString = "";
				// The indent equals the width of time, space, padded level and space: 8+1+7+1 = 17
				// blanks, which lines the frames up under the message.
				int leadingLength = 8 + " ".length() + levelLength + " ".length();
				StringBuffer leadingBuffer = new StringBuffer();
				int blankAmount = leadingLength - leadingString.length();
				if (blankAmount > 0) {
					leadingBuffer.append("                              ".substring(0,blankAmount));
				}
				leadingBuffer.append(leadingString);
				buffer.append(leadingBuffer);
				buffer.append(stackTraceElements[i].getClassName());
				buffer.append(".");
				buffer.append(stackTraceElements[i].getMethodName());
				buffer.append("(");
				buffer.append(stackTraceElements[i].getLineNumber());
				buffer.append(")");
				buffer.append(Constants.lineSeparator);
			}
		}
		
		return buffer.toString();
	}

}
