/*
 * Keeps a local application archive up to date: download fetches a remote file to a path,
 * replaceZip backs up the current archive and overwrites it with the download, and unZip extracts
 * an archive's entries into the working directory. setCurrent must be called first, because
 * getLastModified, replaceZip and the backup name all read the current file it sets. Credentials
 * inherited from HTTPAuth are sent only when both user and password are non-null. Failures are
 * printed to standard error instead of being thrown, so callers only see the boolean that download
 * returns.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Install extends HTTPAuth
{
    /**
     * Cached copy of the current file's timestamp, refreshed on every getLastModified call.
     */
    private Date lastModified;
    private File current;
    /**
     * Archive opened by unZip; it is closed again before unZip returns.
     */
    private ZipFile zip;

    // --------------------------------------------------------------------------------------------------------------
    public File getCurrent()
    {
        return this.current;
    }

    // --------------------------------------------------------------------------------------------------------------
    public boolean setCurrent(String file)
    {
        this.current = new File(file);
        // Returns whether the file exists, but the reference is stored either way, so a missing
        // file still becomes the target of a later replacement.
        return this.current.exists();
    }

    // --------------------------------------------------------------------------------------------------------------
    public Date getLastModified()
    {
        // File.lastModified gives 0 for a missing file, so the result is then the epoch and
        // compares as older than any server date.
        this.lastModified = new Date(this.current.lastModified());
        return this.lastModified;
    }

    // --------------------------------------------------------------------------------------------------------------
    boolean download(String downloadedZip, URL remoteURL)
    {

        boolean state = false;

        try {
            URLConnection connection = remoteURL.openConnection();
            if (this.getUser() != null && this.getPasswd() != null)
                connection.setRequestProperty("Authorization", "Basic " + this.getAuth());

            ReadableByteChannel rbc = Channels.newChannel(connection.getInputStream());
            File name = new File(downloadedZip);
            // Opening the stream creates or truncates the target file before any bytes arrive.
            FileOutputStream fos = new FileOutputStream(name);
            long size;
            try {
                // transfer at most 64 MiB
                size = fos.getChannel().transferFrom(rbc, 0, 1 << 26);
            } finally {
                rbc.close();
                fos.close();
            }
            // A negative content length means the server sent none, so the size check is skipped;
            // otherwise a short transfer, e.g. 500 of 800 bytes, makes the method return false.
            if (connection.getContentLengthLong() >= 0 && size != connection.getContentLengthLong())
                throw new IOException("Download incomplete.");
            state = true;
        } catch (Exception ex) {
            System.err.println("Error during download of update.");
            ex.printStackTrace();
        }

        return state;
    }

    // --------------------------------------------------------------------------------------------------------------
    void replaceZip(String downloadedZip)
    {

        File download = new File(downloadedZip);

        // create backup zip of current installation
        File backup = new File("backup_" + this.current.getName());
        try {
            copyFile(this.current, backup);
        } catch (IOException ex) {
            ex.printStackTrace();
            System.err.print("Backup of old application failed.");
        }

        // replace current installation with downloaded zip
        try {
            copyFile(download, this.current);
        } catch (IOException ex) {
            System.err.print("Replacement failed.");
        }

        // The downloaded file is deleted whether or not the replacement above succeeded.
        if (!download.delete())
            System.err.print("Deletion of downloaded file failed.");
    }

    // --------------------------------------------------------------------------------------------------------------
    void unZip(String downloadedZip)
    {

        try {
            this.zip = new ZipFile(downloadedZip);
            try {
                Enumeration<? extends ZipEntry> entries = this.zip.entries();
                while (entries.hasMoreElements()) {
                    // An entry that throws stops the loop; the finally still closes the archive,
                    // and the outer handler prints the exception.
                    this.extractEntry(this.zip, entries.nextElement());
                }
            } finally {
                this.zip.close();
            }
        } catch (FileNotFoundException e) {
            System.out.println(".zip File not found");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ==================================================================================================================
    // Private helper methods
    // ------------------------------------------------------------------------------------------------------------------
    private void copyFile(File srcFile, File destFile) throws IOException
    {

        // A missing source is not an error: nothing is copied and the destination is left as it
        // was.
        if (!srcFile.exists())
            return;

        if (!destFile.exists())
            destFile.createNewFile();

        FileInputStream fis = new FileInputStream(srcFile);
        FileOutputStream fos = new FileOutputStream(destFile);

        FileChannel srcChannel = fis.getChannel();
        FileChannel destChannel = fos.getChannel();

        long count = 0;
        long size = srcChannel.size();
        try {
            // transferFrom may move fewer bytes than asked, so the loop resumes at the count
            // reached, e.g. for 100 bytes a first pass of 60 leads to a second request of 40 from
            // position 60.
            do
                count += destChannel.transferFrom(srcChannel, count, size - count);
            while (count < size);
        } finally {
            srcChannel.close();
            destChannel.close();
            fis.close();
            fos.close();
        }
    }

    // ------------------------------------------------------------------------------------------------------------------
    private void extractEntry(ZipFile zf, ZipEntry entry) throws IOException
    {
        // Entries are extracted relative to the process's working directory, resolved canonically
        // so that dot segments and links are compared by their real location.
        File base = new File(".").getCanonicalFile();
        File file = new File(base, entry.getName());
        String basePath = base.getPath();
        // Appending the separator keeps a sibling such as /app2 from passing as inside /app.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String target = file.getCanonicalPath();
        // With base /app, entry lib/a.jar resolves to /app/lib/a.jar and is accepted, while
        // ../etc/x resolves to /etc/x and is rejected with an IOException.
        if (!target.equals(basePath) && !target.startsWith(prefix))
            throw new IOException("Zip entry is outside of the target directory: " + entry.getName());

        // Directory entries only create folders; for files the parent is created first because an
        // archive need not list a directory before its contents.
        if (entry.isDirectory())
            file.mkdirs();
        else {
            File parent = file.getParentFile();
            if (parent != null)
                parent.mkdirs();
            InputStream is = null;
            OutputStream os = null;
            try {
                is = zf.getInputStream(entry);
                os = new FileOutputStream(file);
                int len;
                // Copies in chunks of up to the buffer size until read reports end of stream with
                // -1.
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
            } finally {
                // Output is closed before input, and each only if it was opened.
                if (os != null)
                    os.close();
                if (is != null)
                    is.close();
            }
        }
    }
    // ------------------------------------------------------------------------------------------------------------------
    private static final byte[] buffer = new byte[65535];
}
