/*
 * Runs a periodic update loop beside the launched child process. Each pass sleeps for the
 * interval, compares the server date with the local archive and downloads the file if it is newer;
 * only after a successful download does it ask the child to stop by writing a request line to its
 * standard input, install the archive and start the command again. The process field is the one
 * state carried across passes and is replaced on each restart.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class UpdateThread implements Runnable
{

    /**
     * Request lines written to the child's standard input; the trailing newline ends the line.
     */
    private static final String req_shutdown = "req_shutdown\n";
    private static final String req_force_shutdown = "req_force_shutdown\n";

    private Process process;
    private final int interval;
    private final String remoteZipURL;
    private final String user;
    private final String passwd;
    private final String downloadedZip;
    private final String localCurrentZip;
    private String messageIPC;
    private final ArrayList<String> command;

    // --------------------------------------------------------------------------------------------------------------
    public UpdateThread(Process process, Properties properties, ArrayList<String> command)
    {
        this.process = process;
        // Interval in milliseconds, passed to Thread.sleep, e.g. 60000 waits one minute; a
        // non-numeric value throws NumberFormatException here.
        this.interval = Integer.parseInt(properties.getProperty("interval"));
        this.remoteZipURL = properties.getProperty("URL");
        this.user = properties.getProperty("user");
        this.passwd = properties.getProperty("passwd");
        this.localCurrentZip = properties.getProperty("local");
        this.downloadedZip = properties.getProperty("download");
        // The forced request is chosen only when force is exactly true, which parseArgs sets for
        // --force.
        if (properties.get("force") != null && properties.get("force").equals("true"))
            this.messageIPC = req_force_shutdown;
        else
            this.messageIPC = req_shutdown;

        this.command = command;
    }

    // ==================================================================================================================
    // Runnable implementation
    // ------------------------------------------------------------------------------------------------------------------
    @Override
    public void run()
    {

        // The loop never ends; each iteration waits inside update.
        while (true) {
            if (this.update()) {
                // A null or already exited process is not signalled and the update is installed
                // straight away.
                if (this.process != null && this.isRunning())
                    this.signal();
                this.installUpdate();
                this.restart();
            }
        }
    }

    // ==================================================================================================================
    // Private helper methods
    // ------------------------------------------------------------------------------------------------------------------
    private boolean update()
    {
        boolean state = false;

        try {
            // An interrupt only cuts this sleep short, and the check goes ahead.
            Thread.sleep(this.interval);
        } catch (InterruptedException e) {
            System.err.println("Update process was interrupted in unexpected way.");
            e.printStackTrace();
        }

        Update remote = new Update();
        remote.setUser(this.user);
        remote.setPasswd(this.passwd);
        remote.setRemoteFileURL(this.remoteZipURL);
        remote.connect();
        Date serverModification = remote.getLastModified();


        if (serverModification != null) {
            Install install = new Install();
            install.setUser(this.user);
            install.setPasswd(this.passwd);
            // The existence result is ignored; a missing local archive has an epoch date and so
            // always looks outdated.
            install.setCurrent(this.localCurrentZip);

            // state becomes true only if a newer file was fully downloaded.
            if (install.getLastModified().before(serverModification))
                state = install.download(this.downloadedZip, remote.getRemoteFileURL());
        }

        return state;
    }

    // ------------------------------------------------------------------------------------------------------------------
    private boolean isRunning()
    {
        boolean running = false;
        try {
            // throws while the process has not terminated yet
            this.process.exitValue();
        } catch (IllegalThreadStateException ex) {
            running = true;
        }
        return running;
    }

    // ------------------------------------------------------------------------------------------------------------------
    private void signal()
    {
        boolean sendSucceded = false;
        OutputStream outStream = this.process.getOutputStream();
        try {
            // Closing the stream after flushing also ends the child's input.
            outStream.write(this.messageIPC.getBytes());
            outStream.flush();
            outStream.close();
            sendSucceded = true;
        } catch (IOException e) {
            System.err.println("IOException during IPC-Communication.");
            e.printStackTrace();
        }

        if (sendSucceded) {
            try {
                // Blocks until the child exits; clearing the field marks that no process runs
                // until restart.
                this.process.waitFor();
                this.process = null;
            } catch (InterruptedException e) {
                System.err.println("Update process was interrupted in unexpected way.");
                e.printStackTrace();
                // If waiting is interrupted or the request cannot be written, the child is
                // destroyed instead.
                this.sendSIGKILL();
            }
        } else {
            System.err.println("IPC-Communication failed.");
            this.sendSIGKILL();
        }

    }

    // ------------------------------------------------------------------------------------------------------------------
    private void installUpdate()
    {
        Install install = new Install();
        install.setCurrent(this.localCurrentZip);
        // Uses the same steps as the first install in Main, without credentials, since no network
        // access happens here.
        install.replaceZip(this.downloadedZip);
        install.unZip(this.localCurrentZip);
    }

    // ------------------------------------------------------------------------------------------------------------------
    private void restart()
    {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        try {
            // On failure the field keeps its previous value, which is null or an exited process,
            // so later passes skip signalling.
            this.process = builder.start();
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("Unable to restart HRS-Proxy. Please check your environment and properties-file.");
        }
    }

    /**
     * Uses Process.destroy and clears the field; does nothing when there is no process.
     */
    private void sendSIGKILL()
    {
        if (this.process != null) {
            System.err.println("Sending SIGKILL to client process.");
            this.process.destroy();
            this.process = null;
        }
    }
}
