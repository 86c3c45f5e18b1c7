// Stand-in for the GoldenGate Java adapter API: the kind of object that a DDL operation changes.
package oracle.goldengate.datasource;

public enum ObjectType { TABLE, INDEX, VIEW }
