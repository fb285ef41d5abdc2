 /**
  * Background thread, started by its own constructor, that every 180000 ms (three minutes)
  * broadcasts a fixed version notice to all users without logging it.
  */
 class AdBroadcaster extends Thread {

     AdBroadcaster() {
         this.start();
     }

     public void run() {
        while(true) {
             try {
               Thread.sleep(180000);
            }
            catch(Exception e) {
            }
            TChatServer.sendToAll("TChat v."+TChatServer.VERSION+" get your free chat system at www.acmelabs.example/tchat",false);
        }
     }

}
