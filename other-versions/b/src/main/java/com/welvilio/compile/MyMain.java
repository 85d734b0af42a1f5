/*
 * Rewrites compiled classes in place, inside jar files or class directories, by passing each
 * class's bytes through ClassWriteDispatcher and replacing the original file with the result.
 * Entry points choose jar or directory handling from the path (under /bin/, /build/ or
 * /ant-build/, ending in .jar or .class) and from whether MyPremain reports an Ant assembly. The
 * static target list holds normalized paths already handled, and the entry points that consult it
 * skip any path seen before. Several entry points replace the static log before they start work.
 */
package com.welvilio.compile;

import com.welvilio.compile.util.Log;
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
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MyMain {
	/**
	 * Resolved when the class is first loaded, so MyPremain must be able to supply the project
	 * path by then.
	 */
	private static final String CURRENT_WORK_PATH = MyPremain.getProjectPath();
	private static final String BIN_FILE_PATH = CURRENT_WORK_PATH + File.separator + "bin";

	/**
	 * Shared accumulator filled by getClassFiles' recursion; hookClasses clears it before each
	 * walk.
	 */
	private static ArrayList<File> classFileList = new ArrayList<File>();
	/**
	 * Default logger only; MyPremain.getLog() or a fresh SystemErrLog replaces it in most entry
	 * points.
	 */
	private static Log log = new SystemErrLog(new HashMap<String, String>());
	private static String[] traceMethods = new String[] { "onCreate" };
	/**
	 * Absolute paths with forward slashes that have already been processed; checkFile and both
	 * hookLocalJar overloads add to it and skip paths already present.
	 */
	private static ArrayList<String> target = new ArrayList<String>();
	
	/**
	 * Accepts a file only the first time it is seen, and only if its path lies under a bin, build
	 * or ant-build directory; accepting it also records it. Example: C:\proj\build\a.jar becomes
	 * C:/proj/build/a.jar, matches /build/, is added and returns true, while a second call with it
	 * returns false.
	 */
	private static boolean checkFile(File file, Log log) {
		String path = file.getAbsolutePath();
		// Normalizing first lets the duplicate check and the marker tests, which use forward
		// slashes, work on Windows paths.
		if (path.contains("\\")) {
			path = path.replace("\\", "/");
		}
		
		if (file.isDirectory()) {
			return false;
		}
		
		if (target.contains(path)) {
			return false;
		}
		
		if (path.contains("/bin/") || path.contains("/build/") || path.contains("/ant-build/")) {
			target.add(path);
			return true;
		}
		return false;
	}
	
    /**
     * Copies the content of src into dest with one channel transfer, creating or truncating dest.
     */
    private static void fileChannelCopy(File src, File dest) throws Exception {
        FileChannel in = null, out = null; 
        FileInputStream fi = null;
        FileOutputStream fo = null;

        fi = new FileInputStream(src);
        fo = new FileOutputStream(dest);
        in = fi.getChannel();
        out = fo.getChannel();
        
        in.transferTo(0, in.size(), out);
        fi.close();
        in.close();
        fo.close();
        out.close();
    }
    
	/**
	 * For each unseen input, a path under /bin/ is rewritten fully as a jar if it ends in .jar, or
	 * otherwise as a class directory; any other path is a jar in which only the Agent class is
	 * rewritten. Results of the callees are not collected.
	 */
	public static void hookLocalJar(Collection<File> inputs) {
        log = MyPremain.getLog();
		for (File input : inputs) {
			String path = input.getAbsolutePath();
			// The check uses the slash form, so a Windows path and its slash form count as the
			// same input.
			if (target.contains(path.replace("\\", "/"))) {
				continue;
			}
			
			if (path.contains("\\")) {
			    path = path.replace("\\", "/");
			}
			target.add(path);
			
			if (path.contains("/bin/")) {
	            if (path.endsWith(".jar")){
	                startHookJar(input, log, false);
	            } else {
	                hookClasses(input, log);
	            }
	        } else {
	            startHookJar(input, log, true);
	        }
		}
	}
	
	/**
	 * Works only during an Ant assembly; otherwise it logs and returns the input unchanged.
	 * Returns the rewritten copy, or the input if copying or rewriting fails.
	 */
	public static File hookLocalJar(File input, String output) {
	    File result = input;
		String path = input.getAbsolutePath().replace("\\", "/");
		// During an Ant assembly, a path already in target also returns the input unchanged, but
		// without logging.
		if (!MyPremain.isAntAssemble() || target.contains(path)) {
			if (!MyPremain.isAntAssemble()) {
			    Map<String, String> argsOptions = new HashMap<String, String>();
			    argsOptions = Collections.emptyMap();
			    log = new SystemErrLog(argsOptions);
			    log.error("BRC Not Ant Compile");
			}
			return result;
		}
		
		// Recorded before copying, so a failed rewrite is not retried for this path.
		target.add(path);
		
		log = MyPremain.getLog();
        
        // The copy's name varies with the current time: output "libs/a.jar" with hash "-12345"
        // gives "libs/a-12345.jar", since ".jar" is replaced and then appended again.
        String hashCode = String.valueOf(String.valueOf(System.currentTimeMillis()).hashCode());
        String temp = output.replace(".jar", hashCode) + ".jar";
        File dest = new File(temp);
        
        try {
            // A file with the same name is replaced by an empty one, which the copy then
            // overwrites.
            if (dest.exists()) {
                dest.delete();
                dest.createNewFile();
            }
            fileChannelCopy(input,dest); 
            // Only the copy is rewritten, with full rewriting, and the input file stays as it was;
            // if rewriting fails, the copy remains on disk but the input is returned.
            if (startHookJar(dest, log, false)) {
                result = dest;
            }
        }catch (Exception e) {
            log.error("BRA Exception", e);
        }
		
		return result;
	}
	
	/**
	 * Rewrites every class in the directory and, unlike the other entry points, does not consult
	 * target.
	 */
	public static void hookSimpleJar(File file) {
	    log = MyPremain.getLog();
	    hookClasses(file, log);
	}
	
	/**
	 * Runs only for files that checkFile accepts. In a Gradle build a .class file is rewritten on
	 * its own, a jar is rewritten fully and any other file is just logged; in an Ant assembly
	 * every accepted file is handled as a jar.
	 */
	public static void hookJars(File file, Log log) {
		if(!checkFile(file, log)){
			return;
		}
		
		String path = file.getAbsolutePath().trim();

		if (!MyPremain.isAntAssemble()) {
			if (path.endsWith(".class")) {
				if (!startHookClass(file, log)) {
					log.error("Gradle -- " + " Hook exception : " + path);
				}
			} else if (path.endsWith(".jar")) {
				if (!startHookJar(file, log, false)) {
					log.error("Gradle -- " + " Hook exception : " + path);
				} else {
					log.debug("Gradle -- " + " Finish : " + path);
				}
			} else {
				log.debug("Gradle -- " + "Other file:" + path);
			}
		} else {
			if (!startHookJar(file, log, false)) {
				log.error("Ant -- " + " Hook exception : " + path);
			} else {
				log.debug("Ant -- " + " Finish : " + path);
			}
		}
	}
	
	/**
	 * Reads ignore_third_jar from SDKConfig.properties in the directory holding this class's code
	 * source. Returns true when the file or the key is missing or reading fails;
	 * Boolean.parseBoolean turns any value other than "true" (case ignored) into false.
	 */
	private static boolean ignoreThirdJar() {
        boolean result = true;
        try {
            // 读取配置文件获取是否hook第三方jar
            String jarFilePathTmp = MyMain.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()
                    .toString();

            File temp = new File(jarFilePathTmp);
            String configPath = temp.getParent() + File.separator + "SDKConfig.properties";
            File configFile = new File(configPath);
            if (configFile.exists()) {
                InputStream in = new BufferedInputStream(new FileInputStream(configFile));
                Properties p = new Properties();
                p.load(in);
                in.close();
                if (p.containsKey("ignore_third_jar")) {
                    result = Boolean.parseBoolean(p.getProperty("ignore_third_jar").trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

	/**
	 * Rebuilds the jar in memory entry by entry, putting rewritten bytes in place of the classes
	 * chosen for rewriting, then deletes the original and writes the buffer in its place. Returns
	 * false if reading fails or the original cannot be deleted; in agent-only mode with no Agent
	 * class it returns true and leaves the file as it was.
	 */
	public static boolean startHookJar(File file, Log log, boolean onlyHookAgent) {
	    log.error("BHJ : " + file.getAbsolutePath());
		ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
		boolean bFound = false;
		ZipFile mZipFile = null;
		
		
		try {
			// This local shadows the static target list; it is the output jar stream over the
			// in-memory buffer.
			JarOutputStream target = new JarOutputStream(mByteArrayOutputStream);
			mZipFile = new ZipFile(file);
			
			Enumeration<? extends ZipEntry> entries = mZipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				InputStream mInputStream = mZipFile.getInputStream(entry);
				
				String name = entry.getName();
				
				// Built from the name alone, so the original entry's other metadata is not carried
				// over.
				JarEntry entryout = new JarEntry(name);
				target.putNextEntry(entryout);
				
				BufferedInputStream in = new BufferedInputStream(mInputStream);
				
				ByteArrayOutputStream mArrayOutputStream = new ByteArrayOutputStream();

				// Each entry is read fully into memory because the dispatcher takes a whole class
				// as a byte array.
				byte[] buffer = new byte[1024];
				while (true) {
					int count = in.read(buffer);
					if (count == -1) {
						break;
					}
					mArrayOutputStream.write(buffer, 0, count);
				}

				byte[] result = null;
				
				// Agent-only mode rewrites just the Agent class; otherwise every class is
				// rewritten except other com/welvilio/ classes and support-library classes.
				if (onlyHookAgent) {
				    if (name.equals("com/welvilio/agent/android/Agent.class")) {
	                    result = new ClassWriteDispatcher(log).visitClassBytes(mArrayOutputStream.toByteArray());
	                    bFound = true;
	                }
				} else {
	                if (name.startsWith("com/welvilio/")) {
	                    if (name.equals("com/welvilio/agent/android/Agent.class")) {
	                        result = new ClassWriteDispatcher(log).visitClassBytes(mArrayOutputStream.toByteArray());
	                        bFound = true;
	                    }
	                } else if (name.startsWith("android/support/")) {
	                    // support library classes are left untouched
	                } else if (name.endsWith(".class")) {
	                    result = new ClassWriteDispatcher(log).visitClassBytes(mArrayOutputStream.toByteArray());
	                }
				}
				
				
				in.close();
				mInputStream.close();
				
                // A null or empty result means the entry was not chosen or the dispatcher returned
                // nothing, so the original bytes are written unchanged.
                if (result != null && result.length > 0) {
                    target.write(result);
                    target.flush();
                } else {
                    log.debug("No need to hook:" + name);
                    target.write(mArrayOutputStream.toByteArray());
                }
				
				mArrayOutputStream.flush();
				mArrayOutputStream.close();
			}
			
            if (onlyHookAgent && !bFound) {
                log.error("BRSDK Fail : CNFA");
            }

			target.flush();
			target.close();
			mZipFile.close();
			
            // In agent-only mode with no Agent class found, the rebuilt buffer is discarded and
            // the original jar is kept.
            if (onlyHookAgent && !bFound) {
                return true;
            }

			// If the file still exists after the delete, false is returned and nothing is written.
			file.setWritable(true);
			file.delete();
			if (file.exists()) {
				log.error("CND " + file.getAbsolutePath());
				return false;
			}
			FileOutputStream write = new FileOutputStream(file.getAbsolutePath());
			write.write(mByteArrayOutputStream.toByteArray());
			write.flush();
			write.close();
			
			mByteArrayOutputStream.close();
		} catch (Exception e) {
		    log.error("BRSDK -- Fail", e);
			e.printStackTrace();
			return false;
		} finally {
			// Closing the ZipFile also closes its entry streams.
			if (mZipFile != null) {
				try { mZipFile.close(); } catch (IOException e) { }
			}
		}
		
		return true;
	}
	
    /**
     * Reads one class file, passes its bytes through the dispatcher and, if a result comes back,
     * deletes the file and writes the result in its place. A null result counts as success and
     * leaves the file untouched; read errors return false.
     */
    public static boolean startHookClass(File classFile, Log log) {
        MyMain.log = log;
        Map<String, String> argsOptions = new HashMap<String, String>();
        // The dispatcher gets this fresh SystemErrLog, while this method's own errors go to the
        // log parameter.
        MyMain.log = new SystemErrLog(argsOptions);
        InputStream inputStream = null;
        BufferedInputStream in = null;
        ByteArrayOutputStream mArrayOutputStream = null;
        try {
            inputStream = new FileInputStream(classFile);
            in = new BufferedInputStream(inputStream);
            mArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int count = in.read(buffer);
                if (count == -1) {
                    break;
                } else {
                    mArrayOutputStream.write(buffer, 0, count);
                    mArrayOutputStream.flush();
                }
            }

            inputStream.close();
            in.close();

            byte[] result = new ClassWriteDispatcher(MyMain.log).visitClassBytes(mArrayOutputStream.toByteArray());
            mArrayOutputStream.close();
            if (result != null) {
                // If the delete fails, the method returns false without writing.
                classFile.delete();
                if (classFile.exists()) {
                    log.error("CND " + classFile.getAbsolutePath());
                    return false;
                }
                FileOutputStream fout = new FileOutputStream(classFile);
                fout.write(result);
                fout.flush();
                fout.close();
                return true;
            } else {
                return true;
            }
        } catch (FileNotFoundException e) {
            log.error("BE", e);
        } catch (IOException e) {
            log.error("BE", e);
            e.printStackTrace();
        }

        return false;
    }
	
	/**
	 * Writes classByte to fileName under the fixed /root/class directory and creates parent
	 * directories first, so fileName may contain subdirectories such as com/x/A.class. Errors are
	 * printed, not thrown.
	 */
	public static void write2File(String fileName, byte[] classByte) {
        String fileNameTmp = "/root/class/" + fileName;
        FileOutputStream fout = null;
        File mFile = null;
        try {
            mFile = new File(fileNameTmp);
            File file = new File(mFile.getParent());
            file.mkdirs();
            fout = new FileOutputStream(mFile);
            fout.write(classByte);
            fout.flush();
            fout.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	   
    /**
     * Recursively adds .class files to the shared classFileList, skipping R.class and any name
     * containing R$. The return values of recursive calls are ignored because every call adds to
     * the same list. Returns null only when the top-level file is not a directory.
     */
    private static ArrayList<File> getClassFiles(File file, Log log) {
        System.currentTimeMillis();
        if(!file.isDirectory()) {
            log.error("BRSDK CPE");
            return null;
        }else{
            File[] tmpFiles = file.listFiles();
            for(File tmp : tmpFiles){
                if(tmp.isDirectory()){
                    getClassFiles(tmp, log);
                }else{
                    String fileName = tmp.getName();
                    if (fileName.endsWith(".class") && 
                            !fileName.equals("R.class") && 
                            !fileName.contains("R$")) {
                        classFileList.add(tmp.getAbsoluteFile());
                    }
                }
            }
        }
        return classFileList;
        
    }
    
    /**
     * 对class遍历，重写多有重写的类
     */
    public static void hookClasses(File file, Log log) {
        // Rewrites the collected classes in order and stops at the first failure; that class's
        // path then goes into the closing message, and the classes after it stay unmodified.
        boolean result = false;
        // Clearing first keeps files from an earlier walk out of this one.
        classFileList.clear();
        ArrayList<File> list = getClassFiles(file, log);
        if (list == null || list.size() <= 0) {
            log.error("BRSDK FCFE");
            return;
        }
        for (File classFile : list) {
            result = startHookClass(classFile, log);
            if (!result) {
                file = classFile;
                break;
            }
        }
        // Both outcomes are logged at error level, so they appear whatever the logger's debug
        // setting.
        if(result == false){
            log.error("BRSDK hook exception : " + file.getAbsolutePath());
        }else{
            log.error("BRSDK finish : " + file.getAbsolutePath());
        }
    }
}
