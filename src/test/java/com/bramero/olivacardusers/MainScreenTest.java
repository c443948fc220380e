package com.bramero.olivacardusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bramero.olivacardusers.activities.MainActivity;
import com.bramero.olivacardusers.fragments.ShowQRFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestCase {

    @Test
    public void showsTheUserAndTheQRScreen() throws Exception {
        signIn("OC1001", "olivaolive1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> false);
    }
}
