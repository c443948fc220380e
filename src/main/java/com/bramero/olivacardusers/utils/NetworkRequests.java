/*
 * Builds Volley requests for the app's server, which callers then add to VolleyRequestQueue. Each
 * endpoint picks an HTTP method and a path relative to api_url. url() reads api_url through
 * DataService's context, so that context must exist before any request is built. Private helpers
 * build the JSON body from key/value pairs and add the two credential headers. The sign-in calls
 * pass null for both credentials and so go out without them. Object endpoints go through
 * objectRequest and list endpoints through arrayRequest, which is GET only.
 */
package com.bramero.olivacardusers.utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bramero.olivacardusers.R;
import com.bramero.olivacardusers.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the requests to the app's server, whose base URL is the setting api_url. Every call made
 * after sign-in sends the user's client_id and access_token headers.
 */
public class NetworkRequests {

	private static String url(String path) {
		// Plain concatenation, with no separator between the base and the path.
		return DataService.getContext().getString(R.string.api_url) + path;
	}

	/**
	 * Arguments alternate key and value: body("card", "A1", "password", "x") gives
	 * {"card":"A1","password":"x"}. The count must be even, or the last key reads past the end of
	 * the array.
	 */
	private static JSONObject body(String... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put(keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private static Map<String, String> headers(String client_id, String access_token) {
		Map<String, String> headers = new HashMap<String, String>();
		// Both must be non-null; with either one missing no credential header is sent at all.
		if (client_id != null && access_token != null) {
			headers.put("client_id", client_id);
			headers.put("access_token", access_token);
		}
		return headers;
	}

	private static Request<JSONObject> objectRequest(int method, String path, JSONObject body, final String client_id,
			final String access_token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// Overriding getHeaders is how the credentials reach the request; a null body sends none.
		return new JsonObjectRequest(method, url(path), body, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() {
				return headers(client_id, access_token);
			}
		};
	}

	private static Request<JSONArray> arrayRequest(String path, final String client_id, final String access_token,
			Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		// The null argument means a GET with no body.
		return new JsonArrayRequest(Request.Method.GET, url(path), null, listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() {
				return headers(client_id, access_token);
			}
		};
	}

	// ----------------------------------------SIGN IN

	public static Request<JSONObject> checkCard(String card, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// The card id goes into the path as it is; ids of letters and digits, the only ones
		// Utils.checkCard accepts, need no escaping.
		return objectRequest(Request.Method.GET, "cards/" + card, null, null, null, listener, errorListener);
	}

	public static Request<JSONObject> login(String card, String password, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// Login and register send the same body and differ only in path; SignInActivity reads
		// client_id and access_token from either answer.
		return objectRequest(Request.Method.POST, "login", body("card", card, "password", password), null, null,
				listener, errorListener);
	}

	public static Request<JSONObject> register(String card, String password, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		return objectRequest(Request.Method.POST, "register", body("card", card, "password", password), null, null,
				listener, errorListener);
	}

	public static Request<JSONObject> forgotEmail(String email, String country, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// Sent without credentials, like the other sign-in calls.
		return objectRequest(Request.Method.POST, "password/forgot", body("email", email, "country", country), null,
				null, listener, errorListener);
	}

	// ----------------------------------------USER

	public static Request<JSONObject> retrieveUserInfo(String client_id, String access_token,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		return objectRequest(Request.Method.GET, "user", null, client_id, access_token, listener, errorListener);
	}

	public static Request<JSONObject> updateUserInfo(UserInfo userInfo, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// org.json's put drops a key whose value is null, so profile fields that are null are left
		// out of the body.
		JSONObject body = body("name", userInfo.name, "surname", userInfo.surname, "postcode", userInfo.postalcode,
				"birthdate", userInfo.birthdate, "gender", userInfo.gender);
		// A PUT signed with the user's own stored credentials.
		return objectRequest(Request.Method.PUT, "user", body, userInfo.client_id, userInfo.access_token, listener,
				errorListener);
	}

	// ----------------------------------------MERCHANTS AND REWARDS

	public static Request<JSONArray> getBestOffers(String client_id, String access_token,
			Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		return arrayRequest("offers", client_id, access_token, listener, errorListener);
	}

	public static Request<JSONArray> getMerchantsMap(String client_id, String access_token,
			Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		return arrayRequest("merchants", client_id, access_token, listener, errorListener);
	}

	public static Request<JSONArray> getSubscribedMerchants(String client_id, String access_token,
			Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		return arrayRequest("merchants/subscribed", client_id, access_token, listener, errorListener);
	}

	public static Request<JSONObject> getMerchantDetail(String merchant_id, String client_id, String access_token,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		return objectRequest(Request.Method.GET, "merchants/" + merchant_id, null, client_id, access_token, listener,
				errorListener);
	}

	public static Request<JSONArray> getMyRewards(String client_id, String access_token,
			Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		return arrayRequest("rewards", client_id, access_token, listener, errorListener);
	}

	// ----------------------------------------COMMUNITIES

	public static Request<JSONArray> getCommunitiesList(String client_id, String access_token,
			Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		return arrayRequest("communities", client_id, access_token, listener, errorListener);
	}

	public static Request<JSONArray> getCommunityRewards(String community_id, String client_id, String access_token,
			Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
		return arrayRequest("communities/" + community_id + "/rewards", client_id, access_token, listener,
				errorListener);
	}
}
