/*
 * Keeps a list of tree items in step with a source list of values. obMap maps each value to its
 * item now in obList, and treeItemMap caches every item ever made, so a value that leaves and
 * returns gets back the same TreeItem. update removes items whose value is gone or fails the
 * predicate, then for each source value either adds an item or pushes the new value into the
 * existing item through update. updateDirty merges changed values into the source without removing
 * anything.
 */
package cms.tmx.javafx;

import cms.tmx.javafx.obj.MxObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class MxTreeList<T extends MxObject> {

	// 父节点
	protected TreeItem<T> parentItem;
	// 子节点
	private ObservableList<TreeItem<T>> obList;

	// 原始节点
	private List<T> orList;
	private List<T> dirtyList;

	// 加速数据源
	private Map<T, TreeItem<T>> obMap = new HashMap<>();

	/**
	 * Outlives removals from obList; take looks here before creating an item.
	 */
	private Map<T, TreeItem<T>> treeItemMap = new HashMap<>();

	public MxTreeList(ObservableList<TreeItem<T>> obList) {
		this.resetObList(obList);
	}

	private void resetObList(ObservableList<TreeItem<T>> obList) {
		this.obMap=this.setObMap(obList);
		this.obList = obList;
	}

	private Map<T, TreeItem<T>> setObMap(ObservableList<TreeItem<T>> obList) {
		Map<T, TreeItem<T>> obMap = new HashMap<>();
		obList.forEach(t -> {
			obMap.put(t.getValue(), t);
		});
		return obMap;
	}

	public MxTreeList(ObservableList<TreeItem<T>> obList, List<T> orList) {
		resetObList(obList);
		update(orList);
	}

	public MxTreeList(TreeItem<T> parentItem, ObservableList<TreeItem<T>> obList, List<T> orList) {
		this.parentItem = parentItem;
		resetObList(obList);
		update(orList);
	}

	private void setOrList(List<T> listSrc) {
		this.orList = listSrc;
	}
	
	private void setDirtyList(List<T> listChange) {
		this.dirtyList = listChange;
	}
	
	public ObservableList<T> getOrList(){
		return FXCollections.observableList(orList);
	}

	/**
	 * Runs update again on the last source list with a new predicate, so hidden values come back
	 * when pd accepts them again.
	 */
	public synchronized void filter(Predicate<T> pd) {
		if (this.orList == null) {
			return;
		}
		update(this.orList, pd);
	}

	/**
	 * Always makes a new item and replaces any cached item for obj.
	 */
	public TreeItem<T> add(T obj) {
		TreeItem<T> item = new TreeItem<>(obj);// 创建树形结构
		treeItemMap.put(obj, item);
		obListAdd(item);
		return item;
	}

	private void obListAdd(TreeItem<T> item) {
		obList.add(item);
		obMap.put(item.getValue(), item);
	}
	
	/**
	 * The merged source list goes through a HashSet, so its order is not kept and equal values
	 * collapse into one.
	 */
	public synchronized void updateDirty(List<T> listChange) {
		if (listChange == null || listChange.isEmpty()) {
			return;
		}
		
		this.setDirtyList(listChange);
		
		HashSet<T> orSet = new HashSet<>(); 
		if (orList != null) {
			orSet.addAll(orList);
		}
		orSet.addAll(listChange);
		this.setOrList(new ArrayList<>(orSet));
		
		Map<T, T> changeMap = new HashMap<>();
		listChange.forEach(t -> {
			changeMap.put(t, t);
		});
		
		// Every item now shown is cached before take runs, so a changed value already in the tree
		// is updated in place.
		Iterator<TreeItem<T>> it = obList.iterator();
		while (it.hasNext()) {
			TreeItem<T> old = it.next();
			treeItemMap.put(old.getValue(), old);
		}
		
		for (T item : dirtyList) {
			take(item);
		}
	}

	public void update(List<T> listSrc) {
		update(listSrc, p -> true);
	}

	public synchronized void update(List<T> listSrc, Predicate<T> pd) {
		setOrList(listSrc);
		Map<T, T> orMap = new HashMap<>();

		listSrc.forEach(t -> {
			orMap.put(t, t);
		});

		// 查找出要删除的Item
		LinkedList<TreeItem<T>> removeList = new LinkedList<>();
		LinkedList<TreeItem<T>> addList = new LinkedList<>();
		Iterator<TreeItem<T>> it = obList.iterator();
		while (it.hasNext()) {
			TreeItem<T> item = it.next();
			// Items that fail pd or are missing from listSrc leave obList and obMap before any
			// adding starts, so take sees only the items that stay.
			if (!pd.test(item.getValue())) {
				removeList.add(item);
				obMap.remove(item.getValue());
			} else if (!orMap.containsKey(item.getValue())) {
				removeList.add(item);
				obMap.remove(item.getValue());
			}
		}
		obList.removeAll(removeList);

		// 简单的添加逻辑没有使用回调
		for (T item : orList) {
			take(item, pd, addList);
		}
		obList.addAll(addList);
	}

	public ObservableList<TreeItem<T>> getObList() {
		return obList;
	}

	public TreeItem<T> getParent() {
		return parentItem;
	}

	/**
	 * Looks the value up in obMap and skips it when pd rejects it; when absent, it adds a cached
	 * or new item to addList, and otherwise it copies the new value into the shown one with
	 * update.
	 */
	protected void take(T item, Predicate<T> pd, LinkedList<TreeItem<T>> addList) {
		TreeItem<T> t = getItem(item);
		if(!pd.test(item)) {
			return;
		}
		if (t == null) {
			TreeItem<T> treeItem = new TreeItem<>(item);
			if (treeItemMap.get(item) != null) {
				treeItem = treeItemMap.get(item);
			}else {
				treeItemMap.put(item, treeItem);
			}
			addList.add(treeItem);
			obMap.put(treeItem.getValue(), treeItem);
		} else {
			t.getValue().update(item);
		}
	}

	/**
	 * Works like the three-argument take without a predicate, but adds straight into obList.
	 */
	public void take(T item) {
		TreeItem<T> t = getItem(item);
		if (t == null) {
			TreeItem<T> treeItem = new TreeItem<>(item);
			if (treeItemMap.get(item) != null) {
				treeItem = treeItemMap.get(item);
			}else {
				treeItemMap.put(item, treeItem);
			}
			obList.add(treeItem);
			obMap.put(treeItem.getValue(), treeItem);
		} else {
			t.getValue().update(item);
		}
	}

	public TreeItem<T> getItem(T item) {
		return obMap.get(item);
	}

}
