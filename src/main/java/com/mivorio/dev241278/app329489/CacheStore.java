/*
 * Declares a key-based cache of CacheItem entries, each with a CacheItem.CacheStatus, alongside
 * plain string, int and boolean values. It also resolves a key's path and alias, reports the cache
 * directory, and reports changes through a CacheListener set with setListener.
 */
package com.mivorio.dev241278.app329489;

public interface CacheStore {
	public CacheItem getItem(String key);
	public void putItem(String key, int num, CacheItem.CacheStatus type);
	public void setType(String key, CacheItem.CacheStatus type);
	public CacheItem.CacheStatus getType(String key);
	public void putString(String key, String str);
	public String getString(String key);
	public void putInt(String key, int num);
	public void putBoolean(String key, boolean flag);
	public boolean contains(String key);
	public boolean isCached(String key);
	public boolean remove(String key);
	public String getPath(String key);
	public String getAlias(String key);
	public String getDirectory();
	public void setListener(CacheListener listener);

	/**
	 * Receives the key whose item changed, together with that item's new status.
	 */
	public interface CacheListener {
		public void onItemChanged(String key, CacheItem.CacheStatus status);
	}
}
