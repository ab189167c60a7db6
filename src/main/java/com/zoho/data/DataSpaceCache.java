/*
 * Maps a login name (zid) to a dataspace ID and hands out beans shared per dataspace. A zid is
 * looked up in an LRU cache first; on a miss it is read from the SASAccounts table through the
 * "admin" DataSourceBean. The Persistence, DataSourceBean and read-only DataSourceBean beans are
 * each cached per dataspace ID, not per zid. init must run before any lookup, because it sets the
 * bean that every query uses.
 */
package com.zoho.data;

import com.adventnet.ds.DataSourceBean;
import com.adventnet.iam.security.LRUCacheMap;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.zoho.resource.internal.ResultTableHandler;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DataSpaceCache{

	/**
	 * Set only by init; queries in loadSASAccountsCache and findDataSpace need it to be set first.
	 */
	private static DataSourceBean sasAccountsPersistence = null;
	private static String sasAccountsReadSQL = "select LOGINNAME, ID from SASAccounts limit 2000";
	private static String sasIdReadSql = "select ID from SASAccounts where LOGINNAME = ?";
	/**
	 * Keys are login names and values are dataspace IDs; a zid with no row is never stored here.
	 */
	private static LRUCacheMap<Object,Object> zaidVsDataspace = new LRUCacheMap(50000,1000,1,TimeUnit.HOURS);
	private static Map<Long,Persistence> dataSpaceVsPersistence = Collections.synchronizedMap(new HashMap<>());
	private static Map<Long,DataSourceBean> dataSpaceVsDataSourceBean = Collections.synchronizedMap(new HashMap<>());
	private static Map<Long,DataSourceBean> dataSpaceVsSlaveDataSourceBean = Collections.synchronizedMap(new HashMap<>());
	private static final Object LOCK_OBJECT = new Object();

	public static void init() throws Exception
	{
		sasAccountsPersistence = (DataSourceBean) BeanUtil.lookup("DataSourceBean", "admin");
		loadSASAccountsCache();
	}
	/**
	 * Preloads up to 2000 accounts, and only while the cache is empty; if any entry is present it
	 * does nothing. Being synchronized keeps two concurrent calls from both loading.
	 */
	public static synchronized void loadSASAccountsCache() throws SQLException
	{
		if(zaidVsDataspace.size() == 0){
			ResultTableHandler rth = (ResultTableHandler) sasAccountsPersistence.executeQuery(ResultTableHandler.class, sasAccountsReadSQL, new Object[] {});
			if(rth.rows != null && !rth.rows.isEmpty()) {
				for(Object[] row : rth.rows)
				{
					zaidVsDataspace.put(row[0], row[1]);
				}
			}
		}
	}

	public static Persistence lookupPersistence(String zid) throws Exception{
		Long dataspace = findDataSpace(zid);
		// Beans are cached per dataspace, not per zid, so the first zid looked up for a dataspace
		// decides the bean every later zid of that dataspace receives. A zid without a dataspace
		// gets a bean of its own, which is not cached.
		Persistence toReturn = dataSpaceVsPersistence.get(dataspace);
		if(toReturn == null){
			toReturn = (Persistence) BeanUtil.lookup("Persistence", zid);
			if(dataspace != null) dataSpaceVsPersistence.put(dataspace, toReturn);
		}
		return toReturn;
	}

	/**
	 * Follows the same per-dataspace caching rule as lookupPersistence, with the "DataSourceBean"
	 * bean.
	 */
	public static DataSourceBean lookupDataSourceBean(String zid) throws Exception{
		Long dataspace = findDataSpace(zid);
		DataSourceBean toReturn = dataSpaceVsDataSourceBean.get(dataspace);
		if(toReturn == null){
			toReturn = (DataSourceBean) BeanUtil.lookup("DataSourceBean",zid);
			if(dataspace != null) dataSpaceVsDataSourceBean.put(dataspace, toReturn);
		}
		return toReturn;
	}

	public static DataSourceBean lookupSlaveDataSourceBean(String zid) throws Exception{
		Long dataspace = findDataSpace(zid);
		DataSourceBean toReturn = dataSpaceVsSlaveDataSourceBean.get(dataspace);
		if(toReturn == null){
			// Looks up the read-only bean name; otherwise it caches the same way as
			// lookupDataSourceBean.
			toReturn = (DataSourceBean) BeanUtil.lookup("PureReadOnlyDataSourceBean",zid);
			if(dataspace != null) dataSpaceVsSlaveDataSourceBean.put(dataspace, toReturn);
		}
		return toReturn;
	}

	public static Long findDataSpace(String zid) throws Exception {
		if(zid == null)
		{
			throw new DataAccessException("ZID can not be null");
		}
		// The unlocked read serves cache hits. On a miss the lock is taken and the key checked
		// again, so threads missing the same known zid together run one query.
		Long dataspace = (Long) zaidVsDataspace.get(zid);
		if(dataspace == null){
			synchronized (LOCK_OBJECT) {
				if(!zaidVsDataspace.containsKey(zid)){
					ResultTableHandler rth = (ResultTableHandler) sasAccountsPersistence.executeQuery(ResultTableHandler.class, sasIdReadSql, new Object[] {zid});
					dataspace= (Long)rth.getValue();
					// An unknown zid yields null and is not cached, so every later call for it
					// queries again.
					if(dataspace != null)
					{
						zaidVsDataspace.put(zid, dataspace);
					}
					return dataspace;
				}else{
					return (Long) zaidVsDataspace.get(zid);
				}
			}
		}else{
			return dataspace;
		}
	}
}
