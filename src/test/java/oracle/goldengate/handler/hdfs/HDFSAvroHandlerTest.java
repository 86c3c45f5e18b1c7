/*
 * Drives the Avro handler through TestRuns on the local file system and reads its output back.
 * files lists a run folder's data files, relative to the folder and sorted by name. records opens
 * one file as an Avro container, checks its codec and returns its records. The tests cover a
 * second data file after a table is redefined, the schema file written beside the data, the
 * deflate and snappy codecs, configurations refused at start-up, and directories named by
 * partition column values.
 */
package oracle.goldengate.handler.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.runner.HandlerRunner;
import oracle.goldengate.util.ConfigException;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

/** The Avro handler, its schemas and the partitioner, through the runner on the local file system. */
public class HDFSAvroHandlerTest {
    /**
     * Pipe-separated lines of the runner's operations file: TABLE names the table and its columns,
     * and INSERT gives one row in that column order.
     */
    static final String TABLE = "TABLE|QASOURCE.TCUSTMER|CUST_CODE|NAME|CITY|STATE";
    static final String INSERT = "INSERT|QASOURCE.TCUSTMER|WILL|BG SOFTWARE CO.|SEATTLE|WA";

    /** @return the file: URI of a folder of this test's runs */
    static String dir(String name) {
        return "file:" + new File(TestRuns.DIR, name).getAbsolutePath();
    }

    /** @return the data files under the folder, each as its path relative to the folder */
    static List<String> files(String name) throws Exception {
        List<String> files = new ArrayList<>();
        try (FileSystem fs = TestRuns.fs("file:///")) {
            for (Path file : TestRuns.files(fs, dir(name))) {
                // Relativizing against the folder's URI turns, for example,
                // .../avrorow/schemas/QASOURCE.TCUSTMER.avsc into schemas/QASOURCE.TCUSTMER.avsc.
                files.add(new File(TestRuns.DIR, name).toURI().relativize(file.toUri()).getPath());
            }
        }
        return files;
    }

    /**
     * Fails unless the file's avro.codec metadata equals codec, so callers check compression
     * together with the records.
     */
    static List<GenericRecord> records(String name, String file, String codec) throws Exception {
        List<GenericRecord> records = new ArrayList<>();
        try (DataFileReader<GenericRecord> reader = new DataFileReader<>(new File(new File(TestRuns.DIR, name), file),
                new GenericDatumReader<GenericRecord>())) {
            assertEquals(codec, reader.getMetaString("avro.codec"));
            reader.forEach(records::add);
        }
        return records;
    }

    @Test
    public void avroContainerFilesAndSchemas() throws Exception {
        String redefined = TABLE + "|ZIP";
        // After the first commit the table is redefined with a ZIP column, and the second insert
        // is expected in a second data file; data/ sorts before schemas/, so the schema file is
        // third.
        String[] ops = {TABLE, INSERT, INSERT, "COMMIT", "SLEEP|5", redefined, INSERT + "|98101", "COMMIT"};
        String props = TestRuns.props("avrorow", "format=avro_row", "compressionCodec=deflate",
                "pathMappingTemplate=" + dir("avrorow") + "/data", "schemaFilePath=" + dir("avrorow") + "/schemas");
        assertEquals(0, TestRuns.run(props, ops));
        List<String> files = files("avrorow");
        assertEquals(3, files.size());
        assertEquals("schemas/QASOURCE.TCUSTMER.avsc", files.get(2));
        List<GenericRecord> first = records("avrorow", files.get(0), "deflate");
        assertEquals(2, first.size());
        assertEquals("SEATTLE", first.get(1).get("CITY").toString());
        List<GenericRecord> second = records("avrorow", files.get(1), "deflate");
        assertEquals("98101", second.get(0).get("ZIP").toString());
        // The schema the second file was written with must equal the parsed .avsc, so the schema
        // file follows the redefined table.
        assertEquals(second.get(0).getSchema(), new Schema.Parser().parse(new File(new File(TestRuns.DIR, "avrorow"), files.get(2))));

        // The Avro handler named directly, with no format, formats avro_row_hdfs.
        props = TestRuns.props("avrohdfs", "type=oracle.goldengate.handler.hdfs.HDFSAvroHandler", "compressionCodec=snappy",
                "pathMappingTemplate=" + dir("avrohdfs"));
        assertEquals(0, TestRuns.run(props, TABLE, INSERT, "COMMIT"));
        assertEquals(1, records("avrohdfs", files("avrohdfs").get(0), "snappy").size());
    }

    @Test
    public void inconsistentConfigurationIsRefused() throws Exception {
        // Each property, combined with format avro_row, must make the HandlerRunner constructor
        // throw; the property is the assertion message, so a failure names it.
        for (String property : new String[] {"partitionByTable=false", "rollOnMetadataChange=false", "hiveJdbcUrl=jdbc:hive2://"}) {
            String props = TestRuns.props("refused", "format=avro_row", property, "pathMappingTemplate=" + dir("refused"));
            assertThrows(property, ConfigException.class, () -> new HandlerRunner(props));
        }
    }

    @Test
    public void partitionsByColumnValues() throws Exception {
        String[] ops = {TABLE, INSERT, "UPDATE|QASOURCE.TCUSTMER|JANE|ROCKY FLYER INC.|DENVER|CO",
                "DELETE|QASOURCE.TCUSTMER|WILL|BG SOFTWARE CO.|SEATTLE|WA", "INSERT|QASOURCE.TCUSTMER|ANN|A/B CO.|a/b:c|", "COMMIT"};
        for (String format : new String[] {"delimitedtext", "avro_row"}) {
            String props = TestRuns.props("par" + format, "format=" + format, "partitioner.QASOURCE.TCUSTMER=STATE, CITY",
                    "pathMappingTemplate=" + dir("par" + format));
            assertEquals(0, TestRuns.run(props, ops));
            List<String> dirs = new ArrayList<>();
            for (String file : files("par" + format)) {
                dirs.add(file.substring(0, file.lastIndexOf('/')));
            }
            assertEquals(List.of("par_state=CO/par_city=DENVER", "par_state=NULL/par_city=a%2Fb%3Ac",
                    "par_state=WA/par_city=SEATTLE"), dirs);
        }
        // A missing partition column fails the run, even when the text handler's formatter also hands on a new schema.
        String props = TestRuns.props("parmissing", "format=oracle.goldengate.datasource.format.AvroFormatter",
                "partitioner.QASOURCE.TCUSTMER=ZIP", "pathMappingTemplate=" + dir("parmissing"));
        // A failed run returns 1 rather than throwing, so the missing ZIP column shows only in the
        // exit value.
        assertEquals(1, TestRuns.run(props, TABLE, INSERT, "COMMIT"));
    }
}
