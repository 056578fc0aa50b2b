/*
 * Stores image files in MongoDB as MIME Base64 text keyed by file name, and reads them back as
 * byte streams. The constructor builds one pooled client from ConfigReader settings and keeps the
 * database plus a default collection name. insert(File) re-encodes the image as JPEG through
 * base64() and upserts it by name; getOne(String) finds the document by name and decodes its
 * content. The other methods take a collection name and pass documents through. If setup throws,
 * the error is only logged and the fields keep their null values.
 */
package com.elrotro.wtrade.mongodb;

import com.elrotro.wtrade.config.ConfigReader;
import com.elrotro.wtrade.util.helper.StringUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ReadPreference;
import com.mongodb.WriteResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

import java.util.Base64;

public class MongoDBTemplate{

	private static Logger logger=Logger.getLogger(MongoDBTemplate.class);
	
	private MongoClient mongo;
	
	private DB db;
	
	private static MongoDBTemplate template;
	
	private String collcetion = null;
	
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static MongoDBTemplate getInstance(){
		if(template == null){
			template = new MongoDBTemplate();
		}
		return template;
	}
	
	/**
	 * 默认构造函数
	 */
	public MongoDBTemplate () {
		// Sets 30-second connect and socket timeouts and 30 to 100 pooled connections. The driver
		// multiplies the per-host pool size by the blocking multiplier to cap waiting threads:
		// with 4 processors that is 5 × 100 = 500.
		MongoClientOptions.Builder build = MongoClientOptions.builder();  
	    build.socketKeepAlive(true);
	    build.connectTimeout(30000);
	    build.connectionsPerHost(100);
		build.minConnectionsPerHost(30);
	    build.socketTimeout(30000);
	    build.threadsAllowedToBlockForConnectionMultiplier(
	    		Runtime.getRuntime().availableProcessors() + 1);
	    try {
			this.mongo = new MongoClient(ConfigReader.getString("mongodb"),build.build());
			// Reads may be served by a secondary, so a document just written may not be visible to
			// an immediate read.
			mongo.setReadPreference(ReadPreference.secondaryPreferred());
			
			this.db = mongo.getDB(ConfigReader.getString("dbname"));
			
			// The name-only methods updateNewName, getOne(String) and insert(File) all use this
			// collection.
			collcetion = ConfigReader.getString("filedb");
		}catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(),e);
		}
	}
	
    /** 
     * 保存 
     * @param obj 
     * @return 
     */  
    public boolean insert(String collectionName, BasicDBObject obj){  
        try {  
        	// This is an upsert by name, not a plain insert. Only "content" is $set, so any other
        	// fields in obj are ignored. When no match exists, a document is created from the
        	// query name plus content. The method returns true on any call that does not throw.
        	WriteResult result = db.getCollection(collectionName)
        			.update(new BasicDBObject("name",obj.get("name")),
					new BasicDBObject("$set",new BasicDBObject("content",obj.get("content"))),
					true, true);
			System.out.println("result :"+result.getN());
            return true;  
        } catch (Exception e) {  
            return false;  
        }  
    }  

    /**
     * 仅插入
     * @param collectionName
     * @param obj
     * @return
     */
    public boolean insertOnly(String collectionName,BasicDBObject obj) {
    	try {
         // Unlike insert, this stores the whole object as given and does no matching by name, so
         // repeated calls can create documents with the same name.
         db.getCollection(collectionName).insert(obj);
         return true;  
     } catch (Exception e) {  
         return false;  
     }  
	}
    
    public boolean updateNewName(String oldName, String newName) {
        try {  
        	// Every document named oldName is renamed. When none match, the upsert creates a new
        	// document holding only name = newName.
        	WriteResult result = db.getCollection(collcetion)
        			.update(new BasicDBObject("name",oldName),
					new BasicDBObject("$set",new BasicDBObject("name",newName)),
					true, true);
			System.out.println("result :"+result.getN());
            return true;
        } catch (Exception e) {  
            return false;  
        }  
	}

    /**  
     * 获取单个数据  
     * @param obj  
     * @return  
     */  
    public DBObject getOne(String collectionName, BasicDBObject obj){  
        try {  
            // An exception and a missing match both give null, so callers cannot tell them apart.
            return db.getCollection(collectionName).findOne(obj);  
        } catch (Exception e) {  
            return null;  
        }  
    }
    
    public InputStream getOne(String name) throws IOException {
    	DBCollection collection = db.getCollection(collcetion);
    	BasicDBObject obj = new BasicDBObject();
    	obj.put("name", name);
		// findOne returns null when no document matches, so a missing name returns null.
		DBObject dbObj = collection.findOne(obj);
		if(dbObj == null || dbObj.get("content") == null){
			return null;
		}
    	String str = dbObj.get("content").toString();
    	if(StringUtil.isBlank(str)){
    		return null;
    	}
    	// The MIME decoder skips the line breaks that base64() puts into the stored text.
    	byte[] data = Base64.getMimeDecoder().decode(str);
		return new ByteArrayInputStream(data);
	}
    
    public boolean insert(File file) {
    	if(file == null){
    		return false;
    	}
    	BasicDBObject obj = new BasicDBObject();
    	obj.put("name", file.getName());
    	try {
			// The stored content is always a JPEG re-encoding, whatever format the file had. An
			// unreadable image makes this method return false.
			obj.put("content", base64(file));
    	} catch (IOException e) {
			return false;
		}
    	try {  
        	WriteResult result = db.getCollection(collcetion)
        			.update(new BasicDBObject("name",obj.get("name")),
					new BasicDBObject("$set",new BasicDBObject("content",obj.get("content"))),
					true, true);
			System.out.println("result :"+result.getN());
            return true;
        } catch (Exception e) {  
            return false;  
        }
	}
    
    public static String base64(File f) throws IOException {

        // ImageIO.read returns null for unreadable image formats, which is reported as an IOException.
        BufferedImage bi = ImageIO.read(f);
        if (bi == null) {
            throw new IOException("Not a readable image: " + f.getName());
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        if (!ImageIO.write(bi, "jpg", out)) {
            throw new IOException("No JPEG writer for image: " + f.getName());
        }

        byte[] b = out.toByteArray();

        // Splits the output into lines of 76 characters joined by "\n". For example, 100 bytes
        // encode to 136 characters: one 76-character line, a newline, then 60 more.
        Base64.Encoder encoder = Base64.getMimeEncoder(76, new byte[] {'\n'});

        return encoder.encodeToString(b).trim();

    }
}
