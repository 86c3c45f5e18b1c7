/*
 * Exercises when the handler closes one file and starts another on the MiniDFSCluster: by size, by
 * elapsed time, by inactivity, on a table redefinition or DDL, and with openNextFileAtRoll. It
 * also reads SequenceFiles back for each compression type. run adds the group's path template,
 * requires exit value 0 and returns the files sorted by name. records counts the lines of each
 * file.
 */
package oracle.goldengate.handler.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.runner.HandlerRunner;
import oracle.goldengate.util.ConfigException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.junit.Test;

/** File rolling and SequenceFiles, through the runner on HDFS. */
public class RollingTest {
    private static final String TABLE = "TABLE|QASOURCE.TCUSTMER|CUST_CODE|NAME|CITY|STATE";
    private static final String ORDERS = "TABLE|QASOURCE.TCUSTORD|CUST_CODE|ORDER_ID";
    private static final String INSERT = "INSERT|QASOURCE.TCUSTMER|WILL|BG SOFTWARE CO.|SEATTLE|WA";

    /** Runs the operations with the properties, writing under /group, and returns the files written. */
    private static List<Path> run(String group, String[] ops, String... properties) throws Exception {
        List<String> all = new ArrayList<>(List.of(properties));
        all.add("pathMappingTemplate=" + TestRuns.hdfs() + "/" + group);
        // A failed run stops the test here, before any file is listed.
        assertEquals(0, TestRuns.run(TestRuns.props(group, all.toArray(new String[0])), ops));
        try (FileSystem fs = TestRuns.fs(TestRuns.hdfs())) {
            return TestRuns.files(fs, "/" + group);
        }
    }

    /** @return the number of records in each file, in the order the files were written */
    private static List<Integer> records(String group, String[] ops, String... properties) throws Exception {
        List<Integer> counts = new ArrayList<>();
        List<Path> files = run(group, ops, properties);
        try (FileSystem fs = TestRuns.fs(TestRuns.hdfs())) {
            for (Path file : files) {
                counts.add(TestRuns.lines(fs, file).size());
            }
        }
        return counts;
    }

    private static SequenceFile.Reader reader(Path file) throws Exception {
        HdfsConfiguration conf = new HdfsConfiguration();
        // Points the reader's default file system at the test cluster.
        conf.set("fs.defaultFS", TestRuns.hdfs());
        return new SequenceFile.Reader(conf, SequenceFile.Reader.file(file));
    }

    @Test
    public void maxFileSizeSplitsTheRecords() throws Exception {
        // 300 B's make this insert longer than maxFileSize on its own.
        String big = INSERT.replace("BG SOFTWARE CO.", "B".repeat(300));
        String[] ops = {TABLE, INSERT, "SLEEP|5", INSERT, "SLEEP|5", INSERT, "SLEEP|5", big, "COMMIT"};
        List<Path> files = run("maxsize", ops, "maxFileSize=170");
        try (FileSystem fs = TestRuns.fs(TestRuns.hdfs())) {
            List<Integer> counts = new ArrayList<>();
            for (Path file : files) {
                counts.add(TestRuns.lines(fs, file).size());
                // A file may go over 170 bytes only when it holds a single record, the big one.
                assertTrue(file.toString(), fs.getFileStatus(file).getLen() <= 170 || counts.get(counts.size() - 1) == 1);
            }
            // Expected: two short inserts in the first file, the third alone in the second, and
            // the big record alone in the third.
            assertEquals(List.of(2, 1, 1), counts);
        }
    }

    @Test
    public void timeAndInactivityRolls() throws Exception {
        String[] ops = {TABLE, INSERT, "COMMIT", "SLEEP|400", INSERT, "COMMIT", "SLEEP|400", INSERT, "COMMIT",
                "SLEEP|1000", INSERT, "COMMIT"};
        // With a 600 ms roll interval, inserts at about 0, 400, 800 and 1800 ms give files of 2, 1
        // and 1. Only the 1000 ms pause exceeds 600 ms of inactivity, giving 3 then 1.
        assertEquals(List.of(2, 1, 1), records("timeroll", ops, "fileRollInterval=600ms"));
        assertEquals(List.of(3, 1), records("inactivityroll", ops, "inactivityRollInterval=600ms"));
        // After 300 ms the roll opens a next file that no insert reaches, hence its count of 0.
        assertEquals(List.of(1, 0), records("opennext", new String[] {TABLE, INSERT, "COMMIT", "SLEEP|700"},
                "fileRollInterval=300ms", "openNextFileAtRoll=true"));
    }

    @Test
    public void metadataChangeRolls() throws Exception {
        String ddl = "DDL|ALTER|TABLE|QASOURCE.TCUSTMER|ALTER TABLE QASOURCE.TCUSTMER ADD (ZIP VARCHAR2(10))";
        // A repeated TABLE line after a commit, and an ALTER DDL, each start a second file.
        assertEquals(List.of(1, 1), records("redefine", new String[] {TABLE, INSERT, "COMMIT", "SLEEP|5", TABLE, INSERT, "COMMIT"}));
        assertEquals(List.of(1, 1), records("ddl", new String[] {TABLE, INSERT, "COMMIT", "SLEEP|5", ddl, INSERT, "COMMIT"}));
        String[] twoTables = {TABLE, ORDERS, INSERT, "INSERT|QASOURCE.TCUSTORD|WILL|144", "COMMIT", "SLEEP|5", ORDERS, INSERT, "COMMIT"};
        // The two tables share one file, and redefining ORDERS still rolls it, so the later
        // TCUSTMER insert goes to the second.
        assertEquals(List.of(2, 1), records("onefileroll", twoTables, "partitionByTable=false"));
        // With rollOnMetadataChange=false, neither the redefinition nor the DDL splits the file.
        assertEquals(List.of(2), records("noroll", new String[] {TABLE, INSERT, TABLE, ddl, INSERT, "COMMIT"},
                "rollOnMetadataChange=false"));
    }

    @Test
    public void sequenceFilesReadBack() throws Exception {
        // Runs NONE, RECORD and BLOCK; a Gzip codec is expected only when compression is on.
        for (SequenceFile.CompressionType type : SequenceFile.CompressionType.values()) {
            List<Path> files = run("seq" + type, new String[] {TABLE, INSERT, INSERT, "COMMIT"}, "format=sequencefile",
                    "compressionType=" + type.name().toLowerCase(), "compressionCodec=" + GzipCodec.class.getName());
            assertEquals(1, files.size());
            try (SequenceFile.Reader reader = reader(files.get(0))) {
                assertEquals(type, reader.getCompressionType());
                assertEquals(type != SequenceFile.CompressionType.NONE, reader.getCompressionCodec() instanceof GzipCodec);
                BytesWritable value = new BytesWritable();
                int records = 0;
                while (reader.next(NullWritable.get(), value)) {
                    // Each value is one tab-separated text line with its newline; keys are
                    // NullWritable.
                    assertTrue(new String(value.copyBytes()).matches("INSERT\tQASOURCE.TCUSTMER\t.*\tWILL\tBG SOFTWARE CO.\tSEATTLE\tWA\n"));
                    records++;
                }
                assertEquals(2, records);
            }
        }
        List<Path> files = run("seqnext", new String[] {TABLE, INSERT, "COMMIT", "SLEEP|700", INSERT, "COMMIT"},
                "format=sequencefile", "fileRollInterval=300ms", "openNextFileAtRoll=true");
        assertEquals(2, files.size());
        // The file opened at the roll takes the second insert, so each of the two files holds
        // exactly one record.
        for (Path file : files) {
            try (SequenceFile.Reader reader = reader(file)) {
                assertTrue(reader.next(NullWritable.get(), new BytesWritable()));
                assertFalse(reader.next(NullWritable.get(), new BytesWritable()));
            }
        }
        // A codec class that is not a compression codec is refused when the runner is constructed.
        assertThrows(ConfigException.class, () -> new HandlerRunner(TestRuns.props("badcodec", "format=sequencefile",
                "compressionCodec=java.lang.String")));
    }
}
