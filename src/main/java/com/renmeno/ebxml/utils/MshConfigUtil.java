/*
 * Static helpers over the parsed msh-config document: resolving $BASEDIR paths, finding CPA party
 * overrides, choosing listener class names by selector, and reading message-log and test-level
 * settings. The last group obtains the document through PropertyUtils.getServerProperties and
 * treats a NullPointerException anywhere in that chain as an absent setting.
 */
package com.renmeno.ebxml.utils;

import com.renmeno.ebxml.msh.config.CpaOverrideType;
import com.renmeno.ebxml.msh.config.CpaOverridesType;
import com.renmeno.ebxml.msh.config.ListenerSelectorType;
import com.renmeno.ebxml.msh.config.ListenerType;
import com.renmeno.ebxml.msh.config.ListenersType;
import com.renmeno.ebxml.msh.config.MessageLogType;
import com.renmeno.ebxml.msh.config.MshConfigDocument;
import com.renmeno.ebxml.msh.config.OverridedPartyType;

import java.io.File;

public class MshConfigUtil {	
	private static final String BASE_DIR_STR = "$BASEDIR";
	/**
	 * Length 8, used to cut the $BASEDIR prefix off a path.
	 */
	private static final int BASE_DIR_STR_LEN = BASE_DIR_STR.length();
	
	/**
	 * Selector values for the ack/error overload of findListenerClassName; any other value finds
	 * no listener.
	 */
	public final static int ACK = 1;
	public final static int ERROR = 2;

	/**
	 * retrieve OverridedParty element from config document by cpaId and 
	 * partyId
	 */
	public static OverridedPartyType getCpaOverrideParty (MshConfigDocument config, String cpaId, String partyId) {
		// The document must contain cpa-overrides. Every override whose cpaId matches is scanned
		// in order, and the first party with the given partyId is returned, or null if there is
		// none.
		CpaOverridesType overrides = config.getMshConfig().getCpaOverrides();
		
		CpaOverrideType[] arr = overrides.getCpaOverrideArray();
		
		for (int i=0; i< arr.length; i++) {
			CpaOverrideType item = arr[i];
			
			if (item.getCpaId().equals(cpaId)) {
				OverridedPartyType[] parties = item.getPartyArray();
				
				for (int j=0; j< parties.length; j++) {
					if (parties[j].getPartyId().equals(partyId)) {
						return parties[j];	
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * resolve a path starting with $BASEDIR against the basedir attribute in msh-config element
	 */
	public static String getBasedPath (MshConfigDocument mshConfig, String path){
		// Example: with basedir /opt/msh, the path $BASEDIR/cpa gives /opt/msh, then the
		// separator, then cpa; the substring skips the prefix and the one character after it. A
		// bare $BASEDIR returns the basedir itself, and any other path is returned unchanged.
		if (path.startsWith(BASE_DIR_STR)) {
			if (path.length() == BASE_DIR_STR_LEN) {
				return mshConfig.getMshConfig().getBasedir();
			}
			return mshConfig.getMshConfig().getBasedir()+
						  File.separator+path.substring(BASE_DIR_STR_LEN+1);
		}
		else {
			return path;
		}
	}
	
	/**
	 * retrieve correct listener class name using selector in listeners element
	 */
	public static String findListenerClassName (ListenersType listeners, 
												boolean reqresp,
												String cpaId, 
												String service, 
												String action,
												String fromRole,
												String fromPartyId,
												String toRole,
												String toPartyId) {
		
		// Listeners are tried in document order and the first whose selector fully matches wins.
		// Entries without a class for the requested mode, request-response or one-way, are
		// skipped.
		ListenerType[] arr = listeners.getListenerArray();
		
		int matches[] = new int[arr.length];
		String[] classNames = new String[arr.length];
		
		int idx=0;
		
		for (int i=0; i<arr.length; i++) {
			int match = 0;
			int cond = 0;
			String className = null;
			
			ListenerType item = arr[i];
			
			if (reqresp) {
				className = item.getClass1().getReqRespListener();
			}
			else {
				className = item.getClass1().getOneWayListener();
			}
			
			if (className == null || className.length() == 0) {
				continue;
			}
			
			ListenerSelectorType selector = item.getSelector();
			
			// Each non-empty selector field adds a condition; an empty or missing field places no
			// constraint.
			if (selector.getCpaid()!= null && selector.getCpaid().length()>0 ) {
				cond++;
				if (selector.getCpaid().equals(cpaId)) {
					match++;
				}
			}
			if (selector.getService()!= null && selector.getService().length() > 0) {
				cond++;
				if (selector.getService().equals(service)) {
					match++;
				}
			}
			
			if (selector.getAction()!= null && selector.getAction().length() > 0) {
				cond++;
				if (selector.getAction().equals(action)) {
					match++;
				}
			}
			
			if (selector.getFromRole()!= null && selector.getFromRole().length() > 0) {
				cond++;
				if (selector.getFromRole().equals(fromRole)) {
					match++;
				}
			}
			
			if (selector.getFromPartyid()!= null && selector.getFromPartyid().length() > 0) {
				cond++;
				if (selector.getFromPartyid().equals(fromPartyId)) {
					match++;
				}
			}
			
			if (selector.getToRole()!= null && selector.getToRole().length() > 0) {
				cond++;
				if (selector.getToRole().equals(toRole)) {
					match++;
				}
			}
			
			if (selector.getToPartyid()!= null && selector.getToPartyid().length() > 0) {
				cond++;
				if (selector.getToPartyid().equals(toPartyId)) {
					match++;
				}
			}
			
			// Every set condition must match and at least one must exist, so a selector with no
			// fields never matches. Example: a selector with cpaid c1 and action A, checked
			// against cpaId c1 and action B, gives cond 2 and match 1, so this listener is passed
			// over.
			if (match>0 && cond==match) {
				return className;
			}
			
		}
		
		return null;
	}
	
	/**
	 * retrieve correct ack listener or error listener class name using selector in listeners element
	 */
	public static String findListenerClassName (ListenersType listeners, 
												String cpaId, 
												String fromPartyId, 
												int ackorerror) {
		
		ListenerType[] arr = listeners.getListenerArray();
		
		int matches[] = new int[arr.length];
		String[] classNames = new String[arr.length];
		
		int idx=0;
		
		for (int i=0; i<arr.length; i++) {
			int match = 0;
			int cond = 0;
			String className = null;
			
			ListenerType item = arr[i];
			
			// ackorerror picks the ack or the error listener class. Only cpaid and from-partyid
			// are compared, under the same rule as the overload above.
			if(ACK == ackorerror){
				className = item.getClass1().getAckListener();
			}else if(ERROR == ackorerror){
				className = item.getClass1().getErrorListener();
			}
			
			if (className == null || className.length() == 0) {
				continue;
			}
			
			ListenerSelectorType selector = item.getSelector();
			
			if (selector.getCpaid()!= null && selector.getCpaid().length()>0 ) {
				cond++;
				if (selector.getCpaid().equals(cpaId)) {
					match++;
				}
			}
			
			if (selector.getFromPartyid()!= null && selector.getFromPartyid().length() > 0) {
				cond++;
				if (selector.getFromPartyid().equals(fromPartyId)) {
					match++;
				}
			}
			
			if (match>0 && cond==match) {
				return className;
			}
			
		}
		
		return null;
	}
	
	/**
	 * message log check.
	 */
	public static boolean getLogCheck(){
		boolean flag = false;
		try{
			MshConfigDocument mshConfig = PropertyUtils.getServerProperties().getMshConfig(); 
		 	MessageLogType messageLog = mshConfig.getMshConfig().getMessageLog() ;
			// A missing message-log element means message logging is off.
			if(messageLog == null) {
				System.out.println(">> Do not read <message-log> establishment.");
				return flag ;
			}
			flag = messageLog.getLevel();
			
		}catch(NullPointerException e){
			// A missing server properties object or configuration ends up here and leaves the
			// result false.
			e.printStackTrace();
		}
		
		return flag ;
	}
	
	/**
	 * message log target_dir.
	 */
	public static String getTargetDir(){
		String dir = null ;
		try{
			MshConfigDocument mshConfig = PropertyUtils.getServerProperties().getMshConfig();
		 	MessageLogType messageLog = mshConfig.getMshConfig().getMessageLog() ;
			// A missing message-log element throws NullPointerException here, which selects the
			// jeus.home default. A present element with no target-dir returns null, which
			// LogWriter then replaces with the same default.
			dir = messageLog.getTargetDir();
			
		}catch(NullPointerException e){
			dir = makeDir(null) ;
		}
		
		return dir ;
	}
	
	/**
	 * Returns the configured test level, or null if it is not available.
	 */
	public static String getTestLevel(){
		String level = null ;
		try{
			MshConfigDocument mshConfig = PropertyUtils.getServerProperties().getMshConfig();
			// Null when test-level is not set or the configuration is unavailable.
			level = mshConfig.getMshConfig().getTestLevel();
		}catch(NullPointerException e){
			printf("<test-level> did not get into justice.");
		}
		
		return level ;
	}
	
	private static String makeDir(String configuredDir){
		String target_dir = configuredDir ;
		// Null or empty input gives jeus.home/logs/anylink; any other value is returned as given.
		if(target_dir==null | "".equals(target_dir))
			target_dir = System.getProperty("jeus.home") + File.separator + "logs" + File.separator + "anylink" ;
		return target_dir ;
	}
	
	/**
	 * prints the message prefixed with the simple class name
	 */
	private static void printf(Object str) {
		// Prints, for example, [MshConfigUtil] followed by the message, taking the text after the
		// last dot of the class name.
		String fcl = new MshConfigUtil().getClass().getName() ;
		System.out.println("[" + fcl.substring(fcl.lastIndexOf('.')+1) + "] " + str) ;
	}
}
