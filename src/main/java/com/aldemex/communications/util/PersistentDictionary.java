/*
 * Keeps string key/value pairs in a java.util.Properties map backed by one file. The constructor
 * loads the file at once, and each setEntry or deleteEntry rewrites the whole file through
 * synchronize. clear and load change only memory until the next write. A missing or unreadable
 * file is ignored, so the dictionary then starts empty.
 */
package com.aldemex.communications.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

/**
 * The Class PersistentDictionary.
 */
public class PersistentDictionary {
	
	String fileName;

	Properties _storage;

	/**
	 * Instantiates a new persistent dictionary.
	 *
	 * @param vFilename cached filename
	 */
	public PersistentDictionary(String vFilename) {
		fileName = vFilename;
		_storage = new Properties();
		load();
	}
	
	public void load(){
		try (FileInputStream fis = new FileInputStream(fileName))
		{
			_storage.load(fis);
		}catch(Exception ex)
		{}
		
	}
	
	public Enumeration<Object> getKeys(){
		return _storage.keys();		
	}
	
	/**
	 * The returned set is a live view of the Properties keys, so entries added or removed later
	 * show through it.
	 */
	public Set<Object> getKeySet(){
		return _storage.keySet();
	}
	
	public int count(){
		return _storage.size();
	}
	
	/**
	 * Replaces the file's contents with every entry currently in memory; a write failure is
	 * ignored.
	 */
	public void synchronize(){
		try (FileOutputStream fos = new FileOutputStream(fileName))
		{
			_storage.store(fos, "");
			fos.flush();
		}catch(Exception ex)
		{}
		
	}
	
	public String getEntry(String key){
		return _storage.getProperty(key);
	}
	
	public void deleteEntry(String key){		
		_storage.remove(key);		
		synchronize();
	}
	
	public void setEntry(String key, String value){		
		_storage.setProperty(key, value);
		synchronize();
	}

	public void clear(){		
		_storage.clear();		
	}
}
