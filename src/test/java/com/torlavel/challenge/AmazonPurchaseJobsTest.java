/*
 * Feeds Amazon IAP responses straight into the PurchasingListener that AmazonSignUpActivity keeps
 * in mPurchaseListener. It then checks the bus events, the Amazon SharedPreferences, the cached
 * purchase info and the server's user record. The test instance subscribes to both purchase
 * events, so posted collects them in arrival order. openSignUp registers it on the shared bus
 * after setup, and closeSignUp unregisters it and destroys the activity after every test. All
 * responses carry one Amazon user id, which also names the preferences file checked.
 */
package com.torlavel.challenge;

import static com.torlavel.challenge.AppTestSupport.app;
import static com.torlavel.challenge.AppTestSupport.await;
import static com.torlavel.challenge.AppTestSupport.server;
import static com.torlavel.challenge.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.squareup.otto.Subscribe;
import com.torlavel.challenge.common.AmazonSignUpActivity;
import com.torlavel.challenge.common.TorlaVelPurchaseListener;
import com.torlavel.challenge.common.frag.PaymentVerificationErrorFragment;
import com.torlavel.challenge.common.otto.AmazonPurchaseCompleteEvent;
import com.torlavel.challenge.common.otto.AmazonPurchaseUpdateCompleteEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.phone.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.TorlaVelServer;

/**
 * The Amazon purchase: AmazonSignUpActivity registers TorlaVelPurchaseListener with Amazon's PurchasingService and
 * asks it for the user, the receipts and the purchase. Here the served SDK finds no Amazon Appstore to ask (it
 * retries its command service, then only queues an install prompt), so it never answers; the tests hand the
 * listener that the activity registered the answers the SDK would deliver, built with the SDK's own builders.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseJobsTest {

    /**
     * Used in every response; amazonPrefs opens the preferences file with this name.
     */
    private static final String AMAZON_USER = "amzn1.account.test";

    /** What the listener posts on the bus, in order. */
    private final List<Object> posted = new ArrayList<>();
    /**
     * Set by openSignUp and destroyed by closeSignUp, so every test must open the sign-up screen
     * first.
     */
    private ActivityController<AmazonSignUpActivity> mController;

    @Subscribe
    public void purchaseComplete(AmazonPurchaseCompleteEvent event) {
        posted.add(event);
    }

    @Subscribe
    public void purchaseUpdateComplete(AmazonPurchaseUpdateCompleteEvent event) {
        posted.add(event);
    }

    @Test
    public void amazonAnswersUnpaidAndThePlansStayOnScreen() {
        TorlaVelServer server = server();
        signIn(server, "amazon@example.com", null, null);
        AmazonSignUpActivity activity = openSignUp();
        // Reflection reads the private field, giving the exact listener instance the activity
        // registered.
        PurchasingListener listener = ReflectionHelpers.getField(activity, "mPurchaseListener");

        // on start: the Amazon user, then a purchase history without receipts
        listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(amazonUser()).build());
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(amazonUser())
                .setReceipts(Collections.emptyList()).setHasMore(false).build());
        // The history without receipts produces the update event, and it reports no success for
        // this user.
        await(() -> posted.size() == 1);
        AmazonPurchaseUpdateCompleteEvent updates = (AmazonPurchaseUpdateCompleteEvent) posted.get(0);
        assertEquals(AMAZON_USER, updates.getUserId());
        assertFalse(updates.isSuccess());

        // the user chooses the plan and Amazon's purchase fails
        activity.findViewById(R.id.signup_activate_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(R.id.signup_plan_month_btn).performClick();
        listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.FAILED).setUserData(amazonUser()).build());
        // The failed purchase posts the second event, also unsuccessful.
        await(() -> posted.size() == 2);
        assertFalse(((AmazonPurchaseCompleteEvent) posted.get(1)).isSuccess());

        // Plans stay on screen and nothing is saved: no subscription flag, no cached purchase
        // info, and the server's user is not an active subscriber.
        assertNotNull(activity.findViewById(R.id.signup_plan_month_btn));
        assertFalse(amazonPrefs().contains(TorlaVelPurchaseListener.HAS_SUBSCRIPTION));
        assertNull(Utils.INSTANCE.getAmazonPurchaseInfo(app()));
        assertFalse(server.user("amazon@example.com").get("active_subscriber").getAsBoolean());
    }

    @Test
    public void aReceiptTheServerDoesNotVerifyLeavesTheUserUnpaid() {
        TorlaVelServer server = server();
        signIn(server, "receipt@example.com", null, null);
        AmazonSignUpActivity activity = openSignUp();
        PurchasingListener listener = ReflectionHelpers.getField(activity, "mPurchaseListener");
        listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(amazonUser()).build());
        // Idles so work posted while handling the user data runs before the purchase response.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // a subscription receipt: the listener notes it, the server refuses to verify it
        Receipt receipt = new ReceiptBuilder().setReceiptId("receipt-1")
                .setSku(app().getString(R.string.parent_subscription_sku)).setProductType(ProductType.SUBSCRIPTION)
                .setPurchaseDate(new Date()).build();
        listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setUserData(amazonUser())
                .setReceipt(receipt).build());
        // The server's refusal puts PaymentVerificationErrorFragment in the sign-up container.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.amazon_sign_up_container)
                instanceof PaymentVerificationErrorFragment);

        // The first child of the error fragment's view holds the message.
        ViewGroup error = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.amazon_sign_up_container).getView();
        assertEquals("We could not verify your payment.", ((TextView) error.getChildAt(0)).getText().toString());
        // The local subscription flag is set even though verification failed.
        assertTrue(amazonPrefs().getBoolean(TorlaVelPurchaseListener.HAS_SUBSCRIPTION, false));
        // kept whole for a replay, so the refusal came from the server
        assertEquals("receipt-1", Utils.INSTANCE.getAmazonPurchaseInfo(app()).getPurchaseToken());
        assertEquals(AMAZON_USER, Utils.INSTANCE.getAmazonPurchaseInfo(app()).getUserId());
        // The server's user is not an active subscriber and the local user has no entitlements.
        assertFalse(server.user("receipt@example.com").get("active_subscriber").getAsBoolean());
        assertTrue(Utils.INSTANCE.getUser(app()).getEntitlements().isEmpty());
    }

    /** Leaves the bus as it was: the activity unregisters itself and its listener. */
    @After
    public void closeSignUp() {
        BusProvider.getInstance().unregister(this);
        // Destroying the activity runs its teardown before the next test starts.
        mController.destroy();
    }

    private AmazonSignUpActivity openSignUp() {
        // Reuses the intent goLabSignUp starts, so the activity gets the extras the app sends.
        UIUtils.goLabSignUp(app());
        Intent intent = shadowOf(app()).getNextStartedActivity();
        mController = Robolectric.buildActivity(AmazonSignUpActivity.class, intent).setup();
        // Registered only after setup, so events posted during setup are not collected.
        BusProvider.getInstance().register(this);
        return mController.get();
    }

    private static UserData amazonUser() {
        return new UserDataBuilder().setUserId(AMAZON_USER).setMarketplace("US").build();
    }

    private static SharedPreferences amazonPrefs() {
        return app().getSharedPreferences(AMAZON_USER, Context.MODE_PRIVATE);
    }
}
