import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the chat server, each through a server started as a child process.
 */
public class TChatServerTest {

    /**
     * Passed with USEPATROL and put in as the second field of every console line; the
     * wrong-password test relies on it differing from "wrong".
     */
    static final String PASSWORD = "secret";

    /**
     * A fresh folder for each test, deleted afterwards, serving as LOGDIR and as the place for a
     * plain file that blocks making a folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by started; emptied only when the test instance goes, so it covers all processes of
     * one test.
     */
    final List<Process> processes = new ArrayList<>();
    /**
     * Overwritten by every start call, so after several starts the helpers talk to the newest
     * server while older ones keep running until stop.
     */
    int port;
    int patrolPort;

    /**
     * Required switches come first, then the extras: start("NOLOG") runs "java -cp target/classes
     * TChatServer PORT:p USEPATROL:secret PATROLPORT:q NOLOG" with p and q just probed free.
     */
    Process start(String... switches) throws Exception {
        port = TestClient.freePort();
        patrolPort = TestClient.freePort();
        List<String> args = new ArrayList<>(List.of("-cp", "target/classes", "TChatServer", "PORT:" + port,
                "USEPATROL:" + PASSWORD, "PATROLPORT:" + patrolPort));
        args.addAll(List.of(switches));
        return started(TestClient.java(args.toArray(new String[0])));
    }

    /**
     * Registers any process for cleanup and hands it back, so it can wrap a launch inline.
     */
    Process started(Process process) {
        processes.add(process);
        return process;
    }

    /**
     * console("MUTE:alice") sends "x:secret:MUTE:alice" on a new connection to patrolPort and
     * returns the single answer line.
     */
    String console(String command) throws Exception {
        return TestClient.console(patrolPort, "x:" + PASSWORD + ":" + command);
    }

    @After
    public void stop() {
        // Forcible, because the servers run until told otherwise; a process that has already
        // exited, as after SHUTDOWN, is not affected.
        for (Process process : processes) process.destroyForcibly();
    }

    @Test
    public void startsWithAllSwitches() throws Exception {
        start("MAXUSR:5", "LOGDIR:" + folder.getRoot(), "NOLOG", "VERBOSE", "LOGMSG");
        TestClient.logIn(port, "lobby", "alice");
        assertEquals("NU:NU:ALIVE:TChatServer is alive...", console("ALIVE:"));
    }

    @Test
    public void helpAndABadSwitchPrintTheSyntax() throws Exception {
        // Not registered for cleanup: readAllBytes returns only once the child closes its output,
        // so HELP and a bad switch must end the process, and stderr is merged in.
        String help = new String(TestClient.java("-cp", "target/classes", "TChatServer", "HELP").getInputStream().readAllBytes());
        assertTrue(help, help.contains("Syntax:") && !help.contains("Wrong syntax"));
        String wrong = new String(TestClient.java("-cp", "target/classes", "TChatServer", "PORT:abc").getInputStream().readAllBytes());
        assertTrue(wrong, wrong.startsWith("Wrong syntax...") && wrong.contains("Syntax:"));
    }

    @Test
    public void logInIsAcknowledgedAndATakenNicknameGetsANumber() throws Exception {
        start("NOLOG");
        TestClient alice = new TestClient(port);
        // The nine fields come back in ADDUSER with the index 0 first, A to E, then the client
        // address, then F, G and the room; the trailing x is dropped.
        alice.send("x:alice:USRACKN:A|B|C|D|E|F|G|lobby|x");
        assertEquals("0:alice:USRACKN:302", alice.read());
        alice.send("x:alice:ALLDONE:");
        assertEquals("0:alice:ADDUSER:0|A|B|C|D|E|127.0.0.1|F|G|lobby", alice.read());

        TestClient second = new TestClient(port);
        second.send("x:alice:USRACKN:H|I|J|K|L|M|N|hall|x");
        // The taken nickname becomes alice1. The newcomer first gets SADDUSER for the user already
        // in, then its own ADDUSER, which also reaches alice even though she is in another room.
        assertEquals("0:alice1:USRACKN:302", second.read());
        second.send("x:alice1:ALLDONE:");
        assertEquals("0:alice:SADDUSER:0|A|B|C|D|E|127.0.0.1|F|G|lobby", second.read());
        String added = "1:alice1:ADDUSER:1|H|I|J|K|L|127.0.0.1|M|N|hall";
        assertEquals(added, second.read());
        assertEquals(added, alice.read());
    }

    @Test
    public void chatReachesTheSendersRoomOnly() throws Exception {
        start("NOLOG");
        TestClient carol = TestClient.logIn(port, "hall", "carol")[0];
        TestClient[] lobby = TestClient.logIn(port, "lobby", "alice", "bob");
        // carol also receives alice's and bob's ADDUSER lines; skipping them makes her next line
        // her own echo, proving "hello lobby" never reached her.
        carol.readUntil(":bob:ADDUSER:");
        lobby[0].send("x:alice:BROADCAST:hello lobby");
        assertEquals("x:alice:BROADCAST:hello lobby", lobby[1].read());
        carol.send("x:carol:BROADCAST:hello hall");
        assertEquals("x:carol:BROADCAST:hello hall", carol.read());
    }

    @Test
    public void aMutedSenderGetsOnlyItsOwnEcho() throws Exception {
        start("NOLOG");
        TestClient[] users = TestClient.logIn(port, "lobby", "alice", "bob");
        assertEquals("x:NU:NU:User alice has been muted.", console("MUTE:alice"));
        users[0].send("x:alice:BROADCAST:muted");
        // The muted sender still gets its own echo, for broadcasts and private lines alike.
        assertEquals("x:alice:BROADCAST:muted", users[0].read());
        users[0].send("bob:alice:PRIVATE:psst");
        assertEquals("bob:alice:PRIVATE:psst", users[0].read());
        users[1].send("x:bob:BROADCAST:heard");
        // bob's next line is his own broadcast, so neither of alice's muted lines reached him.
        assertEquals("x:bob:BROADCAST:heard", users[1].read());
    }

    @Test
    public void stateAndRoomChangesReachEveryoneAndTheRoomIsFollowed() throws Exception {
        start("NOLOG");
        TestClient[] users = TestClient.logIn(port, "lobby", "alice", "bob");
        // bob's connection names alice as sender; the unchanged room shows up below as both users
        // still receiving bob's lobby broadcast.
        users[1].send("x:alice:SETROOM:cellar");  // not bob's own: ignored
        users[1].send("x:bob:BROADCAST:still here");
        for (TestClient user : users) assertEquals("x:bob:BROADCAST:still here", user.read());

        for (String line : new String[] {"x:alice:USERSTATE:busy", "x:alice:SETROOM:hall"}) {
            users[0].send(line);
            for (TestClient user : users) assertEquals(line, user.read());
        }
        users[1].send("x:bob:BROADCAST:lobby only");
        // With alice now in hall, bob's lobby line returns only to bob, and alice's next line is
        // her own hall echo.
        assertEquals("x:bob:BROADCAST:lobby only", users[1].read());
        users[0].send("x:alice:BROADCAST:hall only");
        assertEquals("x:alice:BROADCAST:hall only", users[0].read());
    }

    @Test
    public void privateLinesAreRelayedToTheNamedUser() throws Exception {
        start("NOLOG");
        TestClient[] users = TestClient.logIn(port, "lobby", "alice", "bob");
        for (String command : new String[] {"PRIVATE", "REMOVEPRV", "DRAW", "REMOVEDRAW", "FONZIE"}) {
            users[0].send("bob:alice:" + command + ":x");
            assertEquals("bob:alice:" + command + ":x", users[1].read());
        }
        // Only these three come back to the sender, in this order; REMOVEPRV and REMOVEDRAW are
        // not echoed.
        for (String command : new String[] {"PRIVATE", "DRAW", "FONZIE"})
            assertEquals("bob:alice:" + command + ":x", users[0].read());
        users[0].send("nobody:alice:PRIVATE:x");  // to a user who is not in: alice stays
        users[0].send("x:bob:KILLDOWN:");
        // bob receiving this line after the unknown recipient shows that alice's connection is
        // still served.
        assertEquals("x:bob:KILLDOWN:", users[1].read());
    }

    @Test
    public void aUserWhoLeavesIsDeletedForTheOthers() throws Exception {
        start("NOLOG");
        TestClient[] users = TestClient.logIn(port, "lobby", "alice", "bob");
        users[1].socket.close();
        // The leading 1 is bob's index, given to him in his ADDUSER line.
        assertEquals("1:bob:DELETEUSER:", users[0].read());
        assertEquals("x:NU:NU:alice (mute off)|", console("WHO:"));
    }

    @Test
    public void aFullServerRefusesTheNextConnection() throws Exception {
        start("NOLOG", "MAXUSR:1");
        TestClient.logIn(port, "lobby", "alice");
        TestClient late = new TestClient(port);
        assertEquals("Not Used:Not Used:NOSPACE:none", late.read());
        // read gives null at end of stream, so the server closes the refused connection after the
        // NOSPACE line.
        assertNull(late.read());
    }

    @Test
    public void theConsoleReportsMutesBroadcastsAndKills() throws Exception {
        start("NOLOG");
        TestClient alice = TestClient.logIn(port, "lobby", "alice")[0];
        assertEquals("x:NU:NU:alice (mute off)|", console("WHO:"));
        assertTrue(console("INFO:alice").contains("|NickName : alice|Room     : lobby|"));
        console("MUTE:alice");
        assertEquals("x:NU:NU:alice (mute on)|", console("WHO:"));
        assertEquals("x:NU:NU:User alice has been has been restored.", console("RESTORE:alice"));
        assertEquals("x:NU:NU:alice (mute off)|", console("WHO:"));
        assertEquals("x:NU:NU:Broadcast message sent succesfully", console("BROAD:hello all"));
        assertEquals("NU:NU:SUPER:hello all", alice.read());
        assertEquals("x:NU:NU:User alice killed succesfully.", console("KILL:alice"));
        assertEquals("NU:NU:KILLDOWN:NU", alice.read());
    }

    @Test
    public void theConsoleShutsTheServerDown() throws Exception {
        Process server = start("NOLOG");
        assertEquals("NU:NU:SHUTDOWN:TChatServer has been killed...", console("SHUTDOWN:"));
        // True only if the process exits within ten seconds.
        assertTrue(server.waitFor(10, TimeUnit.SECONDS));
    }

    @Test
    public void theConsoleRefusesAWrongPasswordAnUnknownCommandAndAnUnknownUser() throws Exception {
        start("NOLOG");
        assertEquals("NU:NU:UNKNOWN:Wrong password. Use PASSWORD command.",
                TestClient.console(patrolPort, "x:wrong:WHO:"));
        // A line that holds only the password, with no command, still gets the wrong-password
        // answer.
        assertEquals("NU:NU:UNKNOWN:Wrong password. Use PASSWORD command.", TestClient.console(patrolPort, "x:" + PASSWORD));
        assertEquals("NU:NU:UNKNOWN:Unknown command. Type HELP for syntax", console("REBOOT:"));
        assertEquals("x:NU:NU:User bob not found.| Type HELP for syntax", console("KILL:bob"));
    }

    @Test
    public void theDayLogIsWrittenInLogDirUnlessNoLog() throws Exception {
        File dir = new File(folder.getRoot(), "chatlogs");
        for (String logSwitch : new String[] {"NOLOG", "LOGMSG"}) {
            start("LOGDIR:" + dir, logSwitch);
            TestClient alice = TestClient.logIn(port, "lobby", "alice")[0];
            alice.send("x:alice:BROADCAST:hello log");
            assertEquals("x:alice:BROADCAST:hello log", alice.read());
            // The NOLOG server must not even create the folder; list() is null for a path that
            // does not exist.
            if (logSwitch.equals("NOLOG")) assertNull(dir.list());
        }
        // %tF gives the year-month-day of today, matching the name of the day log that the LOGMSG
        // server wrote.
        String log = new String(Files.readAllBytes(new File(dir, String.format("TCHAT-%tF.log", new Date())).toPath()));
        assertTrue(log, log.contains("alice: Enter in the System from 127.0.0.1") && log.contains("<alice>hello log"));
        // newFile makes a plain file, so LOGDIR cannot become a folder; a successful logIn shows
        // the chat still runs.
        start("LOGDIR:" + folder.newFile());  // no folder can be made there: the chat goes on without a log
        TestClient.logIn(port, "lobby", "alice");
    }

    @Test(timeout = 60000)
    public void theLicenceCheckPostsToTheRefusingStandInAndTheChatGoesOn() throws Exception {
        int licencePort = TestClient.freePort();
        Process standIn = started(TestClient.java("stubs/LicenseServer.java", "" + licencePort));
        BufferedReader printed = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        while (!printed.readLine().contains("listening"));
        port = TestClient.freePort();
        started(TestClient.java("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + licencePort,
                "-cp", "target/classes", "TChatServer", "PORT:" + port, "NOLOG"));
        String request = printed.readLine();
        assertTrue(request, request.startsWith("POST http://licensing.example/activation/servlet/ProductLogServlet?")
                && request.contains("&product_id=300&customer_serial=FREE&product_version=3.0.2&product_type=TCHAT_SERVER"));
        TestClient.logIn(port, "lobby", "alice");
    }

    @Test
    public void theLicenceCheckWithoutALicenceServerThrowsAndComments() throws Exception {
        // Points this JVM's HTTP at a probed free port where nothing listens; finally clears it so
        // later tests in this JVM are unaffected.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + TestClient.freePort());
        LicenseActivator activator = new LicenseActivator(LicenseActivator.TYPE_PRODUCT_LOG, null);
        try {
            activator.validateLicense();
            fail();
        } catch (Exception unavailable) {
            assertEquals("Connection Unaivailable", unavailable.getMessage());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // Even after the failed connection, the activator answers a non-empty comment.
        assertFalse(activator.getValue("<COMMENT>").isEmpty());
    }
}
