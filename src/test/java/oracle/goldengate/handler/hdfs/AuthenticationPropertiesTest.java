/*
 * Checks handler start-up with authType=kerberos. A missing principal gives a ConfigException.
 * With principal and keytab but Hadoop's configuration keeping Kerberos off, the result is a
 * GGException whose cause says the login is not based on keytab. With no authType the run succeeds
 * and the current user logs in with simple authentication.
 */
package oracle.goldengate.handler.hdfs;

import static oracle.goldengate.handler.hdfs.HDFSAvroHandlerTest.INSERT;
import static oracle.goldengate.handler.hdfs.HDFSAvroHandlerTest.TABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import oracle.goldengate.runner.HandlerRunner;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.apache.hadoop.security.UserGroupInformation;
import org.junit.Test;

/** The login at init where Hadoop's configuration leaves Kerberos off. */
public class AuthenticationPropertiesTest {

    @Test
    public void kerberosNeedsPrincipalKeytabAndKerberosHadoop() throws Exception {
        String path = "pathMappingTemplate=" + HDFSAvroHandlerTest.dir("auth");
        String noPrincipal = TestRuns.props("auth", "authType=kerberos", "kerberosKeytabFile=target/gguser.keytab", path);
        assertThrows(ConfigException.class, () -> new HandlerRunner(noPrincipal));
        String noKerberos = TestRuns.props("auth", "authType=kerberos", "kerberosPrincipal=gguser@EXAMPLE.COM",
                "kerberosKeytabFile=target/gguser.keytab", path);
        GGException e = assertThrows(GGException.class, () -> new HandlerRunner(noKerberos));
        // The cause, not the GGException itself, carries the login message, so that is what is
        // printed and matched.
        assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("not based on keytab"));

        assertEquals(0, TestRuns.run(TestRuns.props("auth", path), TABLE, INSERT, "COMMIT"));
        // UserGroupInformation keeps the current user for the whole JVM, so this sees the login
        // the handler left after the run.
        assertEquals(UserGroupInformation.AuthenticationMethod.SIMPLE, UserGroupInformation.getCurrentUser().getAuthenticationMethod());
    }
}
