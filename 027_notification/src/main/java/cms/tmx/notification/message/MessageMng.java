/*
 * Keeps the per-user, per-post message history. Each recorded message is prepended to the full
 * list and buffered both for the visible table and for the day's log file. Before login it picks
 * today's file, loads and decrypts earlier entries, and restores the chosen visible types from
 * type.msg. After each record and on exit, pending messages are appended as encrypted JSON lines.
 * The visible list holds messages whose content or account contains the search text and whose type
 * is selected, where "全部" selects all types.
 */
package cms.tmx.notification.message;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MScheduler;
import cms.tmx.core.utils.DesEncrypt;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.notification.IMessage;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MessageMng {
	
	/**
	 * Newest first, because both record and loading insert later messages at index 0.
	 */
	private List<Message> all = new LinkedList<>();
	private ObservableList<Message> list = FxUtils.newList();
	private StringProperty search = new SimpleStringProperty("");
	/**
	 * Selected type labels; changes trigger filterMsg, and the list is saved to type.msg on
	 * destroy.
	 */
	public ObservableList<String> validType = FxUtils.newList();
	public BooleanProperty changed = new SimpleBooleanProperty();
	private File file;
	private File fileType;
	private static final Logger logger = LogManager.getLogger(Message.class);
	@Inject
	private MEventService es;
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	/**
	 * se is set to LOG_INTERVAL (30 s) and used for file writes; seAdd is set to ADD_INTERVAL (1
	 * s) and used for table additions.
	 */
	@Inject
	private MScheduler se;
	@Inject
	private MScheduler seAdd;
	private static final int LOG_INTERVAL = 30*1000;
	private static final int ADD_INTERVAL = 1000;
	private List<Message> messages = new ArrayList<>();
	/**
	 * msgLock guards the write buffer, and validLock guards all, cacheList and the rebuild of the
	 * visible list.
	 */
	private ReentrantLock msgLock = new ReentrantLock();
	private ReentrantLock validLock = new ReentrantLock();
	/**
	 * Messages waiting to be added to the visible list in one batch.
	 */
	private List<Message> cacheList = new ArrayList<Message>();

	@PostConstruct
	public void init(){
		// Loading is tied to pre-login, and exit writes whatever is still in the write buffer.
		es.subscribe(MxTopic.STAGE_PRE_LOGIN, event -> loadMessageLog());
		es.subscribe(MxTopic.ON_EXIT, event -> recordCache());
		se.setInterval(LOG_INTERVAL);
		seAdd.setInterval(ADD_INTERVAL);
		search.addListener(ob -> filterMsg());
	}	

	private void initValidType() {
		List<String> list = new LinkedList<>();
		ObjectInputStream oos = null;
        // An empty type.msg, as created on first use, skips reading and falls back to the
        // defaults.
        if (fileType.length() != 0) {
            try {
                FileInputStream fis = new FileInputStream(fileType);
                oos = new ObjectInputStream(fis);
                // A read failure leaves the list empty, which also yields the default selection.
                list.addAll((List<String>)oos.readObject());
            } catch (Exception e) {
    			logger.error("消息提示类别勾选文件保存失败" + e);
            } finally{
            	if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
            			logger.error("消息提示类别勾选文件保存失败" + e);
                    }
                }
            }
        }
        // Default selection: "全部" followed by every TIPS_MAP key.
        if(list.isEmpty()){
        	list.add("全部");
        	list.addAll(IMessage.TIPS_MAP.keySet());
        }
        validType.addAll(list);
        // The listener is added after the initial addAll, so restoring saved types does not
        // trigger a rebuild; loadMessageLog triggers it after loading instead.
        validType.addListener((javafx.beans.Observable ob) -> filterMsg());
	}

	private void filterMsg(){
		validLock.lock();
		list.clear();
		for (Message msg : all) {
			// An empty search matches every message, because contains("") is true.
			if((msg.getCont().contains(getSearch()) || msg.getAccount().contains(getSearch())) && (validType.contains("全部") || validType.contains(msg.getType()))){
				list.add(msg);
			}
		}
		validLock.unlock();
	}


    @PreDestroy
    public void onModelClose() {
        ObjectOutputStream oos = null;
        try {
            FileOutputStream fos = new FileOutputStream(fileType);
            oos = new ObjectOutputStream(fos);
            // Copies into a LinkedList so the stored object is a serializable list that
            // initValidType reads back as List<String>.
            oos.writeObject(new LinkedList<String>(validType));
        } catch (IOException e) {
			logger.error("消息提示类别勾选文件保存失败" + e);
        } finally{
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
        			logger.error("消息提示类别勾选文件保存失败" + e);
                }
            }
        }
    }

	/**
	 * validLock is held only while touching all and cacheList, and msgLock only while adding to
	 * the write buffer, so the two locks are never held together.
	 */
	public synchronized void record(Message message) {
		validLock.lock();
		try {
			all.add(0,message);
			addToTable(message);
		} finally {
			validLock.unlock();
		}
		msgLock.lock();
		try {
			messages.add(message);
		} finally {
			msgLock.unlock();
		}
		runRecord();
	}	
	
	/**
	 * Only messages whose type string is itself in validType are batched here, and the search text
	 * is not checked.
	 */
	private void addToTable(Message message) {
		if(validType.contains(message.getType())){
			this.cacheList.add(0,message);
		}
		runAsynAdd();
	}
	
	private void runAsynAdd() {
		// Each call schedules a task that swaps cacheList out under validLock. It then prepends
		// the whole batch to the visible list on the JavaFX thread, which keeps the list newest
		// first.
		seAdd.schedule(event -> {
			validLock.lock();
			List<Message> newList = new ArrayList<>();
			try {
				newList.addAll(cacheList);
				cacheList.clear();
			} finally {
				validLock.unlock();
			}
			Platform.runLater(() -> this.list.addAll(0, newList));
		});
	}


	private void runRecord() {
		se.schedule(event -> recordCache());
	}

	private void recordCache() {
		// Swaps out the pending messages under the lock, so the file write happens without holding
		// it.
		msgLock.lock();
		List<Message> records = new ArrayList<>();
		try {
			records.addAll(messages);
			messages.clear();
		} finally {
			msgLock.unlock();
		}
		Gson gson = new Gson();
		PrintWriter pw = null;
		try {
			// Opens the file in append mode and writes one encrypted JSON line per message in
			// arrival order. On failure the batch is logged and lost, since the buffer was already
			// cleared.
			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
			for (Message msg : records) {
				pw.println(DesEncrypt.encrypt(gson.toJson(msg)));
			}
		} catch (Exception e) {
			logger.error("获取记录输出流失败:" + e);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	private void loadMessageLog() {
		checkFileIsNew();
		initValidType();
		
		BufferedReader br = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			br = new BufferedReader(isr);
			String line = null;
			List<String> lines = new LinkedList<String>();
			while((line = br.readLine()) != null){
				try {
					// A line that fails to decrypt is logged and skipped, and the remaining lines
					// still load.
					lines.add(DesEncrypt.decrypt(line, "<DES_KEY_PLACEHOLDER>"));
				} catch (Exception e) {
					logger.error("单条数据解密失败");
				}
			}
			final List<Message> listMsg = new LinkedList<Message>();
			String json;
			Gson gson = new Gson();
			for(Iterator<String> iterator = lines.iterator(); iterator.hasNext();){
				json = iterator.next();
				try {
					Message msg = gson.fromJson(json, Message.class);
					// File lines are oldest first, so inserting each at index 0 gives newest
					// first.
					listMsg.add(0,msg);
				} catch (Exception e) {
					logger.error("单条数据转换出错："+json, e);
				}
			}
			// all and the visible list are updated on the JavaFX thread.
			Platform.runLater(() -> {
				all.addAll(listMsg);
				filterMsg();
			});
		} catch (FileNotFoundException e) {
			logger.error("file not found exception", e);
		} catch (IOException e) {
			logger.error("io exception",e);
		} finally{
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
					logger.error("io exception",e);
				}
			}
		}
	}

	private void checkFileIsNew(){
		// The log lives under user.dir/message/<user id>/<post id>/, in one file per day named by
		// today's date in yyyyMMdd form with the .msg suffix.
		String userId = eCore.getStr(MxDict.USER_ID);
		String postId = eCore.getStr("post_id");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String today = sdf.format(new Date());
		String baseDir = System.getProperty("user.dir");
		Path savePath = Paths.get(baseDir, "message", userId, postId, today + ".msg");
		file = savePath.toFile();
		File parentFile = file.getParentFile();
		if(!parentFile.exists()){
			parentFile.mkdirs();
		}
		// Deletes every file in that folder except today's log and type.msg, so only the current
		// day's history is kept.
		for (File f : parentFile.listFiles()) {
			if (!f.getName().equals(file.getName()) && !f.getName().equals("type.msg")) {
				f.delete();
			}
		}
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				logger.error(e,e);
			}
		}
		Path typePath = Paths.get(baseDir, "message", userId, postId, "type.msg");
		fileType = typePath.toFile();
		if(!fileType.exists()){
			try {
				fileType.createNewFile();
			} catch (IOException e) {
				logger.error(e,e);
			}
		}
	}
	
	
	public ObservableList<Message> getList() {
		return list;
	}

	public ObservableList<String> getValidTypes() {
	    return validType;
	}

	/**
	 * Replaces the selection, and the listener added in initValidType then rebuilds the visible
	 * list.
	 */
	public void setValidTypes(List<String> types) {
	    validType.setAll(types);
	}

	/**
	 * Changing the search text rebuilds the visible list through the listener added in init.
	 */
	public final StringProperty searchProperty() {
	    return this.search;
	}
	

	public final String getSearch() {
	    return this.searchProperty().get();
	}
	

	public final void setSearch(String search) {
	    this.searchProperty().set(search);
	}

	

}
