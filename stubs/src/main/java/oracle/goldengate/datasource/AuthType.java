// Stand-in for the GoldenGate Java adapter API: how a handler logs in to Hadoop.
package oracle.goldengate.datasource;

public enum AuthType { none, kerberos }
