// Stand-in for the GoldenGate Java adapter API: a handler works per operation or per transaction.
package oracle.goldengate.datasource;

public enum TxOpMode { op, tx }
