/*
 * Stand-in for the integration engine that hosts the interop batch code (a host program, not
 * rebuilt): only the members the project calls.
 */
package anylink.common.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class ByteDataSource implements DataSource {

	private String _name;
	private String _contentType;
	private byte[] _data;

	public ByteDataSource(String name, String contentType, byte[] data) {
		_name = name;
		_contentType = contentType;
		_data = data;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(_data);
	}

	public OutputStream getOutputStream() {
		throw new UnsupportedOperationException("read only");
	}

	public String getContentType() {
		return _contentType;
	}

	public String getName() {
		return _name;
	}
}
