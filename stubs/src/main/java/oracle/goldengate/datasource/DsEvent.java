// Stand-in for the GoldenGate Java adapter API: an event and what it is about.
package oracle.goldengate.datasource;

public class DsEvent {
    private final Object source;

    public DsEvent(Object source) {
        this.source = source;
    }

    public Object getEventSource() {
        return source;
    }
}
