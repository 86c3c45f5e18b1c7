/*
 * Runs the text handler against the TestRuns MiniDFSCluster and inspects HDFS directly with a
 * separate client. start keeps the runner live, so a test can look at files before finish; run
 * processes a whole operations file and returns its exit value. The tests cover op mode with its
 * file name and tab-separated lines, tx mode holding writes until commit, two tables in one file,
 * and a second run refused because its file name already exists.
 */
package oracle.goldengate.handler.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import oracle.goldengate.runner.HandlerRunner;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

/** The text handler writing to HDFS through the runner. */
public class HDFSHandlerTest {
    private static final String TABLE = "TABLE|QASOURCE.TCUSTMER|CUST_CODE|NAME|CITY|STATE";

    @Test
    public void opModeWritesOneLineARecordAtCommit() throws Exception {
        String hdfs = TestRuns.hdfs();
        String props = TestRuns.props("opmode", "format=delimitedtext", "mode=op",
                "pathMappingTemplate=" + hdfs + "/opmode/${toLowerCase[${fullyQualifiedTableName}]}");
        HandlerRunner runner = TestRuns.start(props, TABLE,
                "INSERT|QASOURCE.TCUSTMER|WILL|BG SOFTWARE CO.|SEATTLE|WA",
                "INSERT|QASOURCE.TCUSTMER|JANE|ROCKY FLYER INC.|DENVER|CO",
                "UPDATE|QASOURCE.TCUSTMER|JANE|ROCKY FLYER INC.|BOULDER|CO",
                "DELETE|QASOURCE.TCUSTMER|WILL|BG SOFTWARE CO.|SEATTLE|WA", "COMMIT");
        // Checked before finish, so the one file with all four lines must be visible as soon as
        // the COMMIT is processed.
        try (FileSystem fs = TestRuns.fs(hdfs)) {
            List<Path> files = TestRuns.files(fs, "/opmode/qasource.tcustmer");
            assertEquals(1, files.size());
            // The expected name is table, group name, a millisecond timestamp and .txt.
            assertTrue(files.get(0).getName(), files.get(0).getName().matches(
                    "QASOURCE\\.TCUSTMER_opmode_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.\\d{3}\\.txt"));
            List<String> lines = TestRuns.lines(fs, files.get(0));
            assertEquals(4, lines.size());
            // Fields: operation type, table, a field the test leaves open with .*, then the four
            // after-image columns.
            assertTrue(lines.get(2), lines.get(2).matches("UPDATE\tQASOURCE.TCUSTMER\t.*\tJANE\tROCKY FLYER INC.\tBOULDER\tCO"));
            assertTrue(lines.get(3), lines.get(3).startsWith("DELETE\t"));
        }
        String report = runner.finish();
        // finish returns the report, whose counts cover the four operations of the one
        // transaction.
        assertTrue(report, report.contains("transactions=1, operations=4, inserts=2, updates=1, deletes=1"));
    }

    @Test
    public void txModeWritesAtCommitOnly() throws Exception {
        String hdfs = TestRuns.hdfs();
        String props = TestRuns.props("txmode", "format=json", "mode=tx", "pathMappingTemplate=" + hdfs + "/txmode");
        HandlerRunner runner = TestRuns.start(props, TABLE, "INSERT|QASOURCE.TCUSTMER|WILL|BG SOFTWARE CO.||WA");
        try (FileSystem fs = TestRuns.fs(hdfs)) {
            // No file yet after the insert; one must appear once COMMIT is processed.
            assertEquals(0, TestRuns.files(fs, "/txmode").size());
            runner.process("COMMIT");
            List<Path> files = TestRuns.files(fs, "/txmode");
            assertEquals(1, files.size());
            assertEquals(List.of("{\"table\":\"QASOURCE.TCUSTMER\",\"op_type\":\"INSERT\",\"op_ts\":"),
                    List.of(TestRuns.lines(fs, files.get(0)).get(0).replaceAll("\"op_ts\":.*", "\"op_ts\":")));
            assertTrue(TestRuns.lines(fs, files.get(0)).get(0).endsWith(
                    "\"after\":{\"CUST_CODE\":\"WILL\",\"NAME\":\"BG SOFTWARE CO.\",\"CITY\":null,\"STATE\":\"WA\"}}"));
        }
        runner.finish();
    }

    @Test
    public void withoutPartitionByTableTwoTablesShareOneFile() throws Exception {
        String hdfs = TestRuns.hdfs();
        String props = TestRuns.props("onefile", "partitionByTable=false", "pathMappingTemplate=" + hdfs + "/onefile");
        assertEquals(0, TestRuns.run(props, TABLE, "TABLE|QASOURCE.TCUSTORD|CUST_CODE|ORDER_ID",
                "INSERT|QASOURCE.TCUSTMER|WILL|BG SOFTWARE CO.|SEATTLE|WA", "INSERT|QASOURCE.TCUSTORD|WILL|144", "COMMIT"));
        try (FileSystem fs = TestRuns.fs(hdfs)) {
            List<Path> files = TestRuns.files(fs, "/onefile");
            assertEquals(1, files.size());
            assertEquals(2, TestRuns.lines(fs, files.get(0)).size());
        }
    }

    @Test
    public void anExistingFileEndsTheRun() throws Exception {
        String hdfs = TestRuns.hdfs();
        String props = TestRuns.props("samename", "pathMappingTemplate=" + hdfs + "/samename",
                "fileNameMappingTemplate=${fullyQualifiedTableName}_${groupName}.txt");
        String[] ops = {TABLE, "INSERT|QASOURCE.TCUSTMER|WILL|BG SOFTWARE CO.|SEATTLE|WA", "COMMIT"};
        assertEquals(0, TestRuns.run(props, ops));
        assertEquals(1, TestRuns.run(props, ops));
    }
}
