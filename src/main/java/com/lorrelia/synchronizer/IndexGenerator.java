/*
 * Walks a directory tree and writes an index with one line per file: relative path, MD5 hex and
 * byte length, joined by '='. Paths that match a fixed set of name tests get a leading '!' as core
 * files, unless the command line asks for no on-demand core. The joined text goes through
 * compressPayload and is written to index.mu in the root. A sibling .md5 file then records the
 * index's own MD5 and length. decompress reverses compressPayload for readers of the index.
 */
package com.lorrelia.synchronizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class IndexGenerator {
	
	/**
	 * Set by the ONLY_GENERIC_CORE system property; when set, only the first group of name tests
	 * marks core files.
	 */
	private static boolean genericCoreOnly = System.getProperty("ONLY_GENERIC_CORE") != null;

	private String rootPath;
	
	private File indexFile;
	
	private FileUtils scanner;
	
	private boolean noOnDemand;
	
	private IndexGenerator(String path, File index, boolean noOnDemand){
		this.rootPath = path;
		this.indexFile = index;
		this.scanner = new FileUtils();
		
		this.noOnDemand = noOnDemand;
	}
	
	private File generateIndex(){
		File rootDirectory = new File(rootPath);
		StringBuffer outputBuffer = new StringBuffer();
		
		System.out.println("Scanning...");
		String[] fileNames = scanner.listAllPaths(rootDirectory);
		
		System.out.println("Generating...");
		for (String fileName : fileNames) {
			File item = new File(fileName);
			try {
				// Skips directories, empty names and any path containing the index file's name,
				// which also excludes its .md5 companion.
				if (!item.isDirectory() && !fileName.equals("") && !fileName.contains(indexFile.getName())) {
					// strip the root directory prefix and normalise separators to '/'
					fileName = fileName.replaceAll((rootDirectory.getCanonicalPath() + "/").replaceAll("[/\\\\]", "[/\\\\\\\\]").replaceAll("\\.", "\\\\."), "").replaceAll("[/\\\\]", "/");
					boolean isCore = false;
					if (!noOnDemand) {
						String testFn = fileName;
						// A file is core when its path contains one of the listed names, matched
						// in any case except the first, or when it is a bare top-level name of
						// word characters ending in conf, such as client.conf.
						isCore =
								testFn.contains("megajammer") ||
								testFn.toLowerCase().contains("mjclassloader") ||
								testFn.toLowerCase().contains("mjpacktable") ||
								testFn.matches("^\\w+.conf$");
						if (genericCoreOnly == false) {
							isCore = isCore ||
								testFn.toLowerCase().contains("megajoker.jam") ||
								testFn.toLowerCase().contains("megajokernet.jam") ||
								testFn.toLowerCase().contains("megajokergame.jam") ||
								testFn.toLowerCase().contains("mjsysinfo") ||
								testFn.toLowerCase().contains("pngfix");
						}
					}
					if (isCore) {
						System.out.println("CORE> " + fileName);
						fileName = "!" + fileName;
					}
					outputBuffer.append(fileName + "=" + FileUtils.toHex(FileUtils.md5(item)) + "=" + item.length() + "\n");
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		byte[] outputBytes;
		
		// Drops the final newline; an empty index becomes an empty string.
		String outputString = outputBuffer.substring(0, Math.max(0, outputBuffer.length()-1));
		try {
			// ISO-8859-1 keeps one byte per character; the platform default is only a fallback.
			outputBytes = compressPayload(outputString.getBytes("ISO-8859-1"));
		} catch (Exception ex){
			outputBytes = compressPayload(outputString.getBytes());
		}
		
		try{
			FileOutputStream indexOut = new FileOutputStream(indexFile, false);
			indexOut.write(outputBytes);
			indexOut.flush();
			indexOut.close();
			System.out.println("Index generated at: " + indexFile);
			
			String checksum = FileUtils.toHex(FileUtils.md5(indexFile));
			
			// The .md5 file holds "md5hex=length" of the index as written.
			String outputMD5 = checksum + "=" + indexFile.length();
			
			File indexFileMD5 = new File(indexFile + ".md5");
			FileOutputStream md5Out = new FileOutputStream(indexFileMD5, false);
			md5Out.write(outputMD5.getBytes("ISO-8859-1"));
			md5Out.flush();
			md5Out.close();
			System.out.println("Index MD5 at: " + indexFileMD5);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return indexFile;
	}
	
	// gzips payloads of 1024 bytes or more and prefixes them with "<GZIP>" when that makes them smaller
	private static byte[] compressPayload(byte[] fileBytes){
		if (fileBytes.length < 1024) {
			return fileBytes;
		}
		try{
			byte[] zipped = gzip(fileBytes);
			
			System.out.println("COMPRESS: "+zipped.length+"/"+fileBytes.length);
			
			// Example: 2000 bytes that gzip to 600 are returned as 606 bytes, the six-byte marker
			// plus the gzip data. If gzip fails or does not shrink the data, the input comes back
			// unchanged.
			if (zipped.length < fileBytes.length) {
				ByteArrayOutputStream zipOut = new ByteArrayOutputStream();
				zipOut.write("<GZIP>".getBytes("ISO-8859-1"));
				zipOut.write(zipped);
				return zipOut.toByteArray();
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return fileBytes;
	}
	
	public static byte[] decompress(byte[] payloadBytes){
		try{
			// Data without the six-byte marker is returned as is. So is data shorter than six
			// bytes, whose check throws and is caught. A failed gunzip yields null.
			if (!new String(payloadBytes, 0, 6, "ISO-8859-1").equals("<GZIP>")){
				return payloadBytes;
			}
			return gunzip(payloadBytes, 6, payloadBytes.length - 6);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return payloadBytes;
	}
	
	private static byte[] gzip(byte[] data){
		try{
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			GZIPOutputStream gzipOut = new GZIPOutputStream(byteOut);
			gzipOut.write(data);
			gzipOut.flush();
			gzipOut.close();
			byteOut.flush();
			return byteOut.toByteArray();
		}catch(Exception e){}
		
		return null;
	}
	
	private static byte[] gunzip(byte[] data, int startPos, int length){
		try{
			GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(data, 6, length));
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			byte[] tmp = new byte[4096];
			
			int readLength;
			do{
				// Copies in 4 KB chunks until read returns -1 at end of stream.
				if ((readLength = gzipIn.read(tmp, 0, tmp.length)) > 0) {
					byteOut.write(tmp, 0, readLength);
				}
			}while (readLength >= 0);
			
			byteOut.flush();
			return byteOut.toByteArray();
		}catch(Exception e){}
		
		return null;
	}

	public static void main(String[] args) {
	    // args[0] is the root directory, and the index goes to index.mu inside it; a second
	    // argument containing noondemand, in any case, turns off core marking.
	    File indexFile = args[0].endsWith("/") ? new File(args[0] + "index.mu") : new File(args[0] + "/index.mu");
	    boolean noOnDemand = args.length < 2 ? false : args[1].toLowerCase().contains("noondemand");
	    if (noOnDemand) {
	    	System.out.println("NO ON DEMAND CORE!");
	    }
	    new IndexGenerator(args[0], indexFile, noOnDemand).generateIndex();
	}
}
