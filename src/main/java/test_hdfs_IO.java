/*
 * Runs one HDFS job chosen by the first argument: read downloads an HDFS file, mkdir creates a
 * directory, copy duplicates a file inside HDFS and write uploads a local file. Write is the
 * involved path: it starts a copier thread, then keeps starting short-lived poller threads that
 * store the local and HDFS lengths in shared static fields, and the main thread judges from those
 * values whether the upload finished, must restart or is still running. The filesystem URI is read
 * once, at class load, from fs.default.name.
 */
import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.io.IOUtils;

public class test_hdfs_IO{
	static Configuration conf = new Configuration();
	static Path srcfile = null;
	static Path dstfile = null;
	/**
	 * Both lengths start at -1, which the write loop treats like a missing destination until a
	 * poller has stored a real value.
	 */
	static volatile long localFileLength = -1;
	static volatile long hdfsFileLength = -1;
	static Thread cfl = null;
	static Thread ls =null;
	static boolean lock = false;
	static String uri = null;
	static{
		// The site files are registered before the key below is looked up, so uri comes from them.
		Configuration.addDefaultResource("core-site.xml");
		Configuration.addDefaultResource("hdfs-site.xml");
		uri = conf.get("fs.default.name");
	}
	public static void main(String[] args){
		// mkdir takes one argument, the other jobs two.
		if(args.length < 2 || args.length < 3 && !args[0].equalsIgnoreCase("mkdir")){
			System.out.println("test_hdfs_IO [read <path of hdfs> <path of local fs> |write <path of local fs> <path of hdfs> ] ");
			System.exit(1);
		}	
		if(args[0].equalsIgnoreCase("write")){
			write(args[1],args[2]);
		}
		else if(args[0].equalsIgnoreCase("read")){
			read(args[1],args[2]);
		}
		else if(args[0].equalsIgnoreCase("mkdir")){
			mkdir(args[1]);
		}
		else if(args[0].equalsIgnoreCase("copy")){
			copy(args[1],args[2]);
		}
	}
	/**
	 * Works on HDFS path strings through DFSClient, so both source and destination live in HDFS.
	 */
	private static void  copy(String sfile, String dfile){
		DFSClient dfs=null;
		try {
			System.out.println("copy "+sfile+" "+dfile);
			dfs = new DFSClient(conf);
			// create with true overwrites an existing destination, and the final true makes
			// copyBytes close both streams.
			IOUtils.copyBytes(dfs.open(sfile), dfs.create(dfile, true), conf, true);
			dfs.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			System.exit(1);
		}
	}
	/**
	 * Returns only through System.exit: 0 after two length matches, 1 once ten attempts are used
	 * up.
	 */
	private static void write(String sfile, String dfile) {
		long attempts = 0;
		int emptyPolls = 0;
		int success = 0;
		boolean begin = true;
		while (true){
			try {
				 // The outer loop launches at most ten copy attempts and then exits with status 1.
				 attempts++;
				 if(attempts >10)
					 break;
				 if(cfl!=null){
					 System.out.println(" cfl.isAlive() ="+ cfl.isAlive());
					 System.out.println("cfl.isInterrupted() = "+ cfl.isInterrupted());
				 }
				// Each copier deletes the destination first, so a new one must not start while the
				// old one still writes.
				while(cfl!=null && cfl.isAlive()){
					Thread.sleep(1000);
				}
				cfl = new Thread(new cFL(sfile,dfile));
				cfl.start();
				System.out.println("copying!!!!");
				// Gives the copier a one-second head start before the first poll.
				Thread.sleep(1000);
				// poll the file sizes until the copy completes or has to be restarted
				while(true){
					// A fresh poller each round; the following one-second sleep is the time it
					// gets to store its lengths.
					ls = new Thread(new listF(sfile,dfile));
					ls.start();
					Thread.sleep(1000);
					System.out.println("localFileLength = " + localFileLength);
					System.out.println("hdfsFileLength = "+hdfsFileLength);
					// Both lengths are volatile and written by the listF threads, so
					// this compares whatever values the last finished poll left behind. Two
					// matches are needed, and they need not come from consecutive polls.
					if( hdfsFileLength == localFileLength ){
						System.out.println("hdfsFileLength == localFileLength ");
						success++;
						if(success == 2){
							System.out.println("copy successful!!!!");
							System.exit(0);
						}
					}
					// Before any progress a missing or empty file restarts the copy after six such
					// polls; after progress an empty file restarts it at once.
					if(begin == true && (hdfsFileLength == -1 || hdfsFileLength == 0) ){
						Thread.sleep(3000);
						System.out.println("begin == true && (hdfsFileLength == -1 || hdfsFileLength == 0) ");
						emptyPolls++;
						// Example: each empty poll costs about four seconds, and the sixth one
						// (count 6 > 5) breaks out, so roughly 24 seconds pass before a restart.
						if(emptyPolls >5 ){
							emptyPolls = 0;
							break;
						}
					}else if(hdfsFileLength > 0  && hdfsFileLength < localFileLength ){
						Thread.sleep(3000);
						System.out.println("hdfsFileLength > 0 && hdfsFileLength < localFileLength");
						begin = false;
					}else if(begin == false && hdfsFileLength == 0){
						System.out.println("begin == false && hdfsFileLength == 0");
						break;
					}
					ls.interrupt();
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		System.exit(1);
	}
	/**
	 * Existence is checked first so a missing source gives a message and status 1 instead of a
	 * stack trace.
	 */
	private static void read(String sfile, String dfile) {
		srcfile = new Path(sfile);
		dstfile = new Path(dfile);
		try {
			FileSystem fs = FileSystem.get(URI.create( uri ), conf);
			if( !fs.exists(srcfile) ){//查看此文件在HDFS上是否存在
				System.out.println("This file does not exist!!!");
				System.exit(1);
			}
			System.out.println("read "+srcfile.toString()+" "+dstfile.toString());
			fs.copyToLocalFile(srcfile, dstfile);
		} catch (IOException e){
			e.printStackTrace();
			System.exit(1);
		}
	}
	private static void mkdir(String pathofdir) {
		srcfile = new Path(pathofdir);
		System.out.println("uri = " + uri);
		try {
			FileSystem fs = FileSystem.get(URI.create( uri ), conf);
			System.out.println("mkdir "+srcfile.toString());
			fs.mkdirs(srcfile);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	/**
	 * Copier task; its constructor also overwrites the shared srcfile and dstfile paths, which run
	 * then uses, and threadid counts constructed instances.
	 */
	private static class cFL implements Runnable{
		private String sfile = null;
		private String dfile = null;
		FileSystem fs = null;
		static int threadid = 0;
		public cFL(String sfile, String dfile){
			this.sfile = sfile;
			this.dfile = dfile;
			srcfile = new Path(sfile);
			dstfile = new Path(dfile);
			threadid++;
			try {
				fs = FileSystem.get(URI.create( uri ), conf);
			} catch (IOException e){
				e.printStackTrace();
			}
		}
		@Override
		public void run() {
			try {
				// Holds the copy back, polling every three seconds, for as long as lock is true.
				while(lock){
					try {
						Thread.sleep(3000);
						System.out.println("threadid = " + threadid + " waiting ");
						continue;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				System.out.println("write "+srcfile.toString()+" "+dstfile.toString());
				// The destination is removed before copying, so the poller can see it missing or
				// zero-length at the start of each attempt. A directory that holds files is kept.
				fs.delete(dstfile, false);
				System.out.println("after delete ");
				fs.copyFromLocalFile(srcfile, dstfile);
				System.out.println("after write ");
			} catch (IOException e){
				e.printStackTrace();
			}
		}
		public void stop(){
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * One-shot poller that samples both lengths once and stores them in the shared static fields.
	 */
	private static class listF implements Runnable{
		private String sfile = null;
		private String dfile = null;
		FileSystem fs = null ;
		public listF(String sfile, String dfile){
			this.sfile = sfile;
			this.dfile = dfile;
			srcfile = new Path(sfile);
			dstfile = new Path(dfile);
			try {
				fs = FileSystem.get(URI.create( uri ), conf);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void run() {
			// File.length gives 0 for a missing local file.
			File localF = new File(sfile);
			localFileLength = localF.length();
			try {
				// Listing a file path yields one entry for that file, so element 0 holds its
				// length; if the listing throws an IOException the previous value is kept and the
				// main loop reads a stale length.
				FileStatus[] HDFSF = fs.listStatus(dstfile);
				hdfsFileLength = HDFSF[0].getLen();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		public void stop(){
			try {
				fs.close();
			} catch (IOException e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Task that removes the destination path, using the single-argument delete.
	 */
	private static class delete implements Runnable{
		private String dfile = null;
		FileSystem fs = null ;
		public delete(String dfile){
			this.dfile = dfile;
			dstfile = new Path(dfile);
			try {
				fs = FileSystem.get(URI.create( uri ), conf);
			} catch (IOException e){
				e.printStackTrace();
			}
		}
		@Override
		public void run() {
			try {
				fs.delete(dstfile);
			} catch (IOException e){
				e.printStackTrace();
			}
		}
		public void stop(){
			try {
				fs.close();
			} catch (IOException e){
				e.printStackTrace();
			}
		}
	}
}
