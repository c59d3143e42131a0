/*
 * Stand-in for the image server that SAAJImageReceiveGW relays images to over TCP (outside the
 * project; address in soapbatchproc.properties). For each connection it reads the 190-byte common
 * header, the 52-byte image header (IMG_SIZE at 0/10) and IMG_SIZE bytes of image, saves the image
 * as <folder>/<APPL_NO>.tif and answers with the common header, RET_CODE (45/3) set to 000.
 * Run: java imageserver.ImageServer <port> <folder>
 */
package imageserver;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class ImageServer implements Runnable {

	private final ServerSocket _server;
	private final File _folder;

	public ImageServer(int port, File folder) throws IOException {
		_server = new ServerSocket(port);
		_folder = folder;
		folder.mkdirs();
	}

	public static void main(String[] args) throws IOException {
		new ImageServer(Integer.parseInt(args[0]), new File(args[1])).run();
	}

	public void run() {
		while (!_server.isClosed()) {
			try (Socket socket = _server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] header = new byte[190];
				byte[] imageHeader = new byte[52];
				in.readFully(header);
				in.readFully(imageHeader);
				byte[] image = new byte[Integer.parseInt(text(imageHeader, 0, 10))];
				in.readFully(image);
				Files.write(new File(_folder, text(imageHeader, 30, 20) + ".tif").toPath(), image);
				System.arraycopy("000".getBytes(), 0, header, 45, 3);
				socket.getOutputStream().write(header);
			} catch (IOException | RuntimeException e) { // a bad header ends only its own request
				if (!_server.isClosed())
					System.err.println("ImageServer: " + e);
			}
		}
	}

	public void close() throws IOException {
		_server.close();
	}

	private static String text(byte[] b, int off, int len) {
		return new String(b, off, len).replace('\0', ' ').trim();
	}
}
