/*
 * Each board cell is an Image whose colour update() repaints from gameLogic.getValue. A tap passes
 * isInputAllowed and checkAllowedMove, then goes to sendMove. sendMove sets isWaiting until
 * applyMove takes the move, repaints, and either ends the game or lets askAi request the
 * computer's reply. isOver is set only by endGame and is checked by the listener, the buttons and
 * the back key, so results and preferences are booked once.
 */
package com.galmemex.foxandgeese.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.foxandgeese.core.GameLogic;
import com.galmemex.foxandgeese.mcts.Transition;
import com.galmemex.foxandgeese.util.BBAssetManager;
import com.galmemex.foxandgeese.util.BBPreferences;
import com.galmemex.foxandgeese.util.GameManager;
import com.galmemex.foxandgeese.util.Messages;
import com.galmemex.foxandgeese.util.OnlineServerNew;
import com.galmemex.foxandgeese.util.Server;
import com.galmemex.foxandgeese.util.ServerListener;

import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * The game screen: the 13x13 board of one GameLogic, both names, whose turn it is, pass and give
 * up. Moves go out through the server and are applied when its "transition" message comes back;
 * FOX moves first. Online the server relays only the opponent's moves, so one's own are applied
 * when sent; online games also have chat, emoji and a tie offer, and settle elo and credits at
 * the end.
 */
public class GameScreen extends UIScreen {

    private static final Color BOARD = new Color(0.45f, 0.3f, 0.15f, 1);
    private static final Color CELL = new Color(0.87f, 0.72f, 0.45f, 1);
    /**
     * Built-in emoji; the server's extra emoji are appended after these in addOnlineActors.
     */
    private static final String[] EMOJIS = {":)", ":D", ";)", ":(", "GG"};

    private final Server server;
    private final GameLogic gameLogic;
    /**
     * Indexed [x][y] with x from the board's left and y from its bottom, matching the bounds set
     * below.
     */
    private final Image[][] cells = new Image[GameLogic.SIZE][GameLogic.SIZE];
    private final BBLabel turnLabel;
    private final EndGameBox endGameBox;
    /**
     * True between sending a move and applying it, so a second tap cannot send another move while
     * the first is pending.
     */
    private boolean isWaiting = false;
    private boolean isOver = false;

    public GameScreen() {
        super(ScreenActor.GAME);
        server = GameManager.getI().getServer();
        gameLogic = new GameLogic(GameLogic.FOX);

        float size = getWidth() - 80;
        // For example, a screen 1080 wide gives a 1000 board and cells of about 76.9 each.
        final float cell = size / GameLogic.SIZE;
        BBActor board = setActorPosition(setSize(addBBActor(new BBActor()), size, size),
                getWidthH(), getHeightH() + 100, Align.center);
        board.addActor(setSize(getColorImage(BOARD), size, size));
        for (int x = 0; x < GameLogic.SIZE; x++) {
            for (int y = 0; y < GameLogic.SIZE; y++) {
                final int cx = x, cy = y;
                Image image = getColorImage(Color.WHITE);
                // The 3 inset on every side leaves a 6 gap between neighbouring cells, where the
                // BOARD colour shows as grid lines.
                image.setBounds(x * cell + 3, y * cell + 3, cell - 6, cell - 6);
                image.setName("cell " + x + " " + y);
                image.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float lx, float ly) {
                        // Illegal taps are filtered here and never reach the server.
                        if (isInputAllowed() && gameLogic.checkAllowedMove(cx, cy) == GameLogic.CHECK_MOVE_OKAY) {
                            sendMove(cx, cy);
                        }
                    }
                });
                board.addActor(image);
                cells[x][y] = image;
            }
        }

        // The opponent's name goes above the board and the local player's below it.
        addName(server.getYourTeamKey(), board.getTop() + 40, Align.bottomLeft);
        addName(server.getMyTeamKey(), board.getY() - 40, Align.topLeft);
        turnLabel = setActorPosition(addLabel(BBAssetManager.FONT_M, ""), getWidthH(), board.getTop() + 250, Align.bottom);
        // The label is made untouchable so it does not take taps meant for actors beneath it.
        turnLabel.setTouchable(Touchable.disabled);

        BBButton pass = setActorPosition(setSize(addTextButton(BBAssetManager.FONT_M, BBAssetManager.BUTTON_BLUE,
                GameManager.getI().getTranslator().getText("pass")), 450, 200), getWidthH() - 40, 150, Align.bottomRight);
        pass.setName("pass");
        pass.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (isInputAllowed()) {
                    // The pass goes out as the move (-1, -1) along the same path as a board move.
                    sendMove(-1, -1);
                }
            }
        });
        BBButton giveUp = setActorPosition(setSize(addTextButton(BBAssetManager.FONT_M, BBAssetManager.BUTTON_RED,
                GameManager.getI().getTranslator().getText("giveUp")), 450, 200), getWidthH() + 40, 150, Align.bottomLeft);
        giveUp.setName("giveUp");
        giveUp.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                giveUp();
            }
        });
        // Confirming the exit box counts as giving up.
        exitGameBox.addBbActorListener(new BBActorListener() {
            @Override
            public void onYes() {
                giveUp();
            }
        });

        if (server.getKey() == Server.ONLINE_NEW) {
            addOnlineActors(board);
        }

        // Added after the board and buttons, so the box is drawn over them.
        endGameBox = setToCenter(addBBActor(new EndGameBox()));

        server.addServerListener(new ServerListener() {
            @Override
            public void onDataReceive(String key, JSONObject json) {
                // Late messages (an AI answer or the echo of a give up) change nothing after the end.
                if (isOver) {
                    return;
                }
                if (key.equals(Messages.transition)) {
                    // optInt yields 0 for a missing coordinate.
                    applyMove(json.optInt("x"), json.optInt("y"));
                } else if (key.equals(Messages.giveup_me) || key.equals(Messages.left_room)) {
                    // Only an opponent's give up arrives here: one's own ends the game at once.
                    // An opponent who leaves a running online game gives it up.
                    endByGiveUp(server.getYourTeamKey());
                } else if (key.equals(Messages.opponent_message)) {
                    JSONObject data = json.optJSONObject("data");
                    // Without a data object the message is empty and matches none of the cases
                    // below.
                    String message = data == null ? "" : data.optString("message");
                    // Incoming emoji are shown only while the emoji setting is on; the emoji
                    // itself travels in the name field.
                    if (Messages.emoji.equals(message) && GameManager.getI().getPref().isEmoji()) {
                        getChatBox().getYourChatBubble().updateText(data.optString("name"));
                    } else if (Messages.tie_request.equals(message)) {
                        askTie();
                    } else if (Messages.tie_yes.equals(message)) {
                        endByTie();
                    } else if (Messages.tie_no.equals(message)) {
                        getMessageBox().fadeInMessage("", GameManager.getI().getTranslator().getText("tieDeclined", server.getYourName()));
                    }
                }
            }
        });

        // Paints the starting position; askAi then starts the computer at once if it holds the
        // side to move first.
        update();
        askAi();
    }

    /**
     * Chat with the opponent, the two chat bubbles and a row of emoji (the game's own and the
     * server's special ones), each sent to the opponent and shown in one's own bubble.
     */
    private void addOnlineActors(BBActor board) {
        final OnlineServerNew online = GameManager.getI().getOnlineServerNew();
        BBButton chat = setActorPosition(setSize(addButton(BBAssetManager.BUTTON_SOLID_BLUE, "png/ui/chat"), 120),
                getWidth() - 40, board.getTop() + 40, Align.bottomRight);
        chat.setName("chat");
        chat.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                getChatBox().fadeIn(online.getYourData());
            }
        });
        addActor(getChatBox().getYourChatBubble());
        getChatBox().getYourChatBubble().setPosition(40, board.getTop() - 20, Align.topLeft);
        addActor(getChatBox().getMyChatBubble());
        getChatBox().getMyChatBubble().setPosition(40, board.getY() + 20, Align.bottomLeft);
        getChatBox().toFront();

        LinkedList<String> emojis = new LinkedList<>(Arrays.asList(EMOJIS));
        emojis.addAll(online.getEmojis());
        float x = getWidth() - 40;
        // Buttons are placed right to left from the last entry, stepping 130 (110 wide plus a 20
        // gap), so the list reads left to right: the last emoji's right edge is at width - 40, the
        // one before at width - 170.
        for (int i = emojis.size() - 1; i >= 0; i--) {
            final String emoji = emojis.get(i);
            BBButton button = setActorPosition(setSize(addTextButton(BBAssetManager.FONT_S, BBAssetManager.BUTTON_GREY_LIGHT,
                    emoji), 110, 110), x, board.getY() - 30, Align.topRight);
            button.setName("emoji " + emoji);
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Sending is skipped while emoji are locked in preferences.
                    if (!isOver && !GameManager.getI().getPref().isLockedEmoji()) {
                        online.sendEmoji(emoji);
                        getChatBox().getMyChatBubble().updateText(emoji);
                    }
                }
            });
            x -= 130;
        }

        BBButton tie = setActorPosition(setSize(addTextButton(BBAssetManager.FONT_M, BBAssetManager.BUTTON_GREY,
                GameManager.getI().getTranslator().getText("tie")), 450, 120), getWidthH(), 20, Align.bottom);
        tie.setName("tie");
        tie.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!isOver) {
                    online.sendTieRequest();
                }
            }
        });
    }

    /**
     * The opponent offers a tie: yes ends the game as a tie, no (or closing the box) declines.
     */
    private void askTie() {
        final OnlineServerNew online = GameManager.getI().getOnlineServerNew();
        // Replacing the listeners keeps an earlier tie answer's handler from firing again.
        getYesNoBox().clearAndAddListener(new BBActorListener() {
            @Override
            public void onYes() {
                if (!isOver) {
                    online.sendTieRequestAccept();
                    endByTie();
                }
            }

            @Override
            public void onNo() {
                if (!isOver) {
                    online.sendTieRequestDecline();
                }
            }
        });
        getYesNoBox().fadeInMessage(GameManager.getI().getTranslator().getText("gameTie"),
                GameManager.getI().getTranslator().getText("tieRequestBody", server.getYourName()));
    }

    private void endByTie() {
        // endGame then reads the outcome from gameLogic, as with any other end.
        gameLogic.setTieByUser();
        endGame();
    }

    private void addName(int team, float y, int align) {
        Image stone = setActorPosition(setSize(getColorImage(Color.WHITE), 80, 80), 40, y, align);
        // The stone next to a name has the colour of that team's stones on the board.
        stone.setColor(getStoneColor(team));
        setActorPosition(addLabel(BBAssetManager.FONT_M, getName(team)), 160, y, align).setTouchable(Touchable.disabled);
        addActor(stone);
    }

    private boolean isInputAllowed() {
        // On one device both sides move from this screen, so any turn is open; otherwise only the
        // local team's turn is.
        return !isOver && !isWaiting
                && (server.getKey() == Server.PVP || gameLogic.getTurnPlayerKey() == server.getMyTeamKey());
    }

    private void sendMove(int x, int y) {
        isWaiting = true;
        server.sendMove(new Transition(x, y));
        if (server.getKey() == Server.ONLINE_NEW) {
            // Applying at once also clears isWaiting straight away for online games.
            applyMove(x, y);
        }
    }

    private void applyMove(int x, int y) {
        gameLogic.moveStone(new Transition(x, y), true);
        isWaiting = false;
        update();
        // After every applied move the result is checked; askAi does nothing unless the computer
        // is to move.
        if (gameLogic.getWinTeamKey() != GameLogic.TEAM_WIN_NONE) {
            endGame();
        } else {
            askAi();
        }
    }

    private void askAi() {
        if (server.getKey() == Server.PVC && gameLogic.getTurnPlayerKey() != server.getMyTeamKey()) {
            server.getMove(gameLogic);
        }
    }

    /**
     * With two people on one device the side to move gives up; otherwise the local player.
     */
    private void giveUp() {
        if (isOver) {
            return;
        }
        // Worked case: in a two-person game with GEESE to move, GEESE loses; elsewhere the local
        // team loses whoever is to move.
        int loser = server.getKey() == Server.PVP ? gameLogic.getTurnPlayerKey() : server.getMyTeamKey();
        server.sendGiveUp(Messages.giveup_me);
        endByGiveUp(loser);
    }

    private void endByGiveUp(int loser) {
        // A GEESE loser makes FOX the winner; any other loser key makes GEESE the winner.
        gameLogic.setWinTeamKey(loser == GameLogic.GEESE ? GameLogic.TEAM_WIN_FOX : GameLogic.TEAM_WIN_GEESE);
        gameLogic.setWinModeKey(GameLogic.MODE_WIN_GIVEUP_MOVE);
        endGame();
    }

    /**
     * Counts the game, pays the win bonus of a game against the computer and shows the result.
     */
    private void endGame() {
        isOver = true;
        boolean isTie = gameLogic.getWinTeamKey() == GameLogic.TEAM_WIN_BOTH;
        // Every result other than TEAM_WIN_GEESE maps to FOX, a tie included; isWin then excludes
        // ties.
        int winner = gameLogic.getWinTeamKey() == GameLogic.TEAM_WIN_GEESE ? GameLogic.GEESE : GameLogic.FOX;
        boolean isWin = !isTie && winner == server.getMyTeamKey();

        BBPreferences pref = GameManager.getI().getPref();
        // The all-games count grows for every mode, the played count only for games that are not
        // online.
        pref.setPlayedGamesAll(pref.getPlayedGamesAll() + 1);
        // An online game was already counted as played when its match began.
        if (server.getKey() != Server.ONLINE_NEW) {
            pref.setPlayedGames(pref.getPlayedGames() + 1);
        }
        if (isWin) {
            pref.setWonGames(pref.getWonGames() + 1);
        }
        if (isTie) {
            pref.setTieGames(pref.getTieGames() + 1);
        }

        String body = "";
        if (gameLogic.getWinModeKey() == GameLogic.MODE_WIN_GIVEUP_MOVE) {
            // The give-up line names the loser, the team other than the winner.
            body = GameManager.getI().getTranslator().getText("gameGaveUp", getName(gameLogic.getOtherTeam(winner))) + "\n";
        }
        GameLogic.Score score = gameLogic.getScore();
        body += getName(GameLogic.FOX) + ": " + score.foxScoreString + "\n"
                + getName(GameLogic.GEESE) + ": " + score.geeseScoreString;
        // The stake is credited only for a win against the computer with a stake above 0, and its
        // amount is added to the text.
        if (isWin && server.getKey() == Server.PVC && server.getStake() > 0) {
            pref.setCredits(pref.getCredits() + server.getStake(), "offline_win");
            body += "\n+" + server.getStake() + "\u00bd";
        }
        if (server.getKey() == Server.ONLINE_NEW) {
            body += "\n" + settleOnline(pref, isWin, isTie);
        }
        String title = isTie ? GameManager.getI().getTranslator().getText("gameTie")
                : GameManager.getI().getTranslator().getText("gameWinner", getName(winner));
        endGameBox.fadeIn(isWin, title, body);
    }

    /**
     * The match already booked the loss of the stake and the losing elo; a win or a tie books its
     * own outcome instead, and the server hears of it. Returns the change as text.
     */
    private String settleOnline(BBPreferences pref, boolean isWin, boolean isTie) {
        OnlineServerNew online = GameManager.getI().getOnlineServerNew();
        if (isWin) {
            // These setters take absolute values from the online server, overwriting what the
            // match booked.
            pref.setCredits(online.getCreditWin(), "online_win");
            pref.setElo(online.getEloWin(), "online_win");
        } else if (isTie) {
            pref.setCredits(online.getCreditBefore(), "online_tie");
            pref.setElo(online.getEloBefore(), "online_tie");
        }
        online.updateUserData();
        // Worked case: credits were 1000 before the match and the win sets 1100, so the text shows
        // +100; after a loss nothing is reset, so a booked drop to 900 shows -100.
        int credits = pref.getCredits() - online.getCreditBefore();
        int elo = pref.getElo() - online.getEloBefore();
        // A plus is added only for 0 or more, so no change reads +0 and a negative number keeps
        // its own minus.
        return (credits >= 0 ? "+" : "") + credits + "\u00bd  " + (elo >= 0 ? "+" : "") + elo + "\u00bc";
    }

    private void update() {
        for (int x = 0; x < GameLogic.SIZE; x++) {
            for (int y = 0; y < GameLogic.SIZE; y++) {
                // The whole board is repainted from gameLogic after every move.
                cells[x][y].setColor(getStoneColor(gameLogic.getValue(x, y)));
            }
        }
        turnLabel.setText(GameManager.getI().getTranslator().getText("turn", getName(gameLogic.getTurnPlayerKey())));
    }

    private String getName(int team) {
        // Any team key other than the local team's gets the opponent's name.
        return team == server.getMyTeamKey() ? server.getMyName() : server.getYourName();
    }

    /**
     * The local player's stones are black when the colour setting is on, white otherwise.
     */
    private Color getStoneColor(int team) {
        if (team == GameLogic.EMPTY) {
            return CELL;
        }
        // With the setting on, the local team compares true with true and gets black, the opponent
        // white; with it off the two swap.
        boolean black = GameManager.getI().getPref().isColorBlack() == (team == server.getMyTeamKey());
        return black ? Color.BLACK : Color.WHITE;
    }

    @Override
    public void onRootBack() {
        // Once the game is over the back key does nothing on this screen.
        if (!isOver) {
            exitGameBox.fadeIn();
        }
    }

    public GameLogic getGameLogic() {
        return gameLogic;
    }
}
