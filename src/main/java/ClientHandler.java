/*
 * Serves one chat client connection on its own thread, started by the constructor. run first reads
 * an identification message whose kind is the requested nickname and whose body is a '|'-separated
 * profile, builds a ChatUser with a unique nickname, acknowledges it, and waits for ALLDONE before
 * sending the existing user list, registering the user and announcing ADDUSER to everyone. It then
 * loops, dispatching each received command to a room broadcast, a state or room update, or a relay
 * to one user looked up by nickname in TChatServer.users. On ESCCODE or any exception it removes
 * the user from the registry and from TChatServer.userList, notifies the remaining users and
 * closes the streams.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

/******************************************/
/*               AGENT CLASS              */
/*       Creates I/O channels to client   */
/******************************************/

class ClientHandler implements Runnable {

	String name;
	Thread thread;
	Socket socket;
	private InputStream input;
	private OutputStream output;
	private FileOutputStream logFile;
	private DataOutputStream logStream;
	ChatUser user;
	private ChatMessage inbound;
	private ChatMessage outbound;
	/**
	 * Rebuilt for each relayed message, aimed at either the target user's socket or this client's
	 * own socket.
	 */
	private ChatMessage privateChannel;

	ClientHandler(String ID, Socket con) {
		name = ID;
		// The thread is named after the ID, so thread dumps show which connection it serves.
		thread = new Thread(this, name);
		socket = con;
		String ipAddress = "";

		// If opening the streams fails the error is only printed and the thread still starts, with
		// input and output left null.
		try {
			input = socket.getInputStream();
			output = socket.getOutputStream();
			ipAddress = socket.getInetAddress().getHostAddress();
		} catch (IOException ex) {
			System.out.println("Error opening I/O channels");
		}

		TChatServer.logger.log("New connection launched from " + ipAddress);
		// Started last so every field is assigned before run reads it.
		thread.start();
	}

	public void run() {
		try {
			inbound = new ChatMessage(socket, this);
			outbound = new ChatMessage(socket, this);
			inbound.receive();

			long id = TChatServer.getNewUserID();
			String nickname = inbound.kind;
			// The body must hold at least nine non-empty fields, e.g.
			// "Ann|Lee|Rome|IT|Sales|on|idle|lobby|x", where the ninth is read and discarded;
			// fewer tokens throw NoSuchElementException and send run to the cleanup catch.
			// StringTokenizer skips empty fields, so "Ann||Rome" yields two tokens and shifts
			// later values.
			StringTokenizer parser = new StringTokenizer(inbound.body, "|");
			String firstName = parser.nextToken();
			String lastName = parser.nextToken();
			String location = parser.nextToken();
			String country = parser.nextToken();
			String department = parser.nextToken();
			String status = parser.nextToken();
			String state = parser.nextToken();
			String room = parser.nextToken();
			parser.nextToken();

			/* if this nickname already exists generate a new one like that: nickname + nr. */
			int suffix = 1;
			// The suffix is appended to the originally requested name, not accumulated: if "ann"
			// and "ann1" exist, the loop tries "ann1" then settles on "ann2".
			while (TChatServer.users.findUser(nickname) != null) {

				nickname = inbound.kind + String.valueOf(suffix++);
			}

			user = new ChatUser(String.valueOf(id),
								nickname,
								firstName,
								lastName,
								location,
								country,
								department,
								status,
								state,
								room,
								socket,
								this);

			/* Acknowledge the identification message */
			if (inbound.isAck()) {

				// The reply reuses inbound: command ACK_TAG, sender "0", kind set to the assigned
				// nickname, which may differ from the requested one, and body the server version
				// code.
				inbound.command = TChatServer.ACK_TAG;
				inbound.setSender("0");
				inbound.kind = user.nickname;
				inbound.body = TChatServer.VERSION_CODE;

				inbound.send();

				// The client must answer with ALLDONE before it gets the user list
				inbound.receive();
				// Any other answer closes the connection before the user is registered, so no
				// ADDUSER or DELETEUSER is sent for it.
				if (inbound.command.equals("ALLDONE")) {
					// Sent before addUser, so the SADDUSER list holds only users already present;
					// the newcomer's own record follows in the ADDUSER broadcast.
					TChatServer.users.sendUserList(socket, this);
				} else {
					TChatServer.userList.removeElement(this);
					socket.close();
					return;
				}

				TChatServer.users.addUser(user);

				inbound.setSender(user.userId);
				// Same ten-field layout as SADDUSER in UserRegistry.sendUserList; changing one
				// without the other gives clients two different record formats.
				inbound.setHeader(user.nickname,
									"ADDUSER",
									user.userId
										+ "|"
										+ user.firstName
										+ "|"
										+ user.lastName
										+ "|"
										+ user.city
										+ "|"
										+ user.country
										+ "|"
										+ user.department
										+ "|"
										+ user.ipAddress
										+ "|"
										+ user.status
										+ "|"
										+ user.state
										+ "|"
										+ user.room);

				inbound.broadcast();
				TChatServer.logger.log(user.nickname + ": Enter in the System from " + user.ipAddress);

			} else {

				TChatServer.logger.log(
					"Access denied: Invalid identification message for "
						+ socket.getInetAddress()
						+ " :");
				System.out.println("TAG: " + inbound.command + " CONTENT: " + inbound.body);
				socket.close();
				TChatServer.userList.removeElement(this);
				return;
			}

			/* Main loop of command handling */

			while (true) {

				if (socket.toString() == "")
					break;
				/* Si blocca in attesa di messaggio */
				inbound.receive();

				// ESCCODE leaves the loop so the normal removal and notification steps below run.
				if (inbound.command.equals("ESCCODE")) {
					break;
				} else if (inbound.command.equals("BROADCAST")) {

					if (TChatServer.logMessages)
						TChatServer.logger.log("<" + inbound.kind + ">" + inbound.body);

					// A muted user's message is sent back only to its own connection, so the
					// sender sees it while nobody else does.
					if (user.muted) // user.muted is true
						inbound.send();
					else {
						inbound.broadcastToRoom();
					}

				} else if (inbound.command.equals("USERSTATE")) {
					ChatUser userX = TChatServer.users.findUser(inbound.kind);
					// Only lets a client change its own entry: kind must name the user bound to
					// this connection.
					if (userX != null && userX == user) {
						userX.state = inbound.body;
						inbound.broadcast();
					}

				} else if (inbound.command.equals("SETROOM")) {
					ChatUser userX = TChatServer.users.findUser(inbound.kind);
					if (userX != null && userX == user) {
						userX.room = inbound.body;
						inbound.broadcast();
					}

				} else if (inbound.command.equals("PRIVATE")) {

					if (TChatServer.logMessages)
						TChatServer.logger.log(
							"<PVT><" + inbound.kind + "->" + inbound.sender + ">" + inbound.body);

					if (!user.muted) { // user.muted is false
						// For relayed commands the sender field holds the destination nickname and
						// kind holds the originator.
						ChatUser destinationUser = TChatServer.users.findUser(inbound.sender);
						// An unknown recipient also skips the echo below, since continue jumps
						// straight to the next receive.
						if (destinationUser == null)
							continue;
						privateChannel = new ChatMessage(destinationUser.socket, this);
						privateChannel.setSender(inbound.sender);
						privateChannel.setHeader(inbound.kind, inbound.command, inbound.body);
						privateChannel.send();
					}

					// send text message to origin too
					privateChannel = new ChatMessage(socket, this);
					privateChannel.setSender(inbound.sender);
					privateChannel.setHeader(inbound.kind, inbound.command, inbound.body);
					privateChannel.send();

				} else if (inbound.command.equals("REMOVEPRV")) {

					// Removal notices go only to the destination, with no mute check and no echo.
					ChatUser destinationUser = TChatServer.users.findUser(inbound.sender);
					if (destinationUser == null)
						continue;
					privateChannel = new ChatMessage(destinationUser.socket, this);
					privateChannel.setSender(inbound.sender);
					privateChannel.setHeader(inbound.kind, inbound.command, inbound.body);
					privateChannel.send();

				} else if (inbound.command.equals("DRAW")) {

					// Same relay-plus-echo pattern as PRIVATE.
					if (!user.muted) { // user.muted is false
						ChatUser destinationUser = TChatServer.users.findUser(inbound.sender);
						if (destinationUser == null)
							continue;
						privateChannel = new ChatMessage(destinationUser.socket, this);
						privateChannel.setSender(inbound.sender);
						privateChannel.setHeader(inbound.kind, inbound.command, inbound.body);
						privateChannel.send();
					}

					// make the drawing owner receive the origin message too
					privateChannel = new ChatMessage(socket, this);
					privateChannel.setSender(inbound.sender);
					privateChannel.setHeader(inbound.kind, inbound.command, inbound.body);
					privateChannel.send();

				} else if (inbound.command.equals("REMOVEDRAW")) {
					// Same one-way relay as REMOVEPRV.
					ChatUser destinationUser = TChatServer.users.findUser(inbound.sender);
					if (destinationUser == null)
						continue;
					privateChannel = new ChatMessage(destinationUser.socket, this);
					privateChannel.setSender(inbound.sender);
					privateChannel.setHeader(inbound.kind, inbound.command, inbound.body);
					privateChannel.send();

				} else if (inbound.command.equals("FONZIE")) {

					// Same relay-plus-echo pattern as PRIVATE.
					if (!user.muted) { // user.muted is false
						ChatUser destinationUser = TChatServer.users.findUser(inbound.sender);
						if (destinationUser == null)
							continue;
						privateChannel = new ChatMessage(destinationUser.socket, this);
						privateChannel.setSender(inbound.sender);
						privateChannel.setHeader(inbound.kind, inbound.command, inbound.body);
						privateChannel.send();
					}

					// make the origin receive the message too
					privateChannel = new ChatMessage(socket, this);
					privateChannel.setSender(inbound.sender);
					privateChannel.setHeader(inbound.kind, inbound.command, inbound.body);
					privateChannel.send();

				} else if (inbound.command.equals("KILLDOWN")) {
					// Unlike the other relays, the recipient is looked up by kind rather than
					// sender, with no mute check and no echo.
					ChatUser destinationUser = TChatServer.users.findUser(inbound.kind);
					if (destinationUser == null)
						continue;
					privateChannel = new ChatMessage(destinationUser.socket, this);
					privateChannel.setSender(inbound.sender);
					privateChannel.setHeader(inbound.kind, inbound.command, inbound.body);
					privateChannel.send();

				}

			}

			/* Remove this user from internal data structure and notify it */

			TChatServer.users.removeUser(user);
			// removeUser matches this exact object; removeUserByName then clears any remaining
			// entry with the same nickname.
			TChatServer.users.removeUserByName(user.nickname);
			// Runs after removal, so the departing user is not among those sent the DELETEUSER
			// message.
			TChatServer.users.notifyUserDeleted(user.nickname, user.userId, this);
			TChatServer.logger.log(user.nickname + ": leave the System");

			TChatServer.userList.removeElement(this);

			TChatServer.logger.log(user.nickname + ": leave the System (runtime)");

			input.close();
			output.close();
			socket.close();

		} catch (Exception ex) {

			try {
				// user may still be null if the failure came before the ChatUser was built; each
				// step has its own catch so one failure does not skip the rest.
				TChatServer.users.removeUserByName(user.nickname);
			} catch (Exception exx) {}
			try {
				input.close();
			} catch (Exception exx) {}
			try {
				output.close();
			} catch (Exception exx) {}
			try {
				socket.close();
			} catch (Exception exx) {}
			try {
				TChatServer.logger.log(user.nickname + ": leave the System (Abnormal closing)");
			} catch (Exception exx) {}
			try {
				TChatServer.users.removeUser(user);
			} catch (Exception exx) {}
			try {
				TChatServer.users.removeUserByName(user.nickname);
			} catch (Exception exx) {}
			try {
				TChatServer.users.notifyUserDeleted(user.nickname, user.userId, this);
			} catch (Exception exx) {}
			try {
				TChatServer.userList.removeElement(this);
			} catch (Exception exx) {
			}

		} finally {
			// Runs after both paths; once the entry is gone removeUserByName returns false, so the
			// count is not decremented again.
			if (user != null)
				TChatServer.users.removeUserByName(user.nickname);
		}
	}

	public void onClose() {}
}
