/*
 * Rewrites compiled classes and jar entries by passing their bytes through
 * ClassWriteDispatcher.visitClassBytes and writing back any non-null result at the same path. The
 * entry points pick a route from the file's path. Jars go to startHookJar. Directories go to
 * hookClasses, which gathers class files with collectClassFiles and rewrites each one through
 * startHookClass. Static state is shared across calls: rewritedPaths records handled paths so that
 * the entry points checking it skip a repeated path, classFiles accumulates collected files, and
 * log is reassigned by most entry points. main differs because it writes each result beside the
 * original instead of replacing it.
 */
package com.welvilio.compile;

import com.welvilio.compile.util.Logger;
import com.welvilio.compile.util.SystemErrLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MyMain {

	private static final String projectPath = MyPremain.getProjectPath();
	/**
	 * Accumulator that collectClassFiles fills across its recursive calls; it must be cleared
	 * before a new scan, as hookClasses does, or files from earlier scans remain in it.
	 */
	private static ArrayList<File> classFiles;

	/**
	 * Shared logger; most public entry points replace it, so its target depends on which entry
	 * point ran last.
	 */
	private static Logger log;

	static {
		classFiles = new ArrayList<File>();

		log = new SystemErrLog(new HashMap<String, String>());
	}

	/**
	 * Paths already handed to a hook step, always stored with '/' separators so the same file
	 * reached through a backslash path still matches.
	 */
	private static ArrayList<String> rewritedPaths;
	static {
		rewritedPaths = new ArrayList<String>();
	}

	/**
	 * Expects args[0] to name a directory. Each result is written to "<absolute path>_new.class",
	 * for example Foo.class becomes Foo.class_new.class, and the original is left untouched.
	 */
	public static void main(String[] args) {
		log = new SystemErrLog(Collections.<String, String>emptyMap());
		log.info("filePath:" + args[0]);

		File sourceFile = new File(args[0]);
		FileInputStream is = null;
        FileOutputStream outputStream = null;

		// collectClassFiles returns null when the argument is not a directory, which ends the run
		// before any class is read.
		ArrayList<File> files = collectClassFiles(sourceFile,log);
		if(files == null){
			return;
		}
		for(File classFile:files){
			log.info("classFile: " + classFile.getAbsolutePath());
			try {
				is = new FileInputStream(classFile);
	            ClassWriteDispatcher cw = new ClassWriteDispatcher(log);

	            // A null result means this class gets no output file.
	            byte[] hookedClassBytes = cw.visitClassBytes(is);
	            is.close();

	            if (hookedClassBytes != null) {
	                String path = classFile.getAbsolutePath() + "_new.class";
	                outputStream = new FileOutputStream(path);
	                outputStream.write(hookedClassBytes);
	                outputStream.flush();
	                outputStream.close();

	                log.info("rewrited: " + path);
	            }
			} catch (FileNotFoundException e) {
				log.error("err", e);
			} catch (IOException e) {
				log.error("err", e);
			}
		}
	}

	/**
	 * Handles each file not yet recorded. A path containing "/bin/" goes to startHookJar if it
	 * ends in ".jar" and to hookClasses otherwise. Any other path is treated as a local debug
	 * build, where only the agent class inside the jar is rewritten.
	 */
	public static void hookLocalJar(Collection<File> files){
		log = MyPremain.getLog();
		for(File file:files){
			String path = file.getAbsolutePath();

			// The list stores paths with forward slashes, so the check uses that form too.
			if(rewritedPaths.contains(path.replace("\\", "/")) == false){
			    // The path is normalised before it is stored, so later lookups in the '/' form
			    // match it.
			    if(path.contains("\\")){
			    	path = path.replace("\\", "/");
			    }
				rewritedPaths.add(path);

				// Example: "C:\proj\bin\lib.jar" becomes "C:/proj/bin/lib.jar", contains "/bin/"
				// and ends with ".jar", so startHookJar runs with hookAgentOnly false.
				if(path.contains("/bin/")){
					if(path.endsWith(".jar")){
						startHookJar(file, log,false);
					}else{
						hookClasses(file, log);
					}

				}else{
					log.debug("local debug version, hook agent only : ");
					startHookJar(file, log,true);
				}
			}
		}
	}

	/**
	 * Copies the jar to a new file and hooks the copy; returns the copy on success,
	 * otherwise the original file.
	 */
	public static File hookLocalJar(File file,String app){
		String path = file.getAbsolutePath().replace("\\", "/");
		File fileNew = file;
		// Runs only under an Ant build and only once per normalised path; in every other case the
		// original file is returned unchanged.
		if(MyPremain.isAntAssemble() && rewritedPaths.contains(path) == false){
			rewritedPaths.add(path);
			log = MyPremain.getLog();

			String temp = String.valueOf(System.currentTimeMillis());
			temp = String.valueOf(temp.hashCode());
		    // The suffix is the hash of the current millisecond string and may be negative. Every
		    // ".jar" in app is replaced by it, so "out/app.jar" becomes something like
		    // "out/app-123456.jar".
		    String fileNewName = app.replace(".jar", temp)+".jar";
		    File copiedFile = new File(fileNewName);

            FileInputStream fis = null;
            FileOutputStream fos = null;
            FileChannel in = null;
            FileChannel out = null;
			try{
                // An existing file with the copy's name is replaced by an empty one before the
                // copy is written into it.
                if(copiedFile.exists()){
                    copiedFile.delete();
                    copiedFile.createNewFile();
                }

                fis = new FileInputStream(file);
                fos = new FileOutputStream(copiedFile);

                in = fis.getChannel();
                out = fos.getChannel();

                // Only the copy is rewritten afterwards; the original jar's bytes are not modified
                // here.
                in.transferTo(0, in.size(), out);

                fis.close();
                in.close();
                fos.close();
                out.close();

                // fileNew becomes the copy only when startHookJar succeeds.
                if(startHookJar(copiedFile, log,false)){
                    fileNew = copiedFile;
                }

			}catch(Exception ex){
				log.error("BRA Exception",ex);
			}

		}else{
			// This branch is also reached when the path was already recorded under Ant; only the
			// non-Ant case is logged, through a fresh stderr logger.
			if(MyPremain.isAntAssemble() == false){
				log = new SystemErrLog(Collections.<String, String>emptyMap());
				log.error("BRC Not Ant Compile");
			}
		}
		return fileNew;
	}

	/**
	 * Treats the file as a class directory; each rewritten class file replaces its original.
	 */
	public static void hookSimpleJar(File file) {
		log = MyPremain.getLog();
		hookClasses(file, log);
	}

	/**
	 * Directories, already recorded paths and paths outside "/bin/", "/build/" or "/ant-build/"
	 * return without work. A qualifying path is recorded before hooking, so a failed hook is not
	 * retried by this method.
	 */
	public static void hookJars(File sourcePath,Logger log) {
		boolean needCheck = false; // whether the file should be hooked
		String path = sourcePath.getAbsolutePath();
		if(path.contains("\\")){
			path = path.replace("\\", "/");
		}

		if (sourcePath.isDirectory()) {
			log.debug("Check -- directory, return");
		} else if (rewritedPaths.contains(path)) {
			//skip to hooked files
			log.debug("Check -- have rewrited : " + path);
		} else if(path.contains("/bin/") || path.contains("/build/")
		          || path.contains("/ant-build/")){
			log.debug("rewritting jar : " + path);
			rewritedPaths.add(path);
			needCheck = true;
		}

		if (needCheck == false) {
			return;
		}

		String str = sourcePath.getAbsolutePath().trim();
		// Outside Ant the extension decides the route: ".class" goes to startHookClass, ".jar"
		// goes to startHookJar, and anything else is only logged. Under Ant every qualifying file
		// is treated as a jar.
		if(MyPremain.isAntAssemble() == false){
			if (str.endsWith(".class")) {
				boolean result = startHookClass(sourcePath, log);
				if(!result){
					log.error("Gradle --  Hook exception : " + str);
				}
			} else if (str.endsWith(".jar")) {
				boolean result = startHookJar(sourcePath, log,false);
				if(result){
					log.debug("Gradle --  Finish : " + str);
				}else{
					log.error("Gradle --  Hook exception : " + str);
				}
			} else {
				log.debug("Gradle -- Other file:" + str);
			}
		}else{
			boolean result = startHookJar(sourcePath, log,false);
			if(result){
				log.debug("Ant --  Finish : " + str);
			}else{
				log.error("Ant --  Hook exception : " + str);
			}
		}
	}

	/**
	 * Builds the whole rewritten jar in memory, entry by entry in the original order, then deletes
	 * the source and writes the new bytes at the same path. Returns false on any exception or when
	 * the source cannot be deleted. In agent-only mode a jar without the agent entry is left
	 * untouched, yet true is still returned.
	 */
	public static boolean startHookJar(File sourcePath,Logger log,boolean hookAgentOnly) {
		log.error("BHJ : "+sourcePath.getAbsolutePath());
		ByteArrayOutputStream outputStream = null;
		boolean isAgentHooked = false;
		ZipFile zipFile = null;
		try {
			outputStream = new ByteArrayOutputStream();
			JarOutputStream jarOutputStream = new JarOutputStream(outputStream);

			zipFile = new ZipFile(sourcePath);
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) entries.nextElement();
				InputStream is = zipFile.getInputStream(zipEntry);

				String entry = zipEntry.getName();

				// Each output entry is a new JarEntry built from the name alone.
				jarOutputStream.putNextEntry(new JarEntry(entry));
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] buffer = new byte[1024];
				int count = 0;
				ByteArrayOutputStream subOutputStream = new ByteArrayOutputStream();
				// The entry is read fully because visitClassBytes takes the complete byte array.
				while ((count = bis.read(buffer)) != -1) {
					subOutputStream.write(buffer, 0, count);
				}
				byte[] entryBytes = subOutputStream.toByteArray();
				byte[] hookedClassBytes = null;
				if(hookAgentOnly){
					if(entry.equals("com/welvilio/agent/android/Agent.class")){
						ClassWriteDispatcher cw = new ClassWriteDispatcher(log);
						hookedClassBytes = cw.visitClassBytes(entryBytes);
						isAgentHooked = true;
					}
				}else{
					// Under com/welvilio/ only the agent class is hooked. Other SDK entries and
					// android/support/ entries are copied unchanged.
					if (entry.startsWith("com/welvilio/")) {// do not hook the SDK's own classes, except the agent
						if(entry.equals("com/welvilio/agent/android/Agent.class")){
							ClassWriteDispatcher cw = new ClassWriteDispatcher(log);
							hookedClassBytes = cw.visitClassBytes(entryBytes);
							isAgentHooked = true;
						}
					} else if(entry.startsWith("android/support/")){// do not hook android support classes
						//nothing
					} else if(entry.endsWith(".class")){
						ClassWriteDispatcher cw = new ClassWriteDispatcher(log);
						hookedClassBytes = cw.visitClassBytes(entryBytes);
					}
				}

				bis.close();
				is.close();

				// A null or empty result keeps the original bytes, so non-class entries and
				// skipped classes pass through unchanged.
				if(hookedClassBytes == null || hookedClassBytes.length <= 0){
					log.debug("No need to hook:"+entry);
					jarOutputStream.write(entryBytes);
				}else{
					jarOutputStream.write(hookedClassBytes);
					jarOutputStream.flush();
				}

				subOutputStream.flush();
				subOutputStream.close();
			}

			if(hookAgentOnly && !isAgentHooked){
				log.error("BRSDK Fail : CNFA");
			}

			jarOutputStream.flush();
			jarOutputStream.close();
			zipFile.close();
			// The file is replaced in full mode, and in agent-only mode only when the agent entry
			// was found.
			if(!hookAgentOnly || isAgentHooked){
				sourcePath.setWritable(true);
				sourcePath.delete();
				// File.delete reports failure by returning false rather than throwing; this check
				// turns that failure into a false return before anything is written.
				if(sourcePath.exists()){
					log.error("CND "+sourcePath.getAbsolutePath());
					return false;
				}
				FileOutputStream out = new FileOutputStream(sourcePath.getAbsolutePath());
				out.write(outputStream.toByteArray());
				out.flush();
				out.close();
			}
			outputStream.close();

		} catch (Exception e) {
			log.error("BRSDK -- Fail",e);
			e.printStackTrace();
			return false;
		} finally {
			// Closing the ZipFile also closes its entry streams.
			if(zipFile != null){
				try { zipFile.close(); } catch (IOException e) { }
			}
		}
		return true;
	}

	/**
	 * Messages go to the log parameter, while the dispatcher gets a new stderr logger that is also
	 * stored in MyMain.log. Returns true when the dispatcher yields null and the file is left
	 * unchanged. Returns false on I/O errors or when the file cannot be deleted.
	 */
	public static boolean startHookClass(File classFile,Logger log) {
		MyMain.log = new SystemErrLog(new HashMap<String, String>());
		log.debug("rewritting class :" + classFile.getAbsolutePath());
		InputStream is = null;
		ByteArrayOutputStream outputStream = null;
		FileOutputStream fos = null;
		try {
			is = new FileInputStream(classFile);
			BufferedInputStream bufferedInput = new BufferedInputStream(is);
			outputStream = new ByteArrayOutputStream();
			int readByteCount = -1;
			byte[] cacheData = new byte[1024];
			while ((readByteCount = bufferedInput.read(cacheData)) != -1) {
				outputStream.write(cacheData, 0, readByteCount);
				outputStream.flush();
			}
			is.close();
			bufferedInput.close();

			ClassWriteDispatcher cw = new ClassWriteDispatcher(MyMain.log);
			byte[] hookedClassBytes = cw.visitClassBytes(outputStream.toByteArray());
			outputStream.close();
			if (hookedClassBytes != null) {
				classFile.delete();
				if(classFile.exists()){
					log.error("CND "+classFile.getAbsolutePath());
					return false;
				}
				fos = new FileOutputStream(classFile);
				fos.write(hookedClassBytes);
				fos.flush();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			log.error("BE",e);
			return false;
		} catch (IOException e) {
			log.error("BE",e);
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Walks the directory recursively and ignores the return values of the recursive calls, since
	 * every call adds to the same shared list. Skips "R.class" and any name containing "R$". For
	 * example, "R$string.class" is skipped, "MainActivity.class" is added, and "BR$a.class" is
	 * also skipped.
	 */
	private static ArrayList<File> collectClassFiles(File sourcePath,Logger log) {
		if (sourcePath.isDirectory() == false) {
			log.error("BRSDK CPE");
			return null;
		}

		File[] allChildren = sourcePath.listFiles();
		for (File subFile : allChildren) {
			if (subFile.isDirectory()) {
				collectClassFiles(subFile,log);
			} else {
				String fileName = subFile.getName();
				if (fileName.endsWith(".class") && !fileName.equals("R.class") && !fileName.contains("R$")) {
					classFiles.add(subFile.getAbsoluteFile());
				}
			}
		}
		return classFiles;
	}

	public static void hookClasses(File f,Logger log) {
		boolean hooked = false;
		// Clears the shared list so that only files under f are collected.
		classFiles.clear();
		ArrayList<File> classFiles = collectClassFiles(f,log);
		if(classFiles != null && classFiles.size() > 0){
			for (File classFile : classFiles) {
				// Stops at the first failed class; f is then reassigned so the error message names
				// that class instead of the directory.
				hooked = startHookClass(classFile,log);
				if(!hooked){
					f = classFile;
					break;
				}
	        }
			if(hooked){
				log.error("BRSDK finish : "+f.getAbsolutePath());
			}else{
				log.error("BRSDK hook exception : "+f.getAbsolutePath());
			}
		}else{
			// Reached for an empty directory or a non-directory input.
			log.error("BRSDK FCFE");
		}
    }

	public static void write2File(String file, byte[] bytes) {
		// The fixed prefix is joined with the given relative name, so "a/B.class" becomes
		// "/root/class/a/B.class". Missing parent directories are created, and errors are only
		// printed.
		String path = "/root/class/"+file;
		try {
			File output = new File(path);
			File parent = new File(output.getParent());
			parent.mkdirs();
			FileOutputStream out = new FileOutputStream(output);
			out.write(bytes);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
