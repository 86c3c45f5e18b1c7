// Stand-in for the GoldenGate Java adapter API: an error in the handler's configuration.
package oracle.goldengate.util;

public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
