/*
 * Process-wide registry that hands out one MQStorage per name. It creates the storage on first
 * request, so producers and consumers started with the same data source name share one store.
 */
package com.melmeza.rhmq.memory;

import java.util.HashMap;

/**
 * 按名称管理内存消息队列存储
 *
 */
public class MQStorageManager {
	private static MQStorageManager manager;
	HashMap<String,MQStorage> storageMap = new HashMap<String,MQStorage>();
	

	
	private MQStorageManager(){
		
	}
	
	public static MQStorageManager getInstance(){
		if(manager == null){
			manager = new MQStorageManager();
		}
		return manager;
	}
	
	public MQStorage getStorage(String name){
		
		MQStorage storage = storageMap.get(name);
		
		if(null == storage){
			storage = new MQStorage();
			storageMap.put(name, storage);
		}
		
		return storage;
	}

	/**
	 * Replaces any existing storage under this name with an empty one, so holders of the old
	 * instance no longer see new messages.
	 */
	public void putStorage(String name) {
		storageMap.put(name, new MQStorage());
	}

}
