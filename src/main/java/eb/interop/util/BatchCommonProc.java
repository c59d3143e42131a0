/*
 * Sends a byte array to a host and port read from a properties file and returns a fixed-length
 * reply. The constructor loads the file found under the jeus.home system property, so a missing
 * file or a missing or non-numeric port or timeout fails construction. Each communicate call opens
 * its own socket, writes and flushes the request, reads the reply and closes the socket. The
 * setters can replace the loaded host, port and timeout before a call.
 */
package eb.interop.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Properties;

public class BatchCommonProc {

	private final int HEADER_LEN = 190;

	private String ip;
	private int port;
	/**
	 * Read timeout in seconds; communicate multiplies it by 1000, so 30 gives 30000 ms.
	 */
	private int timeOut;

	private final String fs = System.getProperty("file.separator");
		
	public BatchCommonProc () throws Throwable {
		loadProp();
	}
	
	public byte[] communicate(byte[] src) throws IOException {
		System.out.println("############################################");
		System.out.println("(BatchCommonProc) src.length : " + src.length);
		System.out.println("############################################");		
		byte[] return_header = new byte[HEADER_LEN];
		
		// A failure to connect here is thrown directly, because it happens before the try block.
		Socket socket = new Socket(ip, port);
		String str = "(BatchCommonProc) connection\tsuccessful ";
		System.out.println(str+socket);
		try {
			// A timeOut of 0 lets reads wait without limit.
			socket.setSoTimeout(1000 * timeOut);
		
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out.write(src);
			
			out.flush();
			// The returned array is always 190 bytes long. The read waits until every byte has
			// arrived.
			in.readFully(return_header);
		} catch (Throwable e) {
			System.out.println("Socket time-out!!!");
			// Every Throwable, not just a timeout, is rethrown as an IOException that carries only
			// the cause's text.
			throw new IOException(e.toString());
		}
		finally {
			try { 
				// This runs on success and on failure, so each call releases its connection.
				socket.close(); 
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return return_header; 
	} 
	
	private void loadProp() throws Throwable{
		// For example, a jeus.home of /opt/jeus on Unix gives
		// /opt/jeus/lib/application/soapbatchproc.properties.
		String filename = System.getProperty("jeus.home") + fs + "lib" + fs + "application" + fs + "soapbatchproc.properties";

		Properties props = new Properties();
		InputStream is = new FileInputStream(filename);
		props.load(is);
		is.close();
		
				
		//회사 이미지서버
		String ip = props.getProperty("SOAP.BATCH.IMAGE.IP");
		String port_str = props.getProperty("SOAP.BATCH.IMAGE.PORT");
		String timeOutStr = props.getProperty("SOAP.BATCH.IMAGE.TIMEOUT");
		
		System.out.println("ip : " + ip);
		System.out.println("port_str : " + port_str);
		System.out.println("timeOutStr : " + timeOutStr);
		
		this.ip = ip;
		// parseInt throws NumberFormatException on a missing key or on text that is not a number.
		this.port = Integer.parseInt(port_str);
		this.timeOut = Integer.parseInt(timeOutStr);
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

}
