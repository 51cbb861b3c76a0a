/*
 * A Swing window that opens a TCP connection to an address and port typed by the user. Lines typed
 * in the message field are sent to the server, and every sent or received line is logged with a
 * timestamp in a status area. The Connect button toggles the session. It opens the socket and
 * starts a ClientSessionThread, or interrupts that thread and closes the socket. The UI thread
 * hands work to the session thread through shared frame fields: sendRequest stores requestMessage
 * and raises hasRequest. The thread sends the message, drains the reply lines into result, and
 * flips gotResult.
 */
package JavaClient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class JavaClientFrame  extends JFrame 
{

	/**
	 * Set true only after connect opens the socket, and reset only by disconnect.
	 */
	private boolean isConnected = false;
	/**
	 * Shared with the session thread, which reads its streams and may close and null it if getting
	 * them fails.
	 */
	Socket clientSocket = null;
	/**
	 * Defaults only; connect overwrites both from the text fields on every attempt.
	 */
	String serverAddr = "0.0.0.0";
	int serverPort = 2001;

	public boolean connected() 
	{
		return this.isConnected;
	}

	public static void main(String[] args) throws Exception
	{
		// initComponents must run before setVisible, since the components are only sized and
		// placed there.
		JavaClientFrame frame = new JavaClientFrame();
		frame.initComponents();
		frame.setVisible(true);
	}

	public void initComponents() throws Exception
	{
		jScrollPaneClientStatus.setLocation(new Point(5, 130));
		jScrollPaneClientStatus.setAutoscrolls(true);
		jScrollPaneClientStatus.setVisible(true);
		jScrollPaneClientStatus.setSize(new Dimension(480, 240));
		// The text area becomes the scroll pane's view, so status lines beyond the 480x240 area
		// scroll.
		jScrollPaneClientStatus.getViewport().add(jTextAreaClientStatus);
		jTextAreaClientStatus.setText("Java Client Status");
		jTextAreaClientStatus.setVisible(true);
		jButtonClearClientStatus.setText("Clear");
		jButtonClearClientStatus.setLocation(new Point(215, 380));
		jButtonClearClientStatus.setVisible(true);
		jButtonClearClientStatus.setOpaque(false);
		jButtonClearClientStatus.setSize(new Dimension(80, 30));
		jLabelServerAddress.setText("Server Address:");
		jLabelServerAddress.setLocation(new Point(35, 50));
		jLabelServerAddress.setVisible(true);
		jLabelServerAddress.setSize(new Dimension(100, 30));
		jLabelServerPort.setText("Server Port:");
		jLabelServerPort.setLocation(new Point(265, 50));
		jLabelServerPort.setVisible(true);
		jLabelServerPort.setSize(new Dimension(80, 30));
		jTextFieldServerAddress.setText("127.0.0.1");
		jTextFieldServerAddress.setLocation(new Point(145, 50));
		jTextFieldServerAddress.setVisible(true);
		jTextFieldServerAddress.setSize(new Dimension(90, 30));
		jTextFieldServerPort.setText("2001");
		jTextFieldServerPort.setLocation(new Point(355, 50));
		jTextFieldServerPort.setVisible(true);
		jTextFieldServerPort.setSize(new Dimension(90, 30));
		jButtonConnect.setText("Connect");
		jButtonConnect.setLocation(new Point(405, 90));
		jButtonConnect.setVisible(true);
		jButtonConnect.setOpaque(false);
		jButtonConnect.setSize(new Dimension(80, 30));
		jTextFieldMessage.setText("Message");
		jTextFieldMessage.setLocation(new Point(5, 90));
		jTextFieldMessage.setVisible(true);
		jTextFieldMessage.setSize(new Dimension(390, 30));
		jLabelTitle.setText("Java Client");
		jLabelTitle.setForeground(new Color(0, 102, 153));
		jLabelTitle.setLocation(new Point(130, 10));
		jLabelTitle.setVisible(true);
		jLabelTitle.setFont(new Font("Dialog", Font.BOLD, 24));
		jLabelTitle.setHorizontalAlignment(SwingConstants.CENTER);
		jLabelTitle.setSize(new Dimension(260, 30));

		this.setLocation(new Point(5, 40));
		this.setTitle("JavaClient.JavaClientFrame");
		// With a null layout each component keeps the exact location and size set above, so those
		// calls must precede display.
		this.getContentPane().setLayout(null);
		this.setSize(new Dimension(490, 416));

		this.getContentPane().add(jScrollPaneClientStatus);
		this.getContentPane().add(jButtonClearClientStatus);
		this.getContentPane().add(jLabelServerAddress);
		this.getContentPane().add(jLabelServerPort);
		this.getContentPane().add(jTextFieldServerAddress);
		this.getContentPane().add(jTextFieldServerPort);
		this.getContentPane().add(jButtonConnect);
		this.getContentPane().add(jTextFieldMessage);
		this.getContentPane().add(jLabelTitle);
		jButtonClearClientStatus
				.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						jButtonClearClientStatusActionPerformed(e);
					}
				});
		jButtonConnect
				.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						jButtonConnectActionPerformed(e);
					}
				});
		jTextFieldMessage
				.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						jTextFieldMessageActionPerformed(e);
					}
				});
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				thisWindowClosing(e);
			}
		});
	}

	// This method overrides Frame addNotify to resize the frame
	// to account for any menu bars
	public void addNotify()
	{
		super.addNotify();

		// addNotify can run again when the native peer is recreated; mShown keeps the height from
		// growing by the menu bar height each time.
		if (mShown)
			return;

		Dimension size;
		// Adjust the size of the frame for the menu bar
		JComponent theMenuBar = getJMenuBar();
		if (theMenuBar != null)
		{
			int menuBarHeight = theMenuBar.getPreferredSize().height;
			size = getSize();
			size.height += menuBarHeight;
			setSize(size);
		}

		mShown = true;
	}

	// Exits the application when the window is closed
	void thisWindowClosing(WindowEvent e)
	{
		setVisible(false);
		dispose();

		System.exit(0);
	}

	public void jButtonConnectActionPerformed(ActionEvent e)
	{
		if (isConnected)
		{
			// The thread is interrupted before disconnect closes the socket, so its loop ends
			// instead of using the closed streams; disconnect then finds sessionThread null and
			// skips its own interrupt.
			if (this.sessionThread.isAlive())
			{
				sessionThread.interrupt();
			}
			sessionThread = null;

			disconnect();
		}
		else
		{
			connect();
			// A session thread is started only when connect actually opened a socket; a failed
			// attempt leaves sessionThread null.
			if (isConnected)
			{
				sessionThread = new ClientSessionThread(this, "");
			}
		}
	}

	public void jButtonClearClientStatusActionPerformed(ActionEvent e)
	{
		this.jTextAreaClientStatus.setText("");
	}

	public void jTextFieldMessageActionPerformed(ActionEvent e)
	{
		if (!this.isConnected)
		{
			this.printlnClientStatus("Not Connected.");
			return;
		}

		String text = this.jTextFieldMessage.getText();
		// The returned earlier result is ignored here; the reply to this text is only logged later
		// by the session thread.
		this.sendRequest(text);
	}

	public void printlnClientStatus(String clientMessage)
	{
		// Each status line is prefixed with Date.toString, the current local date and time.
		Date d = new Date();
		if (d != null)
			this.jTextAreaClientStatus.append(d.toString() + ": "
					+ clientMessage + "\n");
		else
			this.jTextAreaClientStatus.append(clientMessage + "\n");
	}

	public void connect()
	{
		// Guards against opening a second socket while a session thread still exists.
		if (this.sessionThread != null)
			return;
		serverAddr = this.jTextFieldServerAddress.getText();
		String port = this.jTextFieldServerPort.getText();
		// A non-numeric port makes parseInt throw NumberFormatException, which is not caught here,
		// so no socket is attempted.
		serverPort = Integer.parseInt(port);

		try
		{
			// The Socket constructor connects immediately; an unknown host is an IOException too,
			// so it lands in the catch below and isConnected stays false.
			this.clientSocket = new Socket(this.serverAddr, this.serverPort);
			this.printlnClientStatus("Client socket created: port = "
					+ String.valueOf(this.clientSocket.getLocalPort()));
		}
		catch (IOException e)
		{
			this.printlnClientStatus("Couldn't create client socket.");
			return;
		}
		this.printlnClientStatus("Opened connection.");
		this.jButtonConnect.setText("Close");
		this.isConnected = true;
	}

	/* Session variables: */
	String requestMessage = null;
	/**
	 * Reply text accumulated by the session thread and handed out, then cleared, by sendRequest.
	 */
	String result = "";
	volatile boolean hasRequest = false;
	boolean gotResult = false;
	private boolean mShown = false;

	/**
	 * The session thread sends msg asynchronously, so the value returned is whatever earlier
	 * replies accumulated. For example, after a reply "OK", the next call returns "OK" rather than
	 * the reply to msg.
	 */
	public String sendRequest(String msg)
	{
		this.requestMessage = msg;
		hasRequest = true;
		String rval = this.result;
		result = "";
		return rval;
	}

	//	Helper class for response
	static class ClientSessionThread extends Thread
	{
		private final JavaClientFrame frame;

		public ClientSessionThread(JavaClientFrame conn, String inputLine)
		{
			this.frame = conn;
			// Storing an empty message without raising hasRequest means nothing is sent until
			// sendRequest is called.
			this.frame.requestMessage = inputLine;
			// The thread starts itself, so constructing it is enough to begin the session.
			start();
		}

		public void run()
		{
			BufferedReader bufReader = null;
			InputStream in = null;
			OutputStream so = null;
			try
			{
				so = this.frame.clientSocket.getOutputStream();
				in = this.frame.clientSocket.getInputStream();
				bufReader = new BufferedReader(new InputStreamReader(
						in));
			}
			catch (IOException e)
			{
				// On failure the socket is closed and the thread ends, so later requests are never
				// sent.
				this.frame.printlnClientStatus("Failed to get stream.");
				if (this.frame.clientSocket != null)
				{
					try
					{
						this.frame.clientSocket.close();
					}
					catch (IOException e2)
					{
					}
					this.frame.clientSocket = null;
				}
				return;
			}

			// The loop never exits on its own; the thread ends only when disconnect or the Connect
			// button interrupts it, and it polls hasRequest continuously without sleeping.
			while (!this.isInterrupted())
			{
				// hasRequest is volatile and written by the UI thread in sendRequest after
				// requestMessage, so seeing it set also makes requestMessage visible here;
				// hasRequest is cleared before sending so a request set while this one is in
				// flight is picked up on the next pass.
				if (this.frame.hasRequest)
				{
					try
					{
						// requestMessage is copied before the flag is cleared, so a newer message
						// written after this point triggers another pass.
						String cmd = this.frame.requestMessage;

						this.frame.hasRequest = false;

						// Each request is terminated with CRLF; getBytes encodes it with the
						// platform default charset.
						String cmd2 = cmd + "\r\n";
						if (cmd2 != null)
						{
							so.write(cmd2.getBytes());
							so.flush();
							this.frame.printlnClientStatus("<SND>" + cmd2);
						}
						else
						{
							continue;
						}

						this.frame.gotResult = false;
						// Waits in 100 ms steps until reply data is readable. An interrupt during
						// the sleep ends the thread, which is how disconnect stops a thread
						// waiting for a reply.
						while (!bufReader.ready())
						{
							try
							{
								Thread.sleep(100);
							}
							catch (InterruptedException e3)
							{
								return;
							}
						}
						/*
						 * Read all lines the server has sent so far
						 */
						while (bufReader.ready())
						{
							String rval = bufReader.readLine();
							if (rval != null)
							{
								this.frame.printlnClientStatus("<RCV> "
										+ rval);
								// Lines are concatenated without separators, so replies "A" and
								// "B" leave result as "AB".
								this.frame.result += rval;
							}
							else
							{
								try
								{
									Thread.sleep(10);
								}
								catch (InterruptedException e4)
								{
									return;
								}
							}
						}
						// gotResult is set only once all data readable at that moment has been
						// consumed.
						this.frame.gotResult = true;
					}
					catch (IOException e2)
					{
						// An I/O error abandons this request only; the loop keeps waiting for the
						// next one.
						this.frame.printlnClientStatus("Request failed.");
						continue;
					}
				}
			}
		}
	}

	/**
	 * Non-null while a session is running; the Connect handler and disconnect set it back to null.
	 */
	ClientSessionThread sessionThread = null;
	
	public void disconnect()
	{

		// Was any session thread created?
		if (this.sessionThread != null)
		{
			// If yes, is it still running?
			if (this.sessionThread.isAlive())
			{
				// If still running, interrupt it so that it ends
				this.sessionThread.interrupt();
				this.printlnClientStatus("Stopped session thread.");
			}
			this.sessionThread = null;
		}

		// The socket may already be null if the session thread closed it after a stream failure,
		// in which case only the state reset below runs.
		if (this.clientSocket != null)
		{
			try
			{
				this.clientSocket.close();
			}
			catch (IOException e)
			{
			}
			this.clientSocket = null;
		}

		this.printlnClientStatus("Closed connection.");
		this.jButtonConnect.setText("Connect");
		// The button label and isConnected are reset even when no socket was open.
		this.isConnected = false;
	}

		/**
		 * The components are created with the frame, but they get no size or position until
		 * initComponents runs.
		 */
		JScrollPane jScrollPaneClientStatus = new JScrollPane();
		JTextArea jTextAreaClientStatus = new JTextArea();
		JButton jButtonClearClientStatus = new JButton();
		JLabel jLabelServerAddress = new JLabel();
		JLabel jLabelServerPort = new JLabel();
		JTextField jTextFieldServerAddress = new JTextField();
		JTextField jTextFieldServerPort = new JTextField();
		JButton jButtonConnect = new JButton();
		JTextField jTextFieldMessage = new JTextField();
		JLabel jLabelTitle = new JLabel();
	
}
