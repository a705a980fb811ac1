/*
 * Stores session data in memcached under a session id and builds a hash from plain entries. The
 * entry at sid holds a Set of field names, and each field value sits in its own entry at sid
 * followed directly by the field name. Every method except del first computes an expiry of now
 * plus expire seconds and rewrites what it touches with it, so reads as well as writes push the
 * session's lifetime forward. HMemPool picks the client from sid alone, so the index and all of
 * its fields go to the same shard. Failures are logged and swallowed, and the reading methods then
 * return null.
 */
package com.evrovan.bizsession.client.mem;

import com.whalin.MemCached.MemCachedClient;
import com.evrovan.bizsession.SessionClient;
import com.evrovan.bizsession.client.SessionClientFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings(value = "unchecked")
public class MemSessionClient implements SessionClient{
    
    private static Log logger = LogFactory.getLog(MemSessionClient.class);
    
    private HMemPool memPool = null;
    private String name = null;
    /**
     * Seconds added to the current time for each write's expiry; for example, 1800 makes an entry
     * written now expire 30 minutes later.
     */
    private int expire  = SessionClientFactory.EXPIRE;

    public int getExpire() {
        return expire;
    }
    
    public void setExpire(int expire) {
        this.expire = expire;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public HMemPool getMemPool() {
        return memPool;
    }
    
    public void setMemPool(HMemPool memPool) {
        this.memPool = memPool;
    }
    
    @Override
    public void hmset(String sid, Map values) {
        // Expiry is computed once per call as an absolute Date, so the index and every field
        // written in this call share it.
        Calendar cal = new GregorianCalendar();  
        cal.add(Calendar.SECOND, this.expire);  
        Date expire = cal.getTime();
        MemCachedClient mem = memPool.getObject(sid);
        try {
            String key;
            Iterator iter = values.entrySet().iterator();
            // Merges with the existing field set so fields not in values stay listed; a failed read
            // throws here and nothing is written.
            Set<String> keys = (Set<String>) mem.get(sid);
            if (null == keys) {
                keys = new HashSet<String>();
            }
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                key = (String) entry.getKey();
                keys.add(key);
                // The field key is sid joined to the field name with no separator, so sid "s1" and
                // field "user" give "s1user".
                mem.set(sid + key, entry.getValue(), expire);
            }
            // The index is written last, after all field values.
            mem.set(sid, keys, expire);
        } catch (Exception e) {
            logger.error(e, e.getCause());
        }
    }
    
    @Override
    public Map hmget(String sid) {
        Calendar cal = new GregorianCalendar();  
        cal.add(Calendar.SECOND, this.expire);  
        Date expire = cal.getTime();
        MemCachedClient mem = memPool.getObject(sid);
        try {
            Set<String> keys = (Set<String>) mem.get(sid);
            // A missing sid gives an empty map, as in the Redis client.
            if (null == keys) {
                return new HashMap<String, Object>();
            }
            mem.set(sid, keys, expire);
            Map<String, Object> rawResult = new HashMap<String, Object>();
            for (String key : keys) {
                rawResult.put(key, mem.get(sid + key));
            }
            // Rewrites every field with a new expiry and merges it into the index just read, so
            // one read costs a write per field plus two index writes. A field whose entry is gone
            // is read as null and passed on to hmset as null.
            this.hmset(sid, rawResult);
            return rawResult;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e, e.getCause());
        }
        // Reached only after an exception, unlike the empty map returned for a missing sid.
        return null;
    }
    
    @Override
    public void hset(String sid, String key, Object value) {
        Calendar cal = new GregorianCalendar();  
        cal.add(Calendar.SECOND, this.expire);  
        Date expire = cal.getTime();
        MemCachedClient mem = memPool.getObject(sid);
        try {
            // A failed read of the index throws here and nothing is written.
            Set<String> keys = (Set<String>) mem.get(sid);
            // The index is rewritten even when the field is already listed, which extends its
            // expiry.
            if (null == keys || !keys.contains(key)) {
                if (null == keys) {
                    keys = new HashSet<String>();
                }
                keys.add(key);
            }
            mem.set(sid, keys, expire);
            mem.set(sid + key, value, expire);
        } catch (Exception e) {
            logger.error(e, e.getCause());
        }
    }
    
    @Override
    public Object hget(String sid, String key) {
        Calendar cal = new GregorianCalendar();  
        cal.add(Calendar.SECOND, this.expire);  
        Date expire = cal.getTime();
        MemCachedClient mem = memPool.getObject(sid);
        Object result = null;
        try {
            // Reads the field entry directly without checking the index and writes it back to
            // extend its expiry; the index entry at sid is not refreshed here.
            result = mem.get(sid + key);
            mem.set(sid + key, result, expire);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e, e.getCause());
        }
        return null;
    }
    
    @Override
    public void hdel(String sid, String key) {
        Calendar cal = new GregorianCalendar();  
        cal.add(Calendar.SECOND, this.expire);  
        Date expire = cal.getTime();
        MemCachedClient mem = memPool.getObject(sid);
        try {
            // When sid has no index, hkeys returns null and keys.contains throws, so the call ends
            // in the catch block without deleting the field entry.
            Set<String> keys = hkeys(sid);
            if (keys.contains(key)) {
                keys.remove(key);
            }

            // When the last field is removed the index is deleted, as Redis drops an empty hash.
            if (!keys.isEmpty()) {
                mem.set(sid, keys, expire);
            } else {
                mem.delete(sid);
            }
            // The field entry is deleted last, whether or not the field was listed in the index.
            mem.delete(sid + key);
        } catch (Exception e) {
            logger.error(e, e.getCause());
        }
    }
    
    @Override
    public Set<String> hkeys(String sid) {
        Calendar cal = new GregorianCalendar();  
        cal.add(Calendar.SECOND, this.expire);  
        Date expire = cal.getTime();
        MemCachedClient mem = memPool.getObject(sid);
        try {
            // Returns the set as read, or null when sid is absent; hdel edits the returned set and
            // writes it back.
            Set<String> keys = (Set<String>)mem.get(sid);
            if (null != keys) {
                mem.set(sid, keys, expire);
            }
            return keys;
        } catch (Exception e) {
            logger.error(e, e.getCause());
        }
        return null;
    }
    
    @Override
    public void set(String sid, Object value) {
        Calendar cal = new GregorianCalendar();  
        cal.add(Calendar.SECOND, this.expire);  
        Date expire = cal.getTime();
        MemCachedClient mem = memPool.getObject(sid);
        try {
            mem.set(sid, value, expire);
        } catch (Exception e) {
            logger.error(e, e.getCause());
        }
    }
    
    @Override
    public Object get(String sid) {
        Calendar cal = new GregorianCalendar();  
        cal.add(Calendar.SECOND, this.expire);
        Date expire = cal.getTime();
        MemCachedClient mem = memPool.getObject(sid);
        try {
            Object result = mem.get(sid);
            // Writes the value back with the new expiry so that each read extends its lifetime.
            mem.set(sid, result, expire);
            return result;
        } catch (Exception e) {
            logger.error(e, e.getCause());
        }
        return null;
    }
    
    @Override
    public void del(String sid) {
        MemCachedClient mem = memPool.getObject(sid);
        try {
            // A session hash's values go with its field set, so hget finds none of them.
            Object keys = mem.get(sid);
            // A plain value stored with set is not a Set, so in that case only sid itself is
            // deleted.
            if (keys instanceof Set) {
                for (String key : (Set<String>) keys) {
                    mem.delete(sid + key);
                }
            }
            mem.delete(sid);
        } catch (Exception e) {
            logger.error(e, e.getCause());
        }
    }
    
    @SuppressWarnings("unused")
    private void updateExpire(String sid) {
        Calendar cal = new GregorianCalendar();  
        cal.add(Calendar.SECOND, this.expire);  
        Date expire = cal.getTime();
        MemCachedClient mem = memPool.getObject(sid);
        try {
            //update Key 's Expire Time
            Set<String> keys = (Set<String>) mem.get(sid);
            mem.set(sid, keys, expire);
            for (String key : keys) {
                this.hset(sid, key, mem.get(sid + key));
            }           
        } catch (Exception e) {
            logger.error(e, e.getCause());
        }
    }
    
}
