/*
 * Serves one client on its own thread. Each text line is either relayed to another client,
 * answered with the list of online addresses, or echoed as ping. It shares two server maps:
 * output, keyed by socket, holds writers, and cons maps address text to socket. When a read fails,
 * it removes this client from both maps and stops.
 */
package core.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class ClientThread implements Runnable {

	private Socket socket = null;
	private ObjectInputStream ois = null;
	private ObjectOutputStream oos = null;
	private BufferedReader is = null;
	private PrintWriter os = null;
	

	private Server server;

	/**
	 * Constructor of ClientThread class
	 * 
	 * @param sock
	 *            The socket of client.
	 * @param srv
	 *            The server this client belongs to.
	 * @throws Exception
	 */
	public ClientThread(Socket sock, Server srv) throws Exception {
		socket = sock;
		is = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		os = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
				sock.getOutputStream())), true);
		server = srv;
		server.output.put(this.socket, os);
		
	}

	@Override
	public void run() {

		String in = null;

		while (true){
			try {
				
				in = is.readLine();
				server.vc.log("got message from" + socket.getInetAddress());
				
				// At end of stream readLine gives null, so this call throws and the outer catch
				// removes the client.
				if (in.startsWith("to")){
					try {
						// "to=%=A=%=hi" sends "MESSAGE=%=<sender>=%=hi" to A's writer; a missing
						// part or unknown A throws, and the line is dropped.
						String args[] = in.split("=%=");
						String ip = args[1];
						String message = args[2];
						Socket who     = server.cons.get(ip);
						String answer = "MESSAGE=%=" + this.socket.getInetAddress().toString().substring(1) + "=%=" + message;
						server.output.get(who).println(answer);
					} catch (Exception ex){
						continue;
					}
					
					
				} else if (in.contains("get_online_users")){
					
					StringBuilder sb = new StringBuilder();
					sb.append("online_users=%={");
					for (String ip : server.cons.keySet()){
						sb.append(ip + ",");
					}
					// Drops the trailing comma; with no one online it drops "{" instead, giving
					// "online_users=%=}".
					sb.delete(sb.length()-1, sb.length());
					sb.append("}");
					
					os.println(sb.toString());
				} else if (in.equals("ping")){
					os.println("ping");
				}
			
			} catch (Exception exc) {
				  server.vc.log("Connection closed");
				  String inetAddress = socket.getInetAddress().toString().substring(1);
				  // The socket key comes from cons, so this must run before the cons entry is
				  // removed.
				  server.output.remove(server.cons.get(inetAddress));
				  server.cons.remove(inetAddress);
				  
				

				return;
			}
		}

	}

}
