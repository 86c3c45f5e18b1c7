// Stand-in for the GoldenGate Java adapter API: formatted records that are also objects, each with its schema.
package oracle.goldengate.datasource.format;

import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.format.NgFormattedData;

public class NgObjectFormattedData extends NgFormattedData {
    private final List<Object> objects = new ArrayList<>();
    private final List<Object> schemas = new ArrayList<>();

    public void addObject(Object object, Object schema) {
        objects.add(object);
        schemas.add(schema);
    }

    public Object getObjects(int i) {
        return objects.get(i);
    }

    public Object getSchemas(int i) {
        return schemas.get(i);
    }
}
