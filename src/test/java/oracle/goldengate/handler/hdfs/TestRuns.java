/*
 * Helpers shared by the handler tests. props writes a properties file for handler hdfs built by
 * HDFSHandlerFactory, write turns lines into an operations file, and start or run feed them to
 * HandlerRunner. hdfs starts one MiniDFSCluster per JVM on first use, fs opens a separate client,
 * and files and lines read results back. Everything goes under target/runs, deleted when the class
 * is loaded, so output of an earlier build does not mix in.
 */
package oracle.goldengate.handler.hdfs;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.runner.HandlerRunner;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/** Runs the handler through the runner, with the properties and operations files a user would write. */
final class TestRuns {
    static final File DIR = new File("target/runs");
    /**
     * Set once by hdfs under the class lock and not shut down here.
     */
    private static MiniDFSCluster cluster;

    static {
        FileUtil.fullyDelete(DIR);
    }

    private TestRuns() {
    }

    /** @return the URI of the one HDFS (MiniDFSCluster) of this JVM, started on first use */
    static synchronized String hdfs() throws IOException {
        if (cluster == null) {
            new File(System.getProperty("java.io.tmpdir")).mkdirs();
            cluster = new MiniDFSCluster.Builder(new HdfsConfiguration(), new File("target/minidfs")).numDataNodes(1).build();
        }
        return "hdfs://127.0.0.1:" + cluster.getNameNodePort();
    }

    /** A client of its own: the handler's destroy closes the cached ones. */
    static FileSystem fs(String uri) throws IOException {
        return FileSystem.newInstance(URI.create(uri), new HdfsConfiguration());
    }

    static String write(String name, String... lines) throws IOException {
        DIR.mkdirs();
        File file = new File(DIR, name);
        Files.write(file.toPath(), List.of(lines), StandardCharsets.UTF_8);
        return file.getPath();
    }

    /** Writes the properties file of handler "hdfs": the HDFSHandlerFactory and the given "property=value" lines. */
    static String props(String group, String... properties) throws IOException {
        List<String> lines = new ArrayList<>(List.of("gg.handlerlist=hdfs",
                "gg.handler.hdfs.type=oracle.goldengate.handler.hdfs.HDFSHandlerFactory"));
        for (String property : properties) {
            // Keys starting with gg. are kept as given; others get gg.handler.hdfs., so
            // format=json becomes gg.handler.hdfs.format=json.
            lines.add(property.startsWith("gg.") ? property : "gg.handler.hdfs." + property);
        }
        return write(group + ".properties", lines.toArray(new String[0]));
    }

    static HandlerRunner start(String props, String... lines) throws Exception {
        HandlerRunner runner = new HandlerRunner(props);
        for (String line : lines) {
            // Stops at the first line whose status is not OK and names it in the error.
            if (runner.process(line) != oracle.goldengate.datasource.GGDataSource.Status.OK) {
                throw new AssertionError("Not OK: " + line);
            }
        }
        return runner;
    }

    static int run(String props, String... lines) throws IOException {
        // The operations file is the properties file's name plus .ops, for example
        // opmode.properties.ops, so each group gets its own.
        return HandlerRunner.run(props, write(new File(props).getName() + ".ops", lines));
    }

    /** @return the data files under dir (no checksum files), sorted by name */
    static List<Path> files(FileSystem fs, String dir) throws IOException {
        List<Path> files = new ArrayList<>();
        // A missing folder gives an empty list, which tx mode expects before its commit.
        if (!fs.exists(new Path(dir))) {
            return files;
        }
        RemoteIterator<LocatedFileStatus> it = fs.listFiles(new Path(dir), true);
        while (it.hasNext()) {
            FileStatus status = it.next();
            // Skips the .crc checksum files written beside data files.
            if (!status.getPath().getName().endsWith(".crc")) {
                files.add(status.getPath());
            }
        }
        // Path compares by URI, so names sort lexicographically.
        files.sort(null);
        return files;
    }

    static List<String> lines(FileSystem fs, Path file) throws IOException {
        return IOUtils.readLines(fs.open(file), StandardCharsets.UTF_8);
    }
}
