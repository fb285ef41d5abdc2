import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A chat client for the tests: sends and reads the line protocol over loopback,
 * and starts java child processes (the server, the licence stand-in).
 */
class TestClient {

    final Socket socket;

    TestClient(int port) throws Exception {
        socket = connect(port);
        socket.setSoTimeout(10000);
    }

    private static Socket connect(int port) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException notYetListening) {
                if (tries == 100) throw notYetListening;
                Thread.sleep(100);
            }
        }
    }

    void send(String line) throws IOException {
        socket.getOutputStream().write((line + '\r').getBytes());
    }

    /** The next line without its carriage return, or null when the server closed the connection */
    String read() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = socket.getInputStream().read()) != '\r') {
            if (c == -1) return line.length() == 0 ? null : line.toString();
            line.append((char) c);
        }
        return line.toString();
    }

    String readUntil(String part) throws IOException {
        String line;
        do {
            line = read();
            if (line == null) throw new IOException("closed before a line with " + part);
        } while (!line.contains(part));
        return line;
    }

    /** Logs the users in, one after the other, and reads every ADDUSER line that comes back */
    static TestClient[] logIn(int port, String room, String... nicknames) throws Exception {
        TestClient[] clients = new TestClient[nicknames.length];
        for (int i = 0; i < nicknames.length; i++) {
            clients[i] = new TestClient(port);
            clients[i].send("x:" + nicknames[i] + ":USRACKN:A|B|C|D|E|F|G|" + room + "|x");
            clients[i].send("x:" + nicknames[i] + ":ALLDONE:");
            for (int j = 0; j <= i; j++) clients[j].readUntil(":" + nicknames[i] + ":ADDUSER:");
        }
        return clients;
    }

    /** One console line on its own connection, and the answer */
    static String console(int patrolPort, String line) throws Exception {
        TestClient console = new TestClient(patrolPort);
        console.send(line);
        String answer = console.read();
        console.socket.close();
        return answer;
    }

    static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    static Process java(String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }
}
