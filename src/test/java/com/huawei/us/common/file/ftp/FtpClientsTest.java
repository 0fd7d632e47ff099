/*
 * Runs each file-transfer client against a real server on the loopback address. UsFtpClient and
 * UsFtpsClient talk to an embedded Apache FtpServer, plain or with explicit TLS, and UsChannelSftp
 * talks to an Apache MINA SSHD server with the SFTP subsystem. Each test uploads, lists and
 * downloads DATA, then asserts that arguments containing .. throw and that files() finds nothing
 * written outside the root folder. Servers listen on port 0 and report the bound port afterwards.
 * Every test stops its server and disconnects its client in a finally block.
 */
package com.huawei.us.common.file.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpClientsTest {
    /**
     * 15 bytes of UTF-8; the SFTP test compares the moved file's size with this length.
     */
    private static final byte[] DATA = "uploaded bytes\n".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    /**
     * The one folder both servers serve. Calling this again is harmless, because createDirectories
     * accepts an existing folder.
     */
    private Path root() throws IOException {
        return Files.createDirectories(dir.resolve("root"));
    }

    /** Every file under the test dir, so that a file written outside the server's root is seen too. */
    private List<String> files() throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).sorted()
                    .collect(Collectors.toList());
        }
    }

    private FtpServer ftpServer(boolean tls) throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port. port() reads the one actually bound once the
        // server has started.
        listener.setPort(0);
        if (tls) {
            File keystore = dir.resolve("keystore.p12").toFile();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            // keytool from the running JDK makes a self-signed RSA key pair, valid for two days,
            // in a PKCS12 keystore. A nonzero exit fails the test before any server is built.
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "ftp", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore",
                    keystore.getPath(), "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
            assertEquals(0, process.waitFor());
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystoreType("PKCS12");
            ssl.setKeystorePassword("secret1");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            // Explicit TLS: the control connection starts in plain text and is upgraded when the
            // client sends AUTH TLS.
            listener.setImplicitSsl(false);
        }
        serverFactory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(root().toString());
        // Write permission lets uploads succeed, and the home folder makes root the user's top
        // folder.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }

    private static int port(FtpServer server) {
        // The cast holds because createServer returns a DefaultFtpServer, and the listener name
        // must match the one registered as default.
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    /**
     * Shared by the plain and TLS tests, so both clients must refuse the same unsafe arguments
     * with the same message.
     */
    private void roundTripAndRefusal(FTPClient client, FtpServer server) throws Exception {
        try {
            client.connect("127.0.0.1", port(server));
            assertTrue(client.login("user", "secret"));
            if (client instanceof UsFtpsClient) {
                // AUTH TLS was sent on connect; PROT P protects the data connections too.
                ((UsFtpsClient) client).execPBSZ(0);
                ((UsFtpsClient) client).execPROT("P");
            }
            // In passive mode the client opens each data connection to the server. Binary type
            // keeps the bytes unchanged for the exact comparison below.
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
            assertTrue(client.storeFile("up.txt", new ByteArrayInputStream(DATA)));
            assertArrayEquals(new String[] {"up.txt"}, client.listNames());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertTrue(client.retrieveFile("up.txt", out));
            assertArrayEquals(DATA, out.toByteArray());

            // A file name with .. must throw an IOException carrying exactly this message. A
            // directory change that climbs above the current folder must throw too, while an
            // absolute / still works.
            IOException refused = assertThrows(IOException.class,
                    () -> client.storeFile("../evil.txt", new ByteArrayInputStream(DATA)));
            assertEquals("invalid character in command params", refused.getMessage());
            assertThrows(IOException.class, () -> client.changeWorkingDirectory("sub/../.."));
            assertTrue(client.changeWorkingDirectory("/"));
            // Apart from the keystore, the only file anywhere under the test folder is the upload
            // inside root, so nothing reached the folder above it.
            assertEquals(Collections.singletonList("root/up.txt"), files().stream()
                    .filter(name -> !name.endsWith(".p12")).collect(Collectors.toList()));
            client.logout();
        } finally {
            // Runs even after a failed assertion, so no server is left listening for the next
            // test.
            client.disconnect();
            server.stop();
        }
    }

    @Test
    void ftpClientStoresListsRetrievesAndRefusesUnsafeArguments() throws Exception {
        roundTripAndRefusal(new UsFtpClient(), ftpServer(false));
    }

    @Test
    void ftpClientMasksRefusedPasswordInTheLog() throws Exception {
        FtpServer server = ftpServer(false);
        UsFtpClient client = new UsFtpClient();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            client.connect("127.0.0.1", port(server));
            // Standard error is captured only after connecting, so the log holds what the client
            // writes during login.
            System.setErr(new PrintStream(log, true, "UTF-8"));
            // The password contains .., so login throws. The log must still show the PASS command
            // masked and never the raw value.
            assertThrows(IOException.class, () -> client.login("user", "../secret"));
        } finally {
            // The real System.err comes back first, so later output is not lost.
            System.setErr(err);
            client.disconnect();
            server.stop();
        }
        String text = new String(log.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(text.contains("PASS ******"), text);
        assertFalse(text.contains("../secret"), text);
    }

    @Test
    void ftpsClientDoesTheSameOverExplicitTls() throws Exception {
        roundTripAndRefusal(new UsFtpsClient(), ftpServer(true));
    }

    @Test
    void sftpChannelBoundBySetSessionWorksAndRefusesUnsafePaths() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        // The host key is generated into the test folder on first use.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.key")));
        sshd.setPasswordAuthenticator((user, password, s) -> "user".equals(user) && "secret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // The SFTP root / maps to the root folder, so a path that climbs above it could only land
        // in dir, which files() inspects.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root()));
        sshd.start();
        Session session = new JSch().getSession("user", "127.0.0.1", sshd.getPort());
        try {
            session.setPassword("secret");
            // The freshly generated host key is in no known_hosts file, so JSch is told not to
            // check it.
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(10000);
            // The channel is built directly and bound with setSession rather than opened from the
            // session. connect then starts it over that session.
            UsChannelSftp sftp = new UsChannelSftp();
            sftp.setSession(session);
            sftp.connect(10000);
            sftp.put(new ByteArrayInputStream(DATA), "up.txt");
            sftp.mkdir("sub");
            // The listing can include dot entries; dropping names that start with a dot leaves
            // only what the test created.
            List<String> names = sftp.ls(".").stream().map(e -> ((ChannelSftp.LsEntry) e).getFilename())
                    .filter(name -> !name.startsWith(".")).sorted().collect(Collectors.toList());
            assertEquals(Arrays.asList("sub", "up.txt"), names);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            sftp.get("up.txt", out);
            assertArrayEquals(DATA, out.toByteArray());
            sftp.rename("up.txt", "sub/moved.txt");
            // The renamed file keeps its 15 bytes.
            assertEquals(DATA.length, sftp.stat("sub/moved.txt").getSize());
            sftp.cd("sub");

            // From inside sub, every path with a .. segment must throw, even /sub/.., which would
            // resolve to root itself.
            assertThrows(SftpException.class, () -> sftp.put(new ByteArrayInputStream(DATA), "../../evil.txt"));
            assertThrows(SftpException.class, () -> sftp.rm("../sub/moved.txt"));
            assertThrows(SftpException.class, () -> sftp.rename("moved.txt", "../../evil.txt"));
            assertThrows(SftpException.class, () -> sftp.cd("/sub/.."));
            assertThrows(SftpException.class, () -> sftp.mkdir("x/../../y"));
            // Only sub/moved.txt remains under root. The expected name swaps / for the platform
            // separator, because relativize produces that separator.
            assertEquals(Collections.singletonList("root/sub/moved.txt".replace('/', File.separatorChar)), files()
                    .stream().filter(name -> name.startsWith("root")).collect(Collectors.toList()));
            assertFalse(Files.exists(dir.resolve("evil.txt")));

            // A plain name relative to the current folder sub is still accepted for removal.
            sftp.rm("moved.txt");
            assertFalse(Files.exists(root().resolve("sub/moved.txt")));
            sftp.disconnect();
        } finally {
            session.disconnect();
            sshd.stop(true);
        }
    }
}
