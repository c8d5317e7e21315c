package com.uk.alarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.uk.alarab.utils.MyAsyncStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {
    @Test
    public void firstRunAsksThenLoadsTheMenuAndFadesTheSplash() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        settle(500);
        assertEquals(0, server.requestCount("/api/menu"));

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the landing feed", () -> allText(main).contains("Issue 12"));
        assertTrue(MyAsyncStorage.readPushNotificationFlag(main));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("alarab_article_ar"));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.splash_view).getVisibility());
        assertEquals(10, main.menuList.size());
    }
}
