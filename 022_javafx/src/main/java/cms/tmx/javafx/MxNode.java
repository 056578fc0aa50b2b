/*
 * Represents one dictionary entry, a code (raw) and its display text (value), together with a list
 * of sibling entries from the same dictionary. load fetches the map from the static dmap and fills
 * the list with one clone per other code. Every clone shares that map and that same list object,
 * so adding or removing through any of them changes the list seen by all. Equality comes from raw,
 * and toString returns value.
 */
package cms.tmx.javafx;

import cms.tmx.define.IDictMap;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.utils.StringUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class MxNode extends MxObject implements Comparator<MxNode> {

    private static final Logger logger = LogManager.getLogger(MxNode.class);

    private String raw = "";
    private String value = "";

    protected ObservableList<MxNode> listNodes = FxUtils.newList();

    @Inject
    protected static IDictMap dmap;
    protected Map<String, String> map;

    public MxNode getNode(String key) {
        for(MxNode node : listNodes) {
            if(node.getRaw().equals(key)) {
                return node;
            }
        }
        return null;
    }
    
    public void addNode(String key) {
    	if(getNode(key) != null) {
    		return;
    	}
    	// Needs map to have been set by load; codes absent from the dictionary are not added.
    	if(map.get(key) == null) {
    		return;
    	}
        // The clone shares map and listNodes and starts with an empty raw, so setRaw then looks up
        // its value.
        MxNode node = clone();
        node.setRaw(key);
        listNodes.add(node);
    }
    
    public void removeNode(String key) {
        for(MxNode node : listNodes) {
            if(node.getRaw().equals(key)) {
                // Returning right after the removal avoids continuing the for-each over a list it
                // has just changed.
                listNodes.remove(node);
                return;
            }
        }
    }
	
	@Override
	public MxNode clone() {
		MxNode node = new MxNode();
		node.map = this.map;
		node.listNodes = this.listNodes;
		return node;
	}
	
	/**
	 * Returns null, leaving listNodes unchanged, when dmap has no map for key.
	 */
	public MxNode load(String key, String raw) {
        map = dmap.get(key);
        if(map == null){
            logger.error("failed to load dict map for key: " + key);
            return null;
        }
        for(String item : map.keySet()){
        	// Skips a code equal to this node's current raw, which is empty on a fresh node.
        	if(item.equals(getRaw())) {
        		continue;
        	}
        	MxNode node = clone();
            node.setRaw(item);
            listNodes.add(node);
        }
        setRaw(raw);
        return this;
    }
    
    public boolean is(String raw) {
        return getRaw().equals(raw);
    }

    @Override
	public boolean equals(Object obj) {
		if(obj instanceof MxNode){
			return MxNode.class.cast(obj).is(getRaw());
		}
		return false;
	}
    
	public ObservableList<MxNode> getNodes() {
		return listNodes;
	}
    
    @Override
    public String toString(){
    	return getValue();
    }

    // getter & setter
    /**
	 * getter of the raw instance.
	 * 
	 * @return the raw
	 */
	public String getRaw() {
		return raw;
	}

	/**
	 * setter of the raw instance; also updates the value from the dict map.
	 * 
	 * @param raw
	 *            the raw to set
	 */
	public void setRaw(String raw) {
		this.raw = raw;
        // A non-empty raw missing from map leaves value null; if there is no map yet, value keeps
        // its previous text.
        if(StringUtils.isEmpty(raw)) {
            this.value = "";
        } else if(map != null) {
            this.value = map.get(raw);
        }
	}

	/**
	 * getter of the value instance.
	 * 
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	
    @Override
    public int compare(MxNode o1, MxNode o2) {
        String raw1 = o1.getRaw();
        String raw2 = o2.getRaw();
        // Numeric codes sort by number: "9" comes before "10", where plain string order would put
        // "10" first.
        if(StringUtils.isInt(raw1) && StringUtils.isInt(raw2)) {
            return Integer.parseInt(raw1) - Integer.parseInt(raw2);
        } else {
            return raw1.compareTo(raw2);
        }
    }

	public static void setDictMap(IDictMap map) {
		dmap = map;
	}

    public void removeOthers(String raw) {
    	Iterator<MxNode> it = getNodes().iterator();
        while(it.hasNext()) {
        	MxNode node = it.next();
            if(raw.equals(node.getRaw())) {
                continue;
            }
            it.remove();
        }
	}

    /**
     * Keeps only the nodes in the shared list whose raw equals the argument. If none matched, the
     * list is now empty and addNode adds that code when the dictionary has it.
     */
    public void removeOthersAndAddThis(String raw) {
    	Iterator<MxNode> it = getNodes().iterator();
        while(it.hasNext()) {
        	MxNode node = it.next();
            if(raw.equals(node.getRaw())) {
                continue;
            }
            it.remove();
        }
        if(getNodes().isEmpty()) {
            this.addNode(raw);
        }
	}

    public boolean constains(String raw) {
    	for(MxNode node : getNodes()) {
    		if(raw.equals(node.getRaw())) {
    			return true;
    		}
    	}
    	return false;
	}
}
