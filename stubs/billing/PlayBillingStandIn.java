// Stands in for Google Play billing (gdx-pay's Google Play store), which is not served here: a
// gdx-pay PurchaseManager with the store's catalogue of this app and no payment behind it.
package billing;

import android.os.Handler;
import android.os.Looper;

import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;

import com.badlogic.gdx.pay.OfferType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The billing stand-in. install reports to the observer, getInformation prices the listed
 * products; nobody pays here, so a purchase is answered cancelled, unless a test's own call to
 * payNextPurchase pays the next purchase. A restore finds the paid purchases of the offers that
 * are not consumable, as the store keeps them. Like the store, it answers later on the main
 * thread.
 */
public class PlayBillingStandIn implements PurchaseManager {

    /** The store listing: product id and its local price. */
    private static final Map<String, String> PRICES = new HashMap<>();

    static {
        PRICES.put("credits_small", "0,99 €");
        PRICES.put("credits_medium", "2,49 €");
        PRICES.put("credits_large", "6,99 €");
        PRICES.put("ad_free", "2,99 €");
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchaseObserver observer;
    private PurchaseManagerConfig config;
    private final List<Transaction> owned = new ArrayList<>();
    private boolean payNext = false;
    private int orders = 0;

    @Override
    public String storeName() {
        return PurchaseManagerConfig.STORE_NAME_ANDROID_GOOGLE;
    }

    @Override
    public void install(final PurchaseObserver observer, PurchaseManagerConfig config, boolean autoFetchInformation) {
        this.observer = observer;
        this.config = config;
        main.post(new Runnable() {
            @Override
            public void run() {
                observer.handleInstall();
            }
        });
    }

    @Override
    public boolean installed() {
        return observer != null;
    }

    @Override
    public void dispose() {
        observer = null;
    }

    @Override
    public Information getInformation(String identifier) {
        String price = PRICES.get(identifier);
        if (price == null) {
            return Information.UNAVAILABLE;
        }
        return Information.newBuilder().localName(identifier).localPricing(price).build();
    }

    /**
     * Unpaid: the user leaves the payment sheet. Paid only when the test armed it.
     */
    @Override
    public void purchase(final String identifier) {
        // Taken now, so a dispose before the post runs does not null the observer for this answer.
        final PurchaseObserver o = observer;
        final boolean paid = payNext;
        payNext = false;
        final Transaction transaction = paid ? transaction(identifier) : null;
        if (paid && config.getOffer(identifier).getType() != OfferType.CONSUMABLE) {
            owned.add(transaction);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    o.handlePurchase(transaction);
                } else {
                    o.handlePurchaseCanceled();
                }
            }
        });
    }

    /**
     * The entitlements paid here come back; consumables are used up.
     */
    @Override
    public void purchaseRestore() {
        final PurchaseObserver o = observer;
        main.post(new Runnable() {
            @Override
            public void run() {
                o.handleRestore(owned.toArray(new Transaction[0]));
            }
        });
    }

    /**
     * A test's own call: the next purchase is paid, with a transaction as Google Play reports it.
     */
    public void payNextPurchase() {
        payNext = true;
    }

    private Transaction transaction(String identifier) {
        orders++;
        // Order ids are numbered from 1 per instance.
        String orderId = "GPA.0000-0000-0000-" + orders;
        Date time = new Date();
        JSONObject data = new JSONObject();
        try {
            data.put("orderId", orderId);
            data.put("productId", identifier);
            data.put("purchaseTime", time.getTime());
            data.put("purchaseState", 0);
            data.put("purchaseToken", "token-" + orderId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Transaction transaction = new Transaction();
        transaction.setIdentifier(identifier);
        transaction.setStoreName(storeName());
        transaction.setOrderId(orderId);
        transaction.setPurchaseTime(time);
        transaction.setPurchaseText("Purchased: " + identifier);
        transaction.setTransactionData(data.toString());
        // Empty, unlike Google Play, which signs the purchase data.
        transaction.setTransactionDataSignature("");
        return transaction;
    }
}
