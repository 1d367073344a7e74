/*
 * Keeps string settings in one properties file inside a directory, through a single shared
 * instance. Callers change the in-memory table with put, removeKey and removeAllKey, and the file
 * changes only when save or closeRecStore runs; load merges the file's entries into the table.
 */
package com.beltefen.suncalc.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Config {
	private final Properties rs;
	private static Config instance;
	private static String _DB = "BelteFen.properties";
	String dbFile;
	private File dir;
	
	private Config(File myDir){
		rs = new Properties();
		dir = myDir;
		dbFile = dir.getAbsolutePath()+"/"+_DB;
	}
	/**
	 * Only the directory of the first call counts; later calls return the same instance whatever
	 * they pass.
	 */
	public static Config getInstance(File myDir){
		if(instance == null){
			instance = new Config(myDir);
		}
		return instance;
	}
	/**
	 * A null path gives null only while no instance exists.
	 */
	public static Config getInstance(String myDir){
		if(instance == null){
			if(myDir == null)
				return null;
			instance = new Config(new File(myDir));
		}
		return instance;
	}
	
	public void closeRecStore() throws IOException {
		save();
	}

	/**
	 * Creating a missing file first lets a first run load an empty table instead of throwing.
	 */
	public void load() throws FileNotFoundException,IOException {
		File file = new File(dbFile);
		if(!file.exists()){
			file.createNewFile();
		}
		FileInputStream in = new FileInputStream(file);
		try {
			rs.load(in);
		} finally {
			in.close();
		}
	}

	public void save() throws IOException {
		File file = new File(dbFile);
		if(!file.exists()){
			file.createNewFile();
		}
		FileOutputStream out = new FileOutputStream(dbFile);
		try {
			rs.save(out, "Saved by Ahmad IV app");
		} finally {
			out.close();
		}
	}

	//=========================== PARAM OPERATION
	
	public String getValue(String key) {
		return rs.getProperty(key);
	}
	
	public void put(String key, String val) {
		rs.put(key, val);
	}
	
	public void removeKey(String key) {
		rs.remove(key);
	}

	/**
	 * Removes all keys with all values.
	 */
	public void removeAllKey() {
		rs.clear();
	}
}
