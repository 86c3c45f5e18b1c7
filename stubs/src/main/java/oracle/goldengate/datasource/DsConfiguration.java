// Stand-in for the GoldenGate Java adapter API: the handler's properties as the host read them.
package oracle.goldengate.datasource;

import java.util.Properties;

public class DsConfiguration {
    private final Properties properties;

    public DsConfiguration(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
