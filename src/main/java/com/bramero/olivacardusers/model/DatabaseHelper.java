package com.bramero.olivacardusers.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.bramero.olivacardusers.R;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	// name of the database file

	private static final String DATABASE_NAME = "olivacard.db";
	// any time you make changes to your database objects, you may have to increase the database version
	private static final int DATABASE_VERSION = 7;

	// the DAO object we use to access the UserInfo table
	private Dao<UserInfo, Integer> userInfoDao = null;
	private Dao<Merchant, Integer> merchantsDao = null;
	private Dao<Community, Integer> communitiesDao = null;
	private Dao<Address, Integer> locationsDao = null;
	
	
	private RuntimeExceptionDao<UserInfo, Integer> simpleUserInfoRuntimeDao = null;
	private RuntimeExceptionDao<Merchant, Integer> simpleMerchantRuntimeDao = null;
	private RuntimeExceptionDao<Community, Integer> simpleCommunityRuntimeDao = null;
	private RuntimeExceptionDao<Address, Integer> simpleAddressRuntimeDao = null;

	public DatabaseHelper(Context context) {
		
		// R.raw.ormlite_config is the file written by DatabaseConfigUtil.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		
	}

	/**
	 * This is called when the database is first created. Usually you should call createTable statements here to create the tables that will 
	 * store your data.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, UserInfo.class);
			TableUtils.createTable(connectionSource, Merchant.class);
			TableUtils.createTable(connectionSource, Community.class);
			TableUtils.createTable(connectionSource, Address.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException();
		}
	}
	
	/**
	 * Same as onCreate except for the userinfo table, which onUpgrade keeps, so creating it here
	 * would fail because it already exists.
	 */
	public void onCreateUpdate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, Merchant.class);
			TableUtils.createTable(connectionSource, Community.class);
			TableUtils.createTable(connectionSource, Address.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException();
		}
	}
	

	/**
	 * This is called when your application is upgraded and it has a higher version number. This allows you to adjust the various data to
	 * match the new version number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onUpgrade");

			// the userinfo table is kept, otherwise the login data would need to be asked again
			TableUtils.dropTable(connectionSource, Merchant.class, true);
			TableUtils.dropTable(connectionSource, Community.class, true);
			TableUtils.dropTable(connectionSource, Address.class, true);
			onCreateUpdate(db, connectionSource);
			
			
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		} 
	}
	
	/**
	 * Empties every table, including the stored login in userinfo, while keeping the schema.
	 */
	public void clearDatabases(ConnectionSource connectionSource){
		try {
			TableUtils.clearTable(connectionSource, UserInfo.class);
			TableUtils.clearTable(connectionSource, Merchant.class);
			TableUtils.clearTable(connectionSource, Community.class);
			TableUtils.clearTable(connectionSource, Address.class);
			
			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the Database Access Object (DAO) for our UserInfo class. It will create it or just give the cached value.
	 */
	public Dao<UserInfo, Integer> getDao() throws SQLException {
		if (userInfoDao == null) {
			userInfoDao = getDao(UserInfo.class);
		}
		return userInfoDao;
	}

	public RuntimeExceptionDao<UserInfo, Integer> getUserInfoDao() {
		if (simpleUserInfoRuntimeDao == null) {
			simpleUserInfoRuntimeDao = getRuntimeExceptionDao(UserInfo.class);
		}
		return simpleUserInfoRuntimeDao;
	}
	
	
	public RuntimeExceptionDao<Merchant, Integer> getMerchantsDao() {
		if (simpleMerchantRuntimeDao == null) {
			simpleMerchantRuntimeDao = getRuntimeExceptionDao(Merchant.class);
		}
		return simpleMerchantRuntimeDao;
	}
	
	public RuntimeExceptionDao<Community, Integer> getCommunitiesDao() {
		if (simpleCommunityRuntimeDao == null) {
			simpleCommunityRuntimeDao = getRuntimeExceptionDao(Community.class);
		}
		return simpleCommunityRuntimeDao;
	}
	
	public RuntimeExceptionDao<Address, Integer> getAddressesDao() {
		if (simpleAddressRuntimeDao == null) {
			simpleAddressRuntimeDao = getRuntimeExceptionDao(Address.class);
		}
		return simpleAddressRuntimeDao;
	}

	/**
	 * Close the database connections and clear any cached DAOs.
	 */
	@Override
	public void close() {
		super.close();
		userInfoDao = null;
		merchantsDao = null;
		communitiesDao = null;
		simpleUserInfoRuntimeDao = null;
		simpleMerchantRuntimeDao = null;
		simpleCommunityRuntimeDao = null;
		simpleAddressRuntimeDao = null;
	}

}
