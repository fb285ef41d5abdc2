/*
 * Shared, lock-guarded list of logged-in ChatUser objects, searched by nickname or read by
 * position. userCount follows additions and removals so addUser can refuse new users past
 * maxUsers, while getUserCount reports the list size directly. The notification helpers build one
 * ChatMessage per entry, sending either every record to one socket (sendUserList) or one
 * DELETEUSER notice to every user's socket (notifyUserDeleted), all while holding the registry
 * lock.
 */
import java.net.Socket;
import java.util.Vector;

/******************************************/
/*                                        */
/* SHARED DATABASE OF LOGGED USER OBJECTS */
/*                                        */
/******************************************/

class UserRegistry {

	private static int maxUsers = 10000;
	int userCount = 0;
	/**
	 * Starts with capacity 5 and grows in steps of 5.
	 */
	Vector users = new Vector(5, 5);

	synchronized boolean addUser(ChatUser user) {
		// Returns false without adding once 10000 users are counted.
		if (userCount < maxUsers) {
			userCount++;
			users.addElement(user);
			return true;
		}
		else
			return false;
	}

	synchronized boolean removeUser(ChatUser user) {
		// Vector.removeElement uses equals, which ChatUser does not override, so this removes the
		// first entry that is this exact object.
		boolean found = users.removeElement(user);
		if (found)
			userCount--;
		return found;
	}

	synchronized boolean removeUserByName(String user) {
		ChatUser temp = null;
		boolean found = false;
		for (int i = 0; i < users.size(); i++) {
			temp = (ChatUser) users.elementAt(i);
			if (temp.nickname.equals(user))
				found = users.removeElement(temp);
		}
		// The count drops by at most one per call, however many entries matched.
		if (found)
			userCount--;
		return found;
	}

	synchronized ChatUser findUser(String user) {
		/* Search a user by nickname */
		ChatUser temp = null;
		for (int i = 0; i < users.size(); i++) {
			temp = (ChatUser) users.elementAt(i);
			// Case-sensitive; the first match in list order wins.
			if (temp.nickname.equals(user))
				return temp;
		}
		return null;
	}

	synchronized String getUsersList() {
		// Builds e.g. "ann (mute off)|bob (mute on)|", with a trailing separator; an empty
		// registry gives "".
		String descriptor = "";
		for (int i = 0; i < users.size(); i++)

			descriptor +=
				(((ChatUser) users.elementAt(i)).nickname
					+ ((((ChatUser) users.elementAt(i)).muted) ? " (mute on)" : " (mute off)")
					+ "|");
		return descriptor;
	}

	synchronized int getUserCount() {
		return users.size();
	}

	synchronized Socket getSocketByName(String name) {
		return null;
	}

	/**
	 * The index must be below size() or Vector throws ArrayIndexOutOfBoundsException; the same
	 * holds for getRoomAt and getHandlerAt.
	 */
	synchronized Socket getSocketAt(int index) {
		ChatUser temp = (ChatUser) users.elementAt(index);

		if (temp.socket != null)
			return temp.socket;
		else
			return null;
	}

	synchronized String getRoomAt(int index) {
		ChatUser temp = (ChatUser) users.elementAt(index);
		return temp.room;
	}

	synchronized ClientHandler getHandlerAt(int index) {
		ChatUser temp = (ChatUser) users.elementAt(index);

		if (temp.handler != null)
			return temp.handler;
		else
			return null;
	}

	synchronized void sendUserList(Socket socket, ClientHandler handler) {
		ChatMessage tempOut;
		for (int i = 0; i < users.size(); i++) {
			ChatUser temp = (ChatUser) users.elementAt(i);
			// Every message goes to the given socket, carrying the listed user's id as sender.
			tempOut = new ChatMessage(socket, handler);
			tempOut.setSender(temp.userId);
			tempOut.setHeader(
				temp.nickname,
				"SADDUSER",
				temp.userId
					+ "|"
					+ temp.firstName
					+ "|"
					+ temp.lastName
					+ "|"
					+ temp.city
					+ "|"
					+ temp.country
					+ "|"
					+ temp.department
					+ "|"
					+ temp.ipAddress
					+ "|"
					+ temp.status
					+ "|"
					+ temp.state
					+ "|"
					+ temp.room);
			tempOut.send();
		}
	}

	synchronized void notifyUserDeleted(String user, String userID, ClientHandler handler) {
		ChatMessage tempOut;
		for (int i = 0; i < users.size(); i++) {
			ChatUser temp = (ChatUser) users.elementAt(i);
			// One notice per registered user, each on that user's own socket; callers remove the
			// departing user first so it is not included.
			tempOut = new ChatMessage(temp.socket, handler);
			tempOut.setSender(userID);
			tempOut.setHeader(user, "DELETEUSER", "");
			tempOut.send();
		}
	}
}
