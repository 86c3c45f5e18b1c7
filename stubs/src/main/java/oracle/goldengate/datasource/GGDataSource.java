// Stand-in for the GoldenGate Java adapter API: the answer a handler gives to each event.
package oracle.goldengate.datasource;

public interface GGDataSource {
    enum Status { OK, ABEND }
}
