package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.actions.VisibleAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.Loading;

/**
 * Base group of the game's UI. It builds children (images, labels, buttons, text fields, tables,
 * scroll panes, a loading spinner) from asset names and font/box/button keys, places actors with
 * helpers that return their argument, and shows or hides itself with fades: fadeIn/fadeOut are
 * quick (fadeOut hides at once), the soft variants are slow fades.
 */
public class BBActor extends Group {

    /**
     * Fade durations in seconds.
     */
    private static final float FADE_TIME = 0.15f;
    private static final float FADE_TIME_SOFT = 0.5f;

    protected Loading loading;
    protected Image initImage;

    /**
     * A new actor counts as shown.
     */
    private boolean isFadeIn = true;
    private Action fadeAction;

    public BBActor() {
    }

    public float getWidthH() {
        return getWidth() / 2f;
    }

    public float getHeightH() {
        return getHeight() / 2f;
    }

    // Images

    public Image addImage(String path) {
        return addBBActor(new Image(getDrawable(path)));
    }

    /**
     * Adds the image at the origin and gives this actor the image's size.
     */
    public Image initImage(String path) {
        initImage = addImage(path);
        // An Image starts at its drawable's size, which this actor takes over.
        setSize(initImage.getWidth(), initImage.getHeight());
        return initImage;
    }

    /**
     * Adds a box background of the given size at the origin and gives this actor that size.
     */
    public Image initBoxImage(int box, float width, float height) {
        initImage = addBBActor(new Image(GameManager.getI().getAssetManager().getBoxDrawable(box)));
        initImage.setSize(width, height);
        setSize(width, height);
        return initImage;
    }

    /**
     * Adds a plain image of the colour; touchable false lets touches pass through it.
     */
    public Image addColorImage(Color color, boolean touchable) {
        Image image = addBBActor(getColorImage(color));
        image.setTouchable(touchable ? Touchable.enabled : Touchable.disabled);
        return image;
    }

    /**
     * A plain image of the colour, not added to this actor.
     */
    public Image getColorImage(Color color) {
        // The white image is tinted by the colour, alpha included.
        Image image = new Image(getDrawable("png/ui/white"));
        image.setColor(color);
        return image;
    }

    /**
     * The neutral world flag; Avatar sets the player's country with BBAssetManager.updateNation.
     */
    public Image addCountryImage() {
        return addImage("png/flag/wd");
    }

    public Drawable getDrawable(String path) {
        return GameManager.getI().getAssetManager().getDrawable(path);
    }

    // Labels

    public BBLabel addLabel(String font, String text) {
        return addLabel(font, BBAssetManager.BOX_NONE, text);
    }

    public BBLabel addLabel(String font, String text, int align) {
        return addLabel(font, text).setAlignment(align);
    }

    public BBLabel addLabel(String font, int box, String text) {
        return addBBActor(new BBLabel(font, box, text));
    }

    public BBLabel addLabel(String font, String text, Color color) {
        BBLabel label = addLabel(font, text);
        label.setColor(color);
        return label;
    }

    public BBLabel addLabelWithTextKey(String font, String key) {
        return addLabel(font, GameManager.getI().getTranslator().getText(key));
    }

    /**
     * A label that is not added to this actor (e.g. for a table).
     */
    public BBLabel getLabel(String font, int box, int align, String text) {
        return new BBLabel(font, box, text).setAlignment(align);
    }

    // Buttons and text fields

    public BBButton addButton() {
        return addButton(BBAssetManager.BUTTON_NONE);
    }

    public BBButton addButton(int background) {
        return addBBActor(new BBButton(background, null, null, null));
    }

    public BBButton addButton(String icon) {
        return addButton(BBAssetManager.BUTTON_NONE, icon);
    }

    public BBButton addButton(int background, String icon) {
        return addBBActor(new BBButton(background, icon, null, null));
    }

    public BBButton addButtonByName(String up, String down) {
        return addButtonByName(up, down, false);
    }

    /**
     * A button drawn by two images; a checkable one flips its checked state on each click.
     */
    public BBButton addButtonByName(String up, String down, boolean checkable) {
        return addBBActor(new BBButton(up, down, checkable));
    }

    public BBButton addTextButton(String font, int background, String text) {
        return addBBActor(new BBButton(background, null, font, text));
    }

    public BBTextField addTextField(String text, int box, String font, boolean hideOnEnter) {
        return addBBActor(new BBTextField(text, box, font, hideOnEnter));
    }

    // Groups

    public Table addTable() {
        return addBBActor(new Table());
    }

    public BBActor addActor() {
        return addBBActor(new BBActor());
    }

    public ScrollPane addScrollPane(Table table, int box, float width, float height) {
        ScrollPane scrollPane = new ScrollPane(table);
        // The one-argument ScrollPane constructor gives the pane its own new style, so the
        // background changes only this pane.
        scrollPane.getStyle().background = GameManager.getI().getAssetManager().getBoxDrawable(box);
        scrollPane.setSize(width, height);
        return addBBActor(scrollPane);
    }

    /**
     * Returns the argument with its own type so calls can be chained.
     */
    public <T extends Actor> T addBBActor(T actor) {
        addActor(actor);
        return actor;
    }

    /**
     * A new actor of the given actor's size holding it, where it keeps its position.
     */
    public BBActor wrapIntoActor(Actor actor) {
        BBActor wrapper = new BBActor();
        wrapper.setSize(actor.getWidth(), actor.getHeight());
        // addActor takes the actor out of any previous parent; its x and y are now relative to the
        // wrapper.
        wrapper.addActor(actor);
        return wrapper;
    }

    // Loading spinner

    /**
     * Adds a loading spinner, shown until disableSpinner().
     */
    public Loading addLoading() {
        loading = addBBActor(new Loading());
        return loading;
    }

    public Loading getLoading() {
        return loading;
    }

    /**
     * Shows the spinner of addLoading() in front; does nothing without one.
     */
    public void enableSpinner() {
        // Without addLoading() first, both spinner calls do nothing.
        if (loading != null) {
            loading.setVisible(true);
            // toFront draws the spinner above children added after it.
            loading.toFront();
        }
    }

    public void disableSpinner() {
        if (loading != null) {
            loading.setVisible(false);
        }
    }

    // Placement helpers; each returns its argument

    public <T extends Actor> T setSize(T actor, float width, float height) {
        actor.setSize(width, height);
        return actor;
    }

    public <T extends Actor> T setSize(T actor, float size) {
        actor.setSize(size, size);
        return actor;
    }

    public <T extends Actor> T setWidth(T actor, float width) {
        actor.setWidth(width);
        return actor;
    }

    public <T extends Actor> T scaleSize(T actor, float scale) {
        // E.g. 200x100 scaled by 0.5 becomes 100x50; the actor's scale property is unchanged.
        actor.setSize(actor.getWidth() * scale, actor.getHeight() * scale);
        return actor;
    }

    public <T extends Actor> T setActorPosition(T actor, float x, float y, int align) {
        actor.setPosition(x, y, align);
        return actor;
    }

    /**
     * Centres the actor on this actor.
     */
    public <T extends Actor> T setToCenter(T actor) {
        // Align.center places the actor's centre, not its corner, on the point.
        actor.setPosition(getWidthH(), getHeightH(), Align.center);
        return actor;
    }

    public <T extends Actor> T setPositionCenter(T actor) {
        return setToCenter(actor);
    }

    /**
     * Centres the actor on another one: inside it when it is the actor's parent, otherwise on it
     * as a sibling.
     */
    public <T extends Actor> T setToCenter(T actor, Actor other) {
        // An actor's position is in its parent's space: inside the parent only the parent's size
        // counts, while for a sibling the other's position is added.
        if (actor.getParent() == other) {
            actor.setPosition(other.getWidth() / 2f, other.getHeight() / 2f, Align.center);
        } else {
            actor.setPosition(other.getX() + other.getWidth() / 2f, other.getY() + other.getHeight() / 2f, Align.center);
        }
        return actor;
    }

    /**
     * Puts the actor's point actorAlign on the sibling other's point otherAlign, then moves it
     * pad away from that point into the actor's own side, horizontally when actorAlign has a left
     * or right part, else vertically. E.g. (a, b, 20, Align.left, Align.right) puts a 20 left of
     * b, (a, b, 20, Align.top, Align.top) puts a 20 below b's top edge.
     */
    public <T extends Actor> T alignToActor(T actor, Actor other, float pad, int otherAlign, int actorAlign) {
        float x = other.getX();
        float y = other.getY();
        // E.g. other at (100, 50) sized 200x80 with Align.right gives x 300, y 90; Align.center
        // has no side bits, so both axes use the middle.
        if (Align.isRight(otherAlign)) {
            x += other.getWidth();
        } else if (!Align.isLeft(otherAlign)) {
            x += other.getWidth() / 2f;
        }
        if (Align.isTop(otherAlign)) {
            y += other.getHeight();
        } else if (!Align.isBottom(otherAlign)) {
            y += other.getHeight() / 2f;
        }
        // Left and right take precedence, so a corner such as Align.topLeft moves only
        // horizontally.
        if (Align.isLeft(actorAlign)) {
            x += pad;
        } else if (Align.isRight(actorAlign)) {
            x -= pad;
        } else if (Align.isTop(actorAlign)) {
            y -= pad;
        } else if (Align.isBottom(actorAlign)) {
            y += pad;
        }
        actor.setPosition(x, y, actorAlign);
        return actor;
    }

    public <T extends Actor> T copyPositionAndSize(Actor source, T actor) {
        actor.setBounds(source.getX(), source.getY(), source.getWidth(), source.getHeight());
        return actor;
    }

    public <T extends Actor> T disableTouch(T actor) {
        actor.setTouchable(Touchable.disabled);
        return actor;
    }

    public <T extends Actor> T setOriginCenter(T actor) {
        actor.setOrigin(Align.center);
        return actor;
    }

    public void setTouchableFalse() {
        setTouchable(Touchable.disabled);
    }

    // Label sizing

    /**
     * Sizes the label to its text on one line plus padding.
     */
    public BBLabel layout(BBLabel label) {
        label.fitText();
        return label;
    }

    /**
     * Wraps the label's text at the width and sets the height it needs.
     */
    public BBLabel layoutLabelWidth(BBLabel label, float width) {
        label.fitWidth(width);
        return label;
    }

    /**
     * Sizes the label to its text on one line, with the given height.
     */
    public BBLabel layoutLabelHeight(BBLabel label, float height) {
        label.fitHeight(height);
        return label;
    }

    public BBLabel alignLabel(BBLabel label, int align) {
        return label.setAlignment(align);
    }

    public void setBBActorColor(BBLabel label, Color color) {
        label.setColor(color);
    }

    public void playClick() {
        GameManager.getI().getAssetManager().playClick();
    }

    // Fades

    public void fadeIn() {
        fade(true, FADE_TIME);
    }

    /**
     * Hides at once.
     */
    public void fadeOut() {
        // Cancels a running fade so it cannot show the actor again after this.
        removeAction(fadeAction);
        fadeAction = null;
        isFadeIn = false;
        setVisible(false);
        // Alpha is reset so a later setVisible(true) shows the actor opaque; fade() starts hidden
        // actors from 0 anyway.
        getColor().a = 1f;
    }

    public void fadeInSoft() {
        fade(true, FADE_TIME_SOFT);
    }

    /**
     * Fades to transparent, then hides.
     */
    public void fadeOutSoft() {
        fade(false, FADE_TIME_SOFT);
    }

    /**
     * True after fadeIn/fadeInSoft, false after fadeOut/fadeOutSoft.
     */
    public boolean isFadeIn() {
        return isFadeIn;
    }

    /**
     * The fade actions are not taken from the action pools: a pooled instance could be handed to
     * another action of this actor after it finished, and removeAction(fadeAction) would then
     * remove that one.
     */
    private void fade(boolean in, float time) {
        // A running fade is cancelled so two fades do not drive alpha at once.
        removeAction(fadeAction);
        // isFadeIn changes now, before the fade finishes.
        isFadeIn = in;
        AlphaAction alpha = new AlphaAction();
        alpha.setAlpha(in ? 1f : 0f);
        alpha.setDuration(time);
        if (in) {
            // Only a hidden actor starts from transparent; a visible one, e.g. mid fade-out, fades
            // in from its current alpha.
            if (!isVisible()) {
                getColor().a = 0f;
            }
            setVisible(true);
            fadeAction = alpha;
        } else {
            VisibleAction hide = new VisibleAction();
            hide.setVisible(false);
            // Hidden only after alpha reaches 0; alpha stays 0 while hidden.
            fadeAction = new SequenceAction(alpha, hide);
        }
        addAction(fadeAction);
    }
}
