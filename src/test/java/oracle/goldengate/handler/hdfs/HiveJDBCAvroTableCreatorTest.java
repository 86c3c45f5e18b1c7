/*
 * Runs the Avro handler with hiveJdbcUrl set to an embedded HiveServer2, then queries Hive over
 * JDBC to see what it registered. configureEmbeddedHive has to run before any connection, since
 * its system properties place the Derby metastore, warehouse and scratch folders under
 * target/hive. The test expects a lower-cased database and table, a schema URL pointing at the
 * written .avsc, and one partition per STATE value. It also expects a second run to add partitions
 * and an unreachable server to fail the run.
 */
package oracle.goldengate.handler.hdfs;

import static oracle.goldengate.handler.hdfs.HDFSAvroHandlerTest.TABLE;
import static oracle.goldengate.handler.hdfs.HDFSAvroHandlerTest.dir;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileUtil;
import org.junit.BeforeClass;
import org.junit.Test;

/** Avro tables registered in Hive (embedded HiveServer2, jdbc:hive2://) through the runner. */
public class HiveJDBCAvroTableCreatorTest {

    @BeforeClass
    public static void configureEmbeddedHive() {
        String hive = new File("target/hive").getAbsolutePath();
        FileUtil.fullyDelete(new File(hive)); // a metastore of an earlier run would still list its partitions
        // An empty hive.metastore.uris means an embedded metastore; DataNucleus creates its schema
        // in the new Derby database, with schema verification off.
        String[][] settings = {{"hive.metastore.uris", ""},
                {"javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + hive + "/metastore_db;create=true"},
                {"datanucleus.schema.autoCreateAll", "true"}, {"hive.metastore.schema.verification", "false"},
                {"hive.metastore.warehouse.dir", "file:" + hive + "/warehouse"},
                {"hive.metastore.warehouse.external.dir", "file:" + hive + "/external"},
                {"hive.exec.scratchdir", hive + "/scratch"}, {"hive.exec.local.scratchdir", hive + "/localscratch"},
                {"hive.downloaded.resources.dir", hive + "/resources"}, {"hive.querylog.location", hive + "/querylog"},
                {"hive.server2.logging.operation.log.location", hive + "/operationlog"},
                {"hive.server2.logging.operation.enabled", "false"}, {"hive.query.results.cache.enabled", "false"},
                {"hive.execution.engine", "mr"}, {"hive.fetch.task.conversion", "more"},
                {"hive.server2.enable.doAs", "false"}, {"hive.stats.autogather", "false"},
                {"hive.stats.fetch.column.stats", "false"}, {"hive.session.silent", "true"},
                {"derby.stream.error.file", hive + "/derby.log"}};
        for (String[] setting : settings) {
            System.setProperty(setting[0], setting[1]);
        }
    }

    /**
     * Opens a new connection per query and returns the named column of each row, sorted so Hive's
     * row order does not matter.
     */
    private static List<String> query(String sql, String column) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection con = DriverManager.getConnection("jdbc:hive2://", "", "");
                Statement stm = con.createStatement(); ResultSet rs = stm.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(column));
            }
        }
        values.sort(null);
        return values;
    }

    @Test
    public void createsTheTableAndRegistersPartitions() throws Exception {
        String[] properties = {"format=avro_row", "hiveJdbcUrl=jdbc:hive2://", "partitioner.QASOURCE.TCUSTMER=STATE",
                "pathMappingTemplate=" + dir("hive") + "/data/${toLowerCase[${fullyQualifiedTableName}]}",
                "schemaFilePath=" + dir("hive") + "/schemas"};
        assertEquals(0, TestRuns.run(TestRuns.props("hive", properties), TABLE,
                "INSERT|QASOURCE.TCUSTMER|WILL|BG SOFTWARE CO.|SEATTLE|WA",
                "INSERT|QASOURCE.TCUSTMER|JANE|ROCKY FLYER INC.|DENVER|CO", "COMMIT"));
        assertEquals(List.of("qasource"), query("SHOW DATABASES LIKE 'qasource'", "database_name"));
        assertEquals(List.of(dir("hive").replace("file:", "file://") + "/schemas/QASOURCE.TCUSTMER.avsc"),
                query("SHOW TBLPROPERTIES qasource.tcustmer('avro.schema.url')", "prpt_value"));
        assertEquals(List.of("par_state=CO", "par_state=WA"), query("SHOW PARTITIONS qasource.tcustmer", "partition"));
        assertEquals(List.of("JANE", "WILL"), query("SELECT * FROM qasource.tcustmer", "tcustmer.cust_code"));

        // Another group's run adds UT to the partitions already registered, so the table carries
        // over between runs.
        assertEquals(0, TestRuns.run(TestRuns.props("hive2", properties), TABLE,
                "INSERT|QASOURCE.TCUSTMER|ANN|A CO.|OGDEN|UT", "COMMIT"));
        assertEquals(List.of("par_state=CO", "par_state=UT", "par_state=WA"), query("SHOW PARTITIONS qasource.tcustmer", "partition"));

        // Nothing is expected to listen on port 1 of the loopback address, so this run should end
        // with 1.
        properties[1] = "hiveJdbcUrl=jdbc:hive2://127.0.0.1:1/default";
        assertEquals(1, TestRuns.run(TestRuns.props("hive3", properties), TABLE, "INSERT|QASOURCE.TCUSTMER|ANN|A CO.|OGDEN|UT", "COMMIT"));
    }
}
