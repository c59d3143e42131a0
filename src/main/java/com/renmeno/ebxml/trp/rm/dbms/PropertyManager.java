package com.renmeno.ebxml.trp.rm.dbms;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class is for reading or writing property file of certain path. 
 * Property file is couple of key and value string. One couple is in the one line.<br>
 * The default property file is env/anylink.elc.properties under the directory given by
 * the system property "anylink.elc.home".<br>
 */
public class PropertyManager {
	
	private static PropertyManager instance = null; 
	
	private Properties props;
	/**
	 * If anylink.elc.home is unset, the concatenation gives the path
	 * "null/env/anylink.elc.properties".
	 */
	private String propertyFile = System.getProperty("anylink.elc.home") +
	                              "/env/anylink.elc.properties";
	
	private String id;
	private String pass;
	
	private PropertyManager () {
		init();
	}
	
	public static synchronized PropertyManager getPropertyInstance() {
		if ( instance == null ) {
			instance = new PropertyManager();
		}
		return instance;
	}
	
	public static synchronized PropertyManager getPropertyInstance(String fileStr) {
		if ( instance == null ) {
			instance = new PropertyManager();
		}
		// This changes the file for the one shared instance and reloads it, which affects every
		// other caller.
		PropertyManager manager = instance;
		manager.propertyFile = fileStr;
		manager.reload();
		return manager;
	}
	
	
	/**
	 * Loads the current property file.<br>
	 * If the file cannot be read, the singleton instance is set to null.
	 */
	private void init() {
		
		// props is replaced before loading, so a failed load leaves an empty set and getProperty
		// returns "" for every key.
		props = new Properties ();
		
		try {
			FileInputStream in = new FileInputStream (propertyFile);
			props.load (in);
			in.close();
		}
		catch (FileNotFoundException fnfe) {
			System.out.println ("Exception : " + fnfe);
			// A null instance makes the next getPropertyInstance call build and load a fresh
			// manager.
			instance = null;
		}
		catch (IOException ioe) {
			System.out.println ("Error : " + ioe);
			instance = null;
		}
	}
	
	/**
     * Change current PropertyFile whith the name of given one.
     * @param fileName
     * @return Whether change the current filename with the input filename
     */
    public boolean setPropertyFile(String fileName) {
    	boolean ret = true;
        File file = new File (fileName);
        // Only the name is changed. Nothing is read until reload is called.
        if (file.exists() && file.isFile ()) {
            // if exists, make it for current PropertyFile name
            propertyFile = fileName;
        }
        else {
            // if not exists, keep current one
            ret = false;
        }
        return ret;
    }  	

	/**
	 * It returns the name of property file 
	 * that this instance looks for.
	 * @return propertyFile
	 */
	public String getPropertyFile() {
		return propertyFile;
	}
		
	/**
	 * It returns the value of property.
	 * If there is no such property, it returns <br>
	 * "" (blank)
	 * @param key
	 * @return value
	 * @see getProperty()
	 */
	public String getValue(String key) {
		return getProperty(key);
	}	

	/**
	 * It returns the value of property split by the given separator.
	 * If the value has no separator, the list holds the whole value.
	 * @param key
	 * @param separate
	 * @return list of values
	 */
	public ArrayList getValueAList(String key, String separate) {
		ArrayList alist = new ArrayList();
		String value = getProperty(key);
		System.out.println("value : [" + value + "]");
		System.out.println("value.indexOf(separate) : [" + value.indexOf(separate) + "]");
		// StringTokenizer treats each char of separate as a delimiter and skips empty tokens, so
		// "a,b,,c" with "," gives [a, b, c].
		if (0 <= value.indexOf(separate)) {
			StringTokenizer st = new StringTokenizer(value, separate);
			while (st.hasMoreTokens()) {
				alist.add(st.nextToken());
			}
		}
		else if (-1 == value.indexOf(separate)) {
			alist.add(value);
		}
		return alist;
	}

	/**
	 * It returns the value of property.
	 * If there is no such property, it returns replace.<br>
	 * @param key
	 * @param replace
	 * @return value
	 * @see getProperty()
	 */
	public String getValue(String key, String replace) {
		if (key == null || key.equals("")) return replace;
		String retStr = getProperty(key);
		// getProperty trims values, so a value of only whitespace also yields replace.
		if(retStr.equals(""))
			return replace;
		else
			return retStr;
	}
	
	/**
	 * It sets the new value of key.
	 * If there is no such property, it make new property.<br>
	 * @param key
	 * @param value
	 * @see addProperty()
	 */
	public void setValue(String key, String value) {
		addProperty(key, value);
	}

	/**
	 * It removes the key from Property.
	 * If there is no such property, it ignores.<br>
	 * @param key 
	 * @see removeProperty()
	 */
	public void removeValue(String key) {
		if (key == null || key.equals("")) return;
		key = key.trim();
		props.remove(key);
	}

    /**
     * It returns the property as a English string.
     * If there is no such property string, it returns <br>
     * "" (blank)
     * @param key
     * @return value
     * @see getHanProperty
     */
    public String getProperty(String key) {
    	
		if (key == null || key.equals("")) return "";
		// The key is used exactly as given, without trimming. The value is trimmed.
		return props.getProperty(key) == null ? "" : props.getProperty(key).trim();
    }
    
    /**
     * It returns the property as a Korean string.
     * If there is no such property value, it returns <br>
     * "" (blank)
     * @param key
     * @return value 
     * @see getProperty
     */
    public String getHanProperty(String key) {

		if (key == null || key.equals("")) return "";
        key = key.trim();
		String hanKey = "";
		String value = "";
		String retStr = "";
		try {
			// Properties.load reads the file as ISO 8859-1, one char per byte, so the key's
			// default-charset bytes are re-read the same way to match the stored key.
			hanKey = new String( key.getBytes(), "8859_1");
			value = props.getProperty(hanKey);
			if (value == null) return "";
			// Reverses the load: each char goes back to its original byte, and the bytes are
			// decoded with the platform default charset.
			retStr = new String( value.getBytes("8859_1"));
		}
		catch (UnsupportedEncodingException e) {
			retStr = "";
		}
		return retStr.trim();
	}		    
	
    /**
     * Add property string.
     * This does not save the property string in the real 'property' file.<br>
     * Key and value are trimmed.
     * @param key
     * @param value
     */
	public void addProperty(String key, String value) {
		if (key == null || key.equals("") || value == null) return; 
		key = key.trim();
		value = value.trim();
		props.put(key, value);
	}

    /**
     * Add property string.
     * This does not save the property string in the real 'property' file.<br>
     * The value consists of Korean string.
     * Key and value are trimmed.
     * @param key
     * @param value (Korean)
     * @see setValue
     */
	public void addHanProperty(String key, String value) {
		String hanKey = "";
		String hanValue = "";
		if (key == null || key.equals("") || value == null) return;
		key = key.trim();
		value = value.trim();
		try {
			// Stores the key and value in the same one-char-per-byte form that load produces, so
			// getHanProperty and store can turn them back into text.
			hanKey = new String(key.getBytes(), "8859_1");
			hanValue = new String(value.getBytes(), "8859_1");
			props.put(hanKey, hanValue);
		}
		catch (UnsupportedEncodingException e) {}
	}	

	/**
	 * It removes property from Property.
	 * If there is no such property, it ignores.
	 * @param key 
	 */
	public void removeProperty(String key) {
		
		if (key == null || key.equals("")) return;
		key = key.trim();
		props.remove(key);		
	}
	
	public void removeHanProperty(String key) {
		
		String hanKey = null;
		
		if (key == null || key.equals("")) return;
		key = key.trim();
		try {
			props.remove(new String(key.getBytes(), "8859_1"));
		}
		catch (UnsupportedEncodingException e) {}
	}
	
	public void reload() {
	    // This uses the same class lock as getPropertyInstance, so a reload never runs alongside
	    // instance creation.
	    synchronized(PropertyManager.class) {
	       init();
	    }
	}

	/**
	 * It returns the array of names of property.
	 * If there are no names, it returns an empty array.
	 * @return String[] 
	 */
	public String[] getPropertyNames() {
		
		String[] retArr = new String[props.size()];
		int i = 0;
		try {
			Enumeration e = props.propertyNames(); 
			while (e.hasMoreElements()) {
				// Names are decoded like getHanProperty values, so Korean keys come back readable.
				retArr[i] = new String ( ((String)e.nextElement()).getBytes("8859_1") );
				i++;
			}
		}
		catch (UnsupportedEncodingException uenc) {
		    // The fallback starts again at index 0 and fills the array with the raw names.
		    i = 0;
			Enumeration enc = props.propertyNames(); 
			while (enc.hasMoreElements()) {
				retArr[i] = (String)enc.nextElement();
				i++;
			}			
		}
		return retArr;
	}
		
	/**
	 * This will save the properties into the property file,
	 * preceded by a header comment block.
	 * If not saved, it prints the stack trace.
	 */
	public synchronized void store() {
		
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("############################################################################\r\n");
		sbuf.append("############################################################################\r\n");
		sbuf.append("# Configuration File 제약사항\r\n");
		sbuf.append("#\r\n");
		sbuf.append("# 1. key = value_string 으로 기술된다.\r\n");
		sbuf.append("# 2. Comment 는 '#'으로 시작되면 되나, 문자열 중간에 있는 '#'기호는 Comment로\r\n");
		sbuf.append("#    인식하지 않는다.\r\n");
		sbuf.append("# 3. '=' 대신 ' '(공백) 또는 tab을 사용해도 된다.\r\n");
		sbuf.append("#    (즉 첫번째 나오는 공백이 key와 vlaue string를 나누는 구실도 한다.\r\n");
		sbuf.append("# 4. 3번의 이유로 인하여 key에는 중간에 공백이 허용되지 않는다.\r\n");
		sbuf.append("# 5. 반면, value string에는 공백이 허용된다.\r\n");
		sbuf.append("# 6. key, value에는 한글 문자열이 허용되나 이를 이용시에는 프로퍼티 클래스에서 getHanProperty 메소드를 이용한다.\r\n");
		sbuf.append("# 7. 두 줄 이상을 사용하려면 라인의 끝에 '\\' 문자를 사용하면 된다.\r\n");
		sbuf.append("#    '\\'문자 자체가 필요할 땐 '\\' 대신 '\\\\'을 사용한다.\r\n");
		sbuf.append("# 8. 7번의 이유로 인하여 Windows 환경에서 디렉토리 구분은 '\\'가 아니라 '\\\\' 이다.\r\n");
		sbuf.append("#    그러나 Unix처럼 '/'을 사용하도록 한다.\r\n");
		sbuf.append("#    예) com.log.dir = C:\\temp\\log   <--- 틀림\r\n");
		sbuf.append("#        com.log.dir = C:\\\\temp\\\\log <--- 맞음 (권장하지 않음)\r\n");
		sbuf.append("#        com.log.dir = C:/temp/log   <--- 맞음 (권장)\r\n");
		sbuf.append("#\r\n");
		sbuf.append("############################################################################\r\n");
		sbuf.append("\r\n");

		BufferedOutputStream bos = null;
		
		try{
			// FileOutputStream truncates the file, so the header and the current props replace the
			// whole file. Any earlier comments and the earlier key order are lost.
			bos = new BufferedOutputStream( new FileOutputStream(propertyFile) );
			bos.write(sbuf.toString().getBytes());
			bos.flush();
			
			Enumeration e = props.propertyNames();
			
			while( e.hasMoreElements() ) {				
				
				String key = (String)e.nextElement();
				// Keys and values are turned back into raw bytes and then written with the default
				// charset, so Korean text comes out as the bytes originally read.
				String keyStr = new String(key.getBytes("8859_1"));
				String valueStr = props.getProperty(key);
				if(valueStr == null) valueStr = "";
				
				valueStr = new String(valueStr.getBytes("8859_1")).replace("\\", "\\\\");
				
				String writeStr = keyStr+"="+valueStr+"\r\n";
								
				bos.write(writeStr.getBytes());
				bos.flush();
			}
		}catch(IOException e){
            e.printStackTrace();
            // If the write fails partway, the file keeps whatever had been written up to that
            // point.
            return;
		} finally {
		    try {
		        if ( bos != null) bos.close();
		    } catch( Exception e ){}
		}
	}
}
