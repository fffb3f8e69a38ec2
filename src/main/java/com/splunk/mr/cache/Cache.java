package com.splunk.mr.cache;

import com.splunk.mr.cache.CacheReference.CacheUpdate;
import com.splunk.mr.cache.CacheReference.CacheUpdate.PathType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Snapshot of the cache state that a reference file holds: the live compaction paths, mutable
 * ones (still merged) and stable ones. Immutable; {@link #merge(CacheUpdate)} returns a new one.
 */
public class Cache {
	/**
	 * One shared mapper serves all instances; Jackson's ObjectMapper can be shared once
	 * configured.
	 */
	private static final ObjectMapper gMapper = new ObjectMapper();

	/**
	 * Insertion-ordered sets keep path order across JSON round trips and merges.
	 */
	@JsonProperty("mutable")
	private LinkedHashSet<String> mutable = new LinkedHashSet<String>();
	@JsonProperty("stable")
	private LinkedHashSet<String> stable = new LinkedHashSet<String>();

	/**
	 * Jackson needs this no-arg constructor for fromJson.
	 */
	public Cache() { }

	public static Cache fromJson(InputStream in) throws IOException {
		return gMapper.readValue(in, Cache.class);
	}

	public String toJson() throws IOException {
		return gMapper.writeValueAsString(this);
	}

	/**
	 * The merged paths leave the cache, then the added path joins its type; a DELETE update only
	 * removes.
	 */
	public Cache merge(CacheUpdate cacheUpdate) {
		Cache merged = new Cache();
		merged.mutable.addAll(mutable);
		merged.stable.addAll(stable);

		Set<String> removed = cacheUpdate.getMergedPaths().keySet();
		// A merged path is dropped from both sets, whichever one held it.
		merged.mutable.removeAll(removed);
		merged.stable.removeAll(removed);

		Map.Entry<PathType, String> added = cacheUpdate.getAddedPath();
		// Example: mutable {a,b,d}, merged {a,b}, added (MUTABLE,c) gives mutable {d,c}.
		if (added.getKey() != PathType.DELETE) {
			merged.paths(added.getKey()).add(added.getValue());
		}
		return merged;
	}

	public Set<String> getCachePaths(PathType pathType) {
		return Collections.unmodifiableSet(paths(pathType));
	}

	private Set<String> paths(PathType pathType) {
		switch (pathType) {
		case MUTABLE:
			return mutable;
		case STABLE:
			return stable;
		default:
			// DELETE and any other type get a fresh empty set, so adds to it are dropped and
			// getCachePaths returns empty.
			return new LinkedHashSet<String>();
		}
	}
}
