/*
 * Shows a timed in-app purchase offer box with a credit pack scaled by a bonus multiplier, a
 * struck-through inflated price, the real store price, a buy button with a countdown bar, and
 * looping sparkles. fadeIn builds the whole layout from a JSON object and starts the countdown.
 * act then ticks the countdown each frame, updating the label and the button's bar and fading the
 * box out softly when time runs out. The buy button hands the bonus to the shop box and starts the
 * store purchase for the selected pack key, and a repeating action keeps the box on top until that
 * button is clicked.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.actions.RepeatAction;
import com.galmemex.foxandgeese.actions.RunAction;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.ClientEvents;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.IAPData;

import org.json.JSONObject;

public class SpecialOffer extends Box {

    private float period = 0.4f;
    private Image sparkles0;
    private Image sparkles1;
    private Image sparkles2;
    /**
     * Multiplier applied both to the credits shown and to the displayed original price; fadeIn
     * overwrites it from the JSON.
     */
    private float bonus = 2f;
    private int countdownTime = 120;
    private int key = ShopBox.CREDIT_SMALL;
    /**
     * Seconds left. Zero means no countdown is running, and act then skips all timer work.
     */
    private float countdownFloat;
    private float initCountDownTime;
    private BBButton getNow;
    private BBLabel countdown;

    /**
     * Cleared once the buy button is clicked, which stops the repeating action from raising this
     * box above other actors.
     */
    private boolean isSetToFront = true;

    public SpecialOffer() {
        super(SPECIAL_OFFER_BOX);
        initImage("png/ui/specialoffer");
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Before the first fadeIn, countdownFloat is 0, so this return also keeps act away from
        // countdown and getNow, which are still null at that point.
        if (countdownFloat == 0f) return;
        countdownFloat = countdownFloat - delta;
        // Clamped so the zero check below matches exactly and fadeOutSoft runs on a single frame;
        // after that the early return stops further ticks.
        countdownFloat = Math.max(0f, countdownFloat);
        // Shows whole seconds rounded down, so 119.6 seconds left shows 119.
        countdown.setText(""+(int) Math.floor(countdownFloat));
        if (countdownFloat < 30f) {
            countdown.setColor(new Color(0xe70000ff));
        }
        if (countdownFloat == 0f) {
            fadeOutSoft();
        }
        // Bar fraction runs from 1 at the start down to 0; for example, 60 of 120 seconds left
        // gives 0.5.
        getNow.updateCountDownBar(countdownFloat / initCountDownTime);
    }

    public void setKey(int key) {
        this.key = key;
    }

    public void fadeIn(JSONObject object) {
        super.fadeIn();

        GameManager.getI().getOnlineServerNew().sendEvent(ClientEvents.special_show);
        BBLogger.event("SHOW_SPECIAL_OFFER");

        // Removes everything built by the constructor or an earlier fadeIn so the layout is
        // rebuilt from scratch.
        clearChildren();
        Image background = initImage("png/ui/specialoffer");
        addBackgroundFadeOutAndDimmer();
        background.setTouchable(Touchable.disabled);

        BBLabel title = addLabelWithTextKey(BBAssetManager.FONT_SPECIAL_L, "specialOfferTitle");
        setSize(title, 650f, 300f);
        setActorPosition(title, getWidthH(), 1086f, Align.bottom).setColor(Color.WHITE);

        countdown = addLabel(BBAssetManager.FONT_M, "120");
        setSize(countdown, 650f, 145f);
        countdown = setActorPosition(countdown, getWidthH() + 15f, 1638f, Align.center);
        countdown.setColor(new Color(0x1f926cff));
        Table priceTable = new Table();
        priceTable.setSize(780f, 275f);

        Table sides = new Table();
        sides.setWidth(780f);

        // Pack name from the JSON. Any name other than medium or large, including a missing key,
        // falls back to the small pack.
        String keyName = object.optString("key", "small");
        key = ShopBox.CREDIT_SMALL;
        if (keyName.equals("small")) {
            key = ShopBox.CREDIT_SMALL;
        } else if (keyName.equals("medium")) {
            key = ShopBox.CREDIT_MEDIUM;
        } else if (keyName.equals("large")) {
            key = ShopBox.CREDIT_LARGE;
        }

        // Missing fields keep the current values, so on first use the defaults are a 2x bonus and
        // a 120 s countdown.
        bonus = (float) object.optDouble("bonus", bonus);
        countdownTime = object.optInt("countdownTime", countdownTime);
        restartCountdown(countdownTime);

        // These placeholder values stay in place on desktop, where no store lookup is done, and
        // when the parsing below throws.
        String currencySymbol = "$";
        String originPrice = "999$";
        float originPriceFloat = 1000f;
        if (GameManager.getI().getOs() != GameManager.OS_DESKTOP) {
            Information info = GameManager.getI().getPurchaseManager().getInformation(GameManager.getI().getIapData().get(key).getId());
            BBLogger.i("info = " + info.toString());
            // Splits the store's localized price into a symbol and a number. For example, "1,99 €"
            // becomes "1.99€" once the space is dropped and the comma is replaced. Removing digits
            // and dots then leaves "€" as the symbol, and keeping only digits and dots gives 1.99,
            // which times a bonus of 2 is 3.98.
            try {
                originPrice = info.getLocalPricing();
                originPrice = originPrice.replace(" ", "");
                originPrice = originPrice.replace(",", ".");
                currencySymbol = originPrice.replaceAll("[0-9]", "");
                currencySymbol = currencySymbol.replace(".", "-");
                currencySymbol = currencySymbol.replaceAll("-", "");
                String priceWithoutSymbol = originPrice.replaceAll(",", ".");
                priceWithoutSymbol = priceWithoutSymbol.replaceAll("[^\\d.]", "");
                originPriceFloat = Float.parseFloat(priceWithoutSymbol);
                originPriceFloat = originPriceFloat * bonus;
            } catch (Exception e) {
                BBLogger.e(e);
            }
        }

        IAPData iapData = GameManager.getI().getIapData().get(key);
        // Credits shown are the pack's value scaled by the bonus and rounded; for example, 500
        // credits at bonus 2 shows 1000.
        BBLabel creditLabel = addLabel(BBAssetManager.FONT_L, GameManager.getI().getFormatedNumber(Math.round(iapData.getValue() * bonus)) + " ½", new Color(0xe9a300ff));
        sides.add(layout(creditLabel)).padRight(30f);

        priceTable.add(sides).padBottom(-20f).row();

        Table instead = new Table();
        instead.setWidth(780f);
        BBLabel insteadLabel = addLabelWithTextKey(BBAssetManager.FONT_XM, "specialOfferInstead");
        instead.add(layout(insteadLabel)).padRight(30f);
        // Inflated price: the parsed store price times the bonus, formatted to two decimals after
        // the symbol.
        BBLabel originPriceLabel = layout(addLabel(BBAssetManager.FONT_XM, currencySymbol + String.format("%.2f", originPriceFloat), GameManager.getI().getRed()));

        // strike-through line over the original price
        Image originPriceLine = addImage("png/ui/red_line");
        originPriceLine.setWidth(originPriceLabel.getWidth() + 10f);
        originPriceLabel.addActor(originPriceLine);
        originPriceLine.setPosition(originPriceLabel.getWidthH(), originPriceLabel.getHeightH(), Align.center);

        instead.add(originPriceLabel);

        priceTable.add(instead).padBottom(-20f).row();

        // The real price uses the store's localized string as given, not the parsed number.
        BBLabel price = addLabel(BBAssetManager.FONT_L, originPrice, new Color(0x1f926cff));
        priceTable.add(layoutLabelWidth(price, 780f)).padBottom(-20f);
        priceTable.layout();

        addBBActor(priceTable);
        priceTable.setPosition(getWidthH(), 760f, Align.center);

        // setActorPosition places the button before its size changes, so it is positioned again at
        // y 500 to center it using the final 600 by 150 size.
        getNow = setActorPosition(addTextButton(BBAssetManager.FONT_SPECIAL_S, BBAssetManager.BUTTON_GREY_LIGHT, GameManager.getI().getTranslator().getText("specialGetNow")), getWidthH(), 485f, Align.center);
        getNow.setHeight(150f);
        getNow.setWidth(600f);
        getNow.addCountDownBar();
        getNow.setPosition(getWidthH(), 500f, Align.center);
        getNow.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // After this, the repeating action no longer pulls this box in front of the
                // loading box shown next.
                isSetToFront = false;
                GameManager.getI().getOnlineServerNew().sendEvent(ClientEvents.special_click);
                GameManager.getI().getUIScreen().getLoadingBox().fadeInMessageWithKey("loadingTitle", "loadingBody");
                // The shop box receives the bonus before the purchase starts; on desktop no
                // purchase call is made.
                GameManager.getI().getUIScreen().getShopBox().setBonus(bonus);
                if (GameManager.getI().getOs() != GameManager.OS_DESKTOP) {
                    GameManager.getI().getPurchaseManager().purchase(GameManager.getI().getIapData().get(key).getId());
                }
            }
        });

        sparkles0 = addImage("png/ui/sparkles0");
        sparkles0 = setActorPosition(disableTouch(setOriginCenter(sparkles0)), getWidthH(), 200f, Align.center);
        sparkles1 = addImage("png/ui/sparkles1");
        sparkles1 = setActorPosition(disableTouch(setOriginCenter(sparkles1)), getWidthH(), 200f, Align.center);
        sparkles2 = addImage("png/ui/sparkles2");
        sparkles2 = setActorPosition(disableTouch(setOriginCenter(sparkles2)), getWidthH(), 200f, Align.center);

        // Same sparkle cycle as in Sparkles: the three images at y 200 fire 0.4 s apart in a
        // repeating 0.8 s loop.
        addAction(Actions.forever(
            Actions.sequence(
                    Actions.delay(0f),
                    new RunAction() {
                        @Override
                        public void run() {
                            applyAction(sparkles0);
                        }
                    },
                    Actions.delay(period),
                    new RunAction() {
                        @Override
                        public void run() {
                            applyAction(sparkles1);
                        }
                    },
                    Actions.delay(period),
                    new RunAction() {
                        @Override
                        public void run() {
                            applyAction(sparkles2);
                        }
                    }
            )
        ));

        getNow.toFront();
        // A RepeatAction built with 0.2f re-runs this check and raises the whole box, unless the
        // buy button was clicked or the home screen's ad actor is visible.
        addAction(new RepeatAction(0.2f) {
            @Override
            public void run() {
                if (isSetToFront && !GameManager.getI().getHomeScreen().getAdActor().isVisible()) {
                    toFront();
                }
            }
        });
    }

    private void applyAction(Image image) {
        image.setRotation(((float)Math.random() - 0.5f) * 20f);
        image.addAction(Actions.sequence(Actions.fadeIn(period), Actions.delay(period * 0f), Actions.fadeOut(period)));
        image.setScale(1.4f);
        image.addAction(Actions.scaleTo(1.8f, 1.8f, period * 2f));
    }

    private void restartCountdown(int seconds) {
        // Sets both the remaining time and the total used as the bar's denominator, so the bar
        // starts full.
        countdownFloat = seconds;
        initCountDownTime = seconds;
    }

}
