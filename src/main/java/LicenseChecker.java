/**
 * Check periodically if license is ok
 *
 */
public class LicenseChecker extends Thread {

    /**
     * Set once validation reports VALID, which ends the run loop.
     */
    private boolean finished = false;

    public LicenseChecker() {
        setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Starts the thread only if it is neither alive nor interrupted; starting a thread that has
     * already finished throws, and that exception is swallowed.
     */
    public void ensureRunning() {
       try {
           if (!(this.isAlive()) && !(this.isInterrupted())) {
           start();
           }
       } catch (Exception e) {
       }
    }


    public void run() {
        while (!finished) {
            try {
                LicenseActivator licenseActivator = new LicenseActivator(1, null);
                licenseActivator.addParameter("<PRODUCT_ID>", "300");
                licenseActivator.addParameter("<CUSTOMER_SERIAL>", "FREE");
                licenseActivator.addParameter("<PRODUCT_VERSION>", "3.0.2");
                licenseActivator.addParameter("<PRODUCT_TYPE>", "TCHAT_SERVER");
                licenseActivator.validateLicense();
                if (licenseActivator.getValue("<VALIDATION>").equals("VALID")) {
                    finished = true;
                    }
            } catch (Exception e) {
            }
           // Retries every 300000 ms (five minutes); any exception from the validation attempt is
           // ignored and only delays the next try.
           try { sleep(300000); } catch (InterruptedException ex) {};
        }
    }
}
