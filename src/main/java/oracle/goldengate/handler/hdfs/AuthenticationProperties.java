/*
 * Holds the authentication type, Kerberos principal and keytab path given at construction, and on
 * authenticate() logs the Java and VM versions and the largest AES and RC5 key lengths the JVM
 * allows, then sets up Hadoop's UserGroupInformation. For Kerberos it needs a non-empty principal
 * and keytab, logs in from the keytab and keeps the resulting current user; for any other type it
 * keeps the current user without a login. getUserGroupInformation() returns null until
 * authenticate() has succeeded, so authenticate() must run first.
 */
package oracle.goldengate.handler.hdfs;

import java.lang.management.ManagementFactory;

import javax.crypto.Cipher;

import oracle.goldengate.datasource.AuthType;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class does the authentication to the kerberized Hadoop cluster if security has been enabled.
 * 
 *
 */
public class AuthenticationProperties {

  // Define a static logger variable so that it references the Logger instance
  // named
  // `AuthenticationProperties`.
  private static final Logger logger = LoggerFactory.getLogger(AuthenticationProperties.class);

  private String kerberosKeytabFile;
  private String kerberosPrincipal;
  private AuthType authType;
  /**
   * Stays null until authenticate() completes; both branches assign it only after the login or
   * user lookup has succeeded.
   */
  private UserGroupInformation ugi;

  /**
   * Constructor for this class
   * 
   * @param aType - Authentication type.
   * @param kKeytabFile - Kerberos Keytab File location.
   * @param kPrincipal - Kerberos Principal.
   */
  public AuthenticationProperties(AuthType aType, String kKeytabFile, String kPrincipal) {
    this.kerberosKeytabFile = kKeytabFile;
    this.kerberosPrincipal = kPrincipal;
    this.authType = aType;
  }

  /**
   * Getter for KerberosKeytabFile.
   * 
   * @return - Returns the KerberosKeytabFile.
   */
  public String getKerberosKeytabFile() {
    return kerberosKeytabFile;
  }

  /**
   * Getter for Principal.
   * 
   * @return - Returns the KerberosPrincipal.
   */
  public String getKerberosPrincipal() {
    return kerberosPrincipal;
  }

  /**
   * Getter for AuthenticationType.
   * 
   * @return - Returns the AuthType.
   */
  public AuthType getAuthType() {
    return authType;
  }
  
  public void authenticate() {
    String version = System.getProperty("java.version");
    logger.info("The Java version is [" + version + "].");

    String vmVersion = ManagementFactory.getRuntimeMXBean().getVmVersion();

    logger.info("The VM version is [" + vmVersion + "].");

    try {
      // Diagnostic only: a failure here and in the RC5 check below is logged and swallowed, so it
      // never stops authentication.
      int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
      logger.info("Max AES key length [" + maxKeyLen + "].");
    } catch (Exception e) {
      logger.error("An exception occurred getting the max AES key length.", e);
    }

    try {
      int maxKeyLen = Cipher.getMaxAllowedKeyLength("RC5");
      logger.info("Max RC5 key length [" + maxKeyLen + "].");
    } catch (Exception e) {
      logger.error("An exception occurred getting the max RC5 key length.", e);
    }

    Configuration config = new Configuration();
    // Installs a default Configuration for UserGroupInformation before any login, so the login
    // below uses whatever Hadoop settings that configuration loads.
    UserGroupInformation.setConfiguration(config);

    // Only the kerberos type logs in; every other AuthType, including null, falls to the simple
    // branch.
    if (this.authType == AuthType.kerberos) {
      // Both values are checked for null and empty, and the ConfigException is thrown before any
      // login is attempted.
      if (kerberosPrincipal == null || kerberosPrincipal.isEmpty() || kerberosKeytabFile == null
          || kerberosKeytabFile.isEmpty()) {
        String err =
            "HDFS Handler authentication is set to Kerberos but Kerberos pricipal and/or keytab is not configured.";
        logger.error(err);
        throw new ConfigException(err);
      }

      logger.info("HDFS Handler attempting Kerberos login using principal [" + kerberosPrincipal + "] and keytab file ["
          + kerberosKeytabFile + "].");

      try {
        UserGroupInformation.loginUserFromKeytab(kerberosPrincipal, kerberosKeytabFile);
        // A login that does not report itself as keytab based counts as a failure; the GGException
        // thrown here is caught just below and wrapped again.
        if (!UserGroupInformation.isLoginKeytabBased()) {
          logger.error("HDFS Handler Kerberos authentication may fail. Kerberos login is not based on keytab.");
          throw new GGException(
              "HDFS Handler Kerberos authentication may fail. Kerberos login is not based on keytab.");
        }
        ugi = UserGroupInformation.getCurrentUser();
      } catch (Exception e) {
        logger.error("HDFS Handler Kerberos authentication failed.", e);
        throw new GGException("HDFS Handler Kerberos authentication failed.", e);
      }
    } else {
      try {
        logger.info("Creating a UserGroupInformation object for simple authentication.");
        // Simple mode does no login and takes whatever user Hadoop reports for the running
        // process.
        ugi = UserGroupInformation.getCurrentUser();
      } catch (Exception e) {
        logger.error("HDFS Handler UserGroupInformation object creation failed.", e);
        throw new GGException("HDFS Handler UserGroupInformation object creation failed.", e);
      }
    }
  }
  
  /**
   * Getter for the UserGroupInformation set by authenticate().
   * @return the current UserGroupInformation
   */
  public UserGroupInformation getUserGroupInformation() {
    return ugi;
  }


}
