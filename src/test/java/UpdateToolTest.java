/*
 * Tests the update tool end to end against an HTTP server on loopback, started in this process,
 * which serves zip archives built in memory. Each served path has its own modification time, paths
 * under /auth need Basic credentials, and paths under /broken break off partway through the
 * transfer. Each test sets Main's static options through options(). It then drives Update, Install
 * and Main.update directly or through UpdateThread, and checks the files left in the working
 * directory. The served maps and Main's options are static state shared by all tests, so each test
 * uses its own file and path names.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

// Runs in surefire's working directory below target/, where Install unpacks and backs up.
class UpdateToolTest
{
    /**
     * One hour in milliseconds; server and local times are moved by whole hours so that every
     * newer-or-older comparison has a clear result.
     */
    private static final long HOUR = 3600_000;
    private static final String AUTH = "Basic dXNlcjpzZWNyZXQ="; // base64 of user:secret
    /**
     * Keyed by request path; concurrent because the server's handler thread reads it while test
     * threads write it through serve().
     */
    private static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private static final Map<String, Long> lastModified = new ConcurrentHashMap<>();
    /**
     * Gets the Authorization header of each /auth request, or null when the header is absent;
     * synchronized because the server's threads append to it.
     */
    private static final List<String> authHeaders = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;

    // update server on loopback: serves the zips put in `served`; paths under /auth want user:secret
    @BeforeAll
    static void startServer() throws IOException
    {
        // Port 0 lets the system pick a free port, which serve() reads back to build URLs; backlog
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // The header is recorded before the check, so requests that are refused are counted
            // too.
            if (path.startsWith("/auth"))
                authHeaders.add(auth);
            byte[] body = served.get(path);
            // An unknown path gets 404, and a known /auth path with a missing or wrong header gets
            // 401; length -1 sends no body.
            if (body == null || (path.startsWith("/auth") && !AUTH.equals(auth))) {
                exchange.sendResponseHeaders(body == null ? 404 : 401, -1);
            } else {
                // A time is always found here because serve() stores the body and the time for the
                // same path.
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(Instant.ofEpochMilli(lastModified.get(path)).atZone(ZoneOffset.UTC)));
                // paths under /broken send half the zip and drop the connection
                boolean broken = path.startsWith("/broken");
                // The full length is announced before only half is written, so the client meets an
                // early end of stream instead of a short but complete file; for a 200-byte zip,
                // 100 bytes arrive.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body, 0, broken ? body.length / 2 : body.length);
                if (broken) {
                    exchange.getResponseBody().flush();
                    // Throwing leaves the handler before close() below, so the response is never
                    // completed.
                    throw new IOException("connection dropped");
                }
            }
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer()
    {
        server.stop(0);
    }

    @Test
    void optionsBecomePropertiesAndCommand()
    {
        // The two --httpAuth options become the keys user and passwd, --force becomes "true", and
        // --cmd is split on spaces into the undefined list.
        PropertyProvider provider = options("--URL=http://127.0.0.1:1/app.zip", "--download=new_app.zip",
                "--local=app.zip", "--interval=5000", "--httpAuthUser=user", "--httpAuthPasswd=secret", "--force",
                "--cmd=sh managed_app.sh -debugging");
        Properties expected = new Properties();
        expected.putAll(Map.of("URL", "http://127.0.0.1:1/app.zip", "download", "new_app.zip", "local", "app.zip",
                "interval", "5000", "user", "user", "passwd", "secret", "force", "true"));
        assertEquals(expected, provider.getDefined());
        assertEquals(List.of("sh", "managed_app.sh", "-debugging"), provider.getUndefined());

        // Each required key set to null or to an empty string must make the options invalid. A
        // HashMap copy is used because Properties, as a Hashtable, rejects null values.
        for (String required : new String[]{"URL", "download", "local", "interval"}) {
            for (String value : new String[]{null, ""}) {
                HashMap<String, String> defined = new HashMap<String, String>();
                provider.getDefined().forEach((key, v) -> defined.put((String) key, (String) v));
                defined.put(required, value);
                PropertyProvider incomplete = new PropertyProvider();
                incomplete.loadDefined(defined);
                assertFalse(incomplete.isValid(), required + "=" + value);
            }
        }
    }

    @Test
    void startupUpdateInstallsNewerZipWithBackupAndLeavesNewerLocalZip() throws Exception
    {
        // Removes leftovers from earlier runs so the first check finds no local zip and must
        // install.
        delete("startup.zip", "backup_startup.zip", "startup.txt");
        long now = System.currentTimeMillis();
        byte[] first = zip("startup.txt", "v1");
        String url = serve("/startup.zip", now - HOUR, first);
        options("--URL=" + url, "--download=startup_new.zip", "--local=startup.zip", "--interval=1000", "--cmd=true");

        startupCheck(); // no local zip
        assertEquals("v1", Files.readString(Path.of("startup.txt")));

        // A local time two hours back is older than the server's one hour back, so the check
        // installs v2 and keeps the old zip as backup_startup.zip.
        new File("startup.zip").setLastModified(now - 2 * HOUR);
        byte[] second = zip("startup.txt", "v2");
        serve("/startup.zip", now - HOUR, second);
        startupCheck(); // server's zip newer than the local one
        assertEquals("v2", Files.readString(Path.of("startup.txt")));
        assertArrayEquals(first, Files.readAllBytes(Path.of("backup_startup.zip")));

        // The server time stays one hour back, so v3 is skipped as long as the zip just installed
        // carries a later time.
        serve("/startup.zip", now - HOUR, zip("startup.txt", "v3"));
        startupCheck(); // local zip newer than the server's
        assertArrayEquals(second, Files.readAllBytes(Path.of("startup.zip")));
        assertEquals("v2", Files.readString(Path.of("startup.txt")));

        // the download of a newer zip breaks off midway: the local zip stays
        options("--URL=" + serve("/broken/startup.zip", now + HOUR, zip("startup.txt", "v4")),
                "--download=startup_new.zip", "--local=startup.zip", "--interval=1000", "--cmd=true");
        startupCheck();
        assertArrayEquals(second, Files.readAllBytes(Path.of("startup.zip")));
    }

    @Test
    void basicAuthIsSentOnCheckAndDownload() throws Exception
    {
        delete("auth.zip", "auth_new.zip", "auth.txt");
        String url = serve("/auth.zip", System.currentTimeMillis() - HOUR, zip("auth.txt", "v1"));
        options("--URL=" + url, "--download=auth_new.zip", "--local=auth.zip", "--interval=1000",
                "--httpAuthUser=user", "--httpAuthPasswd=secret", "--cmd=true");
        // Cleared so that only this test's requests count: one from the check and one from the
        // download.
        authHeaders.clear();
        startupCheck();
        assertEquals(List.of(AUTH, AUTH), authHeaders);
        assertEquals("v1", Files.readString(Path.of("auth.txt")));

        // wrong password: the server answers 401, nothing is downloaded and the local zip stays
        byte[] installed = Files.readAllBytes(Path.of("auth.zip"));
        // The zip is made newer so an update would happen if the credentials were accepted.
        serve("/auth.zip", System.currentTimeMillis() + HOUR, zip("auth.txt", "v2"));
        Update remote = new Update();
        remote.setRemoteFileURL(url);
        Install local = new Install();
        local.setUser("user");
        local.setPasswd("wrong");
        local.setCurrent("auth.zip");
        // Main.update is called directly, which skips the date check; only the Install is given
        // credentials, and its password is wrong.
        Main.update(local, remote, new Properties());
        assertFalse(new File("auth_new.zip").exists());
        assertArrayEquals(installed, Files.readAllBytes(Path.of("auth.zip")));
        assertEquals("v1", Files.readString(Path.of("auth.txt")));
    }

    @Test
    void unZipRefusesEntryOutsideWorkingFolder() throws Exception
    {
        // The entry name climbs one folder above the working directory; the file is deleted first
        // so a leftover can't decide the result.
        File outside = new File("../outside.txt");
        outside.delete();
        Files.write(Path.of("outside.zip"), zip("../outside.txt", "x"));
        new Install().unZip("outside.zip");
        assertFalse(outside.exists());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void periodicUpdateStopsInstallsAndRestartsTheProgram(boolean force) throws Exception
    {
        // Names depend on the parameter so that the two runs never share files.
        String name = "periodic_" + force;
        delete(name + ".log", name + ".txt", "backup_" + name + ".zip");
        // the managed program: logs its start and the request it reads on its standard input
        Files.writeString(Path.of(name + ".sh"), "echo started >> " + name + ".log; read r; echo $r >> " + name + ".log\n");
        long now = System.currentTimeMillis();
        byte[] installed = zip(name + ".txt", "v1");
        Files.write(Path.of(name + ".zip"), installed);
        new File(name + ".zip").setLastModified(now - 2 * HOUR);
        String url = serve("/" + name + ".zip", now - HOUR, zip(name + ".txt", "v2"));
        // Without force, --cmd is given twice with the same value, so both runs pass the same
        // number of arguments and the same command.
        PropertyProvider provider = options("--URL=" + url, "--download=" + name + "_new.zip", "--local=" + name + ".zip",
                "--interval=200", force ? "--force" : "--cmd=sh " + name + ".sh", "--cmd=sh " + name + ".sh");

        // The program is started first so that the thread receives the running process to stop.
        Process process = Main.launch(provider.getUndefined());
        Thread thread = new Thread(new UpdateThread(process, provider.getDefined(), provider.getUndefined()));
        // A daemon thread doesn't keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();

        Path log = Path.of(name + ".log");
        // First start, then the shutdown request, then the start after the restart.
        String expected = "started\n" + (force ? "req_force_shutdown" : "req_shutdown") + "\nstarted\n";
        // Polls up to 100 times at 100 ms, about 10 seconds, until the log matches.
        for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).equals(expected)); i++)
            Thread.sleep(100);
        assertEquals(expected, Files.readString(log));
        assertEquals("v2", Files.readString(Path.of(name + ".txt")));
        assertArrayEquals(installed, Files.readAllBytes(Path.of("backup_" + name + ".zip")));
    }

    // ------------------------------------------------------------------------------------------------------------------
    // Main's options as the command line sets them; Main keeps them in static fields
    private static PropertyProvider options(String... args)
    {
        // Resets every option field so that no value from an earlier test carries into this parse.
        Main.interval = Main.URL = Main.download = Main.local = Main.cmd = null;
        Main.httpAuthUser = Main.httpAuthPasswd = Main.force = null;
        Main.parseArgs(args);
        return Main.setArgs();
    }

    // the check Main.init makes before it starts --cmd
    private static void startupCheck()
    {
        Update remote = new Update();
        remote.setUser(Main.httpAuthUser);
        remote.setPasswd(Main.httpAuthPasswd);
        remote.setRemoteFileURL(Main.URL);
        remote.connect();
        Date serverModification = remote.getLastModified();
        Install local = new Install();
        local.setUser(Main.httpAuthUser);
        local.setPasswd(Main.httpAuthPasswd);
        // Updates when there is no local zip or when it is older than the server's Last-Modified;
        // thanks to short-circuiting, getLastModified is only called once setCurrent has
        // succeeded.
        if (!local.setCurrent(Main.local) || local.getLastModified().before(serverModification))
            Main.update(local, remote, new Properties());
    }

    private static String serve(String path, long modified, byte[] zip)
    {
        // Serving a path again replaces both its body and its time.
        lastModified.put(path, modified);
        served.put(path, zip);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] zip(String entry, String content) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in the try finishes the archive, including its central directory,
        // before the bytes are taken.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void delete(String... files)
    {
        // The result of delete is ignored, so files that don't exist are skipped.
        for (String file : files)
            new File(file).delete();
    }
}
