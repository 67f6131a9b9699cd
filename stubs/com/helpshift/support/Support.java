// Stand-in for the Helpshift SDK 7.x (not served here): com.helpshift.support.Support.
package com.helpshift.support;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.helpshift.HelpshiftUser;
import com.helpshift.delegate.AuthenticationFailureReason;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Helpshift support API. showFAQs records the ApiConfig of each FAQ screen shown and runs a
 * support session (began, ended) on the delegate; there is no support desk behind it, so the
 * unread count is 0.
 */
public class Support {

    private static final Support instance = new Support();
    private static Delegate delegate;
    private static final List<ApiConfig> shownFAQs = new ArrayList<>();

    public static Support getInstance() {
        return instance;
    }

    /**
     * Opens no screen, unlike Helpshift.
     */
    public static void showFAQs(Activity activity, ApiConfig apiConfig) {
        synchronized (shownFAQs) {
            shownFAQs.add(apiConfig);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.sessionBegan();
                    delegate.sessionEnded();
                }
            }
        });
    }

    /**
     * Answers the unread count in a Message to the success handler, as a Bundle under "value".
     */
    public static void getNotificationCount(Handler success, Handler failure) {
        Bundle result = new Bundle();
        result.putInt("value", 0);
        Message message = success.obtainMessage();
        message.obj = result;
        success.sendMessage(message);
    }

    public static void setDelegate(Delegate supportDelegate) {
        delegate = supportDelegate;
    }

    public static List<ApiConfig> getShownFAQs() {
        synchronized (shownFAQs) {
            return new ArrayList<>(shownFAQs);
        }
    }

    /**
     * When the contact-us option is offered on a support screen.
     */
    public static class EnableContactUs {
        public static final Integer ALWAYS = 0;
        public static final Integer NEVER = 1;
    }

    /**
     * Told about support sessions, conversations and unread messages.
     */
    public interface Delegate {
        void sessionBegan();

        void sessionEnded();

        void newConversationStarted(String conversationId);

        void conversationEnded();

        void userRepliedToConversation(String conversationId);

        void userCompletedCustomerSatisfactionSurvey(int rating, String feedback);

        void displayAttachmentFile(File file);

        void displayAttachmentFile(Uri uri);

        void didReceiveNotification(int newMessagesCount);

        void authenticationFailed(HelpshiftUser user, AuthenticationFailureReason reason);
    }
}
