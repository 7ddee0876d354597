/*
 * Reads the modification date of a remote file: setRemoteFileURL parses the address, connect opens
 * a connection with optional basic authentication, and getLastModified reads the date from that
 * connection. The ready flag links these steps, so a date is returned only after a successful
 * connect that follows the latest URL change.
 */
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class Update extends HTTPAuth
{
    private URL url;
    private URLConnection connection;
    private boolean ready;

    // --------------------------------------------------------------------------------------------------------------
    public URL getRemoteFileURL()
    {
        return this.url;
    }

    // --------------------------------------------------------------------------------------------------------------
    boolean setRemoteFileURL(String remoteFileURL)
    {
        // Changing the URL invalidates any earlier connection.
        this.ready = false;
        boolean state = false;
        try {
            this.url = new URL(remoteFileURL);
            state = true;
        } catch (MalformedURLException ex) {
            System.err.println("No valid URL provided.");
        }
        return state;
    }

    // --------------------------------------------------------------------------------------------------------------
    public Date getLastModified()
    {
        if (this.ready)
            return new Date(this.connection.getLastModified());
        return null;
    }

    // --------------------------------------------------------------------------------------------------------------
    public boolean connect()
    {
        boolean state = false;

        // Without a parsed URL there is nothing to connect to and ready is left as it was.
        if (this.url == null)
            return state;

        try {
            this.connection = url.openConnection();
            if(this.getUser() != null && this.getPasswd() != null)
                this.connection.setRequestProperty("Authorization", "Basic " + this.getAuth());
            this.connection.connect();
            state = true;
        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            System.err.println("Timeout.");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        this.ready = state;
        return state;
    }
}
