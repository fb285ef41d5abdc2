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
	ClientHandler handler;
	String status;
	String state;
	String room = "";
	boolean muted = false;

	ChatUser(
		String ID,
		String alias,
		String name,
		String lname,
		String ct,
		String snation,
		String dept,
		String sta,
		String stat,
		String srm,
		Socket link,
		ClientHandler handl) {
		/* User constructor */
		userId = ID;
		nickname = alias;
		firstName = name;
		lastName = lname;
		city = ct;
		country = snation;
		department = dept;
		status = sta;
		state = stat;
		room = srm;
		socket = link;
		handler = handl;
		ipAddress = socket.getInetAddress().getHostAddress();

		TChatServer.logger.log("User " + alias + " (" + ipAddress + ") logged in.");
	}

	synchronized public void updateUser(
		String ID,
		String name,
		String lname,
		String ct,
		String snation,
		String dept) {
		nickname = ID;
		firstName = name;
		lastName = lname;
		city = ct;
		country = snation;
		department = dept;
	}
}
