/*
 * Keeps an observable list of elements in step with a map from each element to its stored
 * instance, so that a lookup by equality finds the object actually held in the list. Every mutator
 * changes both while holding the lock on the list instance, the same object that getList returns.
 * Incoming copies of elements already held are merged through their update method rather than
 * replacing the stored object. In paging mode, updatePageList copies the first num elements into a
 * second observable list.
 */
package cms.tmx.javafx;

import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.FxUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

/**
 * observable list of objects, indexed by a map, with an optional page list.
 *
 */
public class MxList<E extends MxObject> {


	/**
	 * the list of whole data.
	 */
	private ObservableList<E> list = FxUtils.newList();
	/**
	 * the list of the current page.
	 */
	private ObservableList<E> pageList = FxUtils.newList();
    /**
     * Key and value are the same stored instance, so get resolves an equal incoming element to it.
     */
    private ConcurrentHashMap<E, E> listMap = new ConcurrentHashMap<>();
    private boolean isPage = false;
    public int num = 200;
    
    public MxList() {
    }
    
    /**
     * Turns paging on; with the default constructor, updatePageList does nothing.
     */
    public MxList(int num) {
    	this.isPage = true;
    	this.num = num;
	}
	
	/**
	 * @return the list
	 */
	public ObservableList<E> getList() {
		return list;
	}
    
    /**
	 * @return the pageList
	 */
	public ObservableList<E> getPageList() {
		return pageList;
	}

	public ConcurrentHashMap<E, E> getListMap() {
        return listMap;
    }
    
    public void clear() {
    	synchronized (list) {
            list.clear();
            listMap.clear();
		}
    }

    /**
     * Adds or merges the given elements without removing anything absent from the batch; a null
     * batch is ignored.
     */
    public void updatePart(List<E> listChange) {
        if(listChange == null) {
            return;
        }
        synchronized (list) {
	    	for(E e : listChange) {
	    		if(!listMap.containsKey(e)) {
	    			list.add(e);
	                listMap.put(e, e);
	    		} else {
	    			E old = listMap.get(e);
	    			if(old == e) {
	                    continue;
	                }
	    			old.update(e);
	    		}
	    	}
		}
    }

    public void updatePart(E e) {
        if(e == null) {
            return;
        }
        // The first lookup runs without the lock, so the presence check is repeated inside it;
        // this stops two callers from both appending equal elements.
        E old = listMap.get(e);
        if(old != null) {
            old.update(e);
            return;
        }
        synchronized (list) {
        	if(!listMap.containsKey(e)) {
        		list.add(e);
                listMap.put(e, e);
    		}
		}
    }
    
    
    public void update(List<E> listSrc) {
        update(listSrc, p->true);
    }

    /**
     * Replaces the contents with the distinct elements that pass pd, in source order, and rebuilds
     * the map; unlike update, new instances replace the stored ones without update being called.
     */
    public void filter(List<E> listSrc, Predicate<E> pd) {
    	List<E> listSrcResult = new LinkedList<>();
    	for(E e : listSrc) {
    		if(pd.test(e)) {
    			listSrcResult.add(e);
    		}
    	}
    	List<E> listSrcDistinct = listSrcResult.stream().distinct().collect(Collectors.toList());
    	synchronized (list) {
            list.setAll(listSrcDistinct);
            listMap.clear();
            list.stream().forEach(item->{
            	listMap.put(item, item);
            });
        }
    }

    public void update(Set<E> setSrc, Predicate<E> pd) {
    	update(new LinkedList<E>(setSrc), pd);
    }

    @SuppressWarnings("unchecked")
	public void update(List<E> listSrc, Predicate<E> pd) {
        Map<E, E> mapNow = new HashMap<E, E>(2 * (listSrc.size() + 1));
        synchronized (list) {
	        // update
	        for(E now : listSrc) {
	        	if(!pd.test(now)) {
	        		continue;
	        	}
	        	mapNow.put(now, now);
	            E old = listMap.get(now);
	            if(old == null) {
	                list.add(now);
	                listMap.put(now, now);
	                continue;
	            }
	            if(old == now) {
	                continue;
	            }
	            old.update(now);
	        }
	        
	        // remove
	        List<E> collect = list.stream().filter(item->{
	        	return !mapNow.containsKey(item);
	        }).collect(Collectors.toList());
	        list.removeAll(collect);
	        collect.stream().forEach(item->{
	        	listMap.remove(item);
	        });
        }
    }

    public void updatePageList() {
        if(!isPage) {
            return;
        }
        // E.g. num 200 with 350 elements copies elements 0 to 199; with 120 elements it copies all
        // of them.
        if(list.size() >= num) {
            pageList.setAll(list.subList(0, num));
        } else {
            pageList.setAll(list);
        }
    }

    public void setAll(List<E> newList) {
		synchronized (list) {
            list.clear();
            listMap.clear();
            newList.stream().forEach(item->{
            	if(!listMap.containsKey(item)) {
            		list.add(item);
            		listMap.put(item, item);
            	}
            });
        }
    }
    
    public void addAll(List<E> addList) {
		synchronized (list) {
			addList.stream().forEach(item->{
            	if(!listMap.containsKey(item)) {
            		list.add(item);
            		listMap.put(item, item);
            	}
            });
        }
	}

    public void add(E e) {
		synchronized (list) {
            if(!listMap.containsKey(e)) {
            	list.add(e);
            	listMap.put(e, e);
    		}
        }
	}

	public void remove(E e) {
    	synchronized (list) {
    		list.remove(e);
            // ConcurrentHashMap rejects null keys, so the map is touched only for a non-null
            // element.
            if(e != null){
            	listMap.remove(e);
            }
		}
    }
    
    public E get(E e) {
        return listMap.get(e);
    }

    public void removeAll(List<E> toBeRemoved) {
        synchronized (list) {
        	for(E e : toBeRemoved) {
        		list.remove(e);
        		listMap.remove(e);
        	}
        }
    }

}
