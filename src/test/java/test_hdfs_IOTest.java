/*
 * Exercises the test_hdfs_IO program end to end against a one-DataNode mini HDFS that is started
 * once for the whole class. Each test seeds HDFS or a local temporary file with the shared payload
 * and runs one command. It then checks the exit code, the text left in the static output field and
 * the stored bytes. The put and get helpers go straight through the cluster's FileSystem, so the
 * results are checked apart from the program's own code.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs each job through main in a child JVM, against a mini HDFS on the port that core-site.xml names.
public class test_hdfs_IOTest{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static MiniDFSCluster cluster = null;
	static FileSystem fs = null;
	static String output = null;
	/**
	 * The one payload every test writes and compares byte for byte, trailing newline included.
	 */
	static byte[] data = "some bytes\nfor HDFS\n".getBytes(StandardCharsets.UTF_8);
	@BeforeClass
	public static void start() throws Exception{
		Configuration conf = new Configuration();
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, tmp.newFolder("hdfs").getPath());
		// The NameNode port comes from the same configuration the child JVM loads, so the child
		// reaches this cluster.
		int port = new Path(conf.get("fs.default.name")).toUri().getPort();
		cluster = new MiniDFSCluster.Builder(conf).nameNodePort(port).numDataNodes(1).build();
		// Blocks until the cluster is up, so the first write in a test does not race the DataNode
		// start.
		cluster.waitActive();
		fs = cluster.getFileSystem();
	}
	@AfterClass
	public static void stop(){
		// Null when start failed before the build finished.
		if(cluster != null)
			cluster.shutdown();
	}
	static Process start(String... args) throws Exception{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "test_hdfs_IO"));
		cmd.addAll(Arrays.asList(args));
		// Stderr is merged into stdout, so output also holds stack traces and usage text.
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}
	static int run(String... args) throws Exception{
		Process p = start(args);
		// Reading the stream to the end before waitFor keeps the child from blocking on a full
		// pipe; output is overwritten by every run.
		output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor();
	}
	static void put(String path) throws Exception{
		FSDataOutputStream out = fs.create(new Path(path));
		out.write(data);
		// The file is only complete for readers once the stream is closed.
		out.close();
	}
	static byte[] get(String path) throws Exception{
		return IOUtils.readFullyToByteArray(fs.open(new Path(path)));
	}
	@Test
	public void writeCopiesLocalFileToHdfs() throws Exception{
		File local = tmp.newFile("w.txt");
		Files.write(local.toPath(), data);
		int code = run("write", local.getPath(), "/w.txt");
		// The child's output is the failure message, so a failed run shows what it printed.
		assertEquals(output, 0, code);
		assertTrue(output, output.contains("copy successful!!!!"));
		assertArrayEquals(data, get("/w.txt"));
	}
	@Test
	public void writeKeepsFilesOfADirectoryAtTheDestination() throws Exception{
		put("/k/keep.txt");
		File local = tmp.newFile("k.txt");
		Files.write(local.toPath(), data);
		// The child gets at most ten seconds and is then killed; only the untouched /k/keep.txt is
		// checked, not the exit code.
		Process p = start("write", local.getPath(), "/k");
		p.waitFor(10, TimeUnit.SECONDS);
		p.destroy();
		assertArrayEquals(data, get("/k/keep.txt"));
	}
	@Test
	public void readCopiesHdfsFileToLocal() throws Exception{
		put("/r.txt");
		File local = new File(tmp.getRoot(), "r.txt");
		int code = run("read", "/r.txt", local.getPath());
		assertEquals(output, 0, code);
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
	}
	@Test
	public void readOfMissingHdfsFileFails() throws Exception{
		int code = run("read", "/missing.txt", new File(tmp.getRoot(), "m.txt").getPath());
		assertEquals(output, 1, code);
		assertTrue(output, output.contains("This file does not exist!!!"));
	}
	@Test
	public void mkdirMakesHdfsDirectory() throws Exception{
		int code = run("mkdir", "/d/e");
		assertEquals(output, 0, code);
		assertTrue(fs.getFileStatus(new Path("/d/e")).isDirectory());
	}
	@Test
	public void copyCopiesHdfsFileToHdfs() throws Exception{
		put("/c1.txt");
		int code = run("copy", "/c1.txt", "/c2.txt");
		assertEquals(output, 0, code);
		assertTrue(output, output.contains("copy /c1.txt /c2.txt"));
		assertArrayEquals(data, get("/c2.txt"));
	}
	@Test
	public void tooFewArgumentsPrintsUsage() throws Exception{
		// Read with one path instead of two must exit with code 1 and print the usage line.
		assertEquals(1, run("read", "/r.txt"));
		assertTrue(output, output.contains("test_hdfs_IO [read"));
	}
}
