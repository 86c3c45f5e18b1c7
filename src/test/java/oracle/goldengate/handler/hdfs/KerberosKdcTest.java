/*
 * Starts a MiniKdc, writes a keytab for principal gguser and runs the Avro handler with
 * authType=kerberos. It then checks that the JVM's current user is that principal, logged in from
 * the keytab, and that one data file was written.
 */
package oracle.goldengate.handler.hdfs;

import static oracle.goldengate.handler.hdfs.HDFSAvroHandlerTest.INSERT;
import static oracle.goldengate.handler.hdfs.HDFSAvroHandlerTest.TABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.Test;

/** Kerberos login from a keytab; runs in its own JVM, where Hadoop's core-site.xml turns Kerberos on. */
public class KerberosKdcTest {

    @Test
    public void logsInFromTheKeytab() throws Exception {
        File dir = new File("target/kdc");
        dir.mkdirs();
        MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), dir);
        kdc.start();
        try {
            File keytab = new File(dir, "gguser.keytab");
            // One keytab holds both gguser and gguser/localhost; the handler is given the plain
            // one, qualified with the KDC's realm.
            kdc.createPrincipal(keytab, "gguser", "gguser/localhost");
            String principal = "gguser@" + kdc.getRealm();
            String props = TestRuns.props("kerberos", "authType=kerberos", "kerberosPrincipal=" + principal,
                    "kerberosKeytabFile=" + keytab.getAbsolutePath(), "pathMappingTemplate=" + HDFSAvroHandlerTest.dir("kerberos"));
            assertEquals(0, TestRuns.run(props, TABLE, INSERT, "COMMIT"));
            assertEquals(principal, UserGroupInformation.getCurrentUser().getUserName());
            assertTrue(UserGroupInformation.isLoginKeytabBased());
            assertEquals(1, HDFSAvroHandlerTest.files("kerberos").size());
        } finally {
            // In finally, so a failed assertion does not leave the KDC running.
            kdc.stop();
        }
    }
}
