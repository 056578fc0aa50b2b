/*
 * Keeps an observable list and a map from each element to its stored instance in step, and adds a
 * dirty-flag workflow. An incoming batch confirms the elements it contains by clearing their flag,
 * while flagged elements missing from the batch can be dropped. Every mutator changes list and map
 * together while holding the lock on the list instance.
 */
package cms.tmx.javafx;

import cms.tmx.javafx.obj.MxDirtyObj;
import cms.tmx.javafx.utils.FxUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

/**
 * observable list of dirty-tracked objects, indexed by a map.
 *
 */
public class MxListDirty<E extends MxDirtyObj> {

	/**
	 * the list of whole data.
	 */
	private ObservableList<E> list = FxUtils.newList();
    private ConcurrentHashMap<E, E> listMap = new ConcurrentHashMap<>();
    
    /**
	 * @return the list
	 */
	public ObservableList<E> getList() {
		return list;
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

    public void updateDirty(List<E> listChange) {
        updateDirty(listChange, true);
    }

    /**
     * Same merge as updateDirty, but flagged elements are never removed.
     */
    public void updateDirtyWithOutRm(List<E> listChange) {
        updateDirty(listChange, false);
    }

    @SuppressWarnings("unchecked")
	private void updateDirty(List<E> listChange, boolean canRm) {
        if(listChange == null) {
            return;
        }
        final Map<E, E> map = new HashMap<E, E>(2 * (list.size() + 1));
        listChange.forEach(item->map.put(item, item));
        synchronized (list) {
        	// E.g. list [a dirty, b dirty, c clean] and batch [b2 equal to b]: a is removed, c
        	// stays because it is clean, and b stays and has b2 merged into it.
        	if(canRm) {
	        	for(Iterator<E> it = list.iterator(); it.hasNext();) {
	        		E eOld = it.next();
	        		if(!eOld.isDirty()) {
                        continue;
                    }
                    E eNow = map.get(eOld);
                    if(eNow != null) {
                        continue;
                    }
                    // Removing through the iterator keeps the traversal valid, and the map entry
                    // is dropped to match.
                    it.remove();
                    listMap.remove(eOld);
	        	}
        	}
	    	for(E e : listChange) {
	    		if(!listMap.containsKey(e)) {
	    			list.add(e);
	                listMap.put(e, e);
	    		} else {
	    			E old = listMap.get(e);
	    			// Every stored element found in the batch is marked clean, even when the
	    			// incoming object is the same instance; new elements keep whatever flag they
	    			// arrive with.
	    			old.setDirty(false);
	    			if(old == e) {
	    				continue;
	    			}
	    			old.update(e);
	    		}
	    	}
		}
    }

    public void update(List<E> listSrc) {
        update(listSrc, p->true);
    }

    /**
     * Replaces the contents with the distinct elements that pass pd, in source order, and rebuilds
     * the map without merging into stored instances.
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
	        for(Iterator<E> it = list.iterator(); it.hasNext();) {
	            E old = it.next();
	            if(mapNow.get(old) != null) {
	                continue;
	            }
                it.remove();
                listMap.remove(old);
	        }
        }
    }

    /**
     * Clears the list and refills it from newList; of several equal elements, only the first is
     * kept.
     */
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

    /**
     * Appends only elements not already stored, and existing ones are not merged.
     */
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
        	listMap.remove(e);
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
