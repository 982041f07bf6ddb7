package kd.ai.aicc.core;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

/**
 * 分布式计数器
 */
public class DistributeCounter {

    private DistributeCounter(){
        
    }
	
	public static void reset(String key){
		CacheHelper.removeKey(key);
	}
	
	/**
	 * 获取当前计数值
	 * @param key 计数器KEY
	 * @return 当前计数值
	 */
	public static int getValue(String key){
		return CacheHelper.getInt(key);
	}
	
	public static int addOne(String key){
		return add(key, 1);
	}
	
	public static int subOne(String key){
		return add(key, -1);
	}
	
	/**
	 * 加或减
	 * @param key 计数器KEY
	 * @param value 正数或负数
	 */
	public static int add(String key, int value){
        // 分布式锁，保证多节点并发更新缓存计数的正确性
		try (DLock dLock = DLock.create(key)) {// get the lock
		    // If the lock is not obtained within 3000, the value is left unchanged and
		    // DISTRIBUTECOUNT_ERROR is thrown.
		    if (dLock.fastMode().tryLock(3000)) { //if got the lock, then process
		    	// The read and the write happen under the same lock; without it two nodes could
		    	// read the same value and lose an update.
		    	int currentValue = getValue(key);
		    	// No bounds are applied: subOne can take the value below zero.
		    	int sum = currentValue + value;
				CacheHelper.putInt(key, sum);
		    	return sum;
		    }
		}
		
		throw new KDBizException(Constant.DISTRIBUTECOUNT_ERROR);
	}

	public static int addOneByJSON(String  type,String key) {
		return addByJSON(type, key, 1);
	}

	public static int subOneByJSON(String  type,String key) {
		return addByJSON(type, key, -1);
	}

	/**
	 * 加或减
	 *
	 * @param type 缓存JSON的类型KEY
	 * @param key 计数器KEY
	 * @param value 正数或负数
	 */
	public static int addByJSON(String type, String key, int value) {
		// 分布式锁，保证多节点并发更新缓存计数的正确性
		// The lock is taken on the type, since the whole JSON object is rewritten for any key.
		try (DLock dLock = DLock.create(type)) {// get the lock
			if (dLock.fastMode().tryLock(3000)) { //if got the lock, then process
				JSONObject currentJson = CacheHelper.getJSONObject(type);
				// A missing JSON object is not created; 0 is returned and nothing is stored.
				if (currentJson == null) {
					return 0;
				}
				// An absent key counts from 0.
				int currentValue = currentJson.getIntValue(key);
				int sum = currentValue + value;
				currentJson.put(key, sum);
				CacheHelper.putJSONObject(type, currentJson);
				return sum;
			}
		}

		throw new KDBizException(Constant.DISTRIBUTECOUNT_ERROR);
	}
}
