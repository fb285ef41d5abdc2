/*
 * Writes timestamped text lines to TChatServer.log in the working directory through a
 * DataOutputStream layered on a FileOutputStream. The constructor opens the file and truncates any
 * earlier content, and reopen closes both streams and truncates it again. write and reopen are
 * synchronized on the instance, so a line is never split by a concurrent reopen.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 *  This class manage the file used to store server activities for logging
 */

class BinaryLogFile {
      /**
       * Static, so enabling or disabling applies to every instance at once.
       */
      static boolean logEnabled=true;
      String logFileName;
      FileOutputStream fileStream;
      DataOutputStream dataStream;

      /**
       * If opening fails, the error is only printed and both stream fields stay null.
       */
      BinaryLogFile () {
          try {
               fileStream = new FileOutputStream("TChatServer.log");
               dataStream = new DataOutputStream(fileStream);
          } catch (IOException e) {
               System.out.println("Error occurred while opening");
          }
      }

      synchronized public void reopen() {
          try {
               fileStream.close();
               dataStream.close();
               fileStream = new FileOutputStream("TChatServer.log");
               dataStream = new DataOutputStream(fileStream);
           } catch (IOException e) {
                 System.out.println("Error occurred while closing");
           }
      }

      public void enableLogging() {
             logEnabled=true;
      }

      public void disableLogging() {
             logEnabled=false;
      }

      synchronized public void  write(String message) {
              try {
                  // writeBytes keeps only the low byte of each char, so text outside Latin-1 is
                  // altered in the file.
                  dataStream.writeBytes((new Date()).toString()+": ");
                  dataStream.writeBytes(message+"\n");
              }
              catch(IOException ioe) {
                  System.out.println(" Error occurred while writing log file");
              }
          }

          public void close()  {
              try {
                  fileStream.close();
                  dataStream.close();
              } catch (IOException e) {
                  System.out.println("Error occurred while closing");
              }
          }
}
