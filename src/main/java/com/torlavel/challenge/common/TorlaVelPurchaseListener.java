/*
 * Receives Amazon in-app purchasing callbacks and handles each one on its own AsyncTask.
 * Subscription state is stored as booleans in a SharedPreferences file named after mCurrentUserId,
 * and results are reported on the shared event bus. A user-data response sets the user ID and then
 * requests purchase updates. The purchase-updates task turns receipts into stored flags and posts
 * the latest subscription receipt. The purchase task records a new subscription, keeps the
 * completion event for Otto's @Produce method and posts it. Every task reads the user ID that
 * GetUserIdAsyncTask sets, so they depend on that response having been handled first.
 */
package com.torlavel.challenge.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.torlavel.challenge.R;
import com.torlavel.challenge.common.otto.AmazonPurchaseCompleteEvent;
import com.torlavel.challenge.common.otto.AmazonPurchaseUpdateCompleteEvent;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TorlaVelPurchaseListener implements PurchasingListener {

    private static final String TAG = "Amazon-IAP";
    private final Context mContext;
    /**
     * Set by GetUserIdAsyncTask and replaced by PurchaseAsyncTask when a response carries a
     * different user. It also names the preferences file that is used.
     */
    private String mCurrentUserId;
    AmazonPurchaseCompleteEvent mAmazonPurchaseCompleteEvent;

    /**
     * Preference key for whether the parent subscription is active.
     */
    public static final String HAS_SUBSCRIPTION ="hasSubscription";

    public TorlaVelPurchaseListener(final Context context) {
        mContext = context;
    }


    /**
     * Only the parent subscription SKU maps to HAS_SUBSCRIPTION. Every other SKU yields the same
     * empty key, so the flags of all other SKUs share one preference entry.
     */
    private String getKey(String sku) {
        String hasSubscriptionKey = "";
        if (sku.equals(mContext.getResources().getString(R.string.parent_subscription_sku))) {
            hasSubscriptionKey = HAS_SUBSCRIPTION;
        }
        return hasSubscriptionKey;
    }

    private SharedPreferences getSharedPreferencesForCurrentUser() {
        // One preferences file per user ID keeps each user's flags apart.
        return mContext.getSharedPreferences(mCurrentUserId, Context.MODE_PRIVATE);
    }

    /**
     * getSharedPreferencesEditor  returns the editor object of
     * the shared preferences for the current user.
     */
    private SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferencesForCurrentUser().edit();
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {

        // Each callback hands its response to a fresh AsyncTask, so preference writes and logging
        // run off the callback thread, and onPostExecute delivers results on the main thread.
        new GetUserIdAsyncTask().execute(response);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        new ItemDataAsyncTask().execute(response);
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        new PurchaseAsyncTask().execute(response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        new PurchaseUpdatesAsyncTask().execute(response);
    }

    @Produce
    public AmazonPurchaseCompleteEvent provideAmazonPurchaseCompleteEvent(){
        return mAmazonPurchaseCompleteEvent;
    }



    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
        /**
         * The latest subscription receipt, and all receipts sharing its purchase date, are
         * gathered in doInBackground and read again in onPostExecute; each task instance runs only
         * once.
         */
        Receipt latestSubscriptionReceipt = null;
        List<Receipt> currentReceipts = null;

        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse... responses) {
            PurchaseUpdatesResponse purchaseUpdatesResponse = responses[0];
            SharedPreferences.Editor editor = getSharedPreferencesEditor();

            // The user ID is captured once, so the comparison below uses a single value even if
            // another task changes the field meanwhile.
            final String userIdOnPurchaseUpdatesResponse = mCurrentUserId;

            // Ignore response if not for current user
            if (!purchaseUpdatesResponse.getUserData().getUserId()
                    .equals(userIdOnPurchaseUpdatesResponse)) {
                return false;
            }

            // Cancelled receipts clear their SKU's flag first, whatever the request status is; the
            // SUCCESSFUL branch below can set the flag again for the same receipt.
            for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                if (receipt.isCanceled()) {
                    Log.v(TAG, "Revoked Sku:" + receipt.getSku());
                    editor.putBoolean(getKey(receipt.getSku()), false);
                    editor.commit();
                }
            }

            switch (purchaseUpdatesResponse.getRequestStatus()) {
                case SUCCESSFUL:

                    for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        final String sku = receipt.getSku();
                        final String key = getKey(sku);

                        // ENTITLED receipts set their flag at once. SUBSCRIPTION receipts are only
                        // collected here and decide HAS_SUBSCRIPTION after the loop. Other product
                        // types are only passed to printReceipt.
                        switch (receipt.getProductType()) {
                            case ENTITLED:
                                editor.putBoolean(key, true);
                                editor.commit();
                                break;
                            case SUBSCRIPTION:
                                final Date receiptPurchaseDate = receipt.getPurchaseDate();
                                if (currentReceipts == null) {
                                    currentReceipts = new ArrayList<Receipt>();
                                }

                                // Keep only the receipts of the most recently purchased subscription.
                                if (latestSubscriptionReceipt == null || receiptPurchaseDate.after(latestSubscriptionReceipt.getPurchaseDate())) {
                                    // Example with purchase dates A before B, seen in the order A,
                                    // B, B: A starts the list, the first B clears it and becomes
                                    // the latest, and the second B is appended, leaving both B
                                    // receipts.
                                    currentReceipts.clear();
                                    latestSubscriptionReceipt = receipt;
                                    currentReceipts.add(receipt);
                                } else if (receiptPurchaseDate.equals(latestSubscriptionReceipt.getPurchaseDate())) {
                                    currentReceipts.add(receipt);
                                }
                                break;
                        }

                        printReceipt(receipt);
                    }

                    // A cancel date on any receipt from the latest purchase date marks the
                    // subscription inactive. With no subscription receipts at all,
                    // HAS_SUBSCRIPTION keeps its earlier stored value.
                    if (latestSubscriptionReceipt != null) {
                        boolean subscriptionExpired = false;

                        for (Receipt receipt : currentReceipts) {
                            if (receipt.getCancelDate() != null) {
                                subscriptionExpired = true;
                                break;
                            }
                        }

                        if (subscriptionExpired) {
                            //  store the fact that the subscription is inactive
                            editor.putBoolean(HAS_SUBSCRIPTION, false);
                            editor.commit();
                        } else {
                            //  store the fact that the subscription is active
                            editor.putBoolean(HAS_SUBSCRIPTION, true);
                            editor.commit();
                        }
                    }
                    return true;
                case FAILED:
                    return false;
            }

            // Reached for request statuses other than SUCCESSFUL and FAILED.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Posted for every outcome, including a response skipped for belonging to another
            // user. The receipt is null when no subscription receipt was seen.
            BusProvider.getInstance().post(new AmazonPurchaseUpdateCompleteEvent(mCurrentUserId,
                    latestSubscriptionReceipt));
        }
    }

    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        /**
         * These fields collect the values that onPostExecute puts into the completion event; which
         * of them are set depends on the request status.
         */
        String labRequestId;
        String labUserId;
        String labSku;
        String labPurchaseToken;
        String labErrorMsg;

        @Override
        protected Boolean doInBackground(PurchaseResponse... responses) {
            PurchaseResponse response = responses[0];

            final String userIdOnPurchaseResponse = mCurrentUserId;
            // Need to check if userID has changed since the first PurchaseResponse was
            // received. If it has, we update the current user and refresh the purchase updates.
            if (!response.getUserData().getUserId().equals(userIdOnPurchaseResponse)) {
                // Switching the user here makes the editor created below write to the new user's
                // file.
                mCurrentUserId = response.getUserData().getUserId();
                PurchasingService.getPurchaseUpdates(true);
            }

            SharedPreferences.Editor editor = getSharedPreferencesEditor();
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    // Purchase request has completed successfully.
                    final Receipt receipt = response.getReceipt();
                    final String purchaseToken = receipt.getReceiptId();
                    final String sku = receipt.getSku();

                    // Only SUBSCRIPTION receipts change preferences. For other types the commit
                    // writes nothing and the request ID, user, SKU and token fields stay null, yet
                    // the task still returns true.
                    switch (receipt.getProductType()) {
                        case SUBSCRIPTION:
                            //Sets the key of the sku being purchased to true
                            editor.putBoolean(getKey(sku), true);
                            //Writes the purchase start date for the subscription to shared preferences
                            editor.putLong(START_DATE, new Date().getTime());
                            labRequestId = response.getRequestId().toString();
                            labUserId = userIdOnPurchaseResponse;
                            labPurchaseToken = purchaseToken;
                            labSku = sku;
                            break;
                    }
                    editor.commit();

                    printReceipt(response.getReceipt());

                    return true;

                case FAILED:
                    // Both failure branches record the request and user IDs along with a message,
                    // which the failure event carries instead of a SKU and token.
                    labErrorMsg = "Failed purchase for request" + response.getRequestId();
                    labRequestId = response.getRequestId().toString();
                    labUserId = userIdOnPurchaseResponse;
                    Log.v(TAG, labErrorMsg);
                    break;
                case INVALID_SKU:
                    labErrorMsg =  "Invalid Sku for request " + response.getRequestId();
                    labRequestId = response.getRequestId().toString();
                    labUserId = userIdOnPurchaseResponse;
                    Log.v(TAG, labErrorMsg);
                    break;
            }
            // FAILED, INVALID_SKU and any unlisted status all return false; for an unlisted status
            // every field used by the event stays null.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success an analytics event and a completion event with the SKU and token are
            // posted. On failure the event carries the error message. Either way the event is
            // stored for the producer before it is posted.
            if (result){
                BusProvider.getInstance().post(new AnalyticsEvent("Complete Purchase Amazon IAP", AnalyticsEvent.Type.EVENT));
                mAmazonPurchaseCompleteEvent = new AmazonPurchaseCompleteEvent(labRequestId,
                    labUserId, labSku, labPurchaseToken);
                BusProvider.getInstance().post(mAmazonPurchaseCompleteEvent);
            }
            else{
                mAmazonPurchaseCompleteEvent = new AmazonPurchaseCompleteEvent(labRequestId,
                        labUserId, labErrorMsg);
                BusProvider.getInstance().post(mAmazonPurchaseCompleteEvent);
                Log.e(TAG, "post unsuccessful event");
            }
        }
    }

    /**
     * Only logs each product's title, type, SKU, price and description; the FAILED and
     * NOT_SUPPORTED cases do nothing.
     */
    private class ItemDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {

        @Override
        protected Void doInBackground(ProductDataResponse... responses) {
            final ProductDataResponse response = responses[0];

            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    final Map<String, Product> products = response.getProductData();

                    for (final String key : products.keySet()) {
                        final Product product = products.get(key);

                        Log.v(TAG,
                                String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                                        product.getTitle(),
                                        product.getProductType(),
                                        product.getSku(),
                                        product.getPrice(),
                                        product.getDescription()));
                    }

                    break;
                case FAILED:
                    break;
                case NOT_SUPPORTED:
                    break;
            }
            return null;
        }
    }

    private class GetUserIdAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(UserDataResponse... responses) {
            final UserDataResponse response = responses[0];

            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    // Setting the user ID here decides which preferences file the later tasks read
                    // and write.
                    mCurrentUserId = response.getUserData().getUserId();
                    return true;
                default:
                    Log.e(TAG, "onGetUserIdResponse: Unable to get user ID.");
                    break;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Passing true asks for the full purchase history. The answer arrives later in
                // onPurchaseUpdatesResponse, and the request is made only once the user is known.
                PurchasingService.getPurchaseUpdates(true);
            }
        }
    }

    /**
     * Key under which PurchaseAsyncTask stores the subscription start time in milliseconds since
     * the epoch.
     */
    private static final String START_DATE = "startDate";
    private static final String OFFSET = "offset";

    /**
     * Called for each receipt the tasks handle; its body is empty.
     */
    private void printReceipt(Receipt receipt) {
    }
}
