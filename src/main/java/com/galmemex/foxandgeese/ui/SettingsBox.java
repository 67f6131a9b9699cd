/*
 * Settings dialog built as a single table of rows: avatar, name, country, seven toggles and a
 * restore-code row. Each toggle is tied to a preference through one of the integer keys and is
 * stored in a map under that key. Toggle changes are written to preferences at once, while the
 * typed name is saved only when the box fades out. Opening the box refreshes the avatar, the GDPR
 * toggle and the restore code. Server messages about restore codes also refresh the restore row
 * while the box is alive.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.Messages;
import com.galmemex.foxandgeese.util.ServerListener;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class SettingsBox extends Box {

    /**
     * Integer keys that choose a row's label, its preference and its slot in the toggles map; the
     * name-keyed helpers compare against these values.
     */
    public static int SOUND = 0;
    public static int VIBRATION = 1;
    public static int AI = 2;
    public static int MUSIC = 3;
    public static int GAME_INVITE = 5;
    public static int EMOJI = 6;
    public static int COLOR = 7;
    public static int GDPPR = 8;
    public static int CHAT = 9;

    private BBButton aiButton;

    private Avatar avatar;
    private BBTextField nameField;
    private Image countryFlag;

    private BBLabel info;

    private BBLabel restoreCode;
    private BBActor restoreActorElement;
    private BBButton restoreButton;
    /**
     * Package-private, unlike the other fields; updateNation writes the localised country name
     * into it.
     */
    BBLabel countryLabel;

    /**
     * Multiplier on the flag image's own size; a 20x14 flag becomes 50x35.
     */
    private float countryScale = 2.5f;

    /**
     * Toggle for each key added through addButtonElement; updateAvatar reads the GDPR entry and
     * getToggles exposes the map itself.
     */
    private HashMap<Integer, Toggle> toggles = new HashMap<>();

    private int elementHeight = 140;
    /**
     * A negative pad pulls the 140-high toggle rows closer together than their height.
     */
    private float elementPadding = -15.0f;

    private Table table;

    public SettingsBox() {
        super(SETTINGS);

        // The box is made 300 taller than 1470 and the table is sized to fill it, so the rows
        // below must fit within that height.
        initBoxImage(BBAssetManager.BOX_BG, BBAssetManager.BOX_WIDTH_L, 1470.0f + 300.0f);
        table = setSize(addTable(), getWidth(), getHeight());

        // Rows appear top to bottom in call order, because each helper appends a row to the table.
        addAvatarElement();
        addNameElement();
        addCountryElement();
        addButtonElement(GDPPR);
        addButtonElement(SOUND);
        addButtonElement(MUSIC);
        addButtonElement(VIBRATION);
        addButtonElement(EMOJI);
        addButtonElement(CHAT);
        addButtonElement(COLOR);

        addRestoreElement();

        addBackgroundFadeOutAndDimmer();

        // Shifts the whole table 70 to the left after layout, moving every row's label and control
        // together.
        table.moveBy(-70.0f, 0.0f);

        GameManager.getI().getOnlineServerNew().addServerListener(new ServerListener() {
            @Override
            public void onDataReceive(String key, JSONObject data) {
                // Either server reply can change the stored restore code, so both refresh the
                // restore row.
                if (key.equals(Messages.restore_user_from_code_error) || key.equals(Messages.send_restore_code)) {
                    BBLogger.i("setting restore code update");
                    BBLogger.i("");
                    updateRestoreCode();
                }
            }
        });
    }

    /**
     * Builds the country row: a right-aligned title ending at the centre line, a country name
     * starting 47 to the right of centre, and a scaled flag placed inside the name label at its
     * left. Clicking the name or the flag opens the country picker and refreshes this row when the
     * picker fades out.
     */
    private BBActor addCountryElement() {
        final BBActor bbActor = setSize(addActor(), getWidth(), elementHeight);

        final BBLabel label = layout(bbActor.addLabel(BBAssetManager.FONT_XM, GameManager.getI().getTranslator().getText("settingsNation"))
                .setAlignment(Align.right));
        label.setPosition(bbActor.getWidthH(), bbActor.getHeightH(), Align.right);
        label.setColor(GameManager.getI().getDarkGray());

        final ClickListener countryClickListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                playClick();
                GameManager.getI().getHomeScreen().getCountryFlagBox().fadeIn();
                GameManager.getI().getHomeScreen().getCountryFlagBox().clearAndAddListener(new BBActorListener() {
                    @Override
                    public void onFadeOut() {
                        updateNation();
                    }
                });
            }
        };

        countryLabel = bbActor.addLabel(BBAssetManager.FONT_XM, "");
        setSize(countryLabel, getWidthH(), 100.0f);
        countryLabel.setPosition(bbActor.getWidthH() + 47.0f, bbActor.getHeightH(), Align.left);
        countryLabel.setAlignment(Align.left);
        countryLabel.addListener(countryClickListener);
        countryLabel.getLabel().setEllipsis(true);

        final Image flag = countryLabel.addImage("png/flag/wd");
        flag.setSize(flag.getWidth() * countryScale, flag.getHeight() * countryScale);


        // countryFlag must be assigned before updateNation runs, since updateNation sets both the
        // name and the flag drawable.
        countryFlag = setActorPosition(flag, 7.0f, 0.0f, Align.top | Align.left);
        countryFlag.addListener(countryClickListener);
        updateNation();

        // The large bottom pad leaves a gap under the country row before the toggle rows.
        table.add(bbActor).width(bbActor.getWidth()).height(bbActor.getHeight()).padTop(0.0f).padBottom(150.0f).row();

        return bbActor;
    }

    /**
     * Copies the server's restore code into the row and hides the whole row while the code is
     * empty. It needs addRestoreElement to have run, because it uses the label, row and button
     * that method creates.
     */
    public void updateRestoreCode() {
        BBLogger.i("updateRestoreCode = " + GameManager.getI().getOnlineServerNew().getRestoreCode());
        restoreCode.setText(GameManager.getI().getOnlineServerNew().getRestoreCode());
        layout(restoreCode);

        restoreActorElement.setVisible(true);
        if (restoreCode.getText().isEmpty()) {
            restoreActorElement.setVisible(false);
        }

        // The button sits 50 to the right of the code's right edge, vertically centred on it, so
        // it follows the code's measured width.
        restoreButton.setPosition(restoreCode.getX() + restoreCode.getWidth() + 50.0f, restoreCode.getY() + restoreCode.getHeightH(), Align.left);
    }

    public void updateNation() {
        String nation = GameManager.getI().getPref().getCountry();
        // A missing country or a country with no flag image falls back to the "wd" flag and code.
        if (nation == null || !GameManager.getI().getAssetManager().hasImage("png/flag/" + nation)) {
            BBLogger.i("code not found " + nation);
            nation = "wd";
        }

        BBLogger.i("uewihrieuwh png/flag/" + nation);
        // The country name is localised into the UI language, using the first two letters of the
        // platform language string.
        final String language = GameManager.getI().getGameListener().getLanguage().toLowerCase().substring(0, 2);
        String country = new Locale(language, nation).getDisplayCountry(new Locale(language));
        // Names longer than 18 characters keep their first 15 plus "...", so a 20-character name
        // becomes 18 characters.
        if (country.length() > 18) {
            country = country.substring(0, 15) + "...";
        }
        countryLabel.setText(country);
        this.countryFlag.setDrawable(GameManager.getI().getAssetManager().getDrawable("png/flag/" + nation));
    }

    /**
     * Name row: title to the left of the centre line and a 400x120 text field starting 20 to the
     * right of it. The field's text is read back and saved in fadeOut.
     */
    private BBActor addNameElement() {
        final BBActor bbActor = setSize(addActor(), getWidthH(), elementHeight);
        final BBLabel label = layout(bbActor.addLabel(BBAssetManager.FONT_XM, GameManager.getI().getTranslator().getText("settingsName"))
                .setAlignment(Align.right));
        label.setPosition(bbActor.getWidthH(), bbActor.getHeightH(), Align.right);
        label.setColor(GameManager.getI().getDarkGray());
        label.updatePadding(20.0f);

        String userName = GameManager.getI().getPref().getUserName();

        nameField = setActorPosition(setSize(bbActor.addTextField(userName,
                BBAssetManager.BOX_LIGHT_GREY, BBAssetManager.FONT_XM, true), 400, 120.0f), bbActor.getWidthH() + 20.0f, bbActor.getHeightH(), Align.left);
        nameField.setAlignment(Align.left);

        table.add(bbActor).width(bbActor.getWidth()).height(bbActor.getHeight()).padTop(-10.0f).padBottom(-10.0f).row();

        return bbActor;
    }

    /**
     * Avatar row; tapping the avatar opens the avatar creator, and updateAvatar refreshes the
     * avatar each time the box fades in.
     */
    private BBActor addAvatarElement() {
        final BBActor bbActor = setSize(addActor(), getWidthH(), elementHeight);
        final BBLabel label = layout(bbActor.addLabel(BBAssetManager.FONT_XM, GameManager.getI().getTranslator().getText("settingsAvatar"))
                .setAlignment(Align.right));
        label.setPosition(bbActor.getWidthH(), bbActor.getHeightH(), Align.right);
        label.setColor(GameManager.getI().getDarkGray());
        label.updatePadding(20.0f);

        avatar = bbActor.addBBActor(new Avatar(0.9f, 0.1f));
        avatar.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                GameManager.getI().getHomeScreen().getAvatarCreatorBox().fadeIn();
            }
        });
        avatar.setMe();
        avatar.getFlag().setVisible(false);
        setActorPosition(avatar, bbActor.getWidthH() + 30.0f, 40.0f, Align.bottom | Align.left);

        // The 120 top pad spaces the first row away from the top of the box.
        table.add(bbActor).width(bbActor.getWidth()).height(bbActor.getHeight()).pad(10.0f).padTop(120.0f).row();

        return bbActor;
    }

    /**
     * Info row showing the text from getInfoText, laid out to the row's height and starting 40
     * right of centre.
     */
    private BBActor addInfoElement() {
        final BBActor bbActor = setSize(addActor(), getWidthH(), elementHeight);
        final BBLabel label = layout(bbActor.addLabel(BBAssetManager.FONT_XM, GameManager.getI().getTranslator().getText("settingsInfo"))
                .setAlignment(Align.right));
        label.setPosition(bbActor.getWidthH(), bbActor.getHeightH(), Align.right);
        label.setColor(GameManager.getI().getDarkGray());
        label.updatePadding(20.0f);

        info = setActorPosition(layoutLabelHeight(bbActor.addLabel(BBAssetManager.FONT_XM, getInfoText()), bbActor.getHeight()), bbActor.getWidthH() + 40.0f, bbActor.getHeightH() - 5.0f, Align.left);
        info.setAlignment(Align.left);

        table.add(bbActor).width(bbActor.getWidth()).height(bbActor.getHeight()).pad(elementPadding).row();

        return bbActor;
    }

    /**
     * Restore row: a code label 40 right of centre and a 125 button that opens the login box. The
     * row is kept in restoreActorElement so updateRestoreCode can hide it while the code is empty.
     */
    private BBActor addRestoreElement() {
        final BBActor bbActor = setSize(addActor(), getWidthH(), elementHeight);
        final BBLabel label = layout(bbActor.addLabel(BBAssetManager.FONT_XM, GameManager.getI().getTranslator().getText("settingsLogin"))
                .setAlignment(Align.right));
        label.setPosition(bbActor.getWidthH(), bbActor.getHeightH(), Align.right);
        label.setColor(GameManager.getI().getDarkGray());
        label.updatePadding(20.0f);

        restoreCode = setActorPosition(layout(bbActor.addLabel(BBAssetManager.FONT_XM, "")), bbActor.getWidthH() + 40.0f, bbActor.getHeightH() - 5.0f, Align.left);
        restoreCode.setAlignment(Align.left);

        restoreButton = setSize(bbActor.addButton(BBAssetManager.BUTTON_BLUE, "png/ui/restore_user"), 125.0f);
        restoreButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                GameManager.getI().getUIScreen().getLoginBox().fadeIn();
            }
        });

        table.add(bbActor).width(bbActor.getWidth()).height(bbActor.getHeight()).pad(elementPadding).row();

        restoreActorElement = bbActor;
        return bbActor;
    }

    public String getInfoText() {
        // Joins the version name, "v-" and the user id; a version name "X" and user id 42 give
        // "Xv-42".
        return GameManager.VERSION_NAME + "v-" + GameManager.getI().getPref().getUserId();
    }

    /**
     * Builds one toggle row for the given key: a translated label, a toggle whose changes write
     * the matching preference, and a starting position read from preferences. The toggle is then
     * stored under its key and the row is appended to the table.
     */
    private BBActor addButtonElement(final int key) {
        final BBActor bbActor = setSize(addActor(), getWidth(), elementHeight);

        String name = "";
        if (key == SOUND) {
            name = GameManager.getI().getTranslator().getText("settingsSound");
        }
        if (key == VIBRATION) {
            name = GameManager.getI().getTranslator().getText("settingsVibration");
        }
        if (key == MUSIC) {
            name = GameManager.getI().getTranslator().getText("settingsMusic");
        }
        if (key == GAME_INVITE) {
            name = GameManager.getI().getTranslator().getText("settingsGameInvite");
        }
        if (key == EMOJI) {
            name = GameManager.getI().getTranslator().getText("settingsEmoji");
        }
        if (key == COLOR) {
            name = GameManager.getI().getTranslator().getText("settingsColor");
        }
        if (key == GDPPR) {
            name = GameManager.getI().getTranslator().getText("settingsGDPR");
        }
        if (key == CHAT) {
            name = GameManager.getI().getTranslator().getText("settingsChat");
        }


        final BBLabel label = layout(bbActor.addLabel(BBAssetManager.FONT_XM, name)).setAlignment(Align.right);
        label.setPosition(bbActor.getWidthH(), bbActor.getHeightH(), Align.right);
        label.setColor(GameManager.getI().getDarkGray());
        label.updatePadding(20.0f);

        Toggle toggle = setActorPosition(bbActor.addBBActor(new Toggle() {
            @Override
            public void onChange(boolean on, boolean click) {
                if (key == AI) {
                    // Cycles the stored value through 0, 1, 2 and back to 0, ignoring the on flag;
                    // a stored 2 becomes 0.
                    GameManager.getI().getPref().setAiKey((GameManager.getI().getPref().getAiKey() + 1) % 3);

                } else if (key == SOUND) {
                    GameManager.getI().getPref().setSound(on);

                } else if (key == VIBRATION) {
                    GameManager.getI().getPref().setVibration(on);

                } else if (key == MUSIC) {
                    GameManager.getI().getPref().setMusic(on);
                    // Music playback is updated right after the preference changes, so the new
                    // setting takes effect at once.
                    GameManager.getI().getAssetManager().updateMusic();

                } else if (key == GAME_INVITE) {
                    GameManager.getI().getPref().setGameInvite(on);

                } else if (key == EMOJI) {
                    GameManager.getI().getPref().setEmoji(on);

                } else if (key == COLOR) {
                    GameManager.getI().getPref().setColorBlack(on);

                } else if (key == GDPPR) {
                    // Reacts only while the box is visible. Switching on by a click opens the GDPR
                    // dialog rather than storing true. Switching off stores false directly.
                    if (SettingsBox.this.isVisible()) {
                        if (on && click) {
                            GameManager.getI().getHomeScreen().showGDPR();
                        }
                        if (!on) {
                            GameManager.getI().getPref().setGDPR(false);
                        }
                    }

                } else if (key == CHAT) {
                    GameManager.getI().getPref().setChat(on);
                }

            }
        }), bbActor.getWidthH() + 20.0f, bbActor.getHeightH(), Align.left);

        if (key == COLOR) {
            toggle.setOffColor(new Color(808464639));
            toggle.setOnColor(GameManager.getI().getWhite());
        }

        // Each toggle starts from its stored preference; the COLOR toggle first receives its own
        // on and off colours above.
        if (key == SOUND) {
            toggle.setSlider(GameManager.getI().getPref().isSound());
        }
        if (key == VIBRATION) {
            toggle.setSlider(GameManager.getI().getPref().isVibration());
        }
        if (key == MUSIC) {
            toggle.setSlider(GameManager.getI().getPref().isMusic());
        }
        if (key == GAME_INVITE) {
            toggle.setSlider(GameManager.getI().getPref().isGameInvite());
        }
        if (key == EMOJI) {
            toggle.setSlider(GameManager.getI().getPref().isEmoji());
        }
        if (key == CHAT) {
            toggle.setSlider(GameManager.getI().getPref().isChat());
        }
        if (key == COLOR) {
            toggle.setSlider(GameManager.getI().getPref().isColorBlack());
        }
        if (key == GDPPR) {
            toggle.setSlider(GameManager.getI().getPref().isGDPR());
        }

        toggles.put(key, toggle);

        table.add(bbActor).width(bbActor.getWidth()).height(bbActor.getHeight()).pad(elementPadding).row();

        return bbActor;
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // The name is saved only when it is longer than 2 characters and the user's name is not
        // forced, and the home screen's user info is refreshed only when it is longer than 2
        // characters.
        if (nameField != null && nameField.getText() != null && nameField.getText().length() > 2) {
            if (!GameManager.getI().getPref().isForcedName()) {
                GameManager.getI().getPref().setUserName(nameField.getText());
            }

            GameManager.getI().getHomeScreen().updateUserInfo();
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        // Refreshes state that may have changed while the box was closed: the avatar, the GDPR
        // preference and the restore code.
        updateAvatar();
        updateRestoreCode();
    }

    public void updateAvatar() {
        avatar.setMe();
        avatar.getFlag().setVisible(false);

        // Because switching GDPR on only opens the GDPR dialog and does not store true, the toggle
        // is read back from preferences here each time the box opens.
        toggles.get(GDPPR).setSlider(GameManager.getI().getPref().isGDPR());
    }

    public HashMap<Integer, Toggle> getToggles() {
        // Returns the live map itself, so changes callers make to it affect this box.
        return toggles;
    }
}
