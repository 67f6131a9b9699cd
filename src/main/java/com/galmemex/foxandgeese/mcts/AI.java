package com.galmemex.foxandgeese.mcts;

import com.galmemex.foxandgeese.core.AICallback;
import com.galmemex.foxandgeese.core.GameLogic;
import com.galmemex.foxandgeese.ui.Tuple;
import com.galmemex.foxandgeese.util.BBLogger;
import com.galmemex.foxandgeese.util.GameManager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;

/**
 * The computer player: a Monte Carlo tree search (UCT) over GameLogic. reset() hands it the game
 * to answer, run() searches on its own thread and delivers the chosen move through the
 * AICallback. Iterations, thinking time and playout depth grow with the stored AI strength
 * (AIStrengthBox.AI_EASY, AI_MEDIUM, AI_HARD).
 */
public class AI {

    // Indexed by the AI strength key: easy, medium, hard.
    private static final int[] MAX_ITERATIONS = {60, 400, 3000};
    /**
     * Search stops at the iteration cap or the time cap, whichever comes first; both, like
     * MAX_DEPTH, are indexed by strength.
     */
    private static final long[] MAX_MILLIS = {300, 1200, 3000};
    private static final int[] MAX_DEPTH = {4, 12, 20};

    private static final float EXPLORATION = 0.7f;
    /**
     * Integer division, so the quarter of the board's points is rounded down.
     */
    private static final int MAX_TERRITORY = GameLogic.SIZE * GameLogic.SIZE / 4;

    private final Random random = new Random();
    private GameLogic gameLogic;

    /**
     * Sets the game the next run() answers. The game must not change until the answer arrives.
     */
    public void reset(GameLogic gameLogic) {
        this.gameLogic = gameLogic;
    }

    /**
     * Searches on a new thread and calls the callback from that thread. Server.getMove's callback
     * only queues the move (Server.notifyJsonReceived posts it to the render thread).
     */
    public void run(final AICallback callback) {
        // Game and strength are read on the calling thread, so a later reset() does not change the
        // game this search uses.
        final GameLogic game = gameLogic;
        final int strength = GameManager.getI().getPref().getAiKey();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                callback.getBestTransition(search(game, strength));
            }
        }, "AI");
        // A daemon thread, so an unfinished search does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private Transition search(GameLogic game, int strength) {
        long start = System.currentTimeMillis();
        int aiTeam = game.getTurnPlayerKey();

        // Only moves GameLogic allows (ko included, which needs the game's own history) are
        // answered. The fallback of getAllTransitions may be a pass: then there is no move.
        LinkedList<Transition> allowed = game.getAllTransitions(true);
        Transition first = allowed.getFirst();
        if (game.checkAllowedMove(first.getPos().getX(), first.getPos().getY()) != GameLogic.CHECK_MOVE_OKAY) {
            return new Transition(-1, -1);
        }
        // After the opponent's pass, a pass ends the game: take it when ahead.
        boolean opponentPassed = game.getNumPass() == 1;
        if (opponentPassed && isAhead(game, aiTeam)) {
            return new Transition(-1, -1);
        }
        if (allowed.size() == 1) {
            return first;
        }

        // Rewards restart at 10 each, so they count the captures made after this position.
        GameLogic rootGame = game.copyGameLogic();
        rootGame.resetScore();
        rootGame.setDepth(0);
        // The root's mover is the opponent, whose move led here; its children are moves of aiTeam.
        Node root = new Node(null, null, game.getOtherTeam(aiTeam), rootGame, allowed);
        float rootEvaluation = evaluate(rootGame, aiTeam);

        int iterations = 0;
        long end = start + MAX_MILLIS[strength];
        // At least one round, so the root has a child to answer with however slow the machine.
        while (iterations == 0 || iterations < MAX_ITERATIONS[strength] && System.currentTimeMillis() < end) {
            Node node = root;
            // Descend while the node is expanded, has no untried move left and has children; a
            // node without a game is a leaf not yet expanded.
            while (node.game != null && node.untried.isEmpty() && !node.children.isEmpty()) {
                node = select(node);
            }
            Node child = expand(node);
            float value;
            if (child != null) {
                value = playout(node.game, child.transition, aiTeam, rootEvaluation, MAX_DEPTH[strength]);
                node = child;
            } else {
                // No playable untried move: the node itself is rated and still gets the visit.
                value = playout(node.game, null, aiTeam, rootEvaluation, MAX_DEPTH[strength]);
            }
            for (Node n = node; n != null; n = n.parent) {
                n.visits++;
                // value is the AI's share, so opponent nodes store its complement: a playout of
                // 0.8 adds 0.8 to AI nodes and 0.2 to the others.
                n.value += n.mover == aiTeam ? value : 1 - value;
            }
            iterations++;
        }

        // The first round expands the root, so it has at least one child. The most visited child
        // is taken, not the one with the highest value.
        Node best = root.children.getFirst();
        for (Node c : root.children) {
            if (c.visits > best.visits) {
                best = c;
            }
        }
        BBLogger.i("ai iterations = " + iterations + " ms = " + (System.currentTimeMillis() - start)
                + " value = " + best.value / best.visits);

        // After the opponent's pass, a move that gains nothing is worse than ending the game.
        if (opponentPassed && best.value / best.visits <= 0.5f) {
            return new Transition(-1, -1);
        }
        return best.transition;
    }

    private boolean isAhead(GameLogic game, int team) {
        GameLogic.Score score = game.getScore();
        if (team == GameLogic.GEESE) {
            return score.geeseScore > score.foxScore;
        }
        return score.foxScore > score.geeseScore;
    }

    /**
     * UCB1 over the children; values are stored from the view of the team that made the move.
     */
    private Node select(Node node) {
        Node best = null;
        // Values lie in 0..1, so any child beats -1; every child has a visit, as it is backed up
        // in the round it is added.
        double bestUcb = -1;
        double logVisits = Math.log(node.visits);
        for (Node c : node.children) {
            double ucb = c.value / c.visits + EXPLORATION * Math.sqrt(logVisits / c.visits);
            if (ucb > bestUcb) {
                bestUcb = ucb;
                best = c;
            }
        }
        return best;
    }

    /**
     * Adds one child for a random untried move; returns null when no untried move is playable.
     * A node's own game is only made when it is expanded, as most leaves are visited once.
     */
    private Node expand(Node node) {
        if (node.game == null) {
            node.game = node.parent.game.copyGameLogic();
            node.game.moveStone(node.transition, false);
            node.game.setDepth(node.parent.game.getDepth() + 1);
            node.untried = node.game.getAllTransitions(false);
        }
        while (!node.untried.isEmpty()) {
            Transition t = node.untried.remove(random.nextInt(node.untried.size()));
            // The root's untried list is GameLogic's allowed moves, taken as they are; deeper
            // moves are checked here.
            if (node.parent == null || isPlayable(node.game, t)) {
                // The child's mover is whoever is to move in this node's game.
                Node child = new Node(node, t, node.game.getTurnPlayerKey(), null, null);
                node.children.add(child);
                return child;
            }
        }
        return null;
    }

    /**
     * Plays the first move (if any) and then random moves on a copy until the depth limit, and
     * rates the end position for the AI against the root position: 0.5 is no change, towards 1
     * better, towards 0 worse.
     */
    private float playout(GameLogic game, Transition first, int aiTeam, float rootEvaluation, int maxDepth) {
        GameLogic g = game.copyGameLogic();
        // The depth limit counts from the game's own depth, so the copy is given it.
        g.setDepth(game.getDepth());
        if (first != null) {
            g.moveStone(first, false);
            g.setDepth(g.getDepth() + 1);
        }
        while (g.getDepth() < maxDepth) {
            Transition t = getPlayoutTransition(g);
            if (t == null) {
                break;
            }
            g.moveStone(t, false);
            g.setDepth(g.getDepth() + 1);
        }
        float diff = evaluate(g, aiTeam) - rootEvaluation;
        // diff / (|diff| + 3) lies in (-1, 1), so the result stays in (0, 1): diff 0 gives 0.5, 3
        // gives 0.75, -1 gives 0.375.
        return 0.5f + 0.5f * diff / (Math.abs(diff) + 3);
    }

    /**
     * Capture rewards plus territory of the team, minus the same for the other team. Regions
     * larger than a quarter of the board are open space, not territory, and are left out.
     */
    private float evaluate(GameLogic game, int team) {
        float result = game.getTeamReward(team) - game.getTeamReward(game.getOtherTeam(team));
        for (GameLogic.Territory territory : game.getTerritory()) {
            if (territory.list.size() <= MAX_TERRITORY) {
                result += territory.key == team ? territory.list.size() : -territory.list.size();
            }
        }
        return result;
    }

    /**
     * A random playable move that does not fill one of the mover's own eyes, or null.
     */
    private Transition getPlayoutTransition(GameLogic game) {
        LinkedList<Transition> list = game.getAllTransitions(false);
        Collections.shuffle(list, random);
        int team = game.getTurnPlayerKey();
        for (Transition t : list) {
            // The eye test runs first, as isPlayable may need the full move check.
            if (!isOwnEye(game, t, team) && isPlayable(game, t)) {
                return t;
            }
        }
        return null;
    }

    private boolean isOwnEye(GameLogic game, Transition t, int team) {
        for (Tuple<Integer> n : game.getNeighborPos(t.getPos().getX(), t.getPos().getY())) {
            // An own eye is a point whose neighbours are all the mover's stones.
            if (game.getValue(n) != team) {
                return false;
            }
        }
        return true;
    }

    /**
     * A stone with an empty neighbour is never suicide; only the others need the full check.
     */
    private boolean isPlayable(GameLogic game, Transition t) {
        int x = t.getPos().getX();
        int y = t.getPos().getY();
        if (game.getValue(x, y) != GameLogic.EMPTY) {
            return false;
        }
        return game.isLiberty(x, y) || game.checkAllowedMove(x, y) == GameLogic.CHECK_MOVE_OKAY;
    }

    /**
     * Search tree node. game and untried stay null until the node is expanded; value sums playout
     * results from the mover's view, and value / visits is their mean.
     */
    private static class Node {
        private final Node parent;
        private final Transition transition;
        private final int mover;
        private GameLogic game;
        private LinkedList<Transition> untried;
        private final LinkedList<Node> children = new LinkedList<>();
        private int visits;
        private float value;

        private Node(Node parent, Transition transition, int mover, GameLogic game, LinkedList<Transition> untried) {
            this.parent = parent;
            this.transition = transition;
            this.mover = mover;
            this.game = game;
            this.untried = untried;
        }
    }
}
