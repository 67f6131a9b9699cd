/*
 * Builds the shop dialog and connects it to the in-app purchase manager. The constructor lays out
 * tiles for three credit packs, a rewarded ad, ad-free and a voucher, then registers the store
 * offers and installs a purchase observer whose callbacks grant credits or ad-free and close the
 * loading overlay. The tryRestore and isRestoreOnly flags carry the restore flow across calls: a
 * click sets them and asks the store to restore, and handleRestore reads and clears them. An
 * ad-free click restores first and starts the ad-free purchase only when no matching transaction
 * comes back. The bonus multiplier applies to credit purchases and is reset on every fadeIn.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.pay.Offer;
import com.badlogic.gdx.pay.OfferType;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.actions.RepeatAction;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.ClientEvents;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.IAPData;
import com.galmemex.foxandgeese.util.JSONUtil;
import com.galmemex.foxandgeese.util.Messages;
import com.galmemex.foxandgeese.util.NativeListener;
import com.galmemex.foxandgeese.util.ServerListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class ShopBox extends Box {

    /**
     * Keys into GameManager's IAP data and into the buttons, titles and buyElements maps; the
     * three CREDIT keys are registered as consumable offers and ADFREE as an entitlement.
     */
    public static int CREDIT_SMALL = 2;
    public static int CREDIT_MEDIUM = 3;
    public static int CREDIT_LARGE = 4;

    public static int ADFREE = 5;
    public static int VOUCHER = 6;
    public static int INVITE = 1;
    public static int FREE = 0;
    public static int RESTORE = 7;

    /**
     * tryRestore is set only by the shop's own ad-free and restore clicks before purchaseRestore,
     * so the restore callbacks ignore restores they did not start; isRestoreOnly stops
     * handleRestore from going on to buy ad-free when no entitlement is found.
     */
    private boolean tryRestore = false, isRestoreOnly = false;
    /**
     * Set by handleInstall once any store price string longer than one character comes back; read
     * through isIsLoaded.
     */
    private boolean isLoaded = false;

    /**
     * Multiplier on credits granted for consumable purchases, e.g. 1.5 turns a 1000-credit pack
     * into Math.round(1500.0) = 1500; any value other than 1 also sends a special_buy event.
     */
    private float bonus = 1;

    private Table shopTable;

    private HashMap<Integer, Actor> buyElements = new HashMap<>();
    /**
     * Filled by getTile under each key; updateVoucher looks up VOUCHER and FREE here and in
     * titles, so those tiles must exist before it runs.
     */
    private HashMap<Integer, BBButton> buttons;
    private HashMap<Integer, Table> titles;
    private LinkedList<Actor> hideActors = new LinkedList<>();
    private LinkedList<String> transactionIds = new LinkedList<>(); // Store transaction ids of handled purchases to detect duplicates
    private Image black;

    /**
     * Builds the layout first, then the purchase manager setup, then visibility updates;
     * updateVoucher needs the tiles made above it.
     */
    public ShopBox() {
        super(SHOP_BOX);

        // True while the player has not bought ad-free; decides the ad-free button image below.
        boolean ads = !GameManager.getI().getPref().isAdFree();

        float topPad = 0;

        boolean ios = GameManager.getI().getOs() == GameManager.OS_IOS;

        // iOS gets a taller box and a 400 top pad that lifts the shop table above the refresh
        // button, e.g. table height 1700 - 400 - 400 = 900 on iOS against 1560 - 400 - 0 = 1160
        // elsewhere.
        if (ios) {
            topPad = 400;
            initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 1700);

        } else {
            initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 1560);
        }

        setActorPosition(addImage("png/ui/shop"), getWidthH(), getHeight() - BBAssetManager.BOX_TOP_PAD, Align.top);

        BBLabel label = addLabel(BBAssetManager.FONT_M, GameManager.getI().getTranslator().getText("shopTitle"));
        layoutLabelWidth(label, getWidth() - 200);
        setActorPosition(label, getWidthH(), getHeight() - BBAssetManager.BOX_TOP_PAD * 3, Align.top);

        // A dimming image sized from the world height and centred on the box, kept hidden.
        black = addColorImage(GameManager.getI().getBlackTransparent(), true);
        setSize(black, GameManager.getI().getWorldHeight(), GameManager.getI().getWorldHeight());
        setToCenter(black);
        black.setVisible(false);

        buttons = new HashMap<>();
        titles = new HashMap<>();

        shopTable = setSize(addTable(), getWidth(), getHeight() - 400 - topPad);
        shopTable.align(Align.bottom);

        Table moneys = new Table();
        Table others = new Table();

        // Desktop has no store, so the click grants the pack's value at once through the credit
        // change box; on other platforms buy shows the loading overlay and starts the store
        // purchase. The "..." text is replaced with the local price in handleInstall.
        moneys.add(getTile("png/ui/money_small",
                GameManager.getI().getIapData().get(CREDIT_SMALL).getValue(), "...", BBAssetManager.BUTTON_GREEN, false, CREDIT_SMALL, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (GameManager.getI().getOs() == GameManager.OS_DESKTOP) {

                            GameManager.getI().getUIScreen().getCreditChangeBox().fadeInCreditChange(GameManager.getI().getIapData().get(CREDIT_SMALL).getValue(), "desktop_buy");

                        } else {
                            buy(CREDIT_SMALL);
                        }
                    }
                })).pad(20).align(Align.bottom);

        moneys.add(getTile("png/ui/money_medium",
                GameManager.getI().getIapData().get(CREDIT_MEDIUM).getValue(), "...", BBAssetManager.BUTTON_GREEN, false, CREDIT_MEDIUM, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (GameManager.getI().getOs() == GameManager.OS_DESKTOP) {

                            GameManager.getI().getUIScreen().getCreditChangeBox().fadeInCreditChange(GameManager.getI().getIapData().get(CREDIT_MEDIUM).getValue(), "desktop_buy");

                        } else {
                            buy(CREDIT_MEDIUM);
                        }
                    }
                })).pad(20).align(Align.bottom);

        moneys.add(getTile("png/ui/money_big",
                GameManager.getI().getIapData().get(CREDIT_LARGE).getValue(), "...", BBAssetManager.BUTTON_GREEN, false, CREDIT_LARGE, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (GameManager.getI().getOs() == GameManager.OS_DESKTOP) {

                            GameManager.getI().getUIScreen().getCreditChangeBox().fadeInCreditChange(GameManager.getI().getIapData().get(CREDIT_LARGE).getValue(), "desktop_buy");

                        } else {
                            buy(CREDIT_LARGE);
                        }
                    }
                })).pad(20).align(Align.bottom);

        // Asks the native side whether a rewarded ad is loaded; if so a yes/no box quotes the
        // amount from IAP data key 0 and confirming closes the box and plays the ad, otherwise a
        // noRewardAd message is shown.
        others.add(getTile(null, 2,
                GameManager.getI().getTranslator().getText("watchAdShop"), BBAssetManager.BUTTON_BLUE, false, FREE,
                new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {

                        GameManager.getI().getGameListener().isRewardAdLoaded(new NativeListener() {
                            @Override
                            public void isRewardAdLoaded(boolean loaded) {
                                if (loaded) {
                                    GameManager.getI().getUIScreen().getYesNoBox().clearAndAddListener(new BBActorListener() {
                                        @Override
                                        public void onYes() {
                                            GameManager.getI().getUIScreen().getYesNoBox().fadeOut();
                                            GameManager.getI().getHomeScreen().playRewardedAd();
                                        }
                                    });
                                    GameManager.getI().getUIScreen().getYesNoBox().fadeInMessage(
                                            GameManager.getI().getTranslator().getText("watchAdTitle"),
                                            GameManager.getI().getTranslator().getText("watchAdBody", "" + GameManager.getI().getIapData().get(0).getValue()));

                                } else {
                                    GameManager.getI().getUIScreen().getMessageBox().fadeInMessageWithKey("", "noRewardAd");
                                }
                            }
                        });
                    }
                }, BBAssetManager.FONT_L)).pad(20).align(Align.bottom);

        // The ad-free button image is grey once ad-free is owned and green otherwise.
        int button = BBAssetManager.BUTTON_GREEN;
        Touchable touchable = Touchable.enabled;
        if (!ads) {
            button = BBAssetManager.BUTTON_GREY;
            touchable = Touchable.disabled;
        }

        // On mobile this tile does not buy straight away: it sets tryRestore and requests a
        // restore, and handleRestore then either grants ad-free from an existing transaction or
        // starts the purchase.
        Table noAd = getTile("png/ui/no_ads", GameManager.getI().getIapData().get(ADFREE).getValue(), "...",
                button, false, ADFREE, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (GameManager.getI().getOs() == GameManager.OS_DESKTOP) {
                            GameManager.getI().getUIScreen().getCreditChangeBox().fadeInCreditChange(GameManager.getI().getIapData().get(ADFREE).getValue(), ",desktop_add_free");
                        } else {
                            fadeInBlack();
                            tryRestore = true;
                            GameManager.getI().getPurchaseManager().purchaseRestore();
                        }
                    }
                });

        // With IAP off, the ad-free tile and the whole credit row are left out, while the voucher
        // and rewarded ad tiles stay.
        if (!GameManager.getI().isNoIAP()) {
            others.add(noAd).pad(20).align(Align.bottom);
        }

        // Credit -1 means getTile adds no amount label, as it shows one only for a positive
        // credit.
        Table voucherTile = getTile("png/ui/voucher", -1,
                GameManager.getI().getTranslator().getText("voucher"), BBAssetManager.BUTTON_BLUE, false, VOUCHER, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {

                        GameManager.getI().getUIScreen().getVoucherBox().fadeIn();
                    }
                });
        others.add(voucherTile).pad(20).align(Align.bottom);

        shopTable.align(Align.center);

        if (!GameManager.getI().isNoIAP()) {
            shopTable.add(moneys).padBottom(100).row();
        }
        shopTable.add(others);

        // The refresh button requests a restore marked restore-only, so the restore callback never
        // goes on to buy ad-free for it.
        if (ios) {
            BBButton refresh = addButton("png/ui/refresh");
            setActorPosition(refresh, getWidthH(), 56, Align.bottom)
                    .addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            isRestoreOnly = true;
                            GameManager.getI().getPurchaseManager().purchaseRestore();
                        }
                    });
        }

        addBackgroundFadeOutAndDimmer();

        // Any exception while setting up the purchase manager is logged and the shop is still
        // shown without store prices.
        try {
            if (!GameManager.getI().isNoIAP() && GameManager.getI().getPurchaseManager() != null) {
                // Registers four offers, whose identifiers come from the IAP data: three
                // consumables that can be bought again and again, and the ad-free entitlement.
                PurchaseManagerConfig config = new PurchaseManagerConfig();
                config.addOffer(new Offer().setType(OfferType.CONSUMABLE).setIdentifier(GameManager.getI().getIapData().get(CREDIT_SMALL).getId()));
                config.addOffer(new Offer().setType(OfferType.CONSUMABLE).setIdentifier(GameManager.getI().getIapData().get(CREDIT_MEDIUM).getId()));
                config.addOffer(new Offer().setType(OfferType.CONSUMABLE).setIdentifier(GameManager.getI().getIapData().get(CREDIT_LARGE).getId()));
                config.addOffer(new Offer().setType(OfferType.ENTITLEMENT).setIdentifier(GameManager.getI().getIapData().get(ADFREE).getId()));

                // Android gets its store parameter from GameManager; any other OS gets the Apple
                // store parameter.
                if (GameManager.getI().getOs() == GameManager.OS_ANDROID) {
                    config.addStoreParam(PurchaseManagerConfig.STORE_NAME_ANDROID_GOOGLE, GameManager.getI().getAndroidStoreParameter());

                } else {
                    config.addStoreParam(PurchaseManagerConfig.STORE_NAME_IOS_APPLE, "iOS");
                }

                GameManager.getI().getPurchaseManager().install(new PurchaseObserver() {
                    @Override
                    public void handleInstall() {
                        GameManager.getI().setIapLoaded(true);
                        BBLogger.event("HANDLE_INSTALL");

                        for (Map.Entry<Integer, BBButton> entry : buttons.entrySet()) {


                            IAPData data = GameManager.getI().getIapData().get(entry.getKey());
                            if (data == null) {
                                continue;
                            }
                            if (data.isStore()) {

                                String price = GameManager.getI().getPurchaseManager().getInformation(data.getId()).getLocalPricing();

                                // A null price ends the whole pass, so this button and any later
                                // ones in the map keep their current text.
                                if (price == null) {
                                    return;
                                }

                                // Only a price longer than one character counts as loaded, so an
                                // empty or one-character string leaves isLoaded as it was.
                                if(price.length()>1){
                                    isLoaded = true;
                                }

                                entry.getValue().setText(price);
                                BBLogger.i("price = " + price + ", id = " + data.getId());
                            }
                        }


                        for (int i = 0; i < GameManager.getI().getIapData().size(); i++) {
                            BBLogger.i("handle " + i + ", " + buttons.size());
                        }

                    }

                    @Override
                    public void handleInstallError(Throwable e) {
                        BBLogger.event("HANDLE_INSTALL_ERROR");

                    }

                    @Override
                    public void handleRestore(final Transaction[] transactions) {
                        BBLogger.i("handleRestore " + transactions.length);

                        if (!tryRestore) return;
                        fadeOutBlack();
                        tryRestore = false;
                        boolean hasAdFree = false;
                        for (Transaction t : transactions) {
                            BBLogger.i("restore: " + t.getIdentifier());

                            if (t.getIdentifier().equals(GameManager.getI().getIapData().get(ADFREE).getId())) {
                                hasAdFree = true;
                                BBLogger.event("RESTORE_ADFREE");
                                break;
                            }
                        }

                        // Found: store ad-free locally, tell the player and push user data. Not
                        // found: a normal ad-free click goes on to the real purchase, while a
                        // restore-only request ends here.
                        if (hasAdFree) {
                            GameManager.getI().getPref().setAdFree(true);
                            GameManager.getI().getUIScreen().getAdFreeBox().fadeInMessageWithKey("noAdRestoreTitle", "noAdRestoreBody");
                            GameManager.getI().getOnlineServerNew().updateUserData();

                        } else {
                            if (!isRestoreOnly) {
                                GameManager.getI().getPurchaseManager().purchase(GameManager.getI().getIapData().get(ADFREE).getId());
                            }
                        }

                        // Cleared so the next ad-free click takes the purchase path again.
                        isRestoreOnly = false;

                    }


                    @Override
                    public void handleRestoreError(final Throwable e) {
                        BBLogger.i("handleRestoreError");

                        if (!tryRestore) return;
                        tryRestore = false;
                        fadeOutBlack();
                        GameManager.getI().getUIScreen().getMessageBox().fadeInError("Code 102");
                    }


                    @Override
                    public void handlePurchase(final Transaction transaction) {

                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                BBLogger.i("transaction " + transaction.toString());
                                // The transaction data is remembered before validation, so a
                                // second callback with the same data is dropped even if the first
                                // one failed the check.
                                if (transactionIds.contains(transaction.getTransactionData())) {
                                    BBLogger.event("DOUBLE_TRANSACTION_DATA");
                                    return;
                                }

                                transactionIds.add(transaction.getTransactionData());

                                // Payload for the server events: the product identifier plus the
                                // transaction's string form.
                                JSONObject json = new JSONObject();
                                JSONUtil.put(json, "info_0", transaction.getIdentifier());
                                JSONUtil.put(json, "info", transaction.toString());

                                // The server's isIAPSuccess decides between granting the purchase
                                // and reporting fraud.
                                if (GameManager.getI().getOnlineServerNew().isIAPSuccess(transaction)) {
                                    GameManager.getI().getOnlineServerNew().sendEvent(ClientEvents.iap_buy, json);

                                    BBLogger.event("HANDLE_PURCHASE_" + transaction.getIdentifier());
                                    BBLogger.i("transaction " + transaction.toString());
                                    BBLogger.i("log = " + transaction.getTransactionData());


                                    // Ad-free sets the preference and shows its own message; any
                                    // other product grants round(getCredits(id) * bonus), e.g. 300
                                    // credits with bonus 1.2 gives 360.
                                    if (transaction.getIdentifier().equals(GameManager.getI().getIapData().get(ADFREE).getId())) {
                                        GameManager.getI().getPref().setAdFree(true);
                                        GameManager.getI().getUIScreen().getAdFreeBox().fadeInMessageWithKey("noAdPurchaseTitle", "noAdPurchaseBody");

                                    } else {
                                        if (bonus != 1) {
                                            GameManager.getI().getOnlineServerNew()
                                                    .sendEvent(ClientEvents.special_buy, json);
                                        }

                                        GameManager.getI().getUIScreen().getCreditChangeBox()
                                                .fadeInCreditChange(Math.round(GameManager.getI().getCredits(transaction.getIdentifier()) * bonus), "iap");
                                    }

                                    BBLogger.i("debug0");
                                    // On success the loading overlay is closed and user data is
                                    // sent to the server.
                                    fadeOutBlack();

                                    GameManager.getI().getOnlineServerNew().updateUserData();


                                } else {
                                    // A failed check reports iap_fraud with the same payload and
                                    // grants nothing.
                                    GameManager.getI().getOnlineServerNew().sendEvent(ClientEvents.iap_fraud, json);
                                    BBLogger.event("FRAUD_DETECTED");

                                }

                            }
                        });

                    }


                    @Override
                    public void handlePurchaseError(final Throwable e) {
                        fadeOutBlack();
                        BBLogger.event("HANDLE_PURCHASE_ERROR");
                        BBLogger.logFirebaseCrash("IAP", "HANDLE_PURCHASE_ERROR");

                    }


                    @Override
                    public void handlePurchaseCanceled() {
                        fadeOutBlack();
                        BBLogger.event("HANDLE_PURCHASE_CANCELED");
                        BBLogger.logFirebaseCrash("IAP", "HANDLE_PURCHASE_CANCELED");

                    }
                }, config, true);

            }
        } catch (Exception e) {
            BBLogger.e("PurchaseManager", e);
        }

        // isIOSReview depends on the server's iOS review version, so visibility is applied now and
        // again whenever the global client settings message arrives.
        updateHideActors();

        GameManager.getI().getOnlineServerNew().addServerListener(new ServerListener() {
            @Override
            public void onDataReceive(String message, JSONObject data) {
                if (message.equals(Messages.get_global_client_settings)) {
                    updateHideActors();
                }
            }
        });

        updateVoucher();

        // Moves the table up by topPad, which is 400 on iOS and 0 elsewhere.
        shopTable.setPosition(0, topPad);

    }

    /**
     * Hides the voucher and rewarded ad buttons and tiles while GameManager reports review mode;
     * it applies this now and again through a RepeatAction built with 0.2f. A missing VOUCHER or
     * FREE entry makes the map lookup return null and the call throw.
     */
    public void updateVoucher() {
        buttons.get(VOUCHER).setVisible(!GameManager.getI().isInReview());
        titles.get(VOUCHER).setVisible(!GameManager.getI().isInReview());
        buttons.get(FREE).setVisible(!GameManager.getI().isInReview());
        titles.get(FREE).setVisible(!GameManager.getI().isInReview());
        addAction(new RepeatAction(0.2f) {
            @Override
            public void run() {
                buttons.get(VOUCHER).setVisible(!GameManager.getI().isInReview());
                titles.get(VOUCHER).setVisible(!GameManager.getI().isInReview());
                buttons.get(FREE).setVisible(!GameManager.getI().isInReview());
                titles.get(FREE).setVisible(!GameManager.getI().isInReview());
            }
        });
    }

    /**
     * Changes only the voucher button; its tile keeps its own visibility.
     */
    public void setVoucherVisibility(boolean visibility) {
        buttons.get(VOUCHER).setVisible(visibility);
    }

    /**
     * Shows the loading overlay before starting the store purchase for key k; the purchase
     * observer callbacks close it again.
     */
    public void buy(int k) {
        fadeInBlack();
        GameManager.getI().getPurchaseManager().purchase(GameManager.getI().getIapData().get(k).getId());
    }

    /**
     * fadeIn resets bonus to 1, so a bonus must be set after the box is faded in to apply.
     */
    public void setBonus(float bonus) {
        this.bonus = bonus;
    }

    /**
     * Shows every actor in hideActors unless isIOSReview is true, in which case it hides them all.
     */
    public void updateHideActors() {
        boolean reviewVisible = !isIOSReview();
        BBLogger.i("uzegwgzu GameManager.getI().getOs() " + GameManager.getI().getOs());
        BBLogger.i("uzegwgzu GameManager.getI().getOnlineServer().getiOSReviewVersion() " + GameManager.getI().getOnlineServerNew().getiOSReviewVersion());
        for (Actor a : hideActors) {
            a.setVisible(reviewVisible);
        }
    }


    /**
     * Builds one 885-wide row in the shop table for key k: FREE and INVITE show right-aligned
     * text, VOUCHER and RESTORE show centred medium text with no amount, ADFREE shows the no-ads
     * icon, and every other key shows its IAP value on the left.
     */
    public BBActor addBuyElement(final int k) {
        BBActor money = setSize(addActor(), 885, BBAssetManager.BUTTON_HEIGHT_S);

        String text = "-";
        String font = BBAssetManager.FONT_S;

        int align = Align.center;

        if (k == FREE) {
            text = GameManager.getI().getTranslator().getText("watchAdShop");
            align = Align.right;

        } else if (k == INVITE) {
            text = GameManager.getI().getTranslator().getText("inviteShop");
            align = Align.right;

        } else if (k == VOUCHER) {
            text = GameManager.getI().getTranslator().getText("voucher");
            font = BBAssetManager.FONT_M;

        } else if (k == RESTORE) {
            text = GameManager.getI().getTranslator().getText("restore");
            font = BBAssetManager.FONT_M;

        } else {
            align = Align.right;
        }


        // A button the size of the row takes the clicks; the labels added over it are set
        // untouchable so clicks pass through to it.
        BBButton add = copyPositionAndSize(money, money.addButton());

        if (k == VOUCHER || k == RESTORE) {
            // nothing

        } else if (k == ADFREE) {
            Image icon = money.addImage("png/ui/no_ads");
            // The icon is scaled to 92 percent and placed 50 from the left, centred on the row's
            // height.
            icon.setSize(icon.getWidth() * 0.92f, icon.getHeight() * 0.92f);
            icon.setPosition(50, money.getHeightH() - 1.5f, Align.left);

        } else {
            // Amount label built from the key's IAP value plus a fixed suffix character,
            // left-aligned over the button.
            copyPositionAndSize(money, money.addLabel(BBAssetManager.FONT_M, GameManager.getI().getIapData().get(k).getValue() + "½"))
                    .setAlignment(Align.left)
                    .updatePadding(BBLabel.PAD_1).setTouchable(Touchable.disabled);
        }

        copyPositionAndSize(money, money.addLabel(font, text))
                .setAlignment(align)
                .updatePadding(BBLabel.PAD_1).setTouchable(Touchable.disabled);

        add.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                BBLogger.event("CLICKED_SHOP_BUTTON");
                // FREE and VOUCHER open the ad prompt or the voucher box; every key outside FREE,
                // INVITE and VOUCHER goes to the store branch below.
                if (k == FREE || k == INVITE || k == VOUCHER) {
                    if (k == FREE) {
                        GameManager.getI().getGameListener().isRewardAdLoaded(new NativeListener() {
                            @Override
                            public void isRewardAdLoaded(boolean loaded) {
                                if (loaded) {
                                    GameManager.getI().getUIScreen().getYesNoBox().clearAndAddListener(new BBActorListener() {
                                        @Override
                                        public void onYes() {
                                            GameManager.getI().getUIScreen().getYesNoBox().fadeOut();
                                            GameManager.getI().getHomeScreen().playRewardedAd();
                                        }
                                    });
                                    GameManager.getI().getUIScreen().getYesNoBox().fadeInMessage(
                                            GameManager.getI().getTranslator().getText("watchAdTitle"),
                                            GameManager.getI().getTranslator().getText("watchAdBody", "" + GameManager.getI().getIapData().get(0).getValue()));

                                } else {
                                    GameManager.getI().getUIScreen().getMessageBox().fadeInMessageWithKey("", "noRewardAd");
                                }
                            }
                        });
                    }

                    if (k == VOUCHER) {
                        BBLogger.event("VOUCHER");
                        GameManager.getI().getUIScreen().getVoucherBox().fadeIn();

                    }

                } else {
                    // Desktop grants the value directly with the "desktop_voucher" reason. Mobile
                    // shows the overlay: ADFREE and RESTORE go through a restore, and RESTORE is
                    // also marked restore-only. Other keys are bought directly. Any exception
                    // closes the overlay and shows error Code 101.
                    try {
                        BBLogger.i("try buy");

                        if (GameManager.getI().getOs() == GameManager.OS_DESKTOP) {

                            GameManager.getI().getUIScreen().getCreditChangeBox().fadeInCreditChange(GameManager.getI().getIapData().get(k).getValue(), "desktop_voucher");

                        } else {
                            fadeInBlack();

                            // RESTORE is left out of the click event that names the IAP
                            // identifier.
                            if (k != RESTORE) {
                                BBLogger.event("CLICKED_IAP" + GameManager.getI().getIapData().get(k).getId());
                            }

                            if (k == (ADFREE) || k == (RESTORE)) {
                                tryRestore = true;
                                if (k == RESTORE) {
                                    isRestoreOnly = true;
                                }
                                GameManager.getI().getPurchaseManager().purchaseRestore();
                            } else {
                                GameManager.getI().getPurchaseManager().purchase(GameManager.getI().getIapData().get(k).getId());
                            }
                        }

                    } catch (Exception e) {
                        fadeOutBlack();
                        BBLogger.e(e);
                        GameManager.getI().getUIScreen().getMessageBox().fadeInError("Code 101");
                    }
                }
            }
        });

        shopTable.add(money).width(money.getWidth()).height(money.getHeight()).pad(20)
                .row();

        return money;
    }

    /**
     * Builds a column of an optional image (30 bottom pad for the voucher image, 10 otherwise), an
     * amount label only when credit is positive, and a 300 by 150 text button with wrapping text;
     * invite tiles get a half-transparent white background. The tile and button are stored under
     * key in titles, buttons and buyElements, replacing any earlier entry with that key.
     */
    private Table getTile(String imagePath, int credit, String text, int buttonImg, boolean invite, int key,
                          ClickListener clickListener, String textFont) {
        Table tile = new Table();
        if (imagePath != null) {
            float imageBottomPad = 10;
            if ("png/ui/voucher".equals(imagePath)) {
                imageBottomPad = 30;
            }

            Image image = addImage(imagePath);
            tile.add(image).size(image.getWidth(), image.getHeight())
                    .padBottom(imageBottomPad);
        }
        tile.row();

        String font = BBAssetManager.FONT_XM;
        if (buttonImg == BBAssetManager.BUTTON_BLUE) {
            font = BBAssetManager.FONT_XM;
        }

        if (credit > 0) {
            tile.add(layout(getLabel(textFont, BBAssetManager.BOX_NONE, Align.center,
                    Integer.toString(credit) + "½"))).padBottom(30);
            tile.row();
        }

        BBButton textButton = addTextButton(font, buttonImg, text);
        tile.add(textButton).width(300).height(150);
        textButton.getLabel().getLabel().setWrap(true);

        if (clickListener != null) {
            textButton.addListener(clickListener);
        }


        if (invite) {
            Sprite white = new Sprite(GameManager.getI().getAssetManager().getTextureRegion("png/ui/white"));
            white.setColor(new Color(1, 1, 1, 0.5f));
            tile.setBackground(new SpriteDrawable(white));
        }


        titles.put(key, tile);
        buttons.put(key, textButton);

        tile.setSize(300, 1000);

        buyElements.put(key, tile);

        return tile;
    }

    /**
     * Same tile using FONT_XM for the amount label.
     */
    private Table getTile(String imagePath, int credit, String text, int buttonImg, boolean invite, int key,
                          ClickListener clickListener) {
        return getTile(imagePath, credit, text, buttonImg, invite, key, clickListener, BBAssetManager.FONT_XM);
    }

    /**
     * True only on iOS when this client's version equals the review version reported by the
     * server.
     */
    private boolean isIOSReview() {
        return GameManager.getI().getOs() == GameManager.OS_IOS
                && GameManager.CLIENT_VERSION == GameManager.getI().getOnlineServerNew().getiOSReviewVersion();
    }

    /**
     * The overlay behind every purchase and restore is the loading box, not the black image field.
     */
    private void fadeOutBlack() {
        GameManager.getI().getUIScreen().getLoadingBox().fadeOut();
    }

    /**
     * Shows the loading box with the loadingTitle and loadingBody texts while the store works.
     */
    private void fadeInBlack() {
        GameManager.getI().getUIScreen().getLoadingBox().fadeInMessageWithKey("loadingTitle", "loadingBody");
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        bonus = 1;
    }

    /**
     * Reports whether handleInstall has received at least one price string longer than one
     * character.
     */
    public boolean isIsLoaded() {
        return isLoaded;
    }
}
