/*
 * Plain unit tests of parsing and helper rules. They cover DataService's merchant parsing against
 * its database and its static merchant list, the model classes' JSON parsers, reward expirations,
 * and Utils' number, icon, date and card checks. Each JSON literal holds just the keys a test
 * needs, so missing keys show either a refusal through JSONException or a default value.
 */
package com.bramero.olivacardusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import com.bramero.olivacardusers.model.Address;
import com.bramero.olivacardusers.model.BestOffer;
import com.bramero.olivacardusers.model.Community;
import com.bramero.olivacardusers.model.Merchant;
import com.bramero.olivacardusers.model.Reward;
import com.bramero.olivacardusers.model.RewardExpiration;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.Constants;
import com.bramero.olivacardusers.utils.DataService;
import com.bramero.olivacardusers.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppTestCase {

    /**
     * Builds merchant m1 with the given points and first address. The two address strings pair
     * with the two locations, which is why one parse yields two Address rows.
     */
    private static JSONObject merchant(String points, String address) throws JSONException {
        return new JSONObject("{\"merchantId\":\"m1\",\"name\":\"Forn\",\"category\":\"eatery\",\"description\":\"\","
                + "\"email\":\"forn@example.com\",\"phone\":\"1\",\"points\":\"" + points + "\",\"mode\":\"normal\","
                + "\"lastUpdateTimestamp\":1700000000000,\"address\":[\"" + address + "\",\"Plaça 2\"],"
                + "\"location\":[{\"lat\":41.1,\"long\":2.1},{\"lat\":41.2,\"long\":2.2}]}");
    }

    @Test
    public void parseMerchantInsertsUpdatesOrLeavesTheStoredRow() throws Exception {
        DataService data = dataService();
        Merchant inserted = data.parseMerchant(merchant("10", "Plaça 1"));
        assertEquals(1, data.getMerchantsDao().countOf());
        assertEquals(2, data.getAddressesDao().countOf());

        // Loads the stored merchants into DataService's static list and loads the addresses, so
        // the next parse of identical JSON finds the cached object.
        DataService.setMerchants(data.getMerchantsDao().queryForAll());
        data.getAllAddresses();
        Merchant cached = DataService.getMerchants().get(0);
        // assertSame proves that the cached instance is returned, not a fresh copy.
        assertSame(cached, data.parseMerchant(merchant("10", "Plaça 1")));

        // Changed points and first address update the row in place. The id is kept, there is still
        // one merchant with two addresses, the first address is renamed, and the second keeps lat
        // 41.2 and its link to m1.
        Merchant updated = data.parseMerchant(merchant("25", "Plaça Nova 1"));
        assertEquals(inserted.getId(), updated.getId());
        assertEquals(1, data.getMerchantsDao().countOf());
        assertEquals("25", data.getMerchantsDao().queryForAll().get(0).points);
        List<Address> addresses = data.getAddressesDao().queryForAll();
        assertEquals(2, addresses.size());
        assertEquals("Plaça Nova 1", addresses.get(0).description);
        assertEquals(41.2, addresses.get(1).lat, 0);
        assertEquals("m1", addresses.get(1).getMerchant().merchant_id);
    }

    @Test(expected = JSONException.class)
    public void merchantWithoutLocationsIsRefused() throws Exception {
        JSONObject json = merchant("10", "Plaça 1");
        // Without the "location" array, parseMerchant must throw JSONException.
        json.remove("location");
        dataService().parseMerchant(json);
    }

    @Test
    public void modelParsersReadTheServersKeys() throws Exception {
        UserInfo user = UserInfo.parseUserInfoJson(new UserInfo(), new JSONObject(
                "{\"name\":\"Ana\",\"surname\":\"Puig\",\"email\":\"a@b.c\",\"postcode\":\"08172\",\"birthdate\":\"0\",\"gender\":\"f\"}"));
        // The server's "postcode" key lands in postalcode. With no community-points key,
        // communityPoints stays 0.
        assertEquals("08172", user.postalcode);
        assertEquals(0, user.communityPoints, 0);

        Community community = new Community().parseCommunity(new JSONObject("{\"id\":\"c1\",\"name\":\"C\",\"points\":1.5}"));
        assertEquals("c1", community.community_id);
        assertNull(community.description);

        // A "points" value of 7 still reads as 0, as asserted, so parseBestOffer does not take
        // that key; promoted defaults to false.
        BestOffer offer = BestOffer.parseBestOffer(new JSONObject("{\"merchantId\":\"m1\",\"points\":7}"));
        assertEquals(0, offer.points);
        assertFalse(offer.promoted);

        // parseMyReward reads "merchantPoints" given as the string "50" into the int 50.
        BestOffer reward = dataService().parseMyReward(new JSONObject("{\"merchantId\":\"m1\",\"merchantPoints\":\"50\"}"));
        assertEquals(50, reward.points);
        assertNull(reward.description);
    }

    @Test(expected = JSONException.class)
    public void communityWithoutPointsIsRefused() throws Exception {
        // A community without "points" must throw JSONException.
        new Community().parseCommunity(new JSONObject("{\"id\":\"c1\",\"name\":\"C\"}"));
    }

    @Test
    public void rewardsReadTheirExpirationDateAsEpochMilliseconds() throws Exception {
        // Two rewards: r1 carries a date expiration, and r2 has no "expiration" key, which leaves
        // its expiration null.
        List<Reward> rewards = dataService().getRewardsFromJsonArray(new JSONArray("[{\"id\":\"r1\",\"merchantPoints\":\"60\","
                + "\"expiration\":{\"kind\":\"date\",\"currentUnitsLimit\":\"42\",\"dateLimit\":1893456000000}},{\"id\":\"r2\"}]"));
        RewardExpiration expiration = rewards.get(0).expiration;
        // dateLimit is kept as the same epoch milliseconds, with no unit conversion.
        assertEquals(1893456000000L, expiration.dateLimit.getTime());
        // convertToNumber turns "42" into 42 and the absent originalUnitsLimit into -1.
        // convertToString maps -1 back to null, so -1 stands for a missing limit in both
        // directions.
        assertEquals(42, expiration.convertToNumber(expiration.currentUnitsLimit));
        assertEquals(-1, expiration.convertToNumber(expiration.originalUnitsLimit));
        assertNull(expiration.convertToString(-1));
        assertEquals("42", expiration.convertToString(42));
        assertNull(rewards.get(1).expiration);
    }

    @Test
    public void utilsRules() {
        // 3.45 splits into the whole part 3 and the hundredths 45. A whole number such as 2 gives
        // 0 hundredths.
        assertEquals(3, Utils.getintPoints(3.45));
        assertEquals(45, Utils.getpercentagePoints(3.45));
        assertEquals(0, Utils.getpercentagePoints(2));

        // In community mode, the selected marker for an eatery is the community marker, not the
        // eatery's.
        assertEquals(R.drawable.marker_community_selected,
                Utils.getIconResourceFromCategory(Constants.CAT_EAT, Constants.TYPE_MARKER_SELECTED, Constants.MERCHANT_COMMUNITY));
        // An unknown category falls back to cat_other.
        assertEquals(R.drawable.cat_other, Utils.getIconResourceFromCategory("unknown", Constants.TYPE_ROUND_IMAGE, "normal"));
        assertEquals(R.drawable.marker_sport, Utils.getIconResourceFromCategory(Constants.CAT_SPORT, Constants.TYPE_MARKER, "normal"));
        // TYPE_COLOR returns a color resource, and a null mode is accepted.
        assertEquals(R.color.cat_animal, Utils.getIconResourceFromCategory(Constants.CAT_ANIMAL, Constants.TYPE_COLOR, null));

        // Both null and the literal string "null" print as an empty string.
        assertEquals("", Utils.prettyPrintDate(null));
        assertEquals("", Utils.prettyPrintDate("null"));
        // 631152000000 ms is the start of a year in UTC, so a local time zone behind UTC shows the
        // previous day; that is why the regex accepts either year.
        assertTrue(Utils.prettyPrintDate("631152000000").matches("\\d\\d/\\d\\d/19(89|90)"));

        // Only the bare card id passes. A URL that contains it fails, and so does an empty string.
        assertTrue(Utils.checkCard("OC1001"));
        assertFalse(Utils.checkCard("http://example.com/OC1001"));
        assertFalse(Utils.checkCard(""));
    }
}
