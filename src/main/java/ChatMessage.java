/*
 * Builds, sends and parses single lines of the chat protocol, whose wire form is
 * sender:kind:command:body followed by a carriage return. receive reads one line from the socket
 * and splits it into the four fields. setHeader and setSender fill the fields for output, and send
 * writes them to the same socket. broadcast and broadcastToRoom copy the fields into a fresh
 * message for each registered socket in TChatServer.users; the room variant keeps only users whose
 * room equals the owner's.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Handly the protocol; Message receiving, validating and sending
 */

class ChatMessage {

   /**
    * When false, receive reads nothing, and the resulting empty line is reported as an ERROR.
    */
   boolean readable=true;
   String sender;
   Socket socket;
   String kind;
   String command;
   String body;
   ClientHandler owner;

   ChatMessage (Socket s, ClientHandler c) {
      owner=c;
      sender="";
      command="";
      body="";
      kind="";
      socket=s;
   }

    /**
     * Leaves owner null, so broadcastToRoom cannot be used on messages built here.
     */
    ChatMessage (Socket s, String c) {
       sender=c;
       kind="";
       command="";
       body="";
       socket=s;
   }

   private void checkTag(String msg) {
       // A valid line needs at least three colons: split with limit 4 yields 4 parts for
       // "bob:PUB:PUBMSG:hi" (tagCount 3), but only 3 for "bob:PUB:hi" (tagCount 2, rejected).
       int tagCount=msg.split(":",4).length-1;
       if (tagCount<3) { // Bad TAG command
           command="ERROR";
           body="Message sent by "+socket.getInetAddress()+" do not have a TAG.\n";
       }
   }

   public void setHeader(String messageKind,String headerTAG, String headerText) {
      command=headerTAG;
      kind=messageKind;
      body=headerText;
   }

   public void setSender(String name) {
    sender=name;
   }

   public boolean isAck() {
      if (command.compareTo(TChatServer.ACK_TAG)==0) return true;
      else return false;
   }

   public void send() {
           try {
             OutputStream outStream=socket.getOutputStream();
             String toSend="";
             // An empty sender drops the leading field, so the line then starts with the kind.
             if (sender.length()>0) toSend=sender+":";
             toSend+= kind+":"+command+":"+body+'\r';
             // Write errors are swallowed, so callers cannot tell whether the line was delivered.
             outStream.write(toSend.getBytes());
          }
          catch(IOException ioe) {
               }
   }

   public void sendCommand(String commandID, String commandBody) {
               setHeader(kind,commandID,commandBody);
               send();
   }

   public void broadcast() {
              for(int i=0;i<TChatServer.users.getUserCount();i++) {
                  if (TChatServer.users.getSocketAt(i)!=null) {
                          Socket current=TChatServer.users.getSocketAt(i);
                          ChatMessage brdcast= new ChatMessage(current,owner);
                          brdcast.sender=sender;
                          brdcast.kind=kind;
                          brdcast.command=command;brdcast.body=body;
                          brdcast.send();
                     }
              }
   }

   public void broadcastToRoom() {
              for(int i=0;i<TChatServer.users.getUserCount();i++) {
                  if (TChatServer.users.getSocketAt(i)!=null) {
                          Socket current=TChatServer.users.getSocketAt(i);
                          // Requires a non-null owner with a user, because the owner's room is the
                          // filter.
                          if ((TChatServer.users.getRoomAt(i)).equals(owner.user.room)) {
                              ChatMessage brdcast= new ChatMessage(current,owner);
                              brdcast.sender=sender;
                              brdcast.kind=kind;
                              brdcast.command=command;brdcast.body=body;
                              brdcast.send();
                          }
                  }
              }
   }

   public void receive() throws Exception {
           InputStream in_stream=socket.getInputStream();
           String incoming="";
           int inChar=0;
           body="";command="";
           if (readable) {
                // Bytes are read one at a time and each is cast to a char, so multibyte characters
                // are split; reading stops at CR (0x0D) or at end of stream.
                while (((inChar=in_stream.read())!=-1)&&(inChar!=0x0D)) {
                   incoming+=(char)inChar;
                }
           }
           // End of stream means the client disconnected, which is reported as the ESCCODE
           // command.
           if (inChar==-1) {
               // Exit Msg
               command="ESCCODE";
               body="A user exit.";
           }
           else {
               checkTag(incoming);
               if (command!="ERROR") {
                  String everything=incoming;
                  sender=everything.substring(0,everything.indexOf(':'));
                  everything=everything.substring(everything.indexOf(':')+1);
                  kind=everything.substring(0,everything.indexOf(':'));
                  everything=everything.substring(everything.indexOf(':')+1);
                  command=everything.substring(0,everything.indexOf(':'));
                  // The body keeps any further colons: "bob:PUB:PUBMSG:a:b" gives sender bob, kind
                  // PUB, command PUBMSG and body "a:b".
                  body=everything.substring(everything.indexOf(':')+1);
               }
           }
   }

}
