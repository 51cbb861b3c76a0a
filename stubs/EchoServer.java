// Stand-in for the server the client connects to, which is another program and not part of
// this project. It listens on this machine, reads CRLF-terminated lines and answers each with
// the same line, until the client closes; then it takes the next connection.
// Run it with: java stubs/EchoServer.java [port]   (port 2001 by default)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoServer
{
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2001;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
		{
			System.out.println("Echo server listening on port " + port);
			for (;;)
			{
				try (Socket client = server.accept())
				{
					System.out.println("Connection from port " + client.getPort());
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
					OutputStream out = client.getOutputStream();
					String line;
					while ((line = in.readLine()) != null)
					{
						System.out.println("Echo: " + line);
						out.write((line + "\r\n").getBytes());
						out.flush();
					}
					System.out.println("Connection closed.");
				}
				catch (IOException e)
				{
					System.out.println("Connection failed: " + e.getMessage());
				}
			}
		}
	}
}
