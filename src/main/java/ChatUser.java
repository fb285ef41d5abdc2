/*
 * Holds one logged-in chat user's profile, connection and moderation flags. The constructor copies
 * every value, derives ipAddress from the socket's remote address and logs the login. updateUser
 * replaces only the six profile fields under the object's lock, leaving socket, handler, status,
 * state, room and muted as they were; other code reads and writes the fields directly.
 */
import java.net.Socket;

/***************/
/*             */
/* USER OBJECT */
/*             */
/***************/

class ChatUser {
	String ipAddress;
	String userId;
	String nickname;
	String firstName;
	String lastName;
	String city;
	String country;
	String department;
	Socket socket;
	/**
	 * Back-reference to the handler thread serving this user's connection.
	 */
	ClientHandler handler;
	String status;
	String state;
	String room = "";
	/**
	 * Set by the admin MUTE command; ClientHandler checks it to decide between echoing a message
	 * to the sender only and relaying it.
	 */
	boolean muted = false;

	ChatUser(
		String userId,
		String nickname,
		String firstName,
		String lastName,
		String city,
		String country,
		String department,
		String status,
		String state,
		String room,
		Socket socket,
		ClientHandler handler) {
		/* User constructor */
		this.userId = userId;
		this.nickname = nickname;
		this.firstName = firstName;
		this.lastName = lastName;
		this.city = city;
		this.country = country;
		this.department = department;
		this.status = status;
		this.state = state;
		this.room = room;
		this.socket = socket;
		this.handler = handler;
		// The socket must be non-null here, or construction fails before the login is logged.
		ipAddress = socket.getInetAddress().getHostAddress();

		TChatServer.logger.log("User " + nickname + " (" + ipAddress + ") logged in.");
	}

	synchronized public void updateUser(
		String nickname,
		String firstName,
		String lastName,
		String city,
		String country,
		String department) {
		this.nickname = nickname;
		this.firstName = firstName;
		this.lastName = lastName;
		this.city = city;
		this.country = country;
		this.department = department;
	}
}
