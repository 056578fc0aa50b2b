package cms.tmx.control.search;

import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.util.Callback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Suggestion provider for auto completion.
 * 这是一个抽象类.
 * 提供了两种选词模式.
 * 
 * 使用create方法生成. 然后对其设置commonUseSuggestion,使其提供常用词.
 * 
 * override isMatch方法,或者使用已有实现.
 * 
 */
public abstract class BaseSuggestion<T> implements
		Callback<BaseAutoCompletion.ISuggestionRequest, Collection<T>> {
	
	private static final Logger logger = LogManager.getLogger(BaseSuggestion.class);
	
	/**
	 * Guarded by possibleSuggestionsLock. call iterates it under the same lock.
	 */
	private final List<T> possibleSuggestions = new ArrayList<>();
	private List<T> commonUseSuggestions = new ArrayList<>();
	private final Object possibleSuggestionsLock = new Object();
	private final Object commonUseSuggestionsLock = new Object();

	public void addPossibleSuggestions(T... newPossible) {
		addPossibleSuggestions(Arrays.asList(newPossible));
	}

	public void addPossibleSuggestions(Collection<T> newPossible) {
		synchronized (possibleSuggestionsLock) {
			this.possibleSuggestions.addAll(newPossible);
		}

	}

	public void removePossibleSuggestions(T delPossible) {
		synchronized (possibleSuggestionsLock) {
			this.possibleSuggestions.remove(delPossible);
		}

	}
	
	/**
	 * Keeps at most 5 entries, most recent last. A new entry drops the oldest one. A repeated
	 * entry moves to the end.
	 */
	public void addCommonUseSuggestion(T newPossible) {
		synchronized (commonUseSuggestionsLock) {
			if(!commonUseSuggestions.contains(newPossible)) {
				commonUseSuggestions.add(newPossible);
				if(commonUseSuggestions.size() > 5)
					commonUseSuggestions.remove(0);
			} else {
				commonUseSuggestions.remove(newPossible);
				commonUseSuggestions.add(newPossible);
			}
		}
	}

	/**
	 * 设置常用建议词. 如果不需要常用词,无需调用.
	 * 此方法存在过滤正确打包常用词集合.
	 * 但是无需Override isMatch规则.
	 * 
	 * @param newPossibles
	 */
	public void setCommonUseSuggestions(List<T> newPossibles) {
		// This assignment happens before the lock, and the clear below then empties the caller's
		// own list before refilling it. Only entries also in possibleSuggestions are kept, as the
		// possible-list instances. A null argument stores null, and a later call with empty text
		// then fails and logs.
		this.commonUseSuggestions = newPossibles;
		synchronized (commonUseSuggestionsLock) {
			List<T> commonSuggestions = new ArrayList<>();
			if(newPossibles == null)
				return;
			for (T t : newPossibles) {
				int index = this.possibleSuggestions.indexOf(t);
				if(index >= 0)
					commonSuggestions.add(this.possibleSuggestions.get(index));
			}
			commonUseSuggestions.clear();
			commonUseSuggestions.addAll(commonSuggestions);
		}
	}

	public void clearSuggestions() {
		synchronized (possibleSuggestionsLock) {
			this.possibleSuggestions.clear();
		}

	}

	public void setAllSuggestions(Collection<T> newPossible) {
		synchronized (possibleSuggestionsLock) {
			this.possibleSuggestions.clear();
			this.possibleSuggestions.addAll(newPossible);
		}

	}

	@Override
	public final Collection<T> call(BaseAutoCompletion.ISuggestionRequest request) {
		List<T> suggestions = new ArrayList<T>();
			try {
				// Request text and the letters flag are stored under the lock, so isMatch and the
				// comparator see this request's values.
				if(!request.getUserText().isEmpty()) {
					synchronized (possibleSuggestionsLock) {
						setRequest(request.getUserText());
						setLetters(StringUtils.isLetters(request.getUserText()));
						for (T possibleSuggestion : possibleSuggestions) {
							if (isMatch(possibleSuggestion, request)) {
								suggestions.add(possibleSuggestion);
							}
						}
					}
					// Sorted outside the lock, on a private list.
					Collections.sort(suggestions, getComparator());
				} else {
					synchronized (commonUseSuggestionsLock) {
						for (T possibleSuggestion : commonUseSuggestions) {
							suggestions.add(possibleSuggestion);
						}
					}
					// Reversed so the most recently used entry comes first.
					Collections.reverse(suggestions);
				}
			} catch (Exception e) {
				logger.error("联想框筛选出错",e);
			}
		return suggestions;
	}


	/**
	 * Case-insensitive substring filter, sorted by converted string. A null converter falls back
	 * to toString, and a null item becomes "".
	 */
	private static class BaseSuggestionString<T> extends BaseSuggestion<T> {
		
		
		Callback<T,String> stringConverter;

		private final Comparator<T> stringComparator = new Comparator<T>() {

			@Override
			public int compare(T o1, T o2) {
				String o1str = stringConverter.call(o1);
				String o2str = stringConverter.call(o2);
				return o1str.compareTo(o2str);
			}
		};

		/**
		 * Constructor.
		 */
		public BaseSuggestionString(Callback<T,String> stringConverter) {
			super();
			this.stringConverter = stringConverter;
			if(this.stringConverter == null){
				this.stringConverter = new Callback<T,String>() {

					@Override
					public String call(T obj) {
						return obj!= null?obj.toString():"";
					}
				};
			}
		}

		@Override
		protected Comparator<T> getComparator() {
			return stringComparator;
		}

		@Override
		protected boolean isMatch(T suggestion,
				BaseAutoCompletion.ISuggestionRequest request) {
			String userTextLower = request.getUserText().toLowerCase();
			String suggestionStr = stringConverter.call(suggestion).toLowerCase();
			return suggestionStr.contains(userTextLower);
		}
	}
	
	private String request = "";
	private boolean letters = false;
	private void setRequest(String request) {
		this.request = request;
	}
	
	public String getRequest() {
		return request;
	}
	
	public void setLetters(boolean letters) {
		this.letters = letters;
	}

	protected boolean isLetters() {
		return this.letters;
	}
	
	
	protected abstract Comparator<T> getComparator();
	
	protected abstract boolean isMatch(T suggestion, BaseAutoCompletion.ISuggestionRequest request);
	
	/**
	 * Create a suggestionProvider for the given collection of possibleSuggestions, using
	 * obj.toString() as the string representation of the suggestions.
	 * 
	 * This suggestionProvider will provide filtered suggestions based on the string representation
	 * of the suggestions.
	 * 
	 * @param possibleSuggestions
	 *            possible suggestions. Will be copied into an internal list.
	 *            
	 * @return suggestionProvider. More suggestions can be added with
	 *         addPossibleSuggestions(T...) or
	 *         addPossibleSuggestions(Collection&lt;T&gt;).
	 * 
	 * @param <T>
	 *            type of the suggestions
	 */
	public static <T> BaseSuggestion<T> create(Collection<T> possibleSuggestions) {
		return create(null,possibleSuggestions);
	}

	/**
	 * Create a suggestionProvider for the given collection of possibleSuggestions using
	 * the given string converter.
	 * 
	 * This suggestionProvider will provide filtered suggestions based on the string representation
	 * of the suggestions. The string converter is required to pattern match on the string
	 * representation of the suggestions; if it is null, obj.toString() is used.
	 * 
	 * @param possibleSuggestions
	 *            possible suggestions. Will copied into an internal list. The list given as
	 *            parameter can be modified afterwards without any effect on the
	 *            suggestionProvider.
	 *                    
	 * @param stringConverter
	 *            the string converter of the suggestions.
	 * 
	 * @return suggestionProvider. More suggestions can be added with
	 *         addPossibleSuggestions(T...) or
	 *         addPossibleSuggestions(Collection&lt;T&gt;).
	 * 
	 * @param <T>
	 *            type of the suggestions
	 */
	public static <T> BaseSuggestion<T> create(Callback<T,String> stringConverter,Collection<T> possibleSuggestions) {
		BaseSuggestionString<T> suggest = new BaseSuggestionString<>(stringConverter);
		suggest.addPossibleSuggestions(possibleSuggestions);
		return suggest;
	}
	
}
