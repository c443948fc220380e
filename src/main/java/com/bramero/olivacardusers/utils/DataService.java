/*
 * Keeps app-wide data for the user, merchants, rewards, offers and addresses in static fields,
 * backed by ORMLite DAOs from DatabaseHelper. getInstance(Activity) must run before the
 * no-argument getInstance or getContext are useful, because the private constructor builds the
 * DAOs from the stored context and then fills the caches. Merchants and addresses are loaded from
 * the database, while the reward and offer lists start empty. Server JSON flows through
 * parseMerchant, which merges each merchant with the cached list via processMerchant and stores
 * its addresses through createorUpdateLocation. The caches are static, so every caller of the
 * getters and setters shares them.
 */
package com.bramero.olivacardusers.utils;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bramero.olivacardusers.model.Address;
import com.bramero.olivacardusers.model.BestOffer;
import com.bramero.olivacardusers.model.Community;
import com.bramero.olivacardusers.model.DatabaseHelper;
import com.bramero.olivacardusers.model.Merchant;
import com.bramero.olivacardusers.model.Reward;
import com.bramero.olivacardusers.model.UserInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataService {

	private static WeakReference<Activity> activityWeakReference;
	private static Context context;
	private static DataService INSTANCE = null;
	private DatabaseHelper dbHelper;
	private RuntimeExceptionDao<UserInfo, Integer> userInfoDao;
	private RuntimeExceptionDao<Merchant, Integer> merchantsDao;
	private RuntimeExceptionDao<Community, Integer> communitiesDao;
	private RuntimeExceptionDao<Address, Integer> addressesDao;

	private static UserInfo userInfo;
	private static List<Merchant> merchants;
	private static List<Merchant> subscribedMerchants;
	private static List<Reward> rewards;
	private static List<BestOffer> myRewards;
	private static List<BestOffer> bestOffersList;

	private static UserInfo dataUserSocialTmp;

	private static List<Address> addressesList;
	private static Gson gsonDate;

	private static Merchant currentMerchant;
	
	private static Community currentCommunity;
	
	private static File qrFilePath;

	/**
	 * Order matters: initializeDBHelper must create the DAOs before initializeMerchants and
	 * initializeAddresses query them.
	 */
	private DataService() {
		initializeDBHelper();
		initializeUser();
		initializeMerchants();
		initializeRewards();
		initializeAddresses();
		initializeBestOffers();
	}

	private void initializeDBHelper() {

		dbHelper = new DatabaseHelper(context);
		userInfoDao = dbHelper.getUserInfoDao();
		merchantsDao = dbHelper.getMerchantsDao();
		communitiesDao = dbHelper.getCommunitiesDao();
		addressesDao = dbHelper.getAddressesDao();

	}

	/**
	 * Every call replaces the weak activity reference, the context and the date-aware Gson, even
	 * when the singleton already exists. Only the first call builds the instance, so the DAOs stay
	 * bound to the first context. getRewardsFromJsonArray depends on the Gson built here, which
	 * has DateTypeAdapter registered for Date fields.
	 */
	public static synchronized DataService getInstance(Activity currentActivity) {
		activityWeakReference = new WeakReference<Activity>(currentActivity);
		context = currentActivity.getBaseContext();
		gsonDate = new GsonBuilder().registerTypeAdapter(Date.class,new DateTypeAdapter()).create();

		if (INSTANCE == null) {
			INSTANCE = new DataService();
		}
		return INSTANCE;
	}

	/**
	 * The context captured by the last getInstance(Activity) call.
	 */
	public static Context getContext() {
		return context;
	}

	/**
	 * Returns null until getInstance(Activity) has run once.
	 */
	public static synchronized DataService getInstance() {
		return INSTANCE;
	}

	/**
	 * A missing cached user, or one with a null or empty card_id, is replaced by the first database
	 * row. If the table is empty, that is null.
	 */
	public UserInfo getUserInfo() {

		if (userInfo == null || userInfo.card_id == null || userInfo.card_id.isEmpty()) {
			userInfo = getUserInfoFromDatabase();
		}
		return userInfo;
	}

	public static void setUserInfo(UserInfo userInfo) {
		DataService.userInfo = userInfo;
	}

	public List<Reward> getRewards() {
		return rewards;
	}

	/**
	 * Turns the array back into JSON text and lets the date-aware Gson map it to Reward objects.
	 * The result replaces the cached reward list and is also returned.
	 */
	public List<Reward> getRewardsFromJsonArray(JSONArray rewardsarray) {

		Type listType = new TypeToken<List<Reward>>() {
		}.getType();

		rewards = gsonDate.fromJson(rewardsarray.toString(), listType);

		return DataService.rewards;
	}

	public static Community getCurrentCommunity() {
		return currentCommunity;
	}

	public static void setCurrentCommunity(Community currentCommunity) {
		DataService.currentCommunity = currentCommunity;
	}

	public static void setRewards(List<Reward> rewards) {
		DataService.rewards = rewards;
	}

	// ----------------------------------------USER
	// ---------------------------------------------------

	public UserInfo getUserInfoFromDatabase() {

		// Only the first row is ever used, so the table is treated as holding a single user.
		List<UserInfo> list = userInfoDao.queryForAll();
		if (list.isEmpty()) {
			return null;
		} else {

			return list.get(0);
		}
	}

	/**
	 * After createOrUpdate, the first database row is read back, cached as userInfo and returned.
	 * When the table holds one user, that row is the one just saved.
	 */
	public UserInfo saveUserInfoIntoDatabase(UserInfo userInfo) {

		userInfoDao.createOrUpdate(userInfo);
		UserInfo userInfoupdated = getUserInfoFromDatabase();
		setUserInfo(userInfoupdated);

		return userInfoupdated;
	}

	// ----------------------------------------MERCHANT
	// ---------------------------------------------------

	public Merchant saveMerchantIntoDatabase(Merchant merchant) {
		merchantsDao.createOrUpdate(merchant);
		return merchant;
	}

	/**
	 * Required keys (name, merchantId, category, description, email, phone, points, mode,
	 * lastUpdateTimestamp) throw JSONException when absent. subscribed and communityId are
	 * optional and otherwise keep the Merchant defaults. lastUpdateTimestamp is read as epoch
	 * milliseconds.
	 */
	public Merchant parseMerchant(JSONObject merchantjson) throws JSONException, SQLException {

		Merchant merchant = new Merchant();
		merchant.name = merchantjson.getString("name");
		merchant.merchant_id = merchantjson.getString("merchantId");
		merchant.category = merchantjson.getString("category");
		merchant.description = merchantjson.getString("description");
		merchant.email = merchantjson.getString("email");
		merchant.phone = merchantjson.getString("phone");
		merchant.points = merchantjson.getString("points");
		merchant.mode = merchantjson.getString("mode");
		
		if(merchantjson.has("subscribed")){
			merchant.subscribed = merchantjson.getBoolean("subscribed");
		}
		
		if(merchantjson.has("communityId")){
			merchant.communityId = merchantjson.getString("communityId");
		}
		
		long timeStamp = merchantjson.getLong("lastUpdateTimestamp");
		merchant.lastUpdateTimestamp = new Date(timeStamp);
		
		// The merchant is merged with the cache before its addresses are written, so each Address
		// is linked to the merged object. When nothing changed, that object is the cached
		// instance.
		merchant = processMerchant(merchant);
		if(merchantjson.has("address")){
			JSONArray locations = merchantjson.getJSONArray("address");
			JSONArray postitionsArray = merchantjson.getJSONArray("location");
			// The address and location arrays are paired by index. Entry i of address gives the
			// description and entry i of location gives lat and long, so location needs at least
			// as many entries as address.
			for (int i = 0; i < locations.length(); i++) {
				Address loc = new Address();
				loc.setMerchant(merchant);
				loc.description = (String) locations.get(i);
				JSONObject position = postitionsArray.getJSONObject(i);
				loc.lat = position.getDouble("lat");
				loc.lng = position.getDouble("long");
				createorUpdateLocation(loc);
			}	
		}
		return merchant;
	}

	/**
	 * Every key is optional; a missing key leaves the BestOffer default. merchantPoints is read as
	 * an int into points. Nothing is written to the database.
	 */
	public BestOffer parseMyReward(JSONObject rewardjson) throws JSONException {

		BestOffer reward = new BestOffer();
		if(rewardjson.has("merchantName")){
			reward.merchantName = rewardjson.getString("merchantName");
		}
		if(rewardjson.has("merchantId")){
			reward.merchantId = rewardjson.getString("merchantId");
		}
		
		if(rewardjson.has("merchantCategory")){
			reward.merchantCategory = rewardjson.getString("merchantCategory");
		}
		
		if(rewardjson.has("description")){
			reward.description = rewardjson.getString("description");
		}
		
		if(rewardjson.has("merchantPoints")){
			reward.points =   rewardjson.getInt("merchantPoints");
		}

		return reward;
	}

	/**
	 * An address is matched by coordinates only. On a match, only the description is refreshed,
	 * and it is written only when it differs. Without a match, the address is created. The method
	 * returns the stored row, or the new address.
	 */
	private Address createorUpdateLocation(Address address) throws SQLException {

		Address existingloc = addressAlreadyExists(address);

		if (existingloc != null) {

			if (!existingloc.description.equals(address.description)) {
				existingloc.description = address.description;
				addressesDao.update(existingloc);
			}

		} else { // No matching location in DB, creating it
			addressesDao.create(address);
			existingloc = address;
		}

		return existingloc;
	}

	/**
	 * Scans the cached addressesList for exact double equality of both lat and lng, and the first
	 * match wins. For example, a cached 41.5/2.1 matches a new 41.5/2.1 but not 41.50001/2.1.
	 */
	private Address addressAlreadyExists(Address address) {

		Address result = null;

		for (Address addr : addressesList) {
			if (addr.lat == address.lat && addr.lng == address.lng) {
				result = addr;
				break;
			}
		}

		return result;
	}

	/**
	 * Looks up the incoming merchant by merchant_id in the cached list; with no match the action
	 * stays INSERT. With a match, the cached database id is copied over. Equal
	 * lastUpdateTimestamp, points and subscribed then give DONOTHING, and the cached instance is
	 * returned. A newer timestamp, or the same timestamp with different points, gives UPDATE.
	 * Every action except DONOTHING goes through createOrUpdate.
	 */
	private Merchant processMerchant( Merchant newmerchant) {

		int action =Constants.MERCHANT_ACTION_INSERT;
		
		
		for (Merchant merchant : getMerchants()) {
			if (merchant.merchant_id.equals(newmerchant.merchant_id)) {
				newmerchant.setId(merchant.getId());
				if(merchant.lastUpdateTimestamp.equals(newmerchant.lastUpdateTimestamp)) {
					if(merchant.points.equals(newmerchant.points) && merchant.subscribed==newmerchant.subscribed){
						action =Constants.MERCHANT_ACTION_DONOTHING;
						newmerchant = merchant;
					} else {
						action =Constants.MERCHANT_ACTION_UPDATE;
					}	
				} else {
					action =Constants.MERCHANT_ACTION_UPDATE;
				}
				break;
			}
		}


	if(action!=Constants.MERCHANT_ACTION_DONOTHING){
		merchantsDao.createOrUpdate(newmerchant);
		
	}
	return newmerchant;
	}
	

	
	public RuntimeExceptionDao<Merchant, Integer> getMerchantsDao() {
		return merchantsDao;
	}

	public void setMerchantsDao(RuntimeExceptionDao<Merchant, Integer> merchantsDao) {
		this.merchantsDao = merchantsDao;
	}

	public static List<Merchant> getMerchants() {
		return merchants;
	}

	public static void setMerchants(List<Merchant> merchants) {
		DataService.merchants = merchants;
	}
	
	public static List<Merchant> getSubscribedMerchants() {
		return subscribedMerchants;
	}

	public static void setSubscribedMerchants(List<Merchant> subscribedMerchants) {
		DataService.subscribedMerchants = subscribedMerchants;
	}

	public static List<BestOffer> getBestOffersList() {
		return bestOffersList;
	}

	public static void setBestOffersList(List<BestOffer> bestOffersList) {
		DataService.bestOffersList = bestOffersList;
	}
	
	public static List<BestOffer> getMyRewards() {
		return myRewards;
	}

	public static void setMyRewards(List<BestOffer> myRewards) {
		DataService.myRewards = myRewards;
	}
	// ----------------------------------------CURRENT MERCHANT
	public static Merchant getCurrentMerchant() {
		return currentMerchant;
	}

	public static void setCurrentMerchant(Merchant currentMerchant) {
		DataService.currentMerchant = currentMerchant;
	}
	// ---------------------------------------INIT DATA
	// ---------------------------------------------------

	public RuntimeExceptionDao<UserInfo, Integer> getUserInfoDao() {
		return userInfoDao;
	}

	public RuntimeExceptionDao<Community, Integer> getCommunitiesDao() {
		return communitiesDao;
	}

	public RuntimeExceptionDao<Address, Integer> getAddressesDao() {
		return addressesDao;
	}

	/**
	 * Fills userInfo and dataUserSocialTmp only when they are null, so values set earlier through
	 * the static setters survive construction.
	 */
	private void initializeUser() {

		if (userInfo == null) {

			userInfo = new UserInfo();
		}
		// tmp social
		if (dataUserSocialTmp == null) {
			dataUserSocialTmp = new UserInfo();
		}

	}

	/**
	 * Starts from an empty list, then getAllAddresses replaces it with every stored address for
	 * addressAlreadyExists to scan.
	 */
	private void initializeAddresses() {
		DataService.addressesList = new ArrayList<Address>();
		getAllAddresses();
	}

	public List<Address> getAllAddresses() {

		List<Address> list = addressesDao.queryForAll();
		setAddressesList(list);
		return list;
	}

	public static List<Address> getAddressesList() {
		return addressesList;
	}

	public static void setAddressesList(List<Address> addressesList) {
		DataService.addressesList = addressesList;
	}

	/**
	 * Loads every stored merchant into the cache that processMerchant matches against.
	 * currentMerchant becomes an empty Merchant, so it is non-null from the start.
	 */
	private void initializeMerchants() {
		List<Merchant> merchList = merchantsDao.queryForAll();

		currentMerchant = new Merchant();
		setMerchants(merchList);
		DataService.subscribedMerchants = new ArrayList<Merchant>();
	}

	private void initializeRewards() {

		DataService.rewards = new ArrayList<Reward>();
		DataService.myRewards = new ArrayList<BestOffer>();

	}

	private void initializeBestOffers() {
		DataService.bestOffersList = new ArrayList<BestOffer>();
	}

	// --------------------------------------OTHERS
	// DATA---------------------------------------------------

	public static UserInfo getDataUserSocialTmp() {
		return dataUserSocialTmp;
	}

	public static void setDataUserSocialTmp(UserInfo dataUserSocialTmp) {
		DataService.dataUserSocialTmp = dataUserSocialTmp;
	}

}
