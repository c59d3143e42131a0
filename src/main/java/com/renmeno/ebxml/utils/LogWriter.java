/*
 * Appends one timestamped line to a daily ebXML log file on its own thread. A constructor formats
 * the line and resolves the file, and run opens that file in append mode, writes the line and
 * closes it.
 */
package com.renmeno.ebxml.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogWriter extends Thread {
	private PrintWriter log;
	private String logfile;
	private String msg;
	private Throwable err;
	private StringBuffer sb;
	private Calendar cal = Calendar.getInstance() ;
	/**
	 * Both stamps are fixed when the instance is created, so the file name ebXML_<MMddyyyy>.log
	 * changes once per day.
	 */
	private String dailyRollingFile = new SimpleDateFormat("MMddyyyy").format(cal.getTime()) ;
	private String currentDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss SSS").format(cal.getTime()) ;
	private String target_dir = MshConfigUtil.getTargetDir() ;
	
	/**
	 * Writes to the caller's logfile; err must be non-null because its toString is appended.
	 */
	public LogWriter(String logfile, String msg, Throwable err){
		this.logfile = logfile ;
		this.msg = msg ;
		this.err = err ;
		sb = new StringBuffer(new Date().toString()) ;
		sb.append(" ").append(this.msg).append(" ").append(err.toString()) ;
	}
	
	public LogWriter(String msg){
		this(null, msg);
	}
	/**
	 * Only this path calls makeDir, which sets logfile; cls may be null, which leaves out the
	 * class tag.
	 */
	public LogWriter(Class cls, String msg){
		makeDir() ;
		this.msg = msg ;
		sb = new StringBuffer("[" + currentDate + "]") ;
		if(cls != null) sb.append(" [" + cls.getName() + "]") ;
		
		sb.append(" ").append(this.msg);
	}
	
	public void run(){
		try{
			this.log = getPrintWriter(logfile) ;
			writeLog(sb.toString()) ;
		}catch(IOException IO){
			System.err.println("IOException occurred at LogWriter.getPrintWriter : " + new Date()) ;
		}
		
	}
	
	private void makeDir(){
		// Falls back to jeus.home/logs/anylink when message-log gives no directory, and creates
		// the directory before run opens the file.
		if(target_dir==null | "".equals(target_dir))
			target_dir = System.getProperty("jeus.home") + File.separator + "logs" + File.separator + "anylink" ;
		logfile = target_dir + File.separator + "ebXML_" + dailyRollingFile + ".log" ;
		File dir = new File(target_dir); //directory check
		if(!dir.exists()) dir.mkdirs() ;
	}
	
	private synchronized PrintWriter getPrintWriter(String logfile) throws IOException{
		return new PrintWriter(new FileWriter(logfile, true), true) ;
	}
	
	private synchronized void writeLog(String msg) throws IOException{
		log.println(msg);
		log.close() ;
	}
}
