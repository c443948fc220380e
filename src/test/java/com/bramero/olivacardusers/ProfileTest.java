/*
 * Checks ProfileActivity against the stub server: the profile it fetches, saving an edited name, a
 * save that fails, and an incomplete profile opened for editing. While editing, the
 * buttonSwitcher's current view saves; otherwise it logs out. nameSwitcher shows child 1 while
 * editing and child 0 after a save.
 */
package com.bramero.olivacardusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bramero.olivacardusers.activities.ProfileActivity;
import com.bramero.olivacardusers.activities.SignInActivity;
import com.bramero.olivacardusers.model.UserInfo;
import com.bramero.olivacardusers.utils.DataService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestCase {

    private static String text(ProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private static ProfileActivity editName(ProfileActivity profile, String name) {
        // Pending work runs first so the toolbar menu exists before the edit item is looked up;
        // the name is then typed and saved through the switcher's current view.
        idle();
        profile.onOptionsItemSelected(((Toolbar) profile.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_edit));
        ((EditText) profile.findViewById(R.id.nameEdit)).setText(name);
        ((ViewSwitcher) profile.findViewById(R.id.buttonSwitcher)).getCurrentView().performClick();
        return profile;
    }

    /** Opens the profile over a stale stored name and waits for the one the server sends. */
    private static ProfileActivity openFetched(UserInfo user) throws Exception {
        // The title reads Ana Puig only once the server's answer has replaced Stale.
        user.name = "Stale";
        dataService().saveUserInfoIntoDatabase(user);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> text(profile, R.id.toolbartitle).equals("Ana Puig"));
        return profile;
    }

    @Test
    public void showsTheServersProfileAndLogsOut() throws Exception {
        ProfileActivity profile = openFetched(signIn("OC1001", "olivaolive1"));
        assertEquals(string(R.string.female), text(profile, R.id.profileGender));
        assertEquals("08172", text(profile, R.id.profilePostalcode));
        assertEquals("OC1001", text(profile, R.id.profileCard));
        assertEquals("ana.puig@example.com", text(profile, R.id.profileMail));
        ((ViewSwitcher) profile.findViewById(R.id.buttonSwitcher)).getCurrentView().performClick();
        assertEquals(SignInActivity.class.getName(), started(profile).getComponent().getClassName());
    }

    @Test
    public void savedEditIsSentAndStored() throws Exception {
        UserInfo user = signIn("OC1001", "olivaolive1");
        // the profile fetched on opening is in before the edit
        ProfileActivity profile = editName(openFetched(user), "Anna");
        // The save is checked in three places: the local database, the server's user record and
        // the title, which joins the new name with the surname.
        waitFor(() -> "Anna".equals(DataService.getInstance().getUserInfoFromDatabase().name));
        assertEquals("Anna", new JSONObject(get("user", user)).getString("name"));
        assertEquals("Anna Puig", text(profile, R.id.toolbartitle));
        assertEquals(0, ((ViewSwitcher) profile.findViewById(R.id.nameSwitcher)).getDisplayedChild());
    }

    @Test
    public void failedSaveSaysSoAndKeepsEditing() throws Exception {
        signIn("OC1001", "olivaolive1");
        // The server is restarted before the profile opens, so the save fails; the stored name
        // stays Ana and the name switcher stays on its edit side.
        restartServer();
        ProfileActivity profile = editName(Robolectric.buildActivity(ProfileActivity.class).setup().get(), "Anna");
        waitFor(() -> ShadowToast.showedToast(string(R.string.error_updating)));
        assertEquals("Ana", DataService.getInstance().getUserInfoFromDatabase().name);
        assertEquals(1, ((ViewSwitcher) profile.findViewById(R.id.nameSwitcher)).getDisplayedChild());
    }

    @Test
    public void incompleteProfileOpenedForEditingSavesWithNoBirthdate() throws Exception {
        post("register", "{\"card\":\"OC2002\",\"password\":\"mynewpassword\"}");
        UserInfo user = signIn("OC2002", "mynewpassword");
        // The editmode extra opens the profile ready for editing; for a card with no name, the
        // title falls back to the placeholder name and surname.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("editmode", true)).setup().get();
        waitFor(() -> text(profile, R.id.toolbartitle).equals(string(R.string.mysteriousname) + " " + string(R.string.mysterioussurname)));
        View alert = profile.findViewById(R.id.card_alert);
        assertEquals(View.VISIBLE, alert.getVisibility());
        // Tapping the incomplete-profile alert switches the name to its edit side.
        alert.performClick();
        assertEquals(1, ((ViewSwitcher) profile.findViewById(R.id.nameSwitcher)).getDisplayedChild());
        ((EditText) profile.findViewById(R.id.profilePostalcodeEdit)).setText("08191");
        ((ViewSwitcher) profile.findViewById(R.id.buttonSwitcher)).getCurrentView().performClick();
        waitFor(() -> "08191".equals(DataService.getInstance().getUserInfoFromDatabase().postalcode));
        // Saved with only a postal code, the profile reaches the server with an empty birthdate.
        assertEquals("", new JSONObject(get("user", user)).getString("birthdate"));
    }
}
