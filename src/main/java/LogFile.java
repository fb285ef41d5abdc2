/*
 * Appends timestamped log lines to one file per day under TChatServer.logDir and can echo them to
 * the console. log compares the stored file name with the name for the current day. When they
 * differ, it closes the old writer and opens the new file in append mode before writing. All file
 * work is skipped when TChatServer.noLog is set.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 *  This class manage the file used to store server activities for logging
 */

class LogFile {
      FileWriter writer;
      String currentFileName="";

      LogFile () {
       // With noLog the writer is never created, and log and closeWriter also return early, so it
       // is never used.
       if  (TChatServer.noLog) return;
       try {
              (new File(TChatServer.logDir)).mkdirs();
              currentFileName=currentLogFileName();
              writer=new FileWriter(TChatServer.logDir+"/"+currentFileName,true);
          }
          catch(Exception exc) {
              System.out.println("Error occurred while opening logfile: "+exc.getMessage());
          }
      }

      public String currentLogFileName() {
       GregorianCalendar gc=new GregorianCalendar();
       // MONTH is zero-based, so one is added: month index 2 becomes "3" and is padded to "03".
       String mon=""+(gc.get(gc.MONTH)+1);
       if (mon.length()<2) mon="0"+mon;
       String day=""+gc.get(gc.DAY_OF_MONTH);
       if (day.length()<2) day="0"+day;
       String fn="TCHAT-"+gc.get(gc.YEAR)+"-"+mon+"-"+day+".log";
       return fn;
      }

      synchronized public void  log(String message) {
        String logLine=(new Date()).toString()+": "+message+"\n";
        if (TChatServer.verbose) System.out.print(logLine);
        if (TChatServer.noLog) return;
        try {
          if (!currentFileName.equals(currentLogFileName())) {
            closeWriter();
            currentFileName=currentLogFileName();
            writer=new FileWriter(TChatServer.logDir+"/"+currentFileName,true);
          }
          writer.write(logLine);
          // Flushing after each line keeps the file current even if the process ends abruptly
          // through System.exit.
          writer.flush();
        }
        catch(Exception exc) {
          System.out.println(" Error occurred while writing log file");
        }
      }

      public void closeWriter() {
         if (TChatServer.noLog) return;
         try {
             writer.flush();
             writer.close();
         }
         catch(IOException ioe) {
             System.out.println("Error occurred while closing logfile");
         }
      }

}
