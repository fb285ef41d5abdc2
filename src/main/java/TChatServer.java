/*
 * Runs the chat daemon. main parses command-line switches into static settings, creates the shared
 * logger and binds the client port. It then accepts connections forever and hands each one to a
 * new ClientHandler unless the user limit has been reached. Static helpers for user administration
 * and broadcasting work on the shared UserRegistry and return their outcome as text, and other
 * threads such as AdBroadcaster call them. sendToAll logs through the logger, so the logger must
 * exist before those threads start.
 */
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * TChat server: accepts client connections and provides administrative operations.
 */
public class TChatServer  {

    final static String VERSION="3.0.2";
    final static String VERSION_CODE="302";
    final static String PUBLIC_MSG_TAG="PUBMSG";
    final static String ACK_TAG="USRACKN";
    /**
     * Shared by all threads that log; it stays null until main creates it after argument parsing.
     */
    static LogFile      logger;
    static String       logDir="./logs";
    /**
     * Compared against userList.size() for each accepted connection.
     */
    static int          maxUsers=100000;
    static int          port=4273;
    static int          patrolPort=4478;
    static boolean      logMessages=false;
    static boolean      verbose=false;
    static boolean      patrolEnabled=false;
    static boolean      adsEnabled=false;
    static String       patrolPassword="";
    static boolean      noLog=false;
    static long         lastUserNumber=-1;
    /**
     * Starts at -1, so the first ID handed out by getNewUserID is 0.
     */
    static long         lastUserId=-1;
    /**
     * Registry used for finding users by name and for broadcasting to every registered socket.
     */
    static UserRegistry users=new UserRegistry();
    /**
     * Holds the ClientHandler objects created by main; its size decides when new connections are
     * refused.
     */
    static Vector       userList=new Vector();

 /**
  *  Get a new user ID
  */
  synchronized public static long getNewUserID() {
       // Synchronized on the class, so concurrent callers never receive the same ID.
       lastUserId++;
      return lastUserId ;
  }

 /**
  *  Kill the server
  */
  public static void kill() {
     // Exits the whole JVM at once; LogFile flushes after each line, so text already logged has
     // been written.
     System.exit(0);
  }

  /**
   *  Disconnect user
   */
  public static String killUser(String user) {
      ChatUser tmpUser=users.findUser(user);
      if (tmpUser==null) return "User "+user+" not found.| Type HELP for syntax";
      try {
          // Sends a KILLDOWN command to the user's own socket, and the connection is not closed
          // here. Success is reported once the line has been handed to send, which swallows write
          // errors.
          ChatMessage killMsg=new ChatMessage(tmpUser.handler.socket,tmpUser.handler);
          killMsg.setSender("NU");
          killMsg.setHeader("NU","KILLDOWN","NU");
          killMsg.send();
      }
      catch(Exception e) {
          return  "Exception occurred while killing user "+user;
      }
      return "User "+user+" killed succesfully.";
  }

 /**
  *  Mute or restore a user
  */
  public static String muteUser(String user, boolean mute) {
      ChatUser tmpUser=users.findUser(user);
      if (tmpUser==null) return "User "+user+" not found.| Type HELP for syntax";
      // Only sets the flag on the ChatUser; nothing else changes here.
      tmpUser.muted=mute;
      if (mute)
        return "User "+user+" has been muted.";
      else
        return "User "+user+" has been has been restored.";
  }

  /**
   * Print out user info
   */
  public static String userInfo(String user) {
      ChatUser tmpUser=users.findUser(user);
      if (tmpUser==null) return "User "+user+" not found.| Type HELP for syntax";
      // Rows are separated by '|' rather than newlines, as in the not-found message.
      String info="----------------------------|";
       info+="       USER REPORT          |";
       info+="----------------------------|";
       info+="NickName : "+tmpUser.nickname+"|";
       info+="Room     : "+tmpUser.room+"|";
       info+="Address  : "+tmpUser.ipAddress+"|";
       info+="Muted    : "+tmpUser.muted+"|";
       info+="----------------------------";
      return info;
  }

 /**
  * Send a broadcast message to all users
  */
  public static String sendToAll(String broadcast, boolean logMsg) {
      try {
          if (logMsg)
             logger.log("<BROADCAST>: "+broadcast);
          // The template has no socket and no owner; broadcast only copies its fields into one new
          // message per registered socket, so neither is needed.
          ChatMessage broadMsg=new ChatMessage(null,(ClientHandler)null);
          broadMsg.sender="NU";
          broadMsg.setHeader("NU","SUPER",broadcast);
          // Exceptions are caught for the result text, but send inside broadcast already swallows
          // write errors, so a success string does not prove delivery.
          broadMsg.broadcast();
      }
      catch(Exception e) {
          return  "Exception occurred while sending broadcast ";
      }
      return "Broadcast message sent succesfully";
   }

 /**
  * Get a list of all conected users to the server
  */
  public static String getUsersList() {
      String usrlist=users.getUsersList();
      // An empty registry list is replaced by a readable message.
      if (usrlist.equals("")) usrlist="No users online.";
      return usrlist;
  }



  public static void printSyntax() {
      System.out.println("TChat Daemon v."+VERSION+" (C)Acme Labs.");
      System.out.println("Get your free Java Chat System at www.acmelabs.example/tchat");
      System.out.println("Please report bug to: tchat@acmelabs.example");
      System.out.println("\nSyntax:");
      System.out.println("TChatServer "+
                                       "[PORT:<port>] "+
                                       "[USEPATROL:<password>] "+
                                       "[PATROLPORT:<patrolport>] "+
                                       "[LOGMSG] "+
                                       "[MAXUSR:<intvalue>] "+
                                       "[HELP] "+
                                       "[VERBOSE] "+
                                       "[NOLOG]");
      System.out.println("PORT       : The server port (default:4273)");
      System.out.println("USEPATROL  : Launch superuser console listener and provide password");
      System.out.println("PATROLPORT : The superuser interface port (default:4478)");
      System.out.println("LOGMSG     : Include user messages in log files");
      System.out.println("MAXUSR     : Allow Maximum <intvalue> concurrent users (default is unlimited)");
      System.out.println("NOLOG      : Don't log server activities");
      System.out.println("VERBOSE    : Print out log messages to console");
      System.out.println("HELP       : Print out this parameters list");
  }


 /**
  * Entry point : parse arguments, create the log file, listen for client connections and start ClientHandler threads
  */
  public static void main(String[] args) throws Exception {
         // Switches are matched case-insensitively and unknown ones are ignored; a malformed value
         // throws, which prints the syntax and exits.
         if (args.length != 0 ) {
            // loop through arguments list
            try {
                for (int i=0;i<args.length;i++) {
                    if (args[i].toUpperCase().startsWith("PORT:")) {
                       // StringTokenizer splits on every colon and only the second token is kept,
                       // so "PORT:4273" gives 4273, "PORT:" throws NoSuchElementException, and
                       // "LOGDIR:C:/logs" yields just "C".
                       StringTokenizer st=new StringTokenizer(args[i],":");
                       st.nextToken();
                       port=Integer.parseInt(st.nextToken());
                    }
                    else if (args[i].toUpperCase().startsWith("MAXUSR:")) {
                       StringTokenizer st=new StringTokenizer(args[i],":");
                       st.nextToken();
                       maxUsers=Integer.parseInt(st.nextToken());
                    }
                    else if (args[i].toUpperCase().startsWith("LOGDIR:")) {
                      StringTokenizer st=new StringTokenizer(args[i],":");
                      st.nextToken();
                      logDir=st.nextToken();
                      System.out.println("USING dir :"+logDir);
                    }
                    else if (args[i].toUpperCase().equals("NOLOG")) noLog=true;
                    else if (args[i].toUpperCase().startsWith("USEPATROL:")) {
                       // "USEPATROL:" is 10 characters long, so its colon sits at index 9.
                       // Requiring that to be the last colon rejects passwords containing ':', for
                       // example "USEPATROL:a:b", whose last colon is at index 11.
                       if (args[i].lastIndexOf(":")!=9) throw new Exception();
                       StringTokenizer st=new StringTokenizer(args[i],":");
                       st.nextToken();
                       patrolPassword=st.nextToken();
                       patrolEnabled=true;
                    }
                    else if (args[i].toUpperCase().equals("VERBOSE")) verbose=true  ;
                    else if (args[i].toUpperCase().equals("LOGMSG")) logMessages=true;
                    else if  (args[i].toUpperCase().equals("HELP")||
                             args[i].toUpperCase().equals("/HELP")||
                             args[i].toUpperCase().equals("/?")||
                             args[i].toUpperCase().equals("/H")||
                             args[i].toUpperCase().equals("-H")||
                             args[i].toUpperCase().equals("--HELP")) {
                          printSyntax();
                          // Help output ends the process before any socket is opened.
                          System.exit(0);
                    }
                    else if (args[i].toUpperCase().startsWith("PATROLPORT:")) {
                       StringTokenizer st=new StringTokenizer(args[i],":");
                       st.nextToken();
                       patrolPort=Integer.parseInt(st.nextToken());
                    }
                }
            }
            catch(Exception exc)  {
               System.out.println("Wrong syntax...");
               printSyntax();
               System.exit(0);
            }
         }

          // LogFile's constructor reads logDir and noLog, so it must follow parsing.
          logger=new LogFile();
          // If the port cannot be bound, the exception leaves main and the server stops before any
          // thread starts.
          ServerSocket ss=new ServerSocket(port) ; // server socket
          System.out.println("TChat Daemon v."+VERSION+" (C)Acme Labs. Have fun.");
          System.out.println("Use HELP switch for advanced syntax.");
          System.out.println("Get your free Java Chat System at www.acmelabs.example/tchat");
          System.out.println("Please report bug to: tchat@acmelabs.example");
          System.out.println("\nStarting...");
          System.out.println("Listening on "+ss.getInetAddress()+" port "+ss.getLocalPort());
          if (patrolEnabled) {
             System.out.println("Superuser interface listener activated.");
             new AdminConsole(patrolPort);
          }
          if (logMessages) System.out.println("Message logging activated.");
          if (verbose) System.out.println("Verbose output activated.");
          if (noLog) System.out.println("Log files deactivated.");
          if (adsEnabled) new AdBroadcaster();
          // LicenseChecker runs at minimum priority on its own thread, so it never delays
          // accepting clients.
          LicenseChecker lc=new LicenseChecker();
          lc.start();
          while (true) {
           Socket socket=ss.accept(); // Listen and wait
           // Reads on each client socket throw SocketTimeoutException after 40000 ms (40 s)
           // without data.
           socket.setSoTimeout(40000);
           // The count grows by one per accepted client, so with maxUsers 2 and no handler
           // removed, the third connection sees size 2 and is refused.
           if (userList.size()==maxUsers) {
                ChatMessage forbid=new ChatMessage(socket,(ClientHandler)null);
                forbid.setSender("Not Used");
                forbid.setHeader("Not Used","NOSPACE","none");
                // The refused client receives "Not Used:Not Used:NOSPACE:none" followed by CR
                // before its socket is closed.
                forbid.send();
                socket.close();
            }
            else {
               // The thread name uses the number one above the last issued user ID, which is the
               // ID getNewUserID would hand out next.
               ClientHandler handler=new ClientHandler("UserThr"+(lastUserId+1),socket);//Handling it
               userList.addElement(handler);
             }
         }
   }

}
