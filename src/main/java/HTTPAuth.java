/*
 * Holds a user name and password and turns them into Basic authentication credentials: getAuth
 * joins the two with a colon and Base64-encodes the UTF-8 bytes of the result. The getters and
 * setters only store and return the fields.
 */
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HTTPAuth
{
    private String user;
    private String passwd;

    // --------------------------------------------------------------------------------------------------------------
    public String getUser()
    {
        return this.user;
    }

    // --------------------------------------------------------------------------------------------------------------
    public void setUser(String user)
    {
        this.user = user;
    }

    // --------------------------------------------------------------------------------------------------------------
    public String getPasswd()
    {
        return this.passwd;
    }

    // --------------------------------------------------------------------------------------------------------------
    public void setPasswd(String passwd)
    {
        this.passwd = passwd;
    }

    // --------------------------------------------------------------------------------------------------------------
    public String getAuth()
    {
        // For user "user" and password "secret" this builds "user:secret". The result carries only
        // the encoded credentials, without the "Basic " scheme word that an Authorization header
        // needs.
        String credentials = this.user + ":" + this.passwd;
        return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
