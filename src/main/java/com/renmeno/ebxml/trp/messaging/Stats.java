/*
 * Accumulates per-row counters for received and sent ebXML traffic and renders them as plain text
 * for the log or as an HTML page. received and send each pick a row (one of eight message types,
 * or the fault, re-send or unknown row), bump the total column plus each of the sync, encrypted,
 * signed and SSL columns whose flag is set, and add the byte size to a parallel per-row total.
 * clearStats zeroes every row and records the start time and the JVM memory figures that the
 * reports later compare with current values. getHTML and toString derive grand totals, averages
 * and rates from the same arrays each time they are called, so nothing is cached between reports.
 */
package com.renmeno.ebxml.trp.messaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;

import java.text.DecimalFormat;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Manages statistics for all messages
 */
public class Stats
{
	private static Logger _log = Logger.getTrpLogger(Stats.class);
	private static DecimalFormat _aveFormat = new DecimalFormat("###,###,##0.000");
	private static DecimalFormat _numFormat = new DecimalFormat("###,###,##0");
	private static String OUTER_HTML_COLOR = "BGCOLOR=blue";
	private static String HTML_COLOR = "BGCOLOR=lightblue";
	
	/**
	 * Rows 8 to 10 sit after the eight rows indexed by EBXMLMessage type values, so the row for an
	 * ebXML message is its type value.
	 */
	public static final int TYPE_FAULT = 8;// no EBXMLMessage type value is 8
	public static final int TYPE_RM_RESENDS = 9;// no EBXMLMessage type value is 9
	public static final int TYPE_UNKNOWN = 10;// no EBXMLMessage type value is 10
	/**
	 * TOTAL_TYPES and TOTAL_MODES are instance fields read by the array initializers below; field
	 * initializers run in declaration order, so these must stay declared above the arrays, and
	 * changing them after construction does not resize the arrays.
	 */
	public int TOTAL_TYPES = 11;// 8 is for fault, 9 for reliable message re-sends, 10 for unknown
	
	/**
	 * Column indexes into each row of the totals arrays; TOTAL is bumped for every message, while
	 * the other four are independent flags, so one message can count in several of them and they
	 * need not add up to the total.
	 */
	public int TOTAL_MODE = 0;						// total message count
	public int SYNC_MODE = 1;						// sync message count
	public int ENCRYPT_MODE = 2;					// encrypted message count
	public int SIGNED_MODE = 3;						// signed message count
	public int SSL_MODE = 4;						// SSL message (i.e., unsigned) count
	public int TOTAL_MODES = 5;
	
	private long _startTime;
	/**
	 * Indexed [row][column], with the row from a message type value or TYPE_FAULT, TYPE_RM_RESENDS
	 * or TYPE_UNKNOWN, and the column from the mode indexes above.
	 */
	private long[][] _receivedMsgTotals = new long[TOTAL_TYPES][TOTAL_MODES];		// size and modes as defined above
	private long[] _receivedMsgSizeTotals = new long[TOTAL_TYPES];					// size of all msgs
	private long[][] _sentMsgTotals = new long[TOTAL_TYPES][TOTAL_MODES];
	private long[] _sentMsgSizeTotals = new long[TOTAL_TYPES];
	/**
	 * Heap figures taken at the last clearStats, shown beside the current values in getHTML.
	 */
	private long _startMemSize;
	private long _startMemAvailable;
	
	/**
	 * Basic constructor
	 */
	public Stats()
	{
		// Besides zeroing, clearStats starts the clock and captures the baseline memory, so
		// construction and each later reset begin a new measuring window.
		clearStats();
	}
	
	/**
	 * Clears all stat values and resets STart time.
	 */
	public void clearStats()
	{
		for (int ii = 0; ii < TOTAL_TYPES; ii++)
		{
			for (int jj = 0; jj < TOTAL_MODES; jj++)
			{
				_receivedMsgTotals[ii][jj] = 0;
				_sentMsgTotals[ii][jj] = 0;
			}
			_receivedMsgSizeTotals[ii] = 0;
			_sentMsgSizeTotals[ii] = 0;
		}
		// Elapsed time for the rates in both reports is measured from here, so a reset also
		// restarts the per-second and per-minute averages.
		_startTime = System.currentTimeMillis();
		Runtime rr = Runtime.getRuntime();
		_startMemSize = rr.totalMemory();
		_startMemAvailable = rr.freeMemory();
	}
	
	/**
	 * Keeps track of the received message statistics.
	 * @param msg the received SOAPMessage
	 * @param size the size of the message
	 * @param bEncrypt true if body of msg is encrypted
	 * @param bSigned true if a signature is present in the msg
	 * @param bSSL true if from a SSL connection
	 * @param bSyncReplyToOrig true if this is a synchronous reply to the original message
	 * @throws SOAPException if the SOAPBody could not be accessed
	 */
	public void received(SOAPMessage msg, long size, boolean bEncrypt, boolean bSigned, boolean bSSL, boolean bSyncReplyToOrig) throws SOAPException
	{
		// Row choice: null goes to the unknown row, an EBXMLMessage uses its own type value, and
		// any other SOAPMessage goes to the fault row only if its body holds a fault, otherwise it
		// stays unknown. If getSOAPBody throws, the exception leaves before anything is counted.
		int index = TYPE_UNKNOWN;
		if (msg == null)
			index = TYPE_UNKNOWN;
		else if (msg instanceof EBXMLMessage)
		{
			index = ((EBXMLMessage)msg).getTypeValue();
			// The sync column counts if either the caller's flag or the message's own isSyncReply
			// is true; the message is asked only when the caller's flag is false.
			if (!bSyncReplyToOrig)
				bSyncReplyToOrig = ((EBXMLMessage)msg).isSyncReply();
		}
		else if (msg.getSOAPBody().hasFault())
			index = TYPE_FAULT;
		// size is added as given; neither counter method checks it against the message.
		_receivedMsgTotals[index][TOTAL_MODE] = _receivedMsgTotals[index][TOTAL_MODE] + 1;
		if (bSyncReplyToOrig)
			_receivedMsgTotals[index][SYNC_MODE] = _receivedMsgTotals[index][SYNC_MODE] + 1;
		if (bEncrypt)
			_receivedMsgTotals[index][ENCRYPT_MODE] = _receivedMsgTotals[index][ENCRYPT_MODE] + 1;
		if (bSigned)
			_receivedMsgTotals[index][SIGNED_MODE] = _receivedMsgTotals[index][SIGNED_MODE] + 1;
		if (bSSL)
			_receivedMsgTotals[index][SSL_MODE] = _receivedMsgTotals[index][SSL_MODE] + 1;
		_receivedMsgSizeTotals[index] = _receivedMsgSizeTotals[index] + size;
	}
	
	/**
	 * Keeps track of the sent statistics.
	 * @param type the message type
	 * @param size the size of the message
	 * @param bEncrypt true if body of msg is encrypted
	 * @param bSigned true if a signature is present in the msg
	 * @param bSSL true if from a SSL connection
	 * @param bSyncReplyToOrig true if this is a synchronous reply to the original message
	 */
	public void send(String type, long size, boolean bEncrypt, boolean bSigned, boolean bSSL, boolean bSyncReplyToOrig)
	{
		// Rows are chosen by name here: null goes to unknown, the literal "fault" to the fault
		// row, and any other string is compared with the names EBXMLMessage.getType returns for
		// values 0 to 7, the first equal name giving the row.
		int index = TYPE_UNKNOWN;
		if (type == null)
			index = TYPE_UNKNOWN;
		else if (!type.equals("fault"))
		{
			index = 0;// OK because unknown already handled
			// The bound of 8 matches the eight message-type rows that precede TYPE_FAULT.
			for (int ii = 0; ii < 8; ii++)
			{
				if (EBXMLMessage.getType(ii).equals(type))
				{
					index = ii;
					break;
				}
			}
		}
		else
			index = TYPE_FAULT;
		_sentMsgTotals[index][TOTAL_MODE] = _sentMsgTotals[index][TOTAL_MODE] + 1;
		if (bSyncReplyToOrig)
			_sentMsgTotals[index][SYNC_MODE] = _sentMsgTotals[index][SYNC_MODE] + 1;
		if (bEncrypt)
			_sentMsgTotals[index][ENCRYPT_MODE] = _sentMsgTotals[index][ENCRYPT_MODE] + 1;
		if (bSigned)
			_sentMsgTotals[index][SIGNED_MODE] = _sentMsgTotals[index][SIGNED_MODE] + 1;
		if (bSSL)
			_sentMsgTotals[index][SSL_MODE] = _sentMsgTotals[index][SSL_MODE] + 1;
		_sentMsgSizeTotals[index] = _sentMsgSizeTotals[index] + size;
	}
	
	/**
	 * Dumps the statistics to the log file
	 */
	public void logStats()
	{
		// The guard keeps toString, which walks every row and reads the clock and memory, from
		// running when info logging is off.
		if (_log.isInfo())
			_log.info("trp.ebxml.log.0001", toString());
	}
	
	/**
	 * Gets the HTML version of the statistics
	 */
	public String getHTML()
	{
		StringBuffer sb = new StringBuffer();
		// Whole seconds and minutes come from integer division, e.g. 59,999 ms gives 59 seconds
		// and 0 minutes, so the per-minute row stays hidden until a full minute has passed.
		long totalTime = System.currentTimeMillis() - _startTime;
		long secondsTime = totalTime/1000;
		long minsTime = totalTime/(60*1000);
		long recTotalBytes = 0, sentTotalBytes = 0, recTotalMsg = 0, sentTotalMsg = 0;
		
		sb.append("<HTML>");
		sb.append("<HEAD>");
		sb.append("<TITLE>ebXML Statistics</TITLE>");
		sb.append("</HEAD>");
		sb.append("<BODY LINK=white VLINK=white>");
		sb.append("<H3><center>");
		sb.append("ebXML Statistics for " + formatNumber(secondsTime) + " total seconds (" + formatNumber(minsTime) + " total minute(s))");
		sb.append("</center></H3>");
		sb.append("<table width=100% border =1 cellspacing=0>");
		// print out summary of msgs received and sent
		StringBuffer osb = new StringBuffer();
		// The per-type tables go into osb first because this loop also yields the received and
		// sent totals that the summary needs; the summary is then written into sb and osb is
		// appended after it, so the page shows the summary above the per-type tables.
		for (int kk = 0; kk < 2; kk++)
		{
			long totalBytes = 0, totalMsg = 0;
			String type;
			long[][] msgTotals;
			long[] msgSizeTotals;
			if (kk == 0)
			{
				type = "Received";
				msgTotals = _receivedMsgTotals;
				msgSizeTotals = _receivedMsgSizeTotals;
			}
			else
			{
				type = "Sent";
				msgTotals = _sentMsgTotals;
				msgSizeTotals = _sentMsgSizeTotals;
			}
			osb.append("<tr " + OUTER_HTML_COLOR + ">");
			// colspan=8 matches the two-column label cell plus the six data columns used in every
			// row of the table.
			osb.append("<th colspan=8><font color=white>Summary " + type + " Messages</font></th>");
			osb.append("</tr>");
			osb.append("<tr " + HTML_COLOR + ">");
			osb.append("<th colspan=2>&nbsp;</th>");
			osb.append("<th>Total Bytes</th>");
			osb.append("<th>Total Messages</th>");
			osb.append("<th>Synchronous</th>");
			osb.append("<th>Encrypted</th>");
			osb.append("<th>Signed</th>");
			osb.append("<th>SSL</th>");
			osb.append("</tr>");
			for (int ii = 0; ii < TOTAL_TYPES; ii++)
			{
				totalBytes += msgSizeTotals[ii];
				totalMsg += msgTotals[ii][TOTAL_MODE];
	
				osb.append("<tr>");
				osb.append("<th colspan=2 " + HTML_COLOR + " align=left>" + getType(ii) + "</th>");
				osb.append("<td align=right>" + formatNumber(msgSizeTotals[ii]) + "</td>");
				osb.append("<td align=right>" + formatNumber(msgTotals[ii][TOTAL_MODE]) + "</td>");
				osb.append("<td align=right>" + formatNumber(msgTotals[ii][SYNC_MODE]) + "</td>");
				osb.append("<td align=right>" + formatNumber(msgTotals[ii][ENCRYPT_MODE]) + "</td>");
				osb.append("<td align=right>" + formatNumber(msgTotals[ii][SIGNED_MODE]) + "</td>");
				osb.append("<td align=right>" + formatNumber(msgTotals[ii][SSL_MODE]) + "</td>");
				osb.append("</tr>");
			}
			// The sums for this pass are kept for the summary section, pass 0 being received and
			// pass 1 sent.
			if (kk == 0)
			{
				recTotalBytes = totalBytes;
				recTotalMsg = totalMsg;
			}
			else
			{
				sentTotalBytes = totalBytes;
				sentTotalMsg = totalMsg;
			}
		}
		
		// print out summary of memory used/left
		sb.append("<tr " + OUTER_HTML_COLOR + ">");
		sb.append("<th colspan=8><font color=white>Statistical Summary &nbsp;&nbsp;&nbsp;<font color=white>[</font><A HREF=\"/ebXML/msh?stats=clear\">Clear Stats</A><font color=white>]</font></th>");
		sb.append("</tr>");
		Runtime rr = Runtime.getRuntime();
		sb.append("<tr " + HTML_COLOR + ">");
		sb.append("<th colspan=4>Total memory</th>");
		sb.append("<th colspan=4>Free memory</th>");
		sb.append("</tr>");
		sb.append("<tr " + HTML_COLOR + ">");
		sb.append("<th colspan=2>Startup</th>");
		sb.append("<th colspan=2>Currently</th>");
		sb.append("<th colspan=2>Startup</th>");
		sb.append("<th colspan=2>Currently</th>");
		sb.append("</tr>");
		sb.append("<tr>");
		// Startup values come from the last clearStats, not from JVM start, so after a reset they
		// show the heap at the moment of that reset.
		sb.append("<td colspan=2 align=right>" + formatNumber(_startMemSize) + "</td>");
		sb.append("<td colspan=2 align=right>" + formatNumber(rr.totalMemory()) + "</td>");
		sb.append("<td colspan=2 align=right>" + formatNumber(_startMemAvailable) + "</td>");
		sb.append("<td colspan=2 align=right>" + formatNumber(rr.freeMemory()) + "</td>");
		sb.append("</tr>");
		
		// print out summary of msgs received/sent
		sb.append("<tr " + HTML_COLOR + ">");
		sb.append("<th colspan=2>&nbsp;</th>");
		sb.append("<th colspan=2>Received</th>");
		sb.append("<th colspan=2>Sent</th>");
		sb.append("<th colspan=2>Total</th>");
		sb.append("</tr>");
		sb.append("<tr>");
		sb.append("<th " + HTML_COLOR + " colspan=2 align=left>Total Messages</th>");
		sb.append("<td colspan=2 align=right>" + formatNumber(recTotalMsg) + "</td>");
		sb.append("<td colspan=2 align=right>" + formatNumber(sentTotalMsg) + "</td>");
		sb.append("<td colspan=2 align=right>" + formatNumber(recTotalMsg+sentTotalMsg) + "</td>");
		sb.append("</tr>");
		sb.append("<tr>");
		sb.append("<th " + HTML_COLOR + " colspan=2 align=left>Total Bytes</th>");
		sb.append("<td colspan=2 align=right>" + formatNumber(recTotalBytes) + "</td>");
		sb.append("<td colspan=2 align=right>" + formatNumber(sentTotalBytes) + "</td>");
		sb.append("<td colspan=2 align=right>" + formatNumber(recTotalBytes+sentTotalBytes)  + "</td>");
		sb.append("</tr>");
		long averageSize = 0, recAverageSize = 0, sentAverageSize = 0;
		// Averages use integer division and stay 0 when there are no messages, which avoids
		// dividing by zero; e.g. 1,000 bytes over 3 messages shows 333.
		if ((recTotalMsg+sentTotalMsg) > 0)
			averageSize = (recTotalBytes+sentTotalBytes)/(recTotalMsg+sentTotalMsg);
		if (recTotalMsg > 0)
			recAverageSize = recTotalBytes/recTotalMsg;
		if (sentTotalMsg > 0)
			sentAverageSize = sentTotalBytes/sentTotalMsg;
		sb.append("<tr>");
		sb.append("<th " + HTML_COLOR + " colspan=2 align=left>Ave Bytes/Msg</th>");
		sb.append("<td colspan=2 align=right>" + formatNumber(recAverageSize) + "</td>");
		sb.append("<td colspan=2 align=right>" + formatNumber(sentAverageSize) + "</td>");
		sb.append("<td colspan=2 align=right>" + formatNumber(averageSize) + "</td>");
		sb.append("</tr>");
		// Rates are left out rather than divided by zero during the first second; they are
		// computed as doubles and shown to three decimals.
		if (secondsTime != 0)
		{
			sb.append("<tr>");
			sb.append("<th " + HTML_COLOR + " colspan=2 align=left>Ave Msg/Second</th>");
			sb.append("<td colspan=2 align=right>" + formatAverage((double)recTotalMsg/(double)secondsTime) + "</td>");
			sb.append("<td colspan=2 align=right>" + formatAverage((double)sentTotalMsg/(double)secondsTime) + "</td>");
			sb.append("<td colspan=2 align=right>" + formatAverage((double)(recTotalMsg+sentTotalMsg)/(double)secondsTime) + "</td>");
			sb.append("</tr>");
		}
		if (minsTime != 0)
		{
			sb.append("<tr>");
			sb.append("<th " + HTML_COLOR + " colspan=2 align=left>Ave Msg/Minute</th>");
			sb.append("<td colspan=2 align=right>" + formatAverage((double)recTotalMsg/(double)minsTime) + "</td>");
			sb.append("<td colspan=2 align=right>" + formatAverage((double)sentTotalMsg/(double)minsTime) + "</td>");
			sb.append("<td colspan=2 align=right>" + formatAverage((double)(recTotalMsg+sentTotalMsg)/(double)minsTime) + "</td>");
			sb.append("</tr>");
		}
		
		// print out summary of msgs received/sent
		sb.append(osb.toString());
		
		sb.append("</table>");
		sb.append("</BODY>");
		sb.append("</HTML>");
		return(sb.toString());
	}
	
	/**
	 * Formats with grouping and exactly three decimals, e.g. 2.0/3.0 becomes 0.667; any exception
	 * from the formatter yields "0". The formatter is a static shared by every instance.
	 */
	private String formatAverage(double number)
	{
		try
		{
			return(_aveFormat.format(number));
		}
		catch (Exception pe)
		{
			return("0");
		}
	}
	
	/**
	 * Whole-number counterpart with grouping, e.g. 1234567 becomes 1,234,567; a failure likewise
	 * yields "0".
	 */
	private String formatNumber(long number)
	{
		try
		{
			return(_numFormat.format(number));
		}
		catch (Exception pe)
		{
			return("0");
		}
	}
	
	private String getType(int type)
	{
		// Rows 8 to 10 get fixed labels and lower rows take their label from
		// EBXMLMessage.getLongType, so both reports label rows the same way.
		if (type == TYPE_FAULT)
			return("SOAP Fault");
		else if (type == TYPE_RM_RESENDS)
			return("ReliableMessage re-send");
		else if (type == TYPE_UNKNOWN)
			return("Unknown bytes");
		else
			return(EBXMLMessage.getLongType(type));
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Plain-text form used by logStats: one line per row for received and then sent, followed
		// by current memory, elapsed time, grand totals, average bytes per message and rates, with
		// the same zero guards as getHTML. Counts are printed raw without grouping; only the rates
		// go through formatAverage.
		long totalTime = System.currentTimeMillis() - _startTime;
		long secondsTime = totalTime/1000;
		long minsTime = totalTime/(60*1000);
		sb.append("STATISTICS:\n");
		
		// print out summary of msgs received and sent
		long recTotalBytes = 0, sentTotalBytes = 0, recTotalMsg = 0, sentTotalMsg = 0;
		sb.append("\tReceived:\n");
		for (int ii = 0; ii < TOTAL_TYPES; ii++)
		{
			recTotalBytes += _receivedMsgSizeTotals[ii];
			recTotalMsg += _receivedMsgTotals[ii][TOTAL_MODE];
			sb.append("\t\t" + getType(ii) + ": ");
			sb.append("Total bytes=" + _receivedMsgSizeTotals[ii]);
			sb.append(' ');
			sb.append("Total Messages=" + _receivedMsgTotals[ii][TOTAL_MODE]);
			sb.append(' ');
			sb.append("Sync=" + _receivedMsgTotals[ii][SYNC_MODE]);
			sb.append(' ');
			sb.append("Encrypted=" + _receivedMsgTotals[ii][ENCRYPT_MODE]);
			sb.append(' ');
			sb.append("Signed=" + _receivedMsgTotals[ii][SIGNED_MODE]);
			sb.append(' ');
			// The SSL column is labelled Unsigned in this text report but SSL in the HTML one.
			sb.append("Unsigned=" + _receivedMsgTotals[ii][SSL_MODE]);
			sb.append("\n");
		}
		sb.append("\tSent:\n");
		for (int ii = 0; ii < TOTAL_TYPES; ii++)
		{
			sentTotalBytes += _sentMsgSizeTotals[ii];
			sentTotalMsg += _sentMsgTotals[ii][TOTAL_MODE];
			sb.append("\t\t" + getType(ii) + ": ");
			sb.append("Total bytes=" + _sentMsgSizeTotals[ii]);
			sb.append(' ');
			sb.append("Total Messages=" + _sentMsgTotals[ii][TOTAL_MODE]);
			sb.append(' ');
			sb.append("Sync=" + _sentMsgTotals[ii][SYNC_MODE]);
			sb.append(' ');
			sb.append("Encrypted=" + _sentMsgTotals[ii][ENCRYPT_MODE]);
			sb.append(' ');
			sb.append("Signed=" + _sentMsgTotals[ii][SIGNED_MODE]);
			sb.append(' ');
			sb.append("Unsigned=" + _sentMsgTotals[ii][SSL_MODE]);
			sb.append("\n");
		}
		Runtime rr = Runtime.getRuntime();
		// Only current memory is shown here; the startup baseline appears in the HTML report
		// alone.
		sb.append("\tTotal memory=" + rr.totalMemory() + " Free memory=" + rr.freeMemory());
		sb.append("\n\tTime: Total minutes=" + minsTime + " Total seconds=" + secondsTime);
		sb.append("\n\tTotal Messages:" + (recTotalMsg+sentTotalMsg) + " Received Total=" + recTotalMsg + " Sent Total=" + sentTotalMsg);
		sb.append("\n\tTotal Bytes:" + (recTotalBytes+sentTotalBytes) + " Received Total=" + recTotalBytes + " Sent Total=" + sentTotalBytes);
		long averageSize = 0, recAverageSize = 0, sentAverageSize = 0;
		if ((recTotalMsg+sentTotalMsg) > 0)
			averageSize = (recTotalBytes+sentTotalBytes)/(recTotalMsg+sentTotalMsg);
		if (recTotalMsg > 0)
			recAverageSize = recTotalBytes/recTotalMsg;
		if (sentTotalMsg > 0)
			sentAverageSize = sentTotalBytes/sentTotalMsg;
		sb.append("\n\tAve Bytes/Msg:" + averageSize + " Ave Received=" + recAverageSize + " Ave Sent=" + sentAverageSize);
		if (secondsTime != 0)
		{
			sb.append("\n\tAve Msg/Second:" + formatAverage((double)(recTotalMsg+sentTotalMsg)/(double)secondsTime) + " Ave Received=" + formatAverage((double)recTotalMsg/(double)secondsTime) + " Ave Sent=" + formatAverage((double)sentTotalMsg/(double)secondsTime));
		}
		if (minsTime != 0)
		{
			sb.append("\n\tAve Msg/Minute:" + formatAverage(((double)recTotalMsg+(double)sentTotalMsg)/(double)minsTime) + " Ave Received=" + formatAverage((double)recTotalMsg/(double)minsTime) + " Ave Sent=" + formatAverage((double)sentTotalMsg/(double)minsTime));
		}
		sb.append("\n");
		return(sb.toString());
	}
}
