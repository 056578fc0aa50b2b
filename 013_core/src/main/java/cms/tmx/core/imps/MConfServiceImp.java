/*
 * Loads application configuration from a conf folder under the working directory and serves typed
 * lookups from it. At injection time init creates the users, data and conf folders and publishes
 * the base and conf paths into the context. It then reconfigures Log4j from conf/log4j2.xml, loads
 * client.properties and overlays user.properties, so every getter reads the merged application
 * props. It also deletes log files named for the date thirty days back, records client.type in the
 * shared core event, and hands the new logger to the event service.
 */
package cms.tmx.core.imps;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MProps;
import cms.tmx.define.MxDict;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MConfServiceImp implements MConfService {
    /**
     * Reassigned in init after Log4j is reconfigured, so later messages follow the loaded
     * configuration.
     */
    private Logger logger = LogManager.getLogger(MConfServiceImp.class);

    private MProps propsApp = new MProps();
    private MProps propsUser = new MProps();
    /**
     * The shared core event, written with client.type during init.
     */
    @Inject @Named(MxDict.CORE_EVENT)
    private MEvent eCore;
    @Inject
    private MEventServiceImp ms;
    
    /**
     * The path fields are set only in init; getProps and getFile resolve names against confPath.
     */
    private String userDir;
    private String dataDir;
    private String confPath;
    private String baseDir;

    /**
     * 初始化各種路徑
     */
    @PostConstruct
    public void init(IEclipseContext ctxt) {

        // One try covers every step. A missing log4j2.xml, for example, throws
        // FileNotFoundException and skips property loading, log cleanup and setLogger, leaving
        // only the error log.
        try {
            /* base path  */
            baseDir = System.getProperty("user.dir");          
            ctxt.set("base.path", baseDir);
            
            /* user dir */
            userDir = Paths.get(baseDir, "users").toString();
            new File(userDir).mkdirs();
            
            /* data dir */
            dataDir = Paths.get(baseDir, "data").toString();
            new File(dataDir).mkdirs();

            /* conf path */
            Path path = Paths.get(baseDir, "conf");
            ctxt.set("conf.path", path.toString());

            path.toFile().mkdirs();
            confPath = path.toString();
 
            /* log config */
            System.setProperty("log4j.configurationFile", path.toString() + File.separator + "log4j2.xml");
            // These system properties only take effect if set before the logger context starts,
            // hence before the configuration below is applied.
            System.setProperty("Log4jContextSelector", "org.apache.logging.log4j.core.async.AsyncLoggerContextSelector");
            File log4j2 = new File(path.toString(), "log4j2.xml");
            ConfigurationSource source = new ConfigurationSource(new FileInputStream(log4j2));
            // Loggers made before this have started the context already, where initialize would
            // change nothing, so the configuration is applied to the running context.
            Configurator.reconfigure(ConfigurationFactory.getInstance().getConfiguration(LoggerContext.getContext(false), source));
            // Fetched again so the field holds a logger from the reconfigured context.
            logger = LogManager.getLogger(MConfServiceImp.class);
        
            /* load props */
            path = Paths.get(path.toString(), "client.properties");
            // client.properties is loaded first. user.properties goes into a separate MProps and
            // is copied over it by coverProps, so both loads must finish before that call.
            propsApp.load(path.toFile());
            path = Paths.get(confPath.toString(), "user.properties");
            propsUser.load(path.toFile());
            coverProps();
            
            /* delete old logs info */
            delLog(getDelLogDate());
            
            // Passes 0 as the default when reading the key.
            eCore.put("client.type", getValueAsInt("client.type", 0));

            // Until this call the event service has a null logger and logs nothing, so it receives
            // the logger only once configuration is in place.
            ms.setLogger(logger);
        } catch (Exception e) {
           logger.error("加载配置文件出错", e);
        }
    }
    /**
     * 用户配置文件优先级最高
     */
    private void coverProps(){
        // Each user key overwrites or adds the same key in propsApp. propsUser itself is left as
        // loaded and is what getUserProps returns.
        Set<Object> keySet = propsUser.keySet();
        Iterator<Object> it = keySet.iterator();
        while(it.hasNext()){
            String key = String.valueOf(it.next());
            Object value = propsUser.get(key);
            propsApp.setValue(key, value);
        }
    }
    /**
     * 删除log目录中文件名以指定日期结尾的日志。
     */
    private void delLog(String name){
        // Directories are filtered out; listFiles returns null if the log folder does not exist,
        // in which case nothing is deleted.
        File file = new File(Paths.get(baseDir, "log").toString());
        // The filter keeps only regular files, so subfolders of the log folder are never deleted.
        File[] files = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File f = new File(dir, name);
                if (f.isDirectory()) {
                    return false;
                }
                return true;
            }
        });
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            // This is a suffix test on the whole file name. A file is deleted only if its name
            // ends with the exact yyyy-MM-dd string, with nothing such as an extension after it.
            if (files[i].getName().endsWith(name)) {
                files[i].delete();
            }
        }
    }
    /**
     *  获取 当前时间往前 30天的日期。
     *@return yyyy-MM-dd 
     * */
    private String getDelLogDate(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calc = Calendar.getInstance();
        calc.setTime(new Date());
        // Calendar handles month and year rollover. Only the single day exactly thirty days back
        // is targeted, not every older day.
        calc.add(Calendar.DAY_OF_MONTH, -30);
        Date delDate = calc.getTime();  
        return sdf.format(delDate);
    }

    @Override
    public String getValue(String key, String def) {
        // Reads the merged props, so a key present in user.properties returns the user value.
        return propsApp.get(key, def);
    }

    @Override
    public void setValue(String key, Object value) {
       propsApp.setValue(key, value);
    }

    @Override
    public List<String> getValues(String key) {
       return propsApp.getValues(key);
    }

    @Override
    public void setValues(String key, List<String> values) {
        propsApp.setValues(key,values);
    }

    @Override
    public String getValue(String key) {
        return propsApp.get(key);
    }

    @Override
    public MProps getProps(String file) {
      // A fresh MProps is loaded from the conf folder on every call. A load failure is logged and
      // the object is returned as it stands, with no exception raised.
      MProps props = new MProps();
      try {
         props.load(Paths.get(confPath, file).toFile());
      } catch (Exception e) {
          logger.error("[conf service] load props file failed: " + file, e);
      }
      
      return props;
    }
    
    @Override
    public File getFile(String name) {
        File file = null;
        try {
            // The name is resolved under the conf folder, and a missing file is created empty.
            Path path = Paths.get(confPath, name);
            file = path.toFile();
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
        }
        return file;
    }

	@Override
	public boolean getValueAsBool(String key, boolean def) {
		return propsApp.getBool(key, def);
	}

	@Override
	public double getValueAsDouble(String key, double def) {
		return propsApp.getDouble(key, def);
	}

	@Override
	public int getValueAsInt(String key, int iDefault) {
		return propsApp.getInt(key, iDefault);
	}
    
    @Override
    public MProps getUserProps() {
        // Returns the held object itself. Changes made to it later do not reach propsApp, because
        // coverProps runs only once, in init.
        return propsUser;
    }

}
