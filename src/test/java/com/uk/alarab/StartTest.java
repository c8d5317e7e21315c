/*
 * Starts MainActivity for the first time under Robolectric and checks both answers to the prompt
 * it opens at start. answer() checks that the menu waits for the answer, clicks the chosen button
 * and waits for the landing feed. It returns only the topics subscribed during that run, because
 * the one FirebaseMessaging instance keeps every topic of the process.
 */
package com.uk.alarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;
import com.uk.alarab.utils.MyAsyncStorage;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {
    private MainActivity main;

    /** Starts the app for the first time and answers its prompt once it has waited for the answer. */
    private List<String> answer(int button) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Equal counts before and after settle(300) show that no menu request goes out while the
        // prompt is unanswered.
        int menuRequests = server.requestCount("/api/menu");
        settle(300);
        assertEquals(menuRequests, server.requestCount("/api/menu"));
        List<String> before = FirebaseMessaging.getInstance().getSubscriptions();
        prompt.getButton(button).performClick();
        waitFor("the landing feed", () -> allText(main).contains("Issue 12"));
        // The flag is true after either button, so it records that the prompt was answered, not
        // which choice was made.
        assertTrue(MyAsyncStorage.readPushNotificationFlag(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.splash_view).getVisibility());
        List<String> after = FirebaseMessaging.getInstance().getSubscriptions();
        return after.subList(before.size(), after.size());
    }

    @Test
    public void allowSubscribesThenTheMenuLoadsAndTheSplashFades() {
        assertEquals(java.util.Collections.singletonList("alarab_article_ar"), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(10, main.menuList.size());
    }

    @Test
    public void dontAllowStoresTheAnswerWithoutSubscribing() {
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).isEmpty());
    }
}
