package core.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Chat server: accepts clients, holds their sockets and starts the program.
 */
public class Server {

	/** The socket of each connected client, by the client's IP. */
	Map<String, Socket> cons = new ConcurrentHashMap<String, Socket>();
	/** The writer of each connected client's socket. */
	Map<Socket, PrintWriter> output = new ConcurrentHashMap<Socket, PrintWriter>();
	VisualControl vc = null;

	private int port;
	private ServerSocket listener = null;

	/**
	 * Constructor of Server class
	 * 
	 * @param port
	 *            The port to listen on.
	 */
	public Server(int port) {
		this.port = port;
	}

	/**
	 * Listens on the port and accepts clients on a thread of its own.
	 */
	public void startServer() {
		// Listen failure is only logged, so vc must be set before this method runs; main does that
		// first.
		final ServerSocket ss;
		try {
			ss = new ServerSocket(port);
		} catch (IOException e) {
			vc.log("Cannot listen on port " + port + ": " + e.getMessage());
			return;
		}
		// Set only after a successful bind, so stopServer never closes a socket that failed to
		// open.
		listener = ss;
		vc.log("Server started on port " + port);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Ends once stopServer closes ss: accept then throws, and the catch lets the loop
				// test again.
				while (!ss.isClosed()) {
					try {
						Socket sock = ss.accept();
						cons.put(sock.getInetAddress().toString().substring(1), sock);
						new Thread(new ClientThread(sock, Server.this)).start();
						vc.log("Connection from " + sock.getInetAddress());
					} catch (Exception e) {
						// the listening socket was closed by stopServer
					}
				}
			}
		}).start();
	}

	/**
	 * Closes the listening socket and the connected clients' sockets.
	 */
	public void stopServer() {
		try {
			if (listener != null) {
				listener.close();
			}
			for (Socket sock : cons.values()) {
				sock.close();
			}
		} catch (IOException e) {
			vc.log("Error while stopping: " + e.getMessage());
		}
		vc.log("Server stopped");
	}

	/**
	 * Starts the program.
	 * 
	 * @param args
	 *            The port to listen on, 4444 when none is given.
	 */
	public static void main(String[] args) {
		Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 4444);
		server.vc = new VisualControl(server);
		server.vc.setVisible(true);
		server.startServer();
	}
}
