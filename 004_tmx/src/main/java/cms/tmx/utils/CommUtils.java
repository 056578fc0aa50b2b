/*
 * Collects host identifiers: IP, MAC, host name, OS name, CPU id, disk serial, volume serial, a
 * partition summary and a virtual-disk flag. It tries several sources in turn: JDK network and
 * file-store APIs, wmic, a generated VBScript, the vol command, a diskid.exe helper and the Sigar
 * native library. Most getters cache their first result in a static field and return it unchanged
 * on later calls. Most values pass through toEscapeAndtruncate, which backslash-escapes separator
 * characters and keeps only the tail. Failures are logged and replaced by NA, and getHdNumberFromC
 * and isVirtual share one cached map filled by getHDInfoFromC.
 */
package cms.tmx.utils;

import cn.hutool.core.io.file.FileReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

public class CommUtils {

  private static final Logger logger = LogManager.getLogger(CommUtils.class);

  private static final String IS_VIRTUAL = "IS_VIRTUAL";
  private static final String HD_MODEL = "HD_MODEL";
  private static final String HD_SERIALNUMBER = "HD_SERIALNUMBER";
  
  static {
    // Loads the Sigar native library from the dll folder under the working directory. A failure is
    // only printed, so getPI later fails inside its Throwable catch and reports NA.
    try {
      String 动态路径 = System.getProperty("user.dir") + File.separator + "dll" + File.separator + "sigar-x86-winnt.dll";
      System.load(动态路径);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Per-value caches where an empty string means not yet computed. Access is unsynchronized except
   * in getCPUSerial and getHDInfoFromC, so concurrent first calls may each run the lookup.
   */
  private static String ip = "";
  private static String mac = "";
  private static String sn = "";
  /**
   * Marks getSerialNumber as finished on each success path and after the file-store fallback, so
   * the slow external commands are not repeated.
   */
  private static boolean bSNGot = false;

  /**
   * File-store attribute holding the volume serial; callers read it as text and parse it as a
   * decimal long.
   */
  private static final String ATTR_SN = "volume:vsn";
  private static Map<String,String> hdInfoMap;

  /**
   * Characters that toEscapeAndtruncate prefixes with a backslash: @ : ; , | and the backslash
   * itself.
   */
  private static final String ESCAPECHAR = "@:;,|\\\\";

  /**
   * @return String
   * @Title: getIP
   * @Description:获取本地ip
   */
  public static String getIP() {
    // If the host lookup fails, ip stays empty and toEscapeAndtruncate turns it into NA, which is
    // then cached like a real address. The 15-character limit fits a dotted IPv4 address such as
    // 192.168.100.200.
    if (!ip.isEmpty()) {
      return ip;
    }
    InetAddress ia = null;
    try {
      ia = InetAddress.getLocalHost();
      ip = ia.getHostAddress();
    } catch (Exception e) {
      logger.error("获取本地ip失败", e);
    }
    ip = toEscapeAndtruncate(ip,15); 
    if (StringUtils.isEmpty(ip)) {
      ip = "NA";
    }
    return ip;
  }

  /**
   * @return String
   * @Title: getMAC
   * @Description:获取mac
   */
  public static String getMAC() {
    if (!mac.isEmpty()) {
      return mac;
    }
    try {
      InetAddress ia = InetAddress.getLocalHost();
      // Uses the hardware address of the interface bound to the local host address. If no
      // interface or address is found, the resulting NullPointerException lands in the catch and
      // mac becomes NA.
      byte[] byteMAC = NetworkInterface.getByInetAddress(ia).getHardwareAddress();
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < byteMAC.length; i++) {
        String value = Integer.toHexString(byteMAC[i] & 0xFF);
        // Pads single-digit bytes so each byte gives two hex digits: 0x0A becomes 0A rather than
        // A, and a six-byte address gives 12 characters.
        if (value.length() == 1) {
          sb.append(0);
          sb.append(value);
        } else {
          sb.append(value);
        }
      }
      mac = sb.toString().toUpperCase();
      mac = toEscapeAndtruncate(mac,18);
    } catch (Exception e) {
      logger.error("获取mac失败", e);
    }
    if (StringUtils.isEmpty(mac)) {
      mac = "NA";
    }
    return mac;
  }

  /**
   * 获取硬盘序列号
   *
   * @return String
   */
  public static String getSerialNumber() {
    if (bSNGot) {
      return sn;
    }
    long begin = System.currentTimeMillis();

    // Sources are tried in order: the diskid.exe helper, then wmic, then the volume serials of the
    // file stores. The first non-empty result is escaped, truncated to 32 characters and cached.
    String hdNumberFromC = getHdNumberFromC();//通过C驱动程序diskid获取硬盘序列号 

    if (hdNumberFromC != null && !StringUtils.isEmpty(hdNumberFromC.trim())) {
      bSNGot = true;
      sn = toEscapeAndtruncate(hdNumberFromC.trim(),32);
      return sn;
    } else {
      /* not get serial number by diskid.exe ,try  wmic */
      String serial = "";
      Scanner sc = null;
      try {
        /** 获取硬盘: wmic diskdrive get serialnumber */
        Process process = Runtime.getRuntime().exec(new String[]{"wmic", "diskdrive", "get", "serialnumber"});
        /** 关闭子进程的输入流 */
        process.getOutputStream().close();
        sc = new Scanner(process.getInputStream());
        /** 去掉属性名 */
        sc.next();
        serial = sc.next();
        if (!StringUtils.isEmpty(serial)) {

          // A serial that StringUtils.isNum accepts is rewritten in hexadecimal, so 255 becomes
          // FF. If the conversion throws, the decimal text is kept.
          if (StringUtils.isNum(serial)) {
            try {
              serial = new BigDecimal(serial).toBigInteger().toString(16).toUpperCase();
            } catch (Exception e) {

            }

          }
          sn = toEscapeAndtruncate(serial,32);
          bSNGot = true;
          return sn;
        }
      } catch (Exception e) {
        e.printStackTrace();
        logger.error("通过wmic获取硬盘id失败", e);
      }
    }

    // In this last fallback, every file store is visited and each parsable serial overwrites sn,
    // so the last one wins. Negative values are negated before hex formatting, so -255 gives FF.
    // This value is neither escaped nor truncated.
    for (FileStore store : FileSystems.getDefault().getFileStores()) {
      try {

        String storeSN = store.getAttribute(ATTR_SN).toString();
        if (storeSN.isEmpty()) {
          continue;
        }
        try {
          long num = Long.parseLong(storeSN);
          sn = Long.toString(num > 0 ? num : 0 - num, 16).toUpperCase();
        } catch (Exception e) {
          logger.error("获取硬盘序列号失败", e);
        }

      } catch (IOException | UnsupportedOperationException e) {
        logger.error("获取硬盘序列号失败", e);
      }
    }
    // Set even when nothing was found, so NA is cached and no source is retried.
    bSNGot = true;

    if (StringUtils.isEmpty(sn)) {
      sn = "NA";
    }
    logger.info("获取硬盘序列号:" + sn + "takes:" + (System.currentTimeMillis() - begin));
    return sn;
  }
  
  /**
   * 通过C程序获取硬盘信息
   *
   * @return
   */
  private synchronized static Map<String,String> getHDInfoFromC() {
    // The map is assigned before the helper runs, so even a failed run is cached and diskid.exe
    // starts at most once per process. After a failure the map is empty, so callers see a null
    // serial and a non-virtual disk.
    if (hdInfoMap != null) {
      return hdInfoMap;
    }
    hdInfoMap = new HashMap<>();
    
    try {
      // Deleting the previous output first keeps a stale file from being read if the helper writes
      // no new one within the wait.
      File oldFile = new File(System.getProperty("user.dir") + File.separator + ".hdsn.output");
      if (oldFile.exists()) {
        oldFile.delete();
      }
      Process exec = Runtime.getRuntime().exec(System.getProperty("user.dir") + File.separator + "dll" + File.separator + "diskid.exe");
      // wait up to 3 seconds for the output file to be created
      exec.waitFor(3, TimeUnit.SECONDS);
      File file = new File(System.getProperty("user.dir") + File.separator + ".hdsn.output");
      FileReader fileReader = new FileReader(file);
      // The first output line is the serial and the second the disk model. With only one line,
      // neither a model nor a virtual flag is stored.
      List<String> lines = fileReader.readLines();
      if (lines.isEmpty()) {
        hdInfoMap.put(HD_SERIALNUMBER, "");
        hdInfoMap.put(IS_VIRTUAL, "false");
        hdInfoMap.put(HD_MODEL, "");
        return hdInfoMap;
      }
      hdInfoMap.put(HD_SERIALNUMBER, lines.get(0));
      if (lines.size() >= 2) {
        hdInfoMap.put(HD_MODEL, lines.get(1));
        hdInfoMap.put(IS_VIRTUAL, isVirtualHd(lines.get(1)));
      }
      return hdInfoMap;
    } catch (Exception e) {
      logger.error("通过diskId程序获取硬盘信息失败", e);
    }
    return hdInfoMap;
  }

  /**
   * @param hdModel 硬盘型号
   * @return String
   * @Title: isVirtualHd
   * @Description:是否该硬盘为虚拟硬盘
   */
  private static String isVirtualHd(String hdModel) {
    // Case-insensitive substring match against common hypervisor disk names, returned as text to
    // fit the string-valued map.
    hdModel = hdModel.toUpperCase();
    if (hdModel.contains("VBOX")
            || hdModel.contains("VIRT")
            || hdModel.contains("VMWARE")
            || hdModel.contains("QEMU")
            || hdModel.contains("XEN")) {
      return "true";
    }
    return "false";
  }

  public static void main(String[] args) {
    // Manual check that prints sample escape output and the volume and partition values.
    System.err.println("\\@");
    String str = StringUtils.chineseToAscii("的\\小@脑");
      System.out.println(StringUtils.chineseToAscii("\\@"));
    System.out.println(toEscapeAndtruncate(str,15));
    System.out.println(getVOL());
    System.out.println(getPI());
    System.out.println(getVolNew());
  }

  private static String newVol = "";

  public static String getVolNew() {
    if (!newVol.isEmpty()) {
      return newVol;
    }
    // ss is the drive prefix of the user's home, so C:\Users\x gives C:. When the home has no
    // colon, ss stays empty and every store matches.
    String ss = "";
    String userHome = System.getProperty("user.home");
    if (!userHome.isEmpty() && userHome.contains(":")) {
      ss = userHome.split(":")[0] + ":";
    }
    StringBuilder sb = new StringBuilder("");
    for (FileStore store : FileSystems.getDefault().getFileStores()) {
      try {
        if (!store.toString().contains(ss)) {
          continue;
        }
        String storeSN = store.getAttribute(ATTR_SN).toString();
        if (storeSN.isEmpty()) {
          continue;
        }
        long num = Long.parseLong(storeSN);
        // The builder is reset for each matching store, so the last matching store with a parsable
        // serial sets newVol.
        sb = new StringBuilder("");
        String str16 = Long.toString(num > 0 ? num : 0 - num, 16).toUpperCase();
        sb.append(str16);
        if (sb.length() == 0) {
          continue;
        }
        // Pads to eight hex digits and splits after four. For example, 305419896 is 12345678 in
        // hex and becomes 1234-5678, which fits the 10-character limit.
        while (sb.length() < 8) {
          sb.insert(0, "0");
        }
        if (sb.length() >= 4) {
          sb.insert(4, "-");
        }
        newVol = toEscapeAndtruncate(sb.toString(),10);
      } catch (Exception e) {
        logger.error("获取硬盘序列号失败", e);
      }
    }

    if (StringUtils.isEmpty(newVol)) {
      // Falls back to parsing the vol command output; if getVOL already returned NA, it passes
      // through unchanged.
      newVol = toEscapeAndtruncate(getVOL(),10);
    }
    if (StringUtils.isEmpty(newVol)) {
      newVol = "NA";
    }
    return newVol;
  }

  /**
   * @param string
   * @param length 最大长度
   * @return String
   * @Title: toEscapeAndtruncate
   * @Description:转义特殊字符，并保留末尾指定长度
   */
  private static String toEscapeAndtruncate(String string, int length) {
    
    try {
      // Empty input and any exception during escaping or cutting both yield NA.
      if (StringUtils.isEmpty(string)) {
        return "NA";
      }
      char[] chars = string.toCharArray(); // 获取当前字符串的字符数组
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < chars.length; i++) {
        if (ESCAPECHAR.contains(String.valueOf(chars[i]))) {
          sb.append("\\").append(chars[i]);
        } else {
          sb.append(chars[i]);
        }
      }

      String str = sb.toString();
      
      // After cutting, a tail that begins with a complete escaped pair is kept. Otherwise up to
      // two leading escape-set characters are dropped. For example, ab@cd escapes to ab\@cd: with
      // length 4 the tail \@cd is kept, while with length 3 the tail @cd loses its @ and cd is
      // returned, which is shorter than the limit.
      if (str.length() > length) {
        str = str.substring(str.length() - length);
        if(str.startsWith("\\\\") || str.startsWith("\\@") ||str.startsWith("\\:") ||str.startsWith("\\;")
            ||str.startsWith("\\,") ||str.startsWith("\\|")) {
          return str;
        }
        
        if(ESCAPECHAR.contains(String.valueOf(str.charAt(0)))) {
          str = str.substring(1);
        }
        if(ESCAPECHAR.contains(String.valueOf(str.charAt(0)))) {
          str = str.substring(1);
        }
        return str;
      }
      
      return str;
    
  } catch (Exception e) {
    logger.error("转义出错"+string, e);
  }
    
    return "NA";
    
   
  }

  /**
   * CPU序列号，先通过wmic获取，失败时通过vbs脚本获取
   */
  private static String cpuId = "";

  /**
   * Synchronized, so concurrent first calls run the external commands only once. wmic prints a
   * header and then the id; the first token is skipped and the second is taken as the id, keeping
   * its last 20 characters.
   */
  public static synchronized String getCPUSerial() {
    if (!cpuId.isEmpty()) {
      return cpuId;
    }
    String serial = "";
    /** 获取cpu命令: wmic cpu get ProcessorId */
    Scanner sc = null;
    try {
      Process process = Runtime.getRuntime().exec(new String[]{"wmic", "cpu", "get", "ProcessorId"});
      /** 关闭子进程的输入流 */
      process.getOutputStream().close();
      sc = new Scanner(process.getInputStream());
      /** 去掉属性名 */
      sc.next();
      serial = sc.next();
      if (!StringUtils.isEmpty(serial)) {
        cpuId = toEscapeAndtruncate(serial,20);
        return cpuId;
      }
    } catch (Exception e) {
      e.printStackTrace();
      logger.error("通过wmic获取cpuId失败", e);
    }

    Process process;
    String result = "";
    try {
      logger.info("通过vbs获取cpuId开始");
      // In the fallback, a VBScript that asks WMI for the first processor's id is written to a
      // temp file and run with cscript, and all output lines are concatenated.
      File file = File.createTempFile("tmp", ".vbs");
      file.deleteOnExit();
      FileWriter fw = new FileWriter(file);
      String vbs = "On Error Resume Next \r\n"
              + " strComputer = \".\"  \r\n"
              + "Set objWMIService = GetObject(\"winmgmts:\" _ \r\n"
              + "& \"{impersonationLevel=impersonate}!\\\\\" & strComputer & \"\\root\\cimv2\") \r\n"
              + "Set colItems = objWMIService.ExecQuery(\"Select * from Win32_Processor\")  \r\n"
              + " For Each objItem in colItems \r\n"
              + " Wscript.Echo objItem.ProcessorId  \r\n"
              + " exit for  ' do the first cpu only! \r\n"
              + " Next";
      fw.write(vbs);
      fw.close();
      process = Runtime.getRuntime()
              .exec("cscript //NoLogo " + file.getPath());
      BufferedReader input = new BufferedReader(
              new InputStreamReader(process.getInputStream()));
      String line;
      while ((line = input.readLine()) != null) {
        result += line;
      }
      logger.info("通过vb获取cpuId结果" + result);
      input.close();
      file.delete();
    } catch (Exception e) {
      logger.error("通过vbs获取cpuId失败", e);
    }
    // Output that contains NULL in any case, or is at most one character after trimming, is cached
    // as NA.
    if ((result == null) || result.toUpperCase().contains("NULL") || result.trim().length() <= 1) {
      result = "NA";
      cpuId = result;
    } else {
      result = toEscapeAndtruncate(result.trim(),20);
      cpuId = result;
    }

    return result;
  }

  /**
   * 主机名
   */
  private static String pcName = "";

  public static String getPCName() {
    InetAddress ia;
    if (!pcName.isEmpty()) {
      return pcName;
    }
    try {
      ia = InetAddress.getLocalHost();
      // The host name goes through StringUtils.chineseToAscii before escaping. A lookup failure
      // returns NA without caching it, so the next call retries.
      String pcN = StringUtils.chineseToAscii(ia.getHostName().toString());
      pcName = toEscapeAndtruncate(pcN,20);
      return pcName;
    } catch (Exception e) {
      logger.error("获取本机名称失败", e);
    }
    return "NA";
  }

  /**
   * 硬盘分区信息
   */
  private static String pi = "";

  public static String getPI() {
    if (!pi.isEmpty()) {
      return pi;
    }
    try {
      StringBuilder sb = new StringBuilder();
      Sigar sigar = new Sigar();
      // Builds dir^type^size for one file system, using the drive letter before the colon. A local
      // disk whose total is 487587840 gives C^NTFS^465G, since the total is divided by 1048576.
      FileSystem[] fslist = sigar.getFileSystemList();
      for (int i = 0; i < fslist.length; i++) {
        FileSystem fs = fslist[i];
        if (fs.getDirName().contains(":")) {
          sb.append(fs.getDirName().split(":")[0]);
        } else {
          sb.append(fs.getDirName());
        }
        sb.append("^");
        sb.append(fs.getSysTypeName());
        sb.append("^");
        // 文件系统用量
        FileSystemUsage usage = null;
        try {
          usage = sigar.getFileSystemUsage(fs.getDirName());
        } catch (SigarException e) {
          logger.error("获取磁盘信息失败", e);
          // A failed usage lookup skips the size, but the name and type already appended remain,
          // and the next file system is appended after them.
          continue;
        }
        // Only local disks get a size; every other type ends with a bare separator.
        switch (fs.getType()) {
          case 0: // TYPE_UNKNOWN ：未知
            break;
          case 1: // TYPE_NONE
            break;
          case 2: // TYPE_LOCAL_DISK : 本地硬盘
            sb.append(usage.getTotal() / 1048576L + "G");
            break;
          case 3:// TYPE_NETWORK ：网络
            break;
          case 4:// TYPE_RAM_DISK ：内存盘
            break;
          case 5:// TYPE_CDROM ：光驱
            break;
          case 6:// TYPE_SWAP ：页面交换
            break;
        }
        // sb is non-empty as soon as anything is appended, so the loop ends after the first file
        // system whose usage lookup succeeds.
        if(!StringUtils.isEmpty(sb.toString())) {
          break;
        }
      }
      if (sb.length() > 1) {
        pi = sb.toString();
        pi = toEscapeAndtruncate(pi,20);
      }
    } catch (Throwable e) {
      logger.error("获取硬盘分区信息失败", e);
    }
    if (StringUtils.isEmpty(pi)) {
      pi = "NA";
    }
    return pi;
  }

  private static String vol = "";

  /**
   * 获取指定硬盘的卷标号
   *
   * @param dir
   * @return String
   */
  private static String getVol(String dir) {
    // Runs cmd's vol for the given drive and reads its output as GBK. On IOException the drive
    // argument itself is returned.
    String cmdStr = "cmd /c vol " + dir;
    String volStr = "";
    InputStream in = null;
    try {
      Process pro = Runtime.getRuntime().exec(cmdStr);
      in = pro.getInputStream();
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "GBK"));
      String strTemp = "";
      while ((strTemp = bufferedReader.readLine()) != null) {
        volStr += strTemp;
      }
      // Chinese output is cut after the phrase that precedes the serial, and English output after
      // the last "is" plus its following space. So "... is 1234-5678" gives 1234-5678, and spaces
      // are then removed.
      if (volStr.contains("驱动器")) {
        volStr = volStr.substring(volStr.indexOf("序列号是") + 4, volStr.length());
      } else if (volStr.contains("Volume in drive")) {
        volStr = volStr.substring(volStr.lastIndexOf("is") + 3, volStr.length());
      }
    } catch (IOException e) {
      e.printStackTrace();
      return dir;
    }
    if (volStr!=null) {
      volStr = volStr.replaceAll(" ", "");
    }
    if(StringUtils.isEmpty(volStr)) {
      volStr = "NA";
    }
    return volStr;
  }

  /**
   * @return String
   * @Title: getVOL
   * @Description:获取卷标号
   */
  public static String getVOL() {
    if (!vol.isEmpty()) {
      return vol;
    }
    String userHome = System.getProperty("user.home");
    if (!userHome.isEmpty() && userHome.contains(":")) {
      // The drive letter comes from user.home; without a colon, vol is just the colon. Whatever
      // getVol returns, including NA or the drive string on error, is cached.
      vol = userHome.split(":")[0];
    }
    vol += ":";
    vol = getVol(vol);
    return vol;
  }

  private static String osv = "";

  public static String getOSV() {
    if (!osv.isEmpty()) {
      return osv;
    }
    osv = System.getProperty("os.name");// 得到操作系统的名称
    if (StringUtils.isEmpty(osv)) {
      osv = "NA";
    }
    return osv;
  }

  /**
   * 通过C程序获取硬盘序列号
   *
   * @return
   */
  public static String getHdNumberFromC() {
    // Returns null when the helper run threw, and an empty string when its output file had no
    // lines.
    Map<String, String> hdInfoFromC = getHDInfoFromC();
    return hdInfoFromC.get(HD_SERIALNUMBER);
  }

  /**
   * 是否虚拟机
   *
   * @return
   */
  private static Boolean isVirtual;

  public static boolean isVirtual() {
    // Cached in a Boolean so that null means not yet checked. The result is true only when the
    // helper reported a model that isVirtualHd matched.
    if (isVirtual != null) {
      return isVirtual;
    }
    Map<String, String> hdInfoFromC = getHDInfoFromC();
    if ("true".equals(hdInfoFromC.get(IS_VIRTUAL))) {
      isVirtual = true;
    } else {
      isVirtual = false;
    }
    return isVirtual;

  }
  public static   String newMac(){

    // Walks all interfaces, skipping those without a hardware address, those whose display name
    // contains VPN, VMWARE or VIRTUALBOX, and addresses that do not give 12 hex digits. It returns
    // the first remaining non-virtual address, and the result is not cached.
    String lastMac = "";
    try {
      Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();

      while (enumeration.hasMoreElements()) {

        StringBuffer stringBuffer = new StringBuffer();

        NetworkInterface networkInterface = enumeration.nextElement();

        if (networkInterface != null) {

          byte[] bytes = networkInterface.getHardwareAddress();

          if (bytes != null && networkInterface.getDisplayName() != null) {

            for (int i = 0; i < bytes.length; i++) {

              int tmp = (0xff & bytes[i]);

              String str = Integer.toHexString(tmp);

              if (str.length() == 1) {

                stringBuffer.append("0" + str);

              } else {

                stringBuffer.append(str);

              }

            }
            // lastMac is set before the filters run. If nothing qualifies, the method returns the
            // last formatted address, possibly a skipped one, or an empty string.
            lastMac = stringBuffer.toString().toUpperCase();
            if (networkInterface.getDisplayName()!=null && (
                    networkInterface.getDisplayName().toUpperCase().contains("VPN")
                            || networkInterface.getDisplayName().toUpperCase().contains("VMWARE")
                            ||networkInterface.getDisplayName().toUpperCase().contains("VIRTUALBOX"))
            ) {

              continue;

            }
            if (lastMac.length() != 12) {
              continue;
            }
            /**
             * 非虚拟网卡
             */
            if (!networkInterface.isVirtual()) {
              return lastMac;
            }
          }

        }

      }

    } catch (Exception e) {

      e.printStackTrace();
    }
    return lastMac;
  }

}
