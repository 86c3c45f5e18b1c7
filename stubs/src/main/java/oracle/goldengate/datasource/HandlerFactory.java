// Stand-in for the GoldenGate Java adapter API: creates a handler from its properties.
package oracle.goldengate.datasource;

import java.util.Properties;

public abstract class HandlerFactory {
    /** The handler's properties, without the gg.handler.<name>. prefix. */
    protected Properties handlerProps = new Properties();

    public void setHandlerProperties(Properties props) {
        this.handlerProps = props;
    }

    public abstract DataSourceListener instantiateHandler();
}
