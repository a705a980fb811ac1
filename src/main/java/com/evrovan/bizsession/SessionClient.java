/*
 * Declares session storage keyed by a session id, with hash-style calls that set, read, list and
 * delete fields, and string-style calls that store, read or remove one value.
 */
package com.evrovan.bizsession;

import java.util.Map;
import java.util.Set;

/**
 * 基本类型会话客户端
 */
public interface SessionClient {

	/**
	 * Hash类型
	 */
	public void hmset(String sid, Map values);

	public void hset(String sid, String key, Object value);

	public void set(String sid, Object value);

	public Map hmget(String sid);

	public Object hget(String sid, String key);

	public Set<String> hkeys(String sid);

	public void hdel(String sid, String key);

	/**
	 * String类型
	 */
	public Object get(String sid);

	public void del(String sid);
}
