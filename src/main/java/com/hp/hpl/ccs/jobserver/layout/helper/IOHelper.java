/*
 * Static file, stream, classpath and URL helpers used for layout work, with no state but a logger
 * and a default size limit. Reading goes through getStream, which tries the class, its class
 * loader, the system class loader and then the disk, so the classpath readers,
 * getPropertiesByClassPath and getResouceAsBytes all accept classpath names or disk paths.
 * Copying, moving and downloading all pass through inputToOutput, while the byte readers fill a
 * ByteArrayOutputStream and the string readers decode it through charSetConvertor. Failures are
 * logged and rethrown, except in copyFile and moveFile, which report them through a false return.
 */
package com.hp.hpl.ccs.jobserver.layout.helper;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IOHelper {

	private static final Log logger = LogFactory.getLog(IOHelper.class);


	/**
	 * Default limit in megabytes for the limited inputToOutput, used when its fileSize argument is
	 * empty or is not a number.
	 */
	private static int IMAGE_SIZE_LIMIT = 10;

	/**
	 * check path
	 * @param path
	 * @return
	 */
	public static boolean checkPath(String path){
		
		if(path == null){
			return false;
		}
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		 
		return true;
	}

	
	/**
	 * InputStream write to OutputStream 
	 * 
	 * @param in,out
	 * @return true:success ,false:ignored
	 */
	public static boolean inputToOutput(InputStream in,OutputStream out,String fileSize)throws IOException{

		int bytesRead      = 0;
		int buffSize = 8192;
		byte buffer[]  = new byte[buffSize];
		int cou = 0;
		// An empty fileSize keeps the default, and text such as "abc" is only logged and also
		// keeps the default of 10.
		int fileLimit = IMAGE_SIZE_LIMIT;
		if(fileSize.length() != 0){
			try {
				fileLimit = new Integer(fileSize);
			} catch (Exception e) {
				logger.debug("File size is not a correct value! filesize:" + fileSize);
			}
		}
		// The limit counts read calls, not bytes: with 10 MB and an 8192-byte buffer, 10 * 1024 *
		// 1024 / 8192 = 1280 reads are allowed.
		int couLimit = fileLimit * 1024*1024 /buffSize;
		
		while ( (bytesRead = in.read(buffer, 0, 8192)) != -1 ) {
			// Short reads count as whole buffers, so a slow stream can hit the limit before that
			// many bytes arrive; on a false return the chunks already written stay in out.
			if(++cou > couLimit){
				logger.debug("--image'size is larger than --"+fileLimit+", it will be not handled!");
				return false;
			}
			out.write(buffer, 0, bytesRead);
		}
		return true;
	}
	
	
	/**
	 * InputStream write to OutputStream 
	 * 
	 * @param in,out
	 * @return true:success ,false:ignored
	 */
	public static boolean inputToOutput(InputStream in,OutputStream out)throws IOException{

		int bytesRead      = 0;
		int buffSize = 2048;
		byte buffer[]  = new byte[buffSize];
		
		// Copies until end of stream with no size limit and always returns true; neither stream is
		// closed here, so callers own both.
		while ( (bytesRead = in.read(buffer, 0, 2048)) != -1 ) {
			out.write(buffer, 0, bytesRead);
		}
		return true;
	}
	
	/**
	 * read file
	 * 
	 * @param resource
	 * @return an InputStream
	 * @throws FileNotFoundException if not found in CLASSPATH or on disk
	 */

	public static InputStream getStream(String resource) throws FileNotFoundException{
		logger.debug("--IOUtil.getStream--resource:" + resource);
		// getResourceAsStream on the class resolves a name without a leading slash relative to
		// this class's package, so the class loader lookup is tried next for names from the
		// classpath root.
		InputStream input = IOHelper.class.getResourceAsStream(resource);
		ClassLoader classLoader = IOHelper.class.getClassLoader();
		if (input == null) {
			input = classLoader.getResourceAsStream(resource);
		}
		if (input == null) {
			input = ClassLoader.getSystemResourceAsStream(resource);
		}
		
		if (input == null) {
			// Last fallback treats the name as a disk path; if that file is missing too,
			// FileNotFoundException reaches the caller.
			input = new FileInputStream(resource);
		}
		return input;
	}
	
	/**
	 * delete file
	 * @param file'fullpath
	 * @return
	 */
	public static boolean deleteFile(String filePath){
		
		return (deleteFile(new File(filePath)));
		
	}
	
	
	/**
	 * delete file
	 * @param file
	 * @return
	 */
	public static boolean deleteFile(File file){
		// Returns false when the file does not exist; when delete fails the file is only marked
		// for deletion at JVM exit, and the result is still false.
		boolean re = false;
		if(file.exists()){
			re = file.delete();
			if(!re){
				file.deleteOnExit();
			}
		}
		
		return re;
	}
	/**
	 * 删除目录及其下的所有文件
	 * @param path
	 */
	public static boolean deleteDirectory(File path){

    	// Deletes depth first so each directory is empty before its own delete; the result only
    	// reflects the final delete of path, not of its children.
    	if(path.exists()){
			File[] files = path.listFiles();
			
		    for(int i=0; i<files.length; i++){
		       
		    	if(files[i].isDirectory()){
		    		deleteDirectory(files[i]);
		    	}else{
		    		files[i].delete();
		    	}
		    }
    	}
	   return path.delete();
	}
	
	
	/**
	 * read file content as string
	 * @param file
	 * @param charSet
	 * @return read file content
	 */
	public static String readFileIntoStr(String filePath, String charSet) throws IOException{
		String re = null;
		byte[] bts = readFileIntoBuff(filePath);
		re = charSetConvertor(bts, charSet);
		return re;
	}
	
	
	/**
	 * read file content from classpath as string
	 * @param file
	 * @param charSet
	 * @return read file content
	 */
	public static String readFileIntoStrFromClasspath(String filePath, String charSet) throws IOException{
		String re = null;
		byte[] bts = readFileIntoBuffFromClasspath(filePath);
		re = charSetConvertor(bts, charSet);
		return re;
	}
	
	/**
	 * encode to 'unicode,or utf8,or ISO8859-1'
	 * @param bytes
	 * @param targetCharSet:destination encoding
	 * @return String
	 * @throws UnsupportedEncodingException
	 */
	public static String charSetConvertor(byte[] bytes, String targetCharSet) throws UnsupportedEncodingException{
		// Null or empty input gives an empty string; a blank charset name uses the platform
		// default encoding, and the decoded text is trimmed, so leading and trailing whitespace is
		// lost.
		String outStr = "";
		if(null == bytes || bytes.length == 0)
			return outStr;
		if(targetCharSet.trim().length()!=0){
			outStr = new String (bytes, targetCharSet);
		}else{
			outStr = new String (bytes);
		}
		return outStr.trim();
	}

	public static String buildPath(String basePath, String extendPath){
		String re = null;
		// Adds a slash only when basePath lacks one: "a" and "b" give "a/b", as do "a/" and "b",
		// but "a/" and "/b" give "a//b".
		if(basePath.endsWith("/")){
			re = basePath + extendPath;
		}else{
			re = basePath + "/" + extendPath;
		}

		return re;
	}
	
	/**
	 * read file
	 * 
	 * @param file
	 * @return byte[]
	 * @throws IOException 
	 */

	public static byte[] readFileIntoBuff(String file)throws IOException {
		byte[] re = null;
		ByteArrayOutputStream baos = null;
		InputStream stream = null;
		try {
			baos = new ByteArrayOutputStream();
			// The whole file is held in memory, with the disk path used as given and no classpath
			// lookup.
			stream = new FileInputStream(file);
			int buffSize = 8192;
			byte buffer[]  = new byte[buffSize];
			int bytesRead      = 0;
			
			while ( (bytesRead = stream.read(buffer, 0, buffSize)) != -1) {
				baos.write(buffer, 0, bytesRead);
			}
			re = baos.toByteArray();

		}catch (FileNotFoundException e) {
			logger.error(e);
			throw e;
		}catch (IOException e) {
			logger.error(e);
			throw e;
		}finally{
			// An IOException from close in this finally block is logged and thrown, and then takes
			// the place of any exception already in flight.
			try {
				if(stream!=null){
					stream.close();
				}
				if(baos != null){
					baos.close();
				}
			} catch (IOException e) {
				logger.error(e);
				throw e;
			}
		}

		return re;
	}
	
	
	
	/**
	 * read file
	 * 
	 * @param file
	 * @return byte[]
	 * @throws IOException 
	 */

	public static byte[] readFileIntoBuffFromClasspath(String file) throws IOException{
		logger.debug("--begin to receive read file--");
		byte[] re = null;
		ByteArrayOutputStream baos = null;
		InputStream stream = null;
		
		try {
			
			baos = new ByteArrayOutputStream();
			// Same as readFileIntoBuff, except the name goes through getStream, so a classpath
			// resource wins over a disk file of the same name.
			stream = getStream(file);
			int buffSize = 8192;
			byte buffer[]  = new byte[buffSize];
			int bytesRead      = 0;
			
			while ( (bytesRead = stream.read(buffer, 0, buffSize)) != -1) {
				baos.write(buffer, 0, bytesRead);
			}
			re = baos.toByteArray();

		}catch (FileNotFoundException e) {
			logger.error(e);
			throw e;
		}catch (IOException e) {
			logger.error(e);
			throw e;
		}finally{
			
			try {
				
				if(stream!=null){
					stream.close();
				}
				if(baos != null){
					baos.close();
				}
				
			} catch (IOException e) {
				logger.error(e);
				throw e;
			}
		}

		return re;
	}
	
	/**
	 * read properties file from classpath
	 * @param resource name of property file
	 * @return Properties
	 * @throws IOException 
	 */
	public static Properties getPropertiesByClassPath(String resource)throws IOException{
		Properties pop = null;
		
		InputStream in = null;
		try{
			pop = new Properties();
			in = getStream(resource);
			// Properties.load reads the stream as ISO 8859-1; the stream is closed in finally
			// whether or not loading succeeds.
			pop.load(in);
		}catch(IOException e){
			throw e;
		}finally{
			
			try {
				if(in != null){
					in.close();
				}
			} catch (IOException e) {
				throw e;
			}
		}
		return pop;
	}
	
	
	/**
	 * read file
	 * 
	 * @param file
	 * @return file content as String, line breaks removed
	 * @throws IOException 
	 */

	public static String readFileIntoString(String file)throws IOException {
		String re = null;
		
		ByteArrayOutputStream baos = null;
		BufferedReader stream = null;
		StringBuffer buff = new StringBuffer();
		
		try {
			
			baos = new ByteArrayOutputStream();
			// InputStreamReader here uses the platform default encoding, and readLine drops every
			// line break, so the lines are joined with no separator.
			stream = new BufferedReader(new InputStreamReader(getStream(file)));
			String line = null;
			while ( (line = stream.readLine()) != null) {
				buff.append(line);
			}
			re = buff.toString();

		}catch (FileNotFoundException e) {
			
			throw e;
			
		}catch (IOException e) {
			
			throw e;
			
		}finally{
			try {
				
				if(stream!=null){
					stream.close();
				}
				if(baos != null){
					baos.close();
				}
				
			} catch (IOException e) {
				
				throw e;
				
			}
		}

		return re;
	}
	
	/**
	 * write string to file
	 * 
	 * @param file
	 * @param data
	 * @param charset
	 * @throws IOException 
	 */

	public static void writeString2File(String file,String data, String charset)throws IOException {
		
		BufferedWriter out = null; 
		
		try {
						
			// A null or empty charset means the platform default encoding; an existing file is
			// overwritten, not appended to.
			if(charset == null || "".equals(charset)){
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			}else{
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset));
			}
			out.write(data);

		}catch (FileNotFoundException e) {
			
			throw e;
			
		}catch (IOException e) {
			
			throw e;
			
		}finally{
			try {
				
				if(null != out){
					out.close();
				}
				
			} catch (IOException e) {
				
				throw e;
			}
		}

	}
	
	/**
	 * write byte to file
	 * 
	 * @param file
	 * @param data
	 * @throws IOException 
	 */

	public static void writeByte2File(String file,byte[] data)throws IOException {
		writeByte2File(new File(file), data);
	}
	
	/**
	 * write byte to file
	 * 
	 * @param file
	 * @param data
	 * @throws IOException 
	 */

	public static void  writeByte2File(File file,byte[] data)throws IOException{
		
		FileOutputStream out = null;
		
		try {
			// FileOutputStream truncates or creates the target file, and the whole array is
			// written in one call.
			out = new FileOutputStream(file);
			out.write(data);

		}catch (FileNotFoundException e) {
			
			throw e;
			
		}catch (IOException e) {
			
			throw e;
			
		}finally{
			
			try {
				
				if(out!=null){
					out.close();
				}
				
				
			} catch (IOException e) {
				
				throw e;
				
			}
		}

	}

	
	/**
	 * download form a webBased URl
	 * @param resourceUrl
	 * @param filePaht
	 * @throws IOException
	 */
	public static void getResourceFromURL(String resourceUrl,String filePaht)throws IOException{
		
		InputStream in = null;
		FileOutputStream out = null;
		
		try {
			URL url = new URL(resourceUrl);
			URLConnection connection = url.openConnection();
			// The target file is created before the connection's input stream is opened, so a
			// failure while connecting can leave an empty file behind.
			out = new FileOutputStream(filePaht);
			
			in = connection.getInputStream();
			
			// Uses the unlimited copy, so a download of any size is written out in full.
			inputToOutput(in, out);
			
		} catch (IOException e) {
			logger.error(e);
			throw e;
		}finally{
			if(in !=null){
				in.close();
			}
			
			if(out != null){
				out.close();
			}
		}
		
	}
	
	
	/**
	 * download form a webBased URl. if there are some PORT or other things to be set,this can handle it by using systemProperties.
	 * @param resourceUrl
	 * @param filePaht
	 * @param systemProperties
	 * @throws IOException
	 */
	public static void getResourceFromURL(String resourceUrl,String filePaht,Map<String,String> systemProperties)throws IOException{
		
		Iterator<String> keys = systemProperties.keySet().iterator();
		while(keys.hasNext()){
			String key = keys.next();
			String value = systemProperties.get(key);
			// Every entry is written into the JVM-wide system properties and stays there after the
			// download, so it affects all later network use in the process.
			System.getProperties().put(key, value);
			key =null;
			value = null;
		}
		getResourceFromURL(resourceUrl,filePaht);
	}
	

	/**
	 * check directory if exsit.
	 * @param directory
	 * @return
	 */
	public static boolean checkDirectory(String directory){
		
		boolean result = false;
		File file = new File(directory);
		if(file.exists() && file.isDirectory()){
			result = true;
		}
		return result;
	}
	
	/**
	 * copy a single file
	 * @param sourcePath
	 * @param targetPath
	 * @return true if the copy succeeded
	 */
	public static boolean copyFile(File sourcePath,File targetPath){
		
		FileInputStream in = null;
		FileOutputStream out = null;
		boolean re = false;
		try{
			in = new FileInputStream(sourcePath);	//get source file
			out = new FileOutputStream(targetPath);	//set target path
			// Any exception, including a missing source, is logged and turned into false; the
			// closes in finally run again after the ones here, which is harmless for file streams.
			inputToOutput(in, out);
			in.close();
			out.close();
			re = true;
		}catch (Exception e) {
			logger.error("msg->"+e.getMessage(),e);
			re = false;
			
		}finally{
			try {
				if(in != null)
					in.close();
				if(out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return re;
	}
	
	/**
	 * 复制目录 返回是否全部成功
	 * @param sourcePath
	 * @param targetPath
	 * @return re
	 */
	public static boolean copyDict(File sourcePath,File targetPath) {
		
		File []file = sourcePath.listFiles();
		boolean re = true;
		
		// targetPath itself must already exist; each subdirectory is made with mkdir before
		// recursing into it, and a failed copy does not stop the loop but makes the result false.
		for(int i=0;i<file.length;i++){
			if(file[i].isFile()){
				File sourceDemo = new File(sourcePath.getAbsolutePath()+"/"+file[i].getName());
				File destDemo = new File(targetPath.getAbsolutePath()+"/"+file[i].getName());
				if(!copyFile(sourceDemo, destDemo)){
					re = false;
				}
			}
			if(file[i].isDirectory()){
				File sourceDemo = new File(sourcePath.getAbsolutePath()+"/"+file[i].getName());
				File destDemo = new File(targetPath.getAbsolutePath()+"/"+file[i].getName());
				destDemo.mkdir();
				if(!copyDict(sourceDemo, destDemo)){
					re = false;
				}
			}
		}
		return re;
	}
	

	public static boolean moveFile(File sourcePath,File targetPath){
		InputStream in = null;
		OutputStream out = null;
		boolean re = false;
		try{
			in = new FileInputStream(sourcePath);	//get source file
			out = new FileOutputStream(targetPath);	//set target path
			inputToOutput(in, out);
			// The source is deleted only after the copy finishes, and true is returned whatever
			// deleteFile reports.
			deleteFile(sourcePath);
			re = true;
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(in != null)
					in.close();
				if(out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		
		return re;
	}
	
	/**
	 * convert file to byte array
	 * @param resource
	 * @return byte[] byte array
	 * @throws IOException
	 */
	public static byte[] getResouceAsBytes(String resource) throws IOException{
		InputStream in = null;
		ByteArrayOutputStream outbyte = null;
		try {
			in = getStream(resource);
			outbyte = new ByteArrayOutputStream();
			int bytesRead      = 0;
			byte buffer[]  = new byte[8192];
			while ( (bytesRead = in.read(buffer, 0, 8192)) != -1 ) {
				outbyte.write(buffer, 0, bytesRead);
			}
			outbyte.close();
			return outbyte.toByteArray();
		} catch (IOException e) {
			// Every IOException, including a resource that cannot be found, is replaced by one
			// with a fixed message and no cause.
			throw new IOException("can not read resource");
		}finally{
			if(in != null)
				in.close();
			if(outbyte!= null)
				outbyte.close();
		}
	}
	
	/**
	 * read image from bytes; type is not used
	 * @param image
	 * @param type
	 * @return Image
	 * @throws IOException
	 */
	public static Image convert2Jpg(byte[] image,String type)throws IOException{
		
		ByteArrayInputStream byteIs = null;
		ByteArrayOutputStream byteOu = null;
		
		try {
			byteIs = new ByteArrayInputStream(image);
			byteOu = new ByteArrayOutputStream();
			// Returns the decoded image as it is, with no format conversion; ImageIO.read gives
			// null when no reader knows the bytes.
			BufferedImage bi = ImageIO.read(byteIs);
			return bi;
		} finally{
			if(byteIs != null){
				byteIs.close();
			}
			if(byteOu != null){
				byteOu.close();
			}
		}
	
	}
	
}
