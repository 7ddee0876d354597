/*
 * Entry point of an updater: it reads --name=value options into static fields, validates them
 * through PropertyProvider, and, if the server copy of the archive is newer than the local one or
 * no local copy exists, downloads and installs it before starting the managed command as a child
 * process. After launch it hands the process to an UpdateThread, which keeps checking on the
 * configured interval. The static fields are filled only by parseArgs, so parseArgs must run
 * before setArgs and init.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class Main
{

    public static void main(String[] args) {

        parseArgs(args);
        PropertyProvider provider = setArgs();
        init(provider);
    }

    // --------------------------------------------------------------------------------------------------------------
    static void init(PropertyProvider provider)
    {

        // Lets URL connections go through the operating system's configured proxy.
        System.setProperty("java.net.useSystemProxies", "true");

        Properties properties = provider.getDefined();

        Update remote = new Update();
        remote.setUser(httpAuthUser);
        remote.setPasswd(httpAuthPasswd);
        remote.setRemoteFileURL(URL);
        remote.connect();
        // Null means the URL was invalid or the connection failed; the update step is then skipped
        // and the existing install is launched as it is.
        Date serverModification = remote.getLastModified();

        if (serverModification != null) {
            Install local = new Install();
            local.setUser(httpAuthUser);
            local.setPasswd(httpAuthPasswd);

            // The update runs when the local archive is missing or its timestamp is older than the
            // server's.
            if (!local.setCurrent(Main.local) || local.getLastModified().before(serverModification))
                Main.update(local, remote, properties);
        }

        // The same token list is used again for restarts in UpdateThread.
        Process process = Main.launch(provider.getUndefined());

        UpdateThread updateThread = new UpdateThread(process, properties, provider.getUndefined());
        Thread thread = new Thread(updateThread);
        thread.setName("updateThread");
        thread.start();
    }

    // --------------------------------------------------------------------------------------------------------------
    static Process launch(ArrayList<String> cmd)
    {
        ProcessBuilder builder = new ProcessBuilder(cmd);
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        Process process = null;

        try {
            // On failure the process stays null; UpdateThread then skips signalling and only
            // starts the command after an update.
            process = builder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return process;
    }


    // --------------------------------------------------------------------------------------------------------------
    static void update(Install local, Update remote, Properties properties)
    {
        // Nothing is replaced or extracted unless the download completed.
        if (!local.download(Main.download, remote.getRemoteFileURL()))
            return;
        local.replaceZip(Main.download);
        // The archive just written over the local path is extracted into the working directory.
        local.unZip(Main.local);
    }

    // ==================================================================================================================
    // Unix style CMD parsing ...
    // ------------------------------------------------------------------------------------------------------------------
    static void parseArgs(String[] args)
    {

        for (int i=0; i<args.length; i++) {

            String arg = args[i];

            // Options are matched case-insensitively by prefix in this order, so --local=x and
            // --LOCAL=x are the same; the first branch that matches wins.
            if (isOption(arg,"--interval"))
                Main.interval = Main.getArgument(arg);

            else if (isOption(arg,"--URL"))
                Main.URL = Main.getArgument(arg);

            else if (isOption(arg,"--download"))
                Main.download = Main.getArgument(arg);

            else if (isOption(arg,"--local"))
                Main.local = Main.getArgument(arg);

            else if (isOption(arg,"--httpAuthUser"))
                Main.httpAuthUser = Main.getArgument(arg);

            else if (isOption(arg,"--httpAuthPasswd"))
                Main.httpAuthPasswd = Main.getArgument(arg);

            else if (isOption(arg,"--force")) {
                // --force takes no value; its presence alone selects the forced shutdown request
                // in UpdateThread.
                Main.force = "true";
            }

            else if (isOption(arg,"--cmd"))
                Main.cmd = Main.getArgument(arg);

            else if (isOption(arg,"--"))
                Main.showHelp();
        }
    }

    // ------------------------------------------------------------------------------------------------------------------
    static boolean isOption(String arg, String option)
    {
        arg = arg.toLowerCase();
        option = option.toLowerCase();
        return arg.startsWith(option);
    }

    // ------------------------------------------------------------------------------------------------------------------
    static String getArgument(String arg)
    {

        // Only the first = splits, so --cmd=java -Dx=1 yields java -Dx=1; an option without =
        // gives null, which setArgs treats as not given.
        int index = arg.indexOf("=");
        if (index == -1)
            return null;
        else
            return arg.substring(index+1);
    }

    // ------------------------------------------------------------------------------------------------------------------
    static void showHelp()
    {
        System.out.println( "Options and arguments must be provided exactly in the required conditions.");
        System.out.println( "Example: \n java -jar update_tool --URL=http://203.0.113.10/wcs_static/hrs_proxy.zip --download=new_hrs_proxy.zip --local=hrs_proxy.zip --interval=10800000 --httpAuthUser=user --httpAuthPasswd=password --cmd=\"java -jar wcs_hrs\\hrs_legacy.jar -BaseUrl=203.0.113.10/wcs_service/services -debugging\"");
    }

    // --------------------------------------------------------------------------------------------------------------
    static PropertyProvider setArgs()
    {
        PropertyProvider propertyProvider = new PropertyProvider();
        HashMap<String, String> definedCMD = new HashMap<String, String>();

        // These keys are the names UpdateThread reads back; null values are dropped by
        // loadDefined.
        definedCMD.put("interval", interval);
        definedCMD.put("URL", URL);
        definedCMD.put("user", httpAuthUser);
        definedCMD.put("passwd", httpAuthPasswd);
        definedCMD.put("download", download);
        definedCMD.put("local", local);
        definedCMD.put("force", force);

        Properties properties = propertyProvider.loadDefined(definedCMD);
        // Exits with status 1 when a required option is absent or empty, or when no command was
        // given.
        if (properties == null || !propertyProvider.isValid() || cmd == null) {
            System.err.println("Properties file not valid.");
            System.exit(1);
        }

        propertyProvider.loadUndefined(cmd);
        return propertyProvider;
    }

    // --------------------------------------------------------------------------------------------------------------
    // member variables
    static String interval;
    static String URL;
    static String httpAuthUser;
    static String httpAuthPasswd;
    static String download;
    static String local;
    static String force;
    static String cmd;
}
