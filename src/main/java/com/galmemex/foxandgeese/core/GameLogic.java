/*
 * Implements a Go-style capture game for two sides, GEESE and FOX, on a SIZE by SIZE grid, holding
 * the board, whose turn it is, capture tallies, a history of positions and the result. moveStone
 * drives play: it places the mover's stone or passes, removes opposing groups with no empty
 * neighbour, updates the running scores, flips the turn, optionally runs updateEndGame and appends
 * a board snapshot to history. checkAllowedMove tests a cell by playing it on a copy with the end
 * check off, then rejects suicide and any position already in history; getAllTransitions and
 * updateEndGame both build on it. getScore counts empty regions bordered by one side only,
 * subtracts each side's lost stones and adds 6.5 for startPlayer. getConnect5 separately looks for
 * five in a row.
 */
package com.galmemex.foxandgeese.core;

import com.galmemex.foxandgeese.mcts.Transition;
import com.galmemex.foxandgeese.ui.Tuple;
import com.galmemex.foxandgeese.util.BBLogger;

import java.util.Collections;
import java.util.LinkedList;

public class GameLogic {

    /**
     * Every loop reads SIZE live, but array is allocated with the value SIZE had when each
     * instance was built, so every instance in use must share that value.
     */
    public static int SIZE = 13;

    /**
     * Values for winTeamKey; NONE is the int default and means the game is still running, and
     * updateEndGame returns early on any other value.
     */
    public static int TEAM_WIN_NONE = 0;
    public static int TEAM_WIN_GEESE = 1;
    public static int TEAM_WIN_FOX = 2;
    public static int TEAM_WIN_BOTH = 3;

    /**
     * Values for winModeKey; in this class only MODE_WIN_NORMAL (updateEndGame) and
     * MODE_WIN_TIE_AGREE (setTieByUser) are assigned.
     */
    public static int MODE_WIN_NORMAL = 0;
    public static int MODE_WIN_NO_MOVE = 1;
    public static int MODE_WIN_GIVEUP_MOVE = 2;
    public static int MODE_WIN_TIE = 3;
    public static int MODE_WIN_TIE_AUTO = 4;
    public static int MODE_WIN_TIE_AGREE = 5;

    /**
     * Cell values. EMPTY is 0, so a fresh array starts empty; OUT is never stored, and getValue
     * returns it for coordinates off the board.
     */
    public static int EMPTY = 0,
            GEESE = 1,
            FOX = 2,
            OUT = -1;

    /**
     * Results of checkAllowedMove; OCCUPIED is also returned for off-board cells.
     */
    public static int CHECK_MOVE_SUICIDE = 1,
            CHECK_MOVE_REPEAT = 2,
            CHECK_MOVE_OCCUPIED = 0,
            CHECK_MOVE_OKAY = 3;

    /**
     * Stones removed by the latest moveStone; a pass sets an empty list, and the field is null
     * until the first move.
     */
    private LinkedList<Tuple<Integer>> capturedStones;
    /**
     * Board snapshots appended after each moveStone and compared by checkAllowedMove to reject any
     * repeated position; copyGameLogic gives the copy a fresh empty history.
     */
    private LinkedList<int[][]> history;
    private int numGameMove;
    /**
     * Indexed [x][y]; getFieldString draws y upward from the bottom row.
     */
    private int[][] array = new int[SIZE][SIZE];
    /**
     * Colour placed by the next moveStone; it flips after every move, passes included.
     */
    private int turnPlayerKey;
    private int winTeamKey;
    private int winModeKey;
    /**
     * Consecutive passes; a placed stone resets it to 0, and updateEndGame treats exactly 2 as
     * game over without scanning for moves.
     */
    private int numPass;

    private boolean isDebugLog = false;

    /**
     * foxCapturedStones counts GEESE stones removed and gooseCapturedStones counts FOX stones
     * removed; getScore subtracts each from the side that lost them, and copyGameLogic does not
     * carry them over.
     */
    private int gooseCapturedStones, foxCapturedStones;
    private int aiTeamKey = FOX;
    private int depth;

    /**
     * Running score used as a reward: it starts at 10 in resetScore, grows by the stones captured
     * on the side's own moves and shrinks, never below 0, by the stones it loses.
     */
    private float geeseScore;
    /**
     * Set in resetScore from getScore on the current board.
     */
    private float absGeeseScore;

    private float foxScore;
    private float absFoxScore;

    /**
     * Stays -1 until the first moveStone, which sets it to the side that did not make that move;
     * getScore gives that side the 6.5 bonus, and gives it to FOX while the value is still -1.
     */
    public int startPlayer = -1;
    /**
     * Score snapshot taken by updateEndGame when it ends the game.
     */
    private Score finalScore;


    /**
     * Resets both running scores to 10. From the constructor, getScore sees an empty board: its
     * single empty region has no bordering stones and is dropped, which leaves geese 0 and fox 6.5
     * because startPlayer is still -1.
     */
    public void resetScore(){
        geeseScore = 10;
        foxScore = 10;

        Score score = getScore();
        absGeeseScore = score.geeseScore;
        absFoxScore = score.foxScore;
    }

    /**
     * The board starts all EMPTY from int defaults; resetScore runs last because it calls
     * getScore, which reads the capture tallies zeroed above.
     */
    public GameLogic(int turnPlayerKey) {
        history = new LinkedList<>();
        foxCapturedStones = 0;
        gooseCapturedStones = 0;
        numPass = 0;
        numGameMove = 0;
        this.turnPlayerKey = turnPlayerKey;
        resetScore();
    }

    /**
     * Makes the copy used for trial moves. It copies board cells, turn, move count, result keys,
     * running scores, startPlayer and pass count, while history, capture tallies, capturedStones
     * and depth start fresh, so the copy's getScore and repeat check see only moves made on it.
     */
    public GameLogic copyGameLogic() {
        GameLogic gameLogicNew = new GameLogic(this.turnPlayerKey);
        for (int i = 0; i < SIZE; i++) {
            for (int j = 0; j < SIZE; j++) {
                // Writes into the new instance's own array rather than sharing this.array, so
                // moves on the copy leave this board unchanged.
                gameLogicNew.getArray()[i][j] = this.array[i][j];
            }
        }
        gameLogicNew.setNumGameMove(this.numGameMove);
        gameLogicNew.setTurnPlayerKey(this.turnPlayerKey);
        gameLogicNew.setWinModeKey(this.winModeKey);
        gameLogicNew.setWinTeamKey(this.winTeamKey);

        gameLogicNew.setGeeseScore(this.geeseScore);
        gameLogicNew.setFoxScore(this.foxScore);

        gameLogicNew.setStartPlayer(this.startPlayer);
        gameLogicNew.setNumPass(this.numPass);

        return gameLogicNew;
    }

    public void setStartPlayer(int startPlayer){
        this.startPlayer = startPlayer;
    }

    /**
     * Deep copy used for history snapshots; storing array itself would let later moves rewrite
     * earlier snapshots.
     */
    public int[][] copyArray() {
        int[][] newBoard = new int[SIZE][SIZE];

        for (int i = 0; i < SIZE; i++) {
            for (int j = 0; j < SIZE; j++) {
                newBoard[i][j] = array[i][j];
            }
        }
        return newBoard;
    }

    /**
     * Clears only the cells; history, tallies, scores and result keep their values.
     */
    public void resetStones() {
        for (int i = 0; i < SIZE; i++) {
            for (int j = 0; j < SIZE; j++) {
                array[i][j] = GameLogic.EMPTY;
            }
        }
    }

    /**
     * True when any orthogonal on-board neighbour is EMPTY; getNeighborPos already drops off-board
     * positions, so array can be indexed directly.
     */
    public boolean isLiberty(int x, int y) {
        LinkedList<Tuple<Integer>> neighborPos = getNeighborPos(x, y);
        for (Tuple<Integer> t : neighborPos) {
            if (array[t.getX()][t.getY()] == GameLogic.EMPTY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order is left, right, down, up; a corner yields 2 positions, an edge 3 and an interior cell
     * 4.
     */
    public LinkedList<Tuple<Integer>> getNeighborPos(int x, int y) {
        LinkedList<Tuple<Integer>> neighborPos = new LinkedList<>();
        if (x - 1 >= 0) {
            neighborPos.add(new Tuple<>(x - 1, y));
        }
        if (x + 1 < SIZE) {
            neighborPos.add(new Tuple<>(x + 1, y));
        }
        if (y - 1 >= 0) {
            neighborPos.add(new Tuple<>(x, y - 1));
        }
        if (y + 1 < SIZE) {
            neighborPos.add(new Tuple<>(x, y + 1));
        }
        return neighborPos;
    }

    /**
     * Neighbours holding the same value as (x,y), whatever that value is; on an EMPTY cell this
     * returns the adjacent empty cells.
     */
    public LinkedList<Tuple<Integer>> getConnectedNeighbors(int x, int y) {
        LinkedList<Tuple<Integer>> result = new LinkedList<>();
        int team = array[x][y];
        LinkedList<Tuple<Integer>> neighborPos = getNeighborPos(x, y);
        for (Tuple<Integer> t : neighborPos) {
            if (array[t.getX()][t.getY()] == team) {
                result.add(new Tuple<>(t.getX(), t.getY()));
            }
        }
        return result;
    }

    /**
     * Recursive depth-first flood fill: each same-valued neighbour not yet listed is appended and
     * then explored, and the linear scan over connectedList, which relies on Tuple.equals, stops
     * revisits. Recursion can go as deep as the group size, at most SIZE*SIZE.
     */
    public void addAllConnected(LinkedList<Tuple<Integer>> connectedList, int x, int y) {
        LinkedList<Tuple<Integer>> connectedNeighbors = getConnectedNeighbors(x, y);
        for (Tuple<Integer> connected : connectedNeighbors) {
            boolean contains = false;
            for (Tuple<Integer> n : connectedList) {
                if (connected.equals(n)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                connectedList.add(connected);
                addAllConnected(connectedList, connected.getX(), connected.getY());
            }
        }
    }

    /**
     * Seeds the list with (x,y) so the fill never re-adds or re-enters the start; the result is
     * the whole orthogonally connected group containing it.
     */
    public LinkedList<Tuple<Integer>> getAllConnected(int x, int y) {
        LinkedList<Tuple<Integer>> connectedList = new LinkedList<Tuple<Integer>>();
        connectedList.add(new Tuple<>(x, y));
        addAllConnected(connectedList, x, y);
        return connectedList;
    }

    /**
     * For the stone just placed at (x,y), returns every adjacent opposing group in which no stone
     * has an empty neighbour. Example: a lone FOX at (0,0) with GEESE at (1,0) and a new GEESE at
     * (0,1) has no liberty, so the result is [(0,0)]. Groups with a liberty go into alreadyTested,
     * so other neighbours in the same group are skipped; captured groups do not, but the contains
     * check keeps their stones from being listed twice.
     */
    public LinkedList<Tuple<Integer>> getCaptured(int x, int y) {
        LinkedList<Tuple<Integer>> captured = new LinkedList<>();
        LinkedList<Tuple<Integer>> neighborPos = getNeighborPos(x, y);
        LinkedList<Tuple<Integer>> alreadyTested = new LinkedList<>();
        for (Tuple<Integer> t : neighborPos) {
            // getOpponent reads the colour at (x,y), so the new stone must already be set there.
            if (array[t.getX()][t.getY()] == getOpponent(x, y) && !alreadyTested.contains(t)) {
                LinkedList<Tuple<Integer>> allConnected = getAllConnected(t.getX(), t.getY());
                boolean isCaptured = true;
                for (Tuple<Integer> t2 : allConnected) {
                    if (isLiberty(t2.getX(), t2.getY())) {
                        isCaptured = false;
                        alreadyTested.addAll(allConnected);
                        break;
                    }
                }
                if (isCaptured) {
                    for (Tuple<Integer> t2 : allConnected) {
                        if (!captured.contains(t2)) {
                            captured.add(t2);
                        }
                    }
                }
            }
        }
        return captured;
    }

    public boolean isInList(Tuple<Integer> t, LinkedList<Tuple<Integer>> tList) {
        for (Tuple<Integer> tx : tList) {
            if (tx.equals(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first run of five consecutive cells of team, scanning fixed-j lines, then
     * fixed-i lines, then both diagonal directions, or null if there is none. A longer run yields
     * its first five cells, and the returned list is the same object the scan reuses.
     */
    public LinkedList<Tuple<Integer>> getConnect5(int team) {
        LinkedList<Tuple<Integer>> connect = new LinkedList<>();
        // line |
        for (int j = 0; j < SIZE; j++) {
            connect.clear();
            for (int i = 0; i < SIZE; i++) {
                if (getValue(i, j) == team) {
                    connect.add(new Tuple<>(i, j));
                } else {
                    connect.clear();
                }
                if (connect.size() == 5) {
                    return connect;
                }
            }
        }

        // line --
        for (int i = 0; i < SIZE; i++) {
            connect.clear();
            for (int j = 0; j < SIZE; j++) {
                if (getValue(i, j) == team) {
                    connect.add(new Tuple<>(i, j));
                } else {
                    connect.clear();
                }
                if (connect.size() == 5) {
                    return connect;
                }
            }
        }

        // diagonals
        for (int operation = 0; operation <= 2; operation++) {
            for (int offset = 0; offset < SIZE * 4; offset++) {
                connect.clear();
                for (int h = 0; h < SIZE * 4; h++) {
                    int i = 0;
                    if (operation == 0) {
                        i = h + offset - 2 * SIZE;
                    } else {
                        i = 2 * SIZE - h - offset;
                    }
                    // The field check and getValue, which returns OUT past the edge, together keep
                    // any off-board index from extending a run.
                    if (!isOutOfField(i, h)) {
                        if (getValue(i, h) == team) {
                            connect.add(new Tuple<>(i, h));
                        } else {
                            connect.clear();
                        }
                        if (connect.size() == 5) {

                            return connect;
                        }
                    } else {
                        connect.clear();
                    }
                }

            }
        }

        return null;
    }

    private boolean isOutOfField(int x, int y) {
        if (x >= 0 && x <= SIZE && y >= 0 && y <= SIZE) {
            return false;
        }
        return true;
    }

    /**
     * True only when no cell is EMPTY.
     */
    public boolean isTie() {
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                if (getValue(x, y) == GameLogic.EMPTY)
                    return false;
            }
        }
        return true;
    }

    /**
     * set board value to game over. call after a move.
     * (two passes in a row or no moves left for any tile)
     */
    public void updateEndGame() {
        // Once a winner is set, the result is final; later moves with checkWin do not recompute
        // it.
        if (winTeamKey != TEAM_WIN_NONE) {
            BBLogger.i("already game over");
            return;
        }

        boolean isNoMove = true;
        // Two consecutive passes end the game without a scan. Otherwise the game ends only if no
        // cell passes checkAllowedMove, and the scan plays a trial copy for each empty cell until
        // one proves legal.
        if(numPass != 2){
            for (int x = 0; x < SIZE && isNoMove; x++) {
                for (int y = 0; y < SIZE && isNoMove; y++) {
                    if (checkAllowedMove(x, y) == CHECK_MOVE_OKAY) {
                        isNoMove = false;
                    }
                }
            }
        }

        if (isNoMove) {
            winModeKey = MODE_WIN_NORMAL;
            finalScore = getScore();
            // GEESE wins only with a strictly higher total, so equal totals would go to FOX.
            // Territory and captures are whole numbers and only one side gets the 6.5, so the
            // totals always differ by at least 0.5.
            if(finalScore.geeseScore > finalScore.foxScore){
                winTeamKey = TEAM_WIN_GEESE;
            }else{
                winTeamKey = TEAM_WIN_FOX;
            }

        }
    }

    /**
     * Records an agreed draw; it skips scoring and leaves finalScore unset.
     */
    public void setTieByUser() {
        winModeKey = MODE_WIN_TIE_AGREE;
        winTeamKey = TEAM_WIN_BOTH;
    }

    /**
     * Positions come in x-major order: x outer, y inner.
     */
    public LinkedList<Tuple<Integer>> getAllFieldStones(int team) {
        LinkedList<Tuple<Integer>> allStones = new LinkedList<>();
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                if (getValue(x, y) == team) {
                    allStones.add(new Tuple<Integer>(x, y));
                }
            }
        }
        return allStones;
    }

    /**
     * Logs the board only after setDebugLog(true).
     */
    public void printField() {
        if (!isDebugLog) {
            return;
        }
        printFieldForce();
    }

    public void printFieldForce() {
        BBLogger.i(getFieldString());
    }

    /**
     * Builds rows from the top y down to 0 and prints them to standard output rather than through
     * BBLogger.
     */
    public void printArray(int[][] array) {
        BBLogger.i("iewhfiuweh");
        String field = "game:\n";
        for (int y = SIZE - 1; y >= 0; y--) {
            String row = field;
            for (int x = 0; x < SIZE; x++) {
                if (y != SIZE - 1)
                    if (array[x][y] == OUT) {
                        row += "⬛️";
                    } else if (array[x][y] == EMPTY) {
                        row += "⬜️";
                    } else if (array[x][y] == GEESE) {
                        row += "\uD83D\uDD35";
                    } else if (array[x][y] == FOX) {
                        row += "\uD83D\uDD34";
                    }
            }
            field = row + "\n";
        }
        System.out.println(field);
    }


    /**
     * Rows run from y = SIZE-1 at the top down to 0, each prefixed by its y index; the top row
     * prints the column indices in place of its cells.
     */
    public String getFieldString() {
        String field = "game:\n";
        for (int y = SIZE - 1; y >= 0; y--) {
            String row = field;
            row += (y + " ");
            for (int x = 0; x < SIZE; x++) {
                if (y == SIZE - 1) {
                    row += (x);
                } else if (array[x][y] == OUT) {
                    row += "⬛️";
                } else if (array[x][y] == EMPTY) {
                    row += "⬜️";
                } else if (array[x][y] == GEESE) {
                    row += "\uD83D\uDD35";
                } else if (array[x][y] == FOX) {
                    row += "\uD83D\uDD34";
                }
            }
            field = row + "\n";
        }
        return field;
    }

    /**
     * Same x-major order as getAllFieldStones.
     */
    public LinkedList<Tuple<Integer>> getAllStones(int team) {
        LinkedList<Tuple<Integer>> stones = new LinkedList<>();
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                if (getValue(x, y) == team) {
                    stones.add(new Tuple<>(x, y));
                }
            }
        }
        return stones;
    }


    private float len2(Tuple<Integer> p1, Tuple<Integer> p2) {
        return (p2.getX() - p1.getX()) * (p2.getX() - p1.getX()) + (p2.getY() - p1.getY()) * (p2.getY() - p1.getY());
    }

    private float len(Tuple<Integer> p1, Tuple<Integer> p2) {
        return (float) Math.sqrt(len2(p1, p2));
    }

    private Tuple<Integer> getIntermediateStone(Tuple<Integer> pos, Tuple<Integer> oldPos) {
        int distX = (oldPos.getX() - pos.getX()) / 2;
        int distY = (oldPos.getY() - pos.getY()) / 2;
        return new Tuple<>(pos.getX() + distX, pos.getY() + distY);
    }


    /**
     * Plays one move for turnPlayerKey. An x of -1 is a pass; any other position is set without a
     * legality check, which is checkAllowedMove's job. Example: a FOX move that captures 2 geese
     * adds 2 to foxCapturedStones and to foxScore, and lowers geeseScore from 10 to 8.
     */
    public void moveStone(Transition transition, boolean checkWin) {
        // The first move fixes startPlayer to the side that is not moving, which getScore credits
        // with 6.5.
        if (startPlayer == -1) {
            startPlayer = getOtherTeam(turnPlayerKey);
        }

        if (transition.getPos().getX() == -1) {
            numPass++;
            // A fresh empty list keeps the score updates below at zero for a pass.
            capturedStones = new LinkedList<>();
        } else {
            numPass = 0;
            setValue(transition.getPos().getX(), transition.getPos().getY(), turnPlayerKey);

            // Captures are computed after the stone is set, because getCaptured reads its colour
            // and the new stone fills an opposing group's liberty.
            capturedStones = getCaptured(transition.getPos().getX(), transition.getPos().getY());

            if (capturedStones.size() > 0) {
                // All captured stones are the mover's opponent's colour, so the first stone
                // decides which tally grows.
                int team = getValue(capturedStones.get(0));
                if (team == GEESE) {
                    foxCapturedStones += capturedStones.size();
                } else {
                    gooseCapturedStones += capturedStones.size();
                }
            }

            for (Tuple<Integer> capturedStone : capturedStones) {
                setValue(capturedStone.getX(), capturedStone.getY(), GameLogic.EMPTY);
            }
        }
        numGameMove++;

        // The turn flips; the mover's running score gains the capture count, and the other side's
        // score loses it, floored at 0.
        if (this.turnPlayerKey == FOX) {
            this.turnPlayerKey = GEESE;

            foxScore += capturedStones.size();
            geeseScore = Math.max(geeseScore - capturedStones.size(), 0);
        } else {
            this.turnPlayerKey = FOX;

            geeseScore += capturedStones.size();
            foxScore = Math.max(foxScore - capturedStones.size(), 0);
        }

        // Runs before the snapshot is appended, so the end check's repeat tests do not yet see
        // this position.
        if (checkWin) {
            updateEndGame();
        }
        // Snapshot of the position after the move, with captured stones already removed, for the
        // repeat rule.
        history.add(copyArray());
    }

    /**
     * Flood fill over empty cells from pos: each unvisited empty neighbour is added to list and
     * explored, and the value of each non-empty neighbour is appended to keyList, duplicates
     * included. Off-board neighbours are never visited, so keyList holds only the values of stones
     * bordering the region.
     */
    public void findTerritoryKey(LinkedList<Tuple<Integer>> list, LinkedList<Integer> keyList, Tuple<Integer> pos) {
        LinkedList<Tuple<Integer>> neighborPos = getNeighborPos(pos.getX(), pos.getY());
        for (Tuple<Integer> t : neighborPos) {
            if (getValue(t) == EMPTY) {
                if (!isInList(t, list)) {
                    list.add(t);
                    findTerritoryKey(list, keyList, t);
                }
            } else {
                keyList.add(getValue(t));
            }
        }
    }

    /**
     * One empty region credited to a single side: key is that side and list holds the region's
     * cells.
     */
    public class Territory {
        public int key;
        public LinkedList<Tuple<Integer>> list;
    }

    /**
     * Splits all empty cells into connected regions, each found once, and keeps those bordered by
     * stones of only one side. Example: a 2-cell gap enclosed only by GEESE yields key GEESE with
     * a list of size 2. A region touching both sides is dropped, and so is one with no bordering
     * stones, such as an empty board.
     */
    public LinkedList<Territory> getTerritory() {

        LinkedList<LinkedList<Tuple<Integer>>> territoryList = new LinkedList<>();
        LinkedList<LinkedList<Integer>> keyData = new LinkedList<>();

        //find all empty
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                Tuple<Integer> pos = new Tuple<>(x, y);
                if (getValue(pos) == EMPTY) {

                    boolean find = false;
                    for (LinkedList<Tuple<Integer>> list : territoryList) {
                        if (isInList(pos, list)) {
                            find = true;
                            break;
                        }
                    }
                    if (!find) {
                        LinkedList<Tuple<Integer>> newList = new LinkedList<>();
                        newList.add(pos);
                        LinkedList<Integer> keyList = new LinkedList<>();
                        findTerritoryKey(newList, keyList, pos);

                        territoryList.add(newList);
                        keyData.add(keyList);
                    }


                }
            }
        }

        LinkedList<Territory> r = new LinkedList<>();
        for (int i = 0; i < keyData.size(); i++) {
            if (!keyData.get(i).isEmpty() && !keyData.get(i).contains(GameLogic.EMPTY)) {
                if (keyData.get(i).contains(new Integer(GEESE)) && keyData.get(i).contains(new Integer(FOX))) {
                    continue;
                }
                Territory t = new Territory();
                // Any entry would do, since every bordering value in a kept region is the same.
                t.key = keyData.get(i).get(0);
                t.list = territoryList.get(i);
                r.add(t);
            }
        }

        return r;
    }

    /**
     * Per-side totals and printable breakdowns built by getScore; as an inner class, each instance
     * belongs to a GameLogic.
     */
    public class Score {
        public float geeseScore;
        public String geeseScoreString;
        public float foxScore;
        public String foxScoreString;
    }

    /**
     * Territory-based totals, separate from the running geeseScore and foxScore: each side's
     * region cells, minus its own lost stones, plus 6.5 for startPlayer. Example: geese territory
     * 20 with 3 geese lost and startPlayer GEESE gives 23.5 and "20 - 3 + 6.5 = 23.5"; fox
     * territory 15 with 2 lost gives "15 - 2 = 13.0". The decimal format follows the default
     * locale.
     */
    public Score getScore() {
        float geeseScore = 0;
        float foxScore = 0;
        LinkedList<Territory> territories = getTerritory();

        for (Territory territory : territories) {
            if (territory.key == GEESE) {
                geeseScore += territory.list.size();
            } else if (territory.key == FOX) {
                foxScore += territory.list.size();
            }
        }

        // The strings take the territory counts before the subtraction, so they show both parts.
        String geeseScoreString = (int)geeseScore + " - " + foxCapturedStones;
        String foxScoreString = (int)foxScore + " - " + gooseCapturedStones;
        geeseScore -= foxCapturedStones;
        foxScore -= gooseCapturedStones;

        if (startPlayer == GEESE) {
            geeseScore += 6.5f;
            geeseScoreString += " + " + String.format("%.1f", 6.5f) + " = " + String.format("%.1f", geeseScore);
            foxScoreString += " = " + String.format("%.1f", foxScore);
        } else {
            foxScore += 6.5f;
            foxScoreString += " + " + String.format("%.1f", 6.5f) + " = " + String.format("%.1f", foxScore);
            geeseScoreString += " = " + String.format("%.1f", geeseScore);
        }

        Score sc = new Score();
        sc.geeseScore = geeseScore;
        sc.foxScore = foxScore;
        sc.foxScoreString = foxScoreString;
        sc.geeseScoreString = geeseScoreString;
        return sc;
    }

    /**
     * Classifies a move by the side to play without changing this game. Off-board and non-empty
     * cells return OCCUPIED before any trial play.
     */
    public int checkAllowedMove(int x, int y) {
        if (getValue(x, y) == GameLogic.OUT)
            return CHECK_MOVE_OCCUPIED;
        if (getValue(x, y) != GameLogic.EMPTY)
            return CHECK_MOVE_OCCUPIED;
        // The trial runs with checkWin false because updateEndGame calls checkAllowedMove again
        // for every cell, which would recurse without end.
        GameLogic game = copyGameLogic();
        game.moveStone(new Transition(x, y), false);

        //suicide rule
        if(game.isSuicide(x, y)){
            return CHECK_MOVE_SUICIDE;
        }

        //ko rule
        for (int[][] oldPos : history) {
            if (isEqualArray(oldPos, game.getArray())) {
                return CHECK_MOVE_REPEAT;
            }
        }

        return CHECK_MOVE_OKAY;
    }

    private boolean isEqualArray(int[][] arr1, int[][] arr2) {
        for (int i = 0; i < SIZE; i++) {
            for (int j = 0; j < SIZE; j++) {
                if (arr1[i][j] != arr2[i][j]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Anything other than GEESE maps to GEESE, including EMPTY and -1.
     */
    public int getOtherTeam(int team) {
        if (team == GEESE) {
            return FOX;
        } else {
            return GEESE;
        }
    }

    /**
     * getAllTransitions never returns an empty list, so getFirst always has an element; each
     * candidate is either legal or the fallback.
     */
    public Transition getRandomTransition() {
        LinkedList<Transition> list = getAllTransitions(true);
        Collections.shuffle(list);
        return list.getFirst();
    }

    /**
     * Suicide means the group containing (x,y) has no empty neighbour and the stone captures
     * nothing; it runs on the trial board, where captured stones are already gone.
     */
    public boolean isSuicide(int x, int y) {
        LinkedList<Tuple<Integer>> allConnected = getAllConnected(x, y);

        boolean noLiberty = true;
        for (Tuple<Integer> connected : allConnected) {
            if (isLiberty(connected.getX(), connected.getY())) {
                noLiberty = false;
                break;
            }

        }
        return noLiberty && getCaptured(x, y).size() == 0;
    }

    /**
     * Only empty cells next to at least one stone are offered. If none qualify, the single
     * candidate is the centre, (6,6) for SIZE 13; this is also what an empty board returns. When
     * the centre can't be played either, the candidate is a pass (-1,-1).
     */
    public LinkedList<Transition> getAllTransitions(boolean checkAllowed) {
        LinkedList<Transition> allowed = new LinkedList<>();
        if(checkAllowed){
            BBLogger.i("check allowed");
        }
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                if (getValue(x, y) == GameLogic.EMPTY) {
                    boolean hasNeighbor = false;
                    for (Tuple<Integer> pos : getNeighborPos(x, y)) {
                        if (getValue(pos) != GameLogic.EMPTY) {
                            hasNeighbor = true;
                            break;
                        }
                    }
                    if (hasNeighbor) {
                        // With checkAllowed false, only occupancy and adjacency filter the cells,
                        // so suicide and repeat moves can appear.
                        if (checkAllowed) {
                            if (checkAllowedMove(x, y) == CHECK_MOVE_OKAY) {
                                allowed.add(new Transition(x, y));
                            }
                        } else {
                            allowed.add(new Transition(x, y));
                        }
                    }
                }
            }
        }

        // The fallback always runs checkAllowedMove, whatever checkAllowed says.
        if(allowed.isEmpty()){
            allowed.add(checkAllowedMove(SIZE/2, SIZE/2) == CHECK_MOVE_OKAY ? new Transition(SIZE/2, SIZE/2) : new Transition(-1, -1));
        }

        return allowed;
    }

    public int getValue(Tuple<Integer> pos) {
        return getValue(pos.getX(), pos.getY());
    }

    public int getValue(int x, int y) {
        // Off-board lookups yield OUT instead of throwing, so callers can probe neighbours without
        // bounds checks.
        if (x < 0 || x >= SIZE || y < 0 || y >= SIZE) {
            return OUT;
        }
        return array[x][y];
    }

    /**
     * There is no bounds check; off-board coordinates throw ArrayIndexOutOfBoundsException.
     */
    public void setValue(int x, int y, int team) {
        array[x][y] = team;
    }

    public void setValue(Tuple<Integer> p, int team) {
        setValue(p.getX(), p.getY(), team);
    }

    /**
     * Same effect as resetStones.
     */
    public void clearArray() {
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                array[x][y] = EMPTY;
            }
        }
    }

    public int getWinTeamKey() {
        return winTeamKey;
    }

    public int getWinModeKey() {
        return winModeKey;
    }

    /**
     * Returns the live array rather than a copy, so writes through it change the board; copyArray
     * gives a snapshot.
     */
    public int[][] getArray() {
        return array;
    }

    /**
     * Stores the reference as given; it must be SIZE by SIZE, since every loop indexes it up to
     * SIZE.
     */
    public void setArray(int[][] array) {
        this.array = array;
    }


    public void setWinTeamKey(int winTeamKey) {
        this.winTeamKey = winTeamKey;
    }

    public void setWinModeKey(int winModeKey) {
        this.winModeKey = winModeKey;
    }


    public void setDebugLog(boolean debugLog) {
        isDebugLog = debugLog;
    }

    /**
     * Reads the running score rather than getScore's territory totals; any team other than GEESE
     * gets the fox score.
     */
    public float getTeamReward(int team) {
        float teamReward;
        if (team == GEESE) {
            teamReward = geeseScore;
        } else {
            teamReward = foxScore;
        }
        return teamReward;
    }

    /**
     * Returns the opposite colour of the stone at (x,y); an EMPTY cell yields GEESE.
     */
    public int getOpponent(int x, int y) {
        if (array[x][y] == GEESE) {
            return FOX;
        } else {
            return GEESE;
        }
    }

    public int getAiTeamKey() {
        return aiTeamKey;
    }

    public int getNumGameMove() {
        return numGameMove;
    }

    public void setNumGameMove(int numGameMove) {
        this.numGameMove = numGameMove;
    }

    public void setTurnPlayerKey(int turnPlayerKey) {
        this.turnPlayerKey = turnPlayerKey;
    }

    public int getTurnPlayerKey() {
        return turnPlayerKey;
    }

    @Override
    public String toString() {
        return getFieldString();
    }

    /**
     * Adds a tenth of another game's running scores here; for example, randGame's geese score of
     * 12 adds 1.2. The product is computed as a double and narrowed to float on assignment.
     */
    public void addScore(GameLogic randGame) {
        this.geeseScore += randGame.getGeeseScore() * 0.1;
        this.foxScore += randGame.getFoxScore() * 0.1;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public float getGeeseScore() {
        return geeseScore;
    }

    /**
     * Same lookup as getTeamReward.
     */
    public float getScore(int team) {
        if(team == GEESE){
            return geeseScore;
        }else{
            return foxScore;
        }
    }

    public float getFoxScore() {
        return foxScore;
    }

    public void setGeeseScore(float geeseScore) {
        this.geeseScore = geeseScore;
    }

    public void setFoxScore(float foxScore) {
        this.foxScore = foxScore;
    }

    /**
     * Null before the first moveStone.
     */
    public LinkedList<Tuple<Integer>> getCapturedStones() {
        return capturedStones;
    }

    public boolean isEmpty() {
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                if (getValue(x, y) != EMPTY)
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns a copy flipped vertically, with row j moved to SIZE-1-j and FOX and GEESE swapped;
     * for example, FOX at [0][0] becomes GEESE at [0][SIZE-1].
     */
    public int[][] getBoard() {
        int[][] newBoard = new int[SIZE][SIZE];
        for(int i = 0; i < SIZE; i++){
            for(int j = 0; j < SIZE; j++){
                int iN = SIZE - 1 - j; //get reverse j
                if(array[i][j] == FOX){
                    newBoard[i][iN] = GEESE;
                }else if(array[i][j] == GEESE){
                    newBoard[i][iN] = FOX;
                }else{
                    newBoard[i][iN] = array[i][j];
                }
            }
        }

        return newBoard;
    }

    public void setNumPass(int numPass) {
        this.numPass = numPass;
    }

    public int getNumPass() {
        return numPass;
    }
}
