// Stand-in for the authentication server, a sign-in service that is not rebuilt here.
// Run: java stubs/AuthServer.java PORT
// Listens on localhost:PORT and answers each HTTP request with 200 and the request line it received.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class AuthServer {

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		while(true){
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String requestLine = in.readLine();
				// AutoProxy's reachability probe connects and closes without a request.
				if(requestLine == null){
					continue;
				}
				for(String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()){
				}
				byte[] body = (requestLine + "\n").getBytes(StandardCharsets.UTF_8);
				OutputStream out = socket.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(body);
			} catch (IOException e) {
				System.err.println(e);
			}
		}
	}

}
