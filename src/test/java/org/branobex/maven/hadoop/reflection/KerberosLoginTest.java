/*
 * Logs in through Configuration.initializeConfiguration against a MiniKdc started once for the
 * whole class, in which alice has a password and bob a keytab. Each test sets
 * branobex.maven.kerberos properties, calls loginUser, and checks either the resulting user or the
 * error message. clear() drops every property with that prefix after each test so credentials
 * never mix between tests.
 */
package org.branobex.maven.hadoop.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.maven.plugin.MojoExecutionException;
import org.branobex.maven.DynamicUrlClassLoader;
import org.branobex.maven.RecordingLog;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Configuration.initializeConfiguration's logins against Hadoop's in-process KDC. */
public class KerberosLoginTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static MiniKdc kdc;
    private static String alice;
    private static String bob;
    private static File bobKeytab;

    @BeforeClass
    public static void startKdc() throws Exception {
        kdc = new MiniKdc(MiniKdc.createConf(), tmp.newFolder("kdc"));
        kdc.start();
        // The KDC's realm is appended to the short names, so alice and bob hold the full
        // principals the tests log in as.
        alice = "alice@" + kdc.getRealm();
        bob = "bob@" + kdc.getRealm();
        kdc.createPrincipal("alice", "alice-secret");
        bobKeytab = new File(tmp.getRoot(), "bob.keytab");
        // Bob's key goes only to a keytab file, so bob can log in only through the keytab
        // property.
        kdc.createPrincipal(bobKeytab, "bob");
    }

    @AfterClass
    public static void stopKdc() {
        kdc.stop();
    }

    @After
    public void clear() {
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("branobex.maven.kerberos.")) {
                System.clearProperty(name);
            }
        }
    }

    /** Each login runs in Hadoop classes of its own, as each goal does, so no login user is left over. */
    private static String loginUser() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("surefire.test.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        // The loader reads the surefire test classpath itself and has the system loader's parent
        // above it, so Hadoop's classes and their static state are loaded afresh on every call.
        DynamicUrlClassLoader loader = new DynamicUrlClassLoader(urls.toArray(new URL[0]),
                ClassLoader.getSystemClassLoader().getParent());
        Thread.currentThread().setContextClassLoader(loader);
        System.setProperty("hadoop.conf.path", "target/no-hadoop-conf");
        Configuration.initializeConfiguration(new RecordingLog(), loader);
        UserGroupInformation user = UserGroupInformation.getLoginUser();
        // The login user must carry Kerberos credentials, and its name is expected to be the full
        // principal.
        assertTrue(user.hasKerberosCredentials());
        return user.getUserName();
    }

    @Test
    public void passwordLogin() throws Exception {
        System.setProperty("branobex.maven.kerberos.principal", alice);
        System.setProperty("branobex.maven.kerberos.password", "alice-secret");

        assertEquals(alice, loginUser());
    }

    @Test
    public void keytabLogin() throws Exception {
        System.setProperty("branobex.maven.kerberos.principal", bob);
        System.setProperty("branobex.maven.kerberos.keytab", bobKeytab.getAbsolutePath());

        assertEquals(bob, loginUser());
    }

    @Test
    public void encryptedPasswordMadeAsTheReadmeSaysLogsInAndAWrongKeyFails() throws Exception {
        // openssl encrypts the password with AES-128 in ECB mode. Its hex key is the first 32 hex
        // digits of the key's SHA-256, which are the same first 16 digest bytes SecretString uses,
        // and -base64 -A gives a single line of Base64. printf '%s' keeps a trailing newline out
        // of both inputs.
        ProcessBuilder openssl = new ProcessBuilder("bash", "-c", "printf '%s' \"$PASSWORD\" | openssl enc -aes-128-ecb"
                + " -K \"$(printf '%s' \"$KEY\" | sha256sum | cut -c1-32)\" -base64 -A");
        openssl.environment().put("PASSWORD", "alice-secret");
        openssl.environment().put("KEY", "the key");
        Process process = openssl.start();
        String encrypted = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        // A nonzero exit would mean openssl failed and encrypted holds no usable text.
        assertEquals(0, process.waitFor());

        System.setProperty("branobex.maven.kerberos.principal", alice);
        System.setProperty("branobex.maven.kerberos.passwordEncrypted", encrypted);
        System.setProperty("branobex.maven.kerberos.encryptionKey", "the key");
        assertEquals(alice, loginUser());

        // With another key the digest differs, and the test expects SecretString's
        // IllegalArgumentException rather than a login.
        System.setProperty("branobex.maven.kerberos.encryptionKey", "another key");
        try {
            loginUser();
            fail("a wrong key must not log in");
        } catch (IllegalArgumentException e) {
            assertEquals("unable to decrypt the encrypted password", e.getMessage());
        }
    }

    @Test
    public void aWrongPasswordFailsTheLogin() throws Exception {
        System.setProperty("branobex.maven.kerberos.principal", alice);
        // A wrong password is expected to end in a MojoExecutionException carrying the login user
        // message.
        System.setProperty("branobex.maven.kerberos.password", "wrong");
        try {
            loginUser();
            fail("a wrong password must not log in");
        } catch (MojoExecutionException e) {
            assertEquals("unable to retrive the login user", e.getMessage());
        }
    }

    @Test
    public void ticketCacheWithoutATicketFails() throws Exception {
        // Only a principal is given, with no password, keytab or encrypted password, so without a
        // ticket the test expects the ticket-needed error.
        System.setProperty("branobex.maven.kerberos.principal", alice);
        try {
            loginUser();
            fail("no ticket, no login");
        } catch (MojoExecutionException e) {
            assertEquals("unable to create the login user, kerberos ticket needed", e.getMessage());
        }
    }
}
