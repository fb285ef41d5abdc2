/*
 * Runs a low-priority background thread that listens on a TCP port and answers one administrative
 * request per accepted connection. Each request is read as a ChatMessage whose kind field must
 * equal TChatServer.patrolPassword, or a wrong-password reply is sent instead. Recognised commands
 * call static TChatServer methods (kill, mute, restore, info, broadcast, user list) or exit the
 * process, and the result text goes back as the reply body. The clientSocket field is shared with
 * shutdown and shutdownWithError, which close it before exiting the JVM.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/*******************************/
/*    ADMINISTRATION CONSOLE   */
/*******************************/

class AdminConsole extends Thread {
	private int port = 0;
	/**
	 * Holds the most recent admin connection; it is closed at the top of the next loop pass, so a
	 * connection stays open until the next client connects or the process exits.
	 */
	private Socket clientSocket;

	AdminConsole(int port) {
		this.port = port;
		System.out.println("Starting Superuser Console Responser on port: " + port);

		setPriority(Thread.MIN_PRIORITY);
		// The constructor starts the thread itself, so creating the object is enough to begin
		// listening; port is assigned first because run reads it.
		start();
	}

	public void run() {
		ServerSocket serverSocket = null;

		ChatMessage inMessage;

		try {
			// A bind failure, such as the port already in use, reaches the outer catch and ends
			// the thread without any output.
			serverSocket = new ServerSocket(port);

			while (true) {

				try {
					// On the first pass clientSocket is still null; the resulting
					// NullPointerException is swallowed by the empty catch.
					clientSocket.close();
				} catch (Exception ex) {
				}
				clientSocket = null;
				try {
					clientSocket = serverSocket.accept();
				} catch (IOException e) {
					System.out.println("Socket connection not accepted " + e.getMessage());
					continue;
				}

				inMessage = new ChatMessage(clientSocket, (ClientHandler) null);
				inMessage.receive();

				// The password travels in the kind field, not the body, and the comparison is
				// case-sensitive.
				if (!inMessage.kind.equals(TChatServer.patrolPassword)) {
					inMessage.setSender("NU");
					inMessage.setHeader("NU", "UNKNOWN", "Wrong password. Use PASSWORD command.");
					inMessage.send();
					continue;
				}

				// These five names are matched case-sensitively, while WHO, SHUTDOWN and ALIVE
				// below are upper-cased first, so "who" is accepted but "kill" falls through to
				// the unknown-command reply.
				if (inMessage
					.command
					.equals("KILL") || inMessage.command.equals("MUTE") || inMessage.command.equals("RESTORE")
					|| inMessage.command.equals("INFO") || inMessage.command.equals("BROAD")) {

					// The body carries the command's argument, e.g. a nickname for KILL, MUTE,
					// RESTORE or INFO, or the text to send for BROAD.
					String message = inMessage.body;
					String res = "";

					if (inMessage.command.equals("KILL"))
						res = TChatServer.killUser(message);
					else if (inMessage.command.equals("MUTE"))
						res = TChatServer.muteUser(message, true);
					else if (inMessage.command.equals("RESTORE"))
						res = TChatServer.muteUser(message, false);
					else if (inMessage.command.equals("INFO"))
						res = TChatServer.userInfo(message);
					else if (inMessage.command.equals("BROAD"))
						res = TChatServer.sendToAll(message, true);

					// The reply reuses the received message object and goes back over the same
					// connection.
					inMessage.setHeader("NU", "NU", res);
					inMessage.send();
					continue;

				} else if (inMessage.command.toUpperCase().equals("WHO")) {

					inMessage.setHeader("NU", "NU", TChatServer.getUsersList());
					inMessage.send();
					continue;

				} else if (inMessage.command.toUpperCase().equals("SHUTDOWN")) {

					inMessage.setSender("NU");
					inMessage.setHeader("NU", "SHUTDOWN", "TChatServer has been killed...");
					inMessage.send();
					// Exiting only after send lets the admin client receive the confirmation
					// first.
					System.exit(0);
					continue;

				} else if (inMessage.command.toUpperCase().equals("ALIVE")) {

					inMessage.setSender("NU");
					inMessage.setHeader("NU", "ALIVE", "TChatServer is alive...");
					inMessage.send();
					continue;

				} else {

					/* Unknown command */
					inMessage.setSender("NU");
					inMessage.setHeader("NU", "UNKNOWN", "Unknown command. Type HELP for syntax");
					inMessage.send();
					continue;
				}
			}

		}
		catch (Exception eX) {
		}
	}

	/**
	 * Same cleanup as shutdown but exits with status -1 to signal failure.
	 */
	public void shutdownWithError() {
		try {
			clientSocket.close();
		} catch (Exception ex) {
		}
		clientSocket = null;
		System.exit(-1);
	}

	public void shutdown() {
		try {
			clientSocket.close();
		} catch (Exception ex) {
		}
		clientSocket = null;
		System.exit(0);
	}
}
