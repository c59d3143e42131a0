package eb.interop.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * ByteArray의 Data를 전송할때 사용한다.
 */

public class ByteDataSource
    implements
	DataSource
{
    private String name;

    private String contentType;

    private byte[] data;

    private OutputStream os;


    public ByteDataSource(String _name, String _contentType, byte[] _data) {
	this.name = _name;
	this.data = _data;
	this.contentType = _contentType;
	// This is a separate buffer. Bytes written here never change what getInputStream returns.
	this.os = new ByteArrayOutputStream();
    }


    /**
     * 컨텐츠 타입을 반환 한다.
     * @see javax.activation.DataSource#getContentType()
     */
    public String getContentType() {
	return this.contentType;
    }

    /**
     * 자료의 바이트Stream을 얻는다.
     * @see javax.activation.DataSource#getInputStream()
     */
    public InputStream getInputStream() {
	// Each call gives a fresh stream that starts at the first byte, so the data can be read any
	// number of times.
	return new ByteArrayInputStream(this.data);
    }

    /**
     * 이름을 반환한다.
     * @see javax.activation.DataSource#getName()
     */
    public String getName() {
	return this.name;
    }

    /**
     * OutputStream을 이용하는 시스템에서 컴포넌트를 사용한다.
     * @see javax.activation.DataSource#getOutputStream()
     */
    public OutputStream getOutputStream() {
	return os;
    }

}
