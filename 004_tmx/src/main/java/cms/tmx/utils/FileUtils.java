/*
 * File helpers on java.io: Java serialization of single objects, creating a path on demand,
 * reading a file or classpath resource into a list of lines, taking a name or extension from a
 * backslash-separated path, and a hex MD5 of a file's content. Both line loaders hand a stream to
 * the shared private reader, which then owns closing it. Failures are mostly logged through the
 * class logger rather than thrown, so callers get whatever result was built so far.
 */
package cms.tmx.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUtils {

	private static final Logger logger = LogManager.getLogger(FileUtils.class);


	public  static void writeObject(String fileName,Object obj) throws FileNotFoundException, IOException{
		// Writes one object with Java serialization, overwriting any existing file; the object
		// graph must be Serializable.
		ObjectOutputStream objOS = new ObjectOutputStream(new FileOutputStream(new File(fileName)));
		objOS.writeObject(obj);
		objOS.close();

	}

	public static Object readObject(String fileName) throws IOException, ClassNotFoundException{
		ObjectInputStream objIS = new ObjectInputStream(new FileInputStream(new File(fileName)));
		Object obj = objIS.readObject();
		objIS.close();
		return obj;
	}




	public static File getFile(String first,String...more) {

		// Paths.get joins the parts with the platform separator before the existence check.
		String savePath = Paths.get(first,more).toString();
		File file = new File(savePath);
		// 文件不存在的情况, 创建文件或目录
		if (!file.exists()) {
			if (file.isDirectory()) {
				file.mkdirs();
			} else {
				// Parent directories are made first because createNewFile does not create them; an
				// IOException is logged and the File is still returned.
				if (file.getParentFile() != null && !file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				try {
					file.createNewFile();
				} catch (IOException e) {
					logger.error(e, e);
				}
			}
		}
		return file;
	}

	/**
	 * 加载单个文件
	 */
	public static List<String> loadFile(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			logger.error(new StringBuilder("load file ").append(file.getName()).append(" failed").toString(), e);
		}
		return read(fis);
	}

	/**
	 * 读取文件内数据
	 */
	private static List<String> read(InputStream is) {
		List<String> list = new LinkedList<String>();
		BufferedReader br = null;
		try {
			// No charset is given, so bytes are decoded with the platform default charset.
			InputStreamReader isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String line = null;
			// Each line, without its terminator, is appended in order; if reading fails midway,
			// the lines read so far are returned.
			while((line = br.readLine()) != null) {
				list.add(line);
			}
		} catch (IOException e) {
			logger.error(e, e);
		} finally {
			try {
				if (br != null) {
					// Closing the reader also closes the stream that was passed in, so callers do
					// not close it themselves.
					br.close();
				}
			} catch (IOException e) {
				logger.error(e, e);
			}
		}
		return list;
	}

	/**
	 * 从classpath中获取src路径下的数据
	 */
	@SuppressWarnings("resource")
	public static List<String> loadFile(Object obj, String src) {
		// ClassLoader resource names are resolved from the classpath root and take no leading
		// slash.
		InputStream fis = obj.getClass().getClassLoader().getResourceAsStream(src);
		return read(fis);
	}

	/**
	 * 获取文件的后缀名
	 */
	public static String getFileExt(String path) {

		String name = getName(path);

		// The name after the last backslash is split on dots and the last piece returned:
		// "a\\b.tar.gz" gives "gz", and a name with no dot comes back whole.
		String[] split = name.split("\\.");

		return split[split.length - 1];
	}

	/**
	 * 取得文件的md5
	 */
	public static String getFileMd5(File file) {

		// Anything that is not a regular file, including a missing path or a directory, is
		// rejected before the file is opened.
		if (!file.isFile()) {
			throw new NumberFormatException("参数错误！请输入校准文件");
		}
		FileInputStream fis = null;
		byte[] rb = null;
		DigestInputStream digestInputStream = null;
		StringBuilder sb = null;
		try {
			fis = new FileInputStream(file);
			MessageDigest md5 = MessageDigest.getInstance("md5");
			digestInputStream = new DigestInputStream(fis, md5);
			byte[] buffer = new byte[4096];
			// read的过程中进行md5处理，直到读完文件
			while (digestInputStream.read(buffer) > 0) {
			}
			md5 = digestInputStream.getMessageDigest();
			rb = md5.digest();
			sb = new StringBuilder();
			String hex;
			for (int i = 0; i < rb.length; i++) {
				// Masking with 0xFF turns the signed byte into 0..255, and single-digit results
				// get a leading zero, so byte 0x0A becomes "0a" and the 16-byte digest yields 32
				// hex characters.
				hex = Integer.toHexString(0xFF & rb[i]);
				if (hex.length() < 2) {
					hex = new StringBuilder(String.valueOf('0')).append(hex).toString();
				}
				sb.append(hex);
			}
		} catch (Exception e) {
			logger.error(e, e);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				logger.error(e, e);
			}
		}

		return sb.toString();
	}

	/**
	 * 获取文件名称
	 */
	public static String getName(String path) {
		// Only backslash counts as a separator: "C:\\dir\\f.txt" gives "f.txt", and a path without
		// one is returned whole since lastIndexOf gives -1.
		return path.substring(path.lastIndexOf("\\") + 1);
	}

	public static void main(String[] args) {
		Map<String,String> map = new HashMap<String,String>();
		map.put("alice", new String("lee"));
		map.put("bob",new String("chen"));

		try {
			// Round-trips a small map through writeObject and readObject on a fixed file.
			writeObject("D:\\test.rd",map);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			Object obj = readObject("D:\\test.rd");
			map = (Map)obj;
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}

	}


}
