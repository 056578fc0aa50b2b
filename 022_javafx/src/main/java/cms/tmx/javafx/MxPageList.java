/*
 * Holds a full source list of E and exposes one page of it as a list of T display objects, for a
 * table that shows at most num rows. Writers replace or edit the source list under its own lock,
 * and listMap mirrors it by mapping each element to itself for lookup and duplicate checks.
 * updatePageList copies the slice that starts at beginIndex and pushes each element into a pooled
 * T through update. Callers therefore change the data or beginIndex first and call updatePageList
 * afterwards.
 */
package cms.tmx.javafx;

import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.FxUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 表格列表
 *
 * @param <E> 源对象
 * @param <T> 显示对象
 */
public class MxPageList<E extends MxObject, T extends MxObject> {
	/** 主数据源 */
	private ObservableList<E> list = FxUtils.newList();

	private static final Logger logger = LogManager.getLogger(MxPageList.class);

	/*
	 * 分页数据源
	 */
	private ObservableList<T> pageList = FxUtils.newArrayList();
	
	/**
	 * Display objects built once in the constructor and reused for every page; pageList always
	 * holds a prefix of this pool.
	 */
	private ArrayList<T> objPool = new ArrayList<>(200);
	
	private Class<T> clazz;
	
	/*
	 * 加速数据源
	 */
	private ConcurrentHashMap<E, E> listMap = new ConcurrentHashMap<>();

	/** 页数量 */
	public int num = 200;

	/** 数据开始点 */
	private int beginIndex = 0;

	public MxPageList(int num, Class<T> clazz) {
		this.num = num;
		this.clazz = clazz;
		
		fillObjPool();
	}
	
	/**
	 * Creates num instances through T's public no-argument constructor; an instance that fails to
	 * build is logged and skipped.
	 */
	private void fillObjPool(){
		for (int i = 0; i < num; i++) {
			try {
				Constructor<T> constructor = clazz.getConstructor();
				objPool.add(constructor.newInstance());
			} catch (Exception e){
				logger.error("fill objPool failed :",e);
			}
		}
	}

	public ObservableList<E> getList() {
		return list;
	}

	public ObservableList<T> getPageList() {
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
	
	public void update(List<E> listSrc) {
		update(listSrc, p -> true);
	}
	
	/**
	 * Keeps the elements that pass pd and drops later duplicates by equals, then replaces the
	 * source list and rebuilds listMap to match it.
	 */
	public void filter(List<E> listSrc, Predicate<E> pd){
		List<E> listSrcResult = new LinkedList<E>();
		for (E e : listSrc) {
			if(pd.test(e)){
				listSrcResult.add(e);
			}
		}
		List<E> listSrcDistinct = listSrcResult.stream().distinct().collect(Collectors.toList());
		
		synchronized (list) {
			list.setAll(listSrcDistinct);
			listMap.clear();
			list.stream().forEach(item -> listMap.put(item, item));
		}
	}

	public void update(Set<E> setSrc, Predicate<E> pd) {
		update(new LinkedList<E>(setSrc),pd);
	}

	/**
	 * Unlike filter, this keeps duplicates from listSrc in the list, while listMap keeps one entry
	 * for each distinct element.
	 */
	public void update(List<E> listSrc, Predicate<E> pd) {
		synchronized (list) {
			ArrayList<E> newList = new ArrayList<>(listSrc.size() * 2);
			for (E now : listSrc) {
				if (!pd.test(now)) {
					continue;
				}
				newList.add(now);
			}
			list.setAll(newList);
			listMap.clear();
			for (E e : newList) {
				listMap.put(e, e);
			}
		}
	}

	/**
	 * size is read under the list lock, so it matches the sublist bounds below.
	 */
	public void updatePageList() {
		int size;
		ArrayList<E> dataList = new ArrayList<>();
		synchronized (list) {
			size = list.size();
			// Example with num 50: size 120 and beginIndex 100 copies elements 100 to 119,
			// beginIndex 50 copies 50 to 99, and size 30 copies the whole list.
			if (size >= num) {
				if (beginIndex + num >= size) {
					dataList.addAll(list.subList(beginIndex, size));
				} else {
					dataList.addAll(list.subList(beginIndex, beginIndex + num));
				}
			} else {
				dataList.addAll(list);
			}
		}

		synchronized (pageList) {
			if (size >= num) {
				if (beginIndex + num >= size) {
					// The page shows as many pooled objects as there are copied elements (20 in
					// the 120/100 example), so the update loop below stays inside the page.
					pageList.setAll(objPool.subList(0, size - beginIndex));
				} else {
					pageList.setAll(objPool);
				}
			} else {
				pageList.setAll(objPool.subList(0, size));
			}

			int i = 0;
			for (E e : dataList) {
				pageList.get(i++).update(e);
			}
		}
	}
	
	/**
	 * Unlike update, this skips any element already present, so the first of several equal
	 * elements wins and listMap matches the list one to one.
	 */
	public void setAll(List<E> newList) {
		synchronized (list) {
			list.clear();
			listMap.clear();
			newList.stream().forEach(item -> {
				if (!listMap.containsKey(item)) {
					list.add(item);
					listMap.put(item, item);
				}
			});
		}
	}
	
	public void addAll(List<E> addList) {
		synchronized (list) {
			addList.stream().forEach(item -> {
				if (!listMap.containsKey(item)) {
					list.add(item);
					listMap.put(item, item);
				}
			});
		}
	}

	public void add(E e) {
		synchronized (list) {
			if (!listMap.containsKey(e)) {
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

	/**
	 * Returns the stored instance equal to e, or null when none is held.
	 */
	public E get(E e) {
		return listMap.get(e);
	}

	public void removeAll(List<E> toBeRemoved) {
		synchronized (list) {
			for (E e : toBeRemoved) {
				list.remove(e);
				listMap.remove(e);
			}
		}
	}

	public int getBeginIndex() {
		return beginIndex;
	}

	public void setBeginIndex(int beginIndex) {
		this.beginIndex = beginIndex;
	}

}
