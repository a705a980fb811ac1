/*
 * Stores and reads session data in Redis, keyed by session id, either as one whole value per sid
 * or as a hash of fields per sid. Each method borrows a connection from the shared HJedisPool
 * using the sid, so the sid picks the shard and database. It runs one command and most methods
 * then refresh the key's time to live. In finally it returns the connection. Failures after
 * borrowing are logged and swallowed: writers return quietly and readers return null.
 */
package com.evrovan.bizsession.client.redis;

import com.evrovan.bizsession.SessionClient;
import com.evrovan.bizsession.client.SessionClientFactory;
import com.evrovan.bizsession.common.ObjectByteArrayUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;

public class RedisSessionClient implements SessionClient 
{
    private static Log logger = LogFactory.getLog(RedisSessionClient.class);
    /**
     * Static, so every instance shares one pool, and setJedisPool on any instance replaces it for
     * all. It must be set before any data method runs, since each one dereferences it.
     */
    private static HJedisPool jedisPool = null;
    /**
     * Time to live in seconds given to Redis EXPIRE; it is kept per instance, unlike the pool.
     */
    private int expire = SessionClientFactory.EXPIRE;

    public HJedisPool getJedisPool() 
    {
        return jedisPool;
    }

    public void setJedisPool(HJedisPool jedisPool) 
    {
        RedisSessionClient.jedisPool = jedisPool;
    }

    public int getExpire()
    {
        return expire;
    }

    public void setExpire(int expire)
    {
        this.expire = expire;
    }

    //使用hmset方法批量对hash数据进行insert与update
    @Override
    public void hmset(String sid, Map values)
    {
        // Borrowed outside the try, so a failure here, such as the database select in HJedisPool,
        // reaches the caller instead of being logged, and finally does not run.
        Jedis jedis = jedisPool.getObject(sid);
        try 
        {
            Iterator iter = values.entrySet().iterator();
            // Field names and values are encoded with ObjectByteArrayUtils so they can be any
            // objects; hget and hmget must decode them with the same utility.
            Map<byte[],byte[]> bSessions = new HashMap<byte[],byte[]>();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();              
                bSessions.put(ObjectByteArrayUtils.toBytes(entry.getKey()), ObjectByteArrayUtils.toBytes(entry.getValue()));
            }
            // An empty values map makes Redis reject HMSET for lacking fields; that error lands in
            // the catch and no expire is set.
            jedis.hmset(sid.getBytes(), bSessions);
            // Set after the write because EXPIRE has no effect on a key that does not exist yet.
            jedis.expire(sid.getBytes(), this.expire);
        } 
        catch (Exception e) 
        {
        	// The exception itself becomes the log message and its cause, possibly null, becomes
        	// the logged throwable.
        	logger.error(e,e.getCause());
            return; 
        } finally {
            StringBuilder sb = new StringBuilder();
            sb.append("HMSet: logging info..................");
            sb.append("Sid = ").append(sid);
            sb.append("    Storing host = ").append(jedis.getClient().getHost());
            sb.append("  Storing port = ").append(jedis.getClient().getPort());
            logger.debug(sb.toString());
            jedisPool.returnObject(sid, jedis);
        }
    }
            
    @Override
    public void hset(String sid, String key, Object value) 
    {
        Jedis jedis = jedisPool.getObject(sid);
        try {
            jedis.hset(sid.getBytes(), ObjectByteArrayUtils.toBytes(key), ObjectByteArrayUtils.toBytes(value));
            // Each single-field write restarts the time to live of the whole session, not just
            // that field.
            jedis.expire(sid.getBytes(), this.expire);
        } catch (Exception e) {
        	e.printStackTrace();
        	logger.error(e,e.getCause());         
            return;
        } finally {
           	StringBuilder sb = new StringBuilder();
           	sb.append("HSet: logging info..................");
            sb.append("Sid = ").append(sid);
            sb.append("    Storing host = ").append(jedis.getClient().getHost());
            sb.append("  Storing port = ").append(jedis.getClient().getPort());
            logger.debug(sb.toString());
            jedisPool.returnObject(sid, jedis);
        }
    }

    @Override
    public void set(String sid, Object value)
    {
        Jedis jedis = jedisPool.getObject(sid);
        try
        {
            jedis.set(sid.getBytes(), ObjectByteArrayUtils.toBytes(value));
            // Needed on every call: a plain Redis SET clears any earlier time to live, so without
            // this line the value would never expire.
            jedis.expire(sid.getBytes(), this.expire);
        }
        catch(Exception e)
        {
            logger.error(e,e.getCause());
            return;
        }
        finally
        {        
            StringBuilder sb = new StringBuilder();
            sb.append("Set: logging info..................");
            sb.append("Sid = ").append(sid);
            sb.append("    Storing host = ").append(jedis.getClient().getHost());
            sb.append("  Storing port = ").append(jedis.getClient().getPort());
            logger.debug(sb.toString());
            jedisPool.returnObject(sid, jedis);
        }

    }
   
    @Override
    public Map hmget(String sid)
    {
    	Map result = new HashMap();
        Jedis jedis = jedisPool.getObject(sid);
        try 
        {
            // hgetAll gives an empty map for a missing sid, so an absent session yields an empty
            // map while a failure yields null.
            Map<byte[], byte[]> bResult = jedis.hgetAll(sid.getBytes());
            Iterator iter = bResult.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                result.put(ObjectByteArrayUtils.toObject((byte[])entry.getKey()), ObjectByteArrayUtils.toObject((byte[])entry.getValue()));
            }
            // Only a found session is renewed; reading a missing one creates or extends nothing.
            if(result.size() > 0)
            {
            	jedis.expire(sid.getBytes(), this.expire);
            }
            return result;
        } 
        catch (Exception e) 
        {
        	logger.error(e,e.getCause());
        	e.printStackTrace();
            return null;
        } finally {
           	StringBuilder sb = new StringBuilder();
            sb.append("HMGet: logging debug............");
            sb.append("Sid = ").append(sid);
            sb.append("    Storing host = ").append(jedis.getClient().getHost());
            sb.append("  Storing port = ").append(jedis.getClient().getPort());
            logger.debug(sb.toString());
            jedisPool.returnObject(sid, jedis);
        }
    }

    @Override
    public Object hget(String sid, String key) 
    {
        Jedis jedis = jedisPool.getObject(sid);
        try 
        {
            // The field name is encoded the same way as in hset so that the lookup bytes match.
            Object value = ObjectByteArrayUtils.toObject(jedis.hget(sid.getBytes(), ObjectByteArrayUtils.toBytes(key)));
            // The time to live is renewed only on a hit.
            if (null != value) {
                jedis.expire(sid.getBytes(), this.expire);
            }
            return value;
        } 
        catch (Exception e) 
        {            
        	logger.error(e,e.getCause());
            return null;
        } finally {
           	StringBuilder sb = new StringBuilder();
            sb.append("Hget: logging debug............");
            sb.append("Sid = ").append(sid);
            sb.append("    Storing host = ").append(jedis.getClient().getHost());
            sb.append("  Storing port = ").append(jedis.getClient().getPort());
            logger.debug(sb.toString());
            jedisPool.returnObject(sid, jedis);
        }
    }

    @Override
    public void hdel(String sid, String key) 
    {
        Jedis jedis = jedisPool.getObject(sid);
        try 
        {
            // No expire here. If this removes the last field, Redis removes the whole key.
            jedis.hdel(sid.getBytes(), ObjectByteArrayUtils.toBytes(key));
        } 
        catch (Exception e) 
        {
        	logger.error(e,e.getCause());
            return; 
        } finally {
        	StringBuilder sb = new StringBuilder();
            sb.append("HDel: logging debug............");
            sb.append("Sid = ").append(sid);
            sb.append("    Storing host = ").append(jedis.getClient().getHost());
            sb.append("  Storing port = ").append(jedis.getClient().getPort());
            logger.debug(sb.toString());
            jedisPool.returnObject(sid, jedis);
        }  
    }

    @Override
    public Set<String> hkeys(String sid)
    {
        Set<String> stringKeys = new HashSet<String>();
        Jedis jedis = jedisPool.getObject(sid);
        try {
            Set<byte[]> keys = jedis.hkeys(sid.getBytes());
            for (byte[] key : keys) {
                // The cast assumes every field name was stored from a String, as hset does. A
                // non-String key written through hmset throws ClassCastException, and the catch
                // turns that into a null result.
                stringKeys.add((String)ObjectByteArrayUtils.toObject(key));
            }
            // Renewed even when the hash is empty or missing, where EXPIRE has no effect.
            jedis.expire(sid.getBytes(), this.expire);
            return stringKeys;
        } catch (Exception e) {          
        	logger.error(e,e.getCause());
        	e.printStackTrace();
            return null;
        } finally {
            // Unlike the other methods, this one writes no debug line before returning the
            // connection.
            jedisPool.returnObject(sid, jedis);
        }
    }

    @Override
    public void del(String sid) {
        Jedis jedis = jedisPool.getObject(sid);
        try {
            // Removes the whole session, whether it is a string or a hash.
            jedis.del(sid.getBytes());
        } catch (Exception e) {
        	logger.error(e,e.getCause());
            return;
        } finally {
        	StringBuilder sb = new StringBuilder();
            sb.append("Del: logging debug............");
            sb.append("Sid = ").append(sid);
            sb.append("    Storing host = ").append(jedis.getClient().getHost());
            sb.append("  Storing port = ").append(jedis.getClient().getPort());
            logger.debug(sb.toString());
            jedisPool.returnObject(sid, jedis);
        }
    }

    @Override
    public Object get(String sid)
    {
        Jedis jedis = jedisPool.getObject(sid);
        try {
            Object result = ObjectByteArrayUtils.toObject(jedis.get(sid.getBytes()));
            jedis.expire(sid.getBytes(), this.expire);
            return result;
        } catch (Exception e) {          
        	logger.error(e,e.getCause());
        	e.printStackTrace();
            return null;
        } finally {
        	StringBuilder sb = new StringBuilder();
            sb.append("Get: logging debug............");
            sb.append("Sid = ").append(sid);
            sb.append("    Storing host = ").append(jedis.getClient().getHost());
            sb.append("  Storing port = ").append(jedis.getClient().getPort());
            logger.debug(sb.toString());
            jedisPool.returnObject(sid, jedis);
        }
    }
}
