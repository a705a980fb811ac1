/*
 * Session wrapper that keeps attributes in the shared session store rather than in the wrapped
 * container session: each attribute call becomes a hash operation on the store entry keyed by sid,
 * and invalidate deletes that whole entry.
 */
package com.evrovan.bizsession.filter;

import com.evrovan.bizsession.SessionClient;
import com.evrovan.bizsession.client.SessionClientFactory;
import com.evrovan.bizsession.common.Enumerator;

import java.util.Enumeration;
import java.util.Set;

import javax.servlet.http.HttpSession;

public class HttpSessionProxy extends HttpSessionWrapper
{

  /**
   * One client shared by all proxies, fetched once from the factory when the class loads.
   */
  private static SessionClient client = null;

  static
  {
    //初始化一下
    client = SessionClientFactory.getFactory().getSessionClient();
  }

  private String sid = "";

  public HttpSessionProxy(String sid, HttpSession httpSession)
  {
    super(httpSession);
    this.sid = sid;
  }

  /**
   * 返回指定 sid 的 key 关联的值
   */
  @Override
  public Object getAttribute(String key)
  {
    return client.hget(sid, key);
  }

  /**
   * 返回指定 sid 中的所有 key
   */
  @Override
  public Enumeration getAttributeNames()
  {

    Set<String> keys = client.hkeys(sid);
    return new Enumerator(keys, true);
  }


  /**
   * 删除sessionId相关session信息
   */
  @Override
  public void invalidate()
  {
    client.del(sid);
  }

  /**
   * 移除指定sid的键值对
   */
  @Override
  public void removeAttribute(String key)
  {
    client.hdel(sid, key);
  }

  /**
   * 添加/更新 指定 sid 中的 key 与 value 的关联
   */
  @Override
  public void setAttribute(String key, Object value)
  {
    client.hset(sid, key, value);
  }

  /**
   * 获取sid
   */
  @Override
  public String getId()
  {
    // Returns the store key given at construction, not the wrapped session's own id.
    return sid;
  }
}
