/*
 * Starts the real program once on a free port, finds its window, and talks to it over loopback
 * sockets bound to distinct local addresses, so the server, which keys clients by IP, tells them
 * apart. Tests check replies, message routing, the log view and the start/stop button; after each
 * one the clients are closed and the test waits until the server's client map is empty, so the
 * next test starts clean.
 */
package core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program and talks to it as its clients do.
 */
public class ServerTest {

	static int port;
	static VisualControl vc;
	List<Socket> clients = new ArrayList<Socket>();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is released before the server binds it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Server.main(new String[] { "" + port });
		// Assumes the server's window, created by main, is the first frame.
		vc = (VisualControl) Frame.getFrames()[0];
	}

	/** Connects a client from the given loopback address. */
	Socket connect(String ip) throws Exception {
		// Local port 0 picks any port, while the local address gives each client its own key in
		// the server's map.
		Socket s = new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName(ip), 0);
		// A missing reply makes readLine fail after five seconds rather than hang.
		s.setSoTimeout(5000);
		clients.add(s);
		return s;
	}

	/** Sends a line from one client and reads the next line another client gets. */
	String ask(Socket from, String line, Socket to) throws Exception {
		new PrintWriter(from.getOutputStream(), true).println(line);
		return new BufferedReader(new InputStreamReader(to.getInputStream())).readLine();
	}

	String ask(Socket s, String line) throws Exception {
		return ask(s, line, s);
	}

	/** Disconnects the clients and waits until the server has let them go. */
	@After
	public void disconnect() throws Exception {
		for (Socket s : clients) {
			s.close();
		}
		await(() -> vc.server.cons.isEmpty());
	}

	/** Waits up to five seconds for a condition. */
	void await(BooleanSupplier condition) throws Exception {
		// 500 tries of 10 ms each give the five-second limit.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(10);
		}
	}

	@Test
	public void pingIsAnsweredAndNewestLogLineInView() throws Exception {
		assertEquals("ping", ask(connect("127.0.0.2"), "ping"));
		// Runs on the event thread; a caret at the document's end means the newest log line is
		// shown.
		SwingUtilities.invokeAndWait(() -> assertEquals(vc.log.getDocument().getLength(), vc.log.getCaretPosition()));
	}

	@Test
	public void onlineUsersListsConnectedClients() throws Exception {
		Socket a = connect("127.0.0.2");
		Socket b = connect("127.0.0.3");
		assertEquals("ping", ask(b, "ping"));
		assertEquals("online_users=%={127.0.0.3,127.0.0.2}", ask(a, "get_online_users"));
		b.close();
		await(() -> !vc.server.cons.containsKey("127.0.0.3"));
		assertEquals("online_users=%={127.0.0.2}", ask(a, "get_online_users"));
	}

	@Test
	public void messageReachesOtherClientAndMalformedIsIgnored() throws Exception {
		Socket a = connect("127.0.0.2");
		Socket b = connect("127.0.0.3");
		// An answered ping shows b's connection is being served before a sends to it.
		assertEquals("ping", ask(b, "ping"));
		assertEquals("MESSAGE=%=127.0.0.2=%=hello", ask(a, "to=%=127.0.0.3=%=hello", b));
		// The reply to the ping sent after the one-field line shows that line was dropped and the
		// connection kept.
		assertEquals("ping", ask(a, "to=%=x\nping"));
	}

	@Test
	public void buttonStopsAndStartsServer() throws Exception {
		SwingUtilities.invokeAndWait(() -> vc.serverControl.doClick());
		assertEquals("Start server", vc.serverControl.getText());
		try {
			connect("127.0.0.2");
			fail("a stopped server accepted a client");
		} catch (ConnectException e) {
			// refused, as it should be
		}
		SwingUtilities.invokeAndWait(() -> vc.serverControl.doClick());
		assertEquals("Stop server", vc.serverControl.getText());
		assertEquals("ping", ask(connect("127.0.0.3"), "ping"));
	}
}
