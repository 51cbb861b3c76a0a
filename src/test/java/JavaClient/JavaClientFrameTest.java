/*
 * Tests of the client window, run against a loopback ServerSocket on a free port whose number is
 * typed into the frame's port field before each test. Clicks and Enter presses go through
 * SwingUtilities.invokeAndWait, so each action's handlers finish on the event thread before the
 * test reads the status area or talks to the accepted peer. tearDown clicks Connect again while
 * still connected, which closes the session, then disposes the frame and closes the server. One
 * test starts a second JVM running this class's main to check that closing the window ends that
 * process.
 */
package JavaClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JavaClientFrameTest
{
	private ServerSocket server;
	private JavaClientFrame frame;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server on
		// this machine.
		this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// accept gives up after 30 seconds with a SocketTimeoutException, so a client that never
		// connects fails the test instead of hanging it.
		this.server.setSoTimeout(30000);
		this.frame = new JavaClientFrame();
		// The frame's components are built, but it is never made visible.
		this.frame.initComponents();
		this.frame.jTextFieldServerPort.setText(String.valueOf(this.server.getLocalPort()));
	}

	@After
	public void tearDown() throws Exception
	{
		if (this.frame.connected())
		{
			this.clickConnect();
		}
		this.frame.dispose();
		this.server.close();
	}

	@Test
	public void mainShowsTheWindow() throws Exception
	{
		JavaClientFrame.main(new String[0]);
		// The frame from setUp is also listed here but is not showing, so the isShowing check
		// picks the window that main opened.
		for (Frame f : Frame.getFrames())
		{
			if (f instanceof JavaClientFrame && f.isShowing())
			{
				JavaClientFrame shown = (JavaClientFrame) f;
				assertEquals("Java Client", shown.jLabelTitle.getText());
				assertEquals("127.0.0.1", shown.jTextFieldServerAddress.getText());
				assertEquals("2001", shown.jTextFieldServerPort.getText());
				assertTrue(shown.jTextFieldMessage.isShowing());
				assertTrue(shown.jButtonConnect.isShowing());
				assertTrue(shown.jButtonClearClientStatus.isShowing());
				assertTrue(shown.jTextAreaClientStatus.isShowing());
				shown.dispose();
				return;
			}
		}
		throw new AssertionError("no Java Client window is showing");
	}

	@Test
	public void connectOpensConnection() throws Exception
	{
		this.clickConnect();
		// The click has already connected; the pending connection waits in the backlog until
		// accept takes it.
		try (Socket peer = this.server.accept())
		{
			assertTrue(this.status().contains("Client socket created: port = "));
			assertTrue(this.status().contains("Opened connection."));
			assertEquals("Close", this.frame.jButtonConnect.getText());
			assertTrue(this.frame.connected());
			assertTrue(this.frame.sessionThread.isAlive());
		}
	}

	@Test
	public void connectWithNothingListeningStaysDisconnected() throws Exception
	{
		// With the server closed, the connect attempt is refused.
		this.server.close();
		this.clickConnect();
		assertTrue(this.status().contains("Couldn't create client socket."));
		assertEquals("Connect", this.frame.jButtonConnect.getText());
		assertFalse(this.frame.connected());
		assertNull(this.frame.sessionThread);
	}

	@Test
	public void closeEndsTheConnectionAndConnectWorksAgain() throws Exception
	{
		this.clickConnect();
		try (Socket peer = this.server.accept())
		{
			this.closeEndsSessionThread();
			assertTrue(this.status().contains("Closed connection."));
			assertEquals("Connect", this.frame.jButtonConnect.getText());
			assertFalse(this.frame.connected());
			peer.setSoTimeout(30000);
			// A read of -1 means the client closed its side of the connection.
			assertEquals(-1, peer.getInputStream().read());
		}
		this.clickConnect();
		try (Socket peer = this.server.accept())
		{
			assertTrue(this.frame.connected());
			// Close while a request still waits for its reply.
			this.enter("pending");
			peer.setSoTimeout(30000);
			assertEquals("pending", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
			this.closeEndsSessionThread();
			assertFalse(this.frame.connected());
		}
	}

	// Close ends the session thread by itself, not by killing it with a throwable.
	private void closeEndsSessionThread() throws Exception
	{
		Thread session = this.frame.sessionThread;
		Throwable[] killedBy = new Throwable[1];
		// Records any throwable that ends the thread, so the test can check that none did.
		session.setUncaughtExceptionHandler((t, e) -> killedBy[0] = e);
		this.clickConnect();
		// The timed join, followed by the isAlive check, turns a session thread that never ends
		// into a failure.
		session.join(30000);
		assertFalse(session.isAlive());
		assertNull(killedBy[0]);
	}

	@Test
	public void messagesAreSentAndRepliesShown() throws Exception
	{
		this.clickConnect();
		try (Socket peer = this.server.accept())
		{
			peer.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
			OutputStream out = peer.getOutputStream();
			for (String msg : new String[] { "first", "second" })
			{
				this.enter(msg);
				assertEquals(msg, in.readLine());
				out.write(("got " + msg + "\r\n").getBytes());
				out.flush();
				// Each Enter takes the replies gathered so far; the reply is shown, then gathered.
				long end = System.currentTimeMillis() + 30000;
				// Polls every 10 ms, for at most 30 seconds, until a reply has been gathered.
				while (this.frame.result.isEmpty() && System.currentTimeMillis() < end)
				{
					Thread.sleep(10);
				}
				assertTrue(this.status().contains("<SND>" + msg + "\r\n"));
				assertTrue(this.status().contains("<RCV> got " + msg));
			}
			// Called off the event thread, sendRequest is expected to return the reply gathered
			// from the previous round, "got second", and still send "third".
			assertEquals("got second", this.frame.sendRequest("third"));
			assertEquals("third", in.readLine());
		}
	}

	@Test
	public void enterWhileNotConnectedSendsNothing() throws Exception
	{
		this.enter("hello");
		assertTrue(this.status().contains("Not Connected."));
		assertFalse(this.status().contains("<SND>"));
	}

	@Test
	public void clearEmptiesTheStatus() throws Exception
	{
		SwingUtilities.invokeAndWait(this.frame.jButtonClearClientStatus::doClick);
		assertEquals("", this.status());
	}

	@Test
	public void closingTheWindowEndsTheProgram() throws Exception
	{
		// Uses the launcher of the running JVM and the same class path, so the child process finds
		// these classes.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process program = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				JavaClientFrameTest.class.getName(), String.valueOf(this.server.getLocalPort()))
				.inheritIO().start();
		try
		{
			// The accepted connection shows the child has connected; the test closes it at once.
			this.server.accept().close();
			assertTrue(program.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, program.exitValue());
		}
		finally
		{
			// Runs even when an assertion fails, so the child never outlives the test.
			program.destroyForcibly();
		}
	}

	// Run by closingTheWindowEndsTheProgram in a process of its own: the program's start, a
	// connection with its session thread, then the window closed as a user closes it.
	public static void main(String[] args) throws Exception
	{
		JavaClientFrame.main(new String[0]);
		// In this new process the window that main opened is the only frame, so index 0 finds it.
		JavaClientFrame shown = (JavaClientFrame) Frame.getFrames()[0];
		SwingUtilities.invokeAndWait(() ->
		{
			shown.jTextFieldServerPort.setText(args[0]);
			shown.jButtonConnect.doClick();
		});
		// Posted after the connect click, so the window closes while the session is open, as a
		// user would close it.
		SwingUtilities.invokeLater(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
	}

	private void clickConnect() throws Exception
	{
		SwingUtilities.invokeAndWait(this.frame.jButtonConnect::doClick);
	}

	private void enter(String msg) throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
		{
			this.frame.jTextFieldMessage.setText(msg);
			// postActionEvent fires the field's action listeners, as pressing Enter does.
			this.frame.jTextFieldMessage.postActionEvent();
		});
	}

	private String status()
	{
		return this.frame.jTextAreaClientStatus.getText();
	}
}
