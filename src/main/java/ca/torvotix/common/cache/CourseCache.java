package ca.torvotix.common.cache;

import com.c.a.model.CourseList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The user's course sections by term key, as the last course list load left them. Terms keep the
 * order they were added in; the sections of a term are sorted.
 */
public final class CourseCache {

	private static final Map<String, TreeSet<CourseList.CourseItem>> sectionsByTerm = new LinkedHashMap<>();

	private CourseCache() {
	}

	public static synchronized void addSection(String termKey, CourseList.CourseItem section) {
		TreeSet<CourseList.CourseItem> sections = sectionsByTerm.get(termKey);
		if (sections == null) {
			sections = new TreeSet<>();
			sectionsByTerm.put(termKey, sections);
		}
		sections.add(section);
	}

	public static synchronized void clear() {
		sectionsByTerm.clear();
	}

	/**
	 * A copy of the whole cache.
	 */
	public static synchronized Map<String, TreeSet<CourseList.CourseItem>> getAll() {
		Map<String, TreeSet<CourseList.CourseItem>> copy = new LinkedHashMap<>();
		for (Map.Entry<String, TreeSet<CourseList.CourseItem>> entry : sectionsByTerm.entrySet()) {
			copy.put(entry.getKey(), new TreeSet<>(entry.getValue()));
		}
		return copy;
	}

	public static Map<String, TreeSet<CourseList.CourseItem>> getCourseMap() {
		return getAll();
	}

	/**
	 * The sections of a term, or null when the term is not cached.
	 */
	public static synchronized List<CourseList.CourseItem> getSections(String termKey) {
		TreeSet<CourseList.CourseItem> sections = sectionsByTerm.get(termKey);
		return sections == null ? null : new ArrayList<>(sections);
	}

	public static List<CourseList.CourseItem> getCourses(String termKey) {
		return getSections(termKey);
	}

	public static List<CourseList.CourseItem> getCoursesForTerm(String termKey) {
		return getSections(termKey);
	}

	/**
	 * The cached term keys, in a new list the caller may sort.
	 */
	public static synchronized List<String> getTermKeys() {
		return new ArrayList<>(sectionsByTerm.keySet());
	}

	public static synchronized boolean isEmpty() {
		return sectionsByTerm.isEmpty();
	}

	public static boolean isCached() {
		return !isEmpty();
	}

	public static boolean isCacheLoaded() {
		return !isEmpty();
	}

	/**
	 * No course list has filled the cache yet.
	 */
	public static boolean isLoading() {
		return isEmpty();
	}
}
