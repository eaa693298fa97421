/*
 * Keeps social-network tokens in memory only, in one ConcurrentHashMap owned by the eagerly
 * created singleton and keyed by network and data type joined with an underscore.
 */
package com.brivelor.cloud.storage.social;

import java.util.concurrent.ConcurrentHashMap;

public class TokenStore2 {

	public static enum DataType {
		ACCESS_TOKEN, ACCESS_EXPIRES
	}
	
	private static TokenStore2 instance = new TokenStore2();
	private ConcurrentHashMap<String, String> tokens = null;
	
	private TokenStore2() {
		tokens = new ConcurrentHashMap<String, String>();
	}
	
	public static TokenStore2 getInstance() {
		return instance;
	}
	
	public void clearAll() {
		tokens.clear();
	}
	
	public String get(KiiSocialConnect.SocialNetwork network, DataType type){
		String key = network.toString() + "_" + type.toString();
		return tokens.get(key);
	}
	
	public void remove(KiiSocialConnect.SocialNetwork network, DataType type) {
		String key = network.toString() + "_" + type.toString();
		tokens.remove(key);
	}
	
	/**
	 * ConcurrentHashMap rejects null values, so passing null throws NullPointerException; remove
	 * drops an entry instead.
	 */
	public void set(KiiSocialConnect.SocialNetwork network, DataType type, String value) {
		String key = network.toString() + "_" + type.toString();
		tokens.put(key, value);
	}

}
