/*
 * Robolectric tests of the two games reached from the main screen's games popup: tic-tac-toe in
 * TTTActivity, with its move and win rules in TicTacToeRules, and the memory game in
 * MemoryActivity. The play-through tests hatch or grow a pet with StartTest helpers, open the
 * game, and tap cells or cards. They advance the clock with idleFor so the phone's delayed replies
 * and the card turns can happen. Results are read back from the score text, from prefs values such
 * as pocetakFun, xPoena and oPoena, and from which activity or service starts next. Three tests
 * call TicTacToeRules directly on detached ImageViews whose ids hold each cell's owner.
 */
package com.talrevo.pet;

import static com.talrevo.pet.StartTest.app;
import static com.talrevo.pet.StartTest.createdPetService;
import static com.talrevo.pet.StartTest.grown;
import static com.talrevo.pet.StartTest.hatch;
import static com.talrevo.pet.StartTest.idleFor;
import static com.talrevo.pet.StartTest.nextStarted;
import static com.talrevo.pet.StartTest.popup;
import static com.talrevo.pet.StartTest.prefs;
import static com.talrevo.pet.StartTest.press;
import static com.talrevo.pet.StartTest.started;
import static com.talrevo.pet.StartTest.text;
import static com.talrevo.pet.StartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    //Opens a game from the main screen's games popup
    private static <T extends android.app.Activity> T open(MainActivity main, int choice, Class<T> game) {
        // Zeroing pocetakFun first lets later checks compare it with the exact amount a finished
        // game leaves there.
        prefs().edit().putLong("pocetakFun", 0L).apply();
        tap(main.findViewById(R.id.games));
        // The chosen game must be shown in the popup before it is tapped.
        assertEquals(View.VISIBLE, popup().findViewById(choice).getVisibility());
        tap(popup().findViewById(choice));
        return started(game);
    }

    /**
     * Cell i sits in table row i / 3, column i % 3, the same numbering TicTacToeRules uses; cell
     * 5, for example, is row 1, column 2. The table is the first child of the content view's root
     * layout.
     */
    private static ImageView[] cells(TTTActivity game) {
        ViewGroup root = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        TableLayout table = (TableLayout) root.getChildAt(0);
        ImageView[] cells = new ImageView[9];
        for (int i = 0; i < 9; i++)
            cells[i] = (ImageView) ((TableRow) table.getChildAt(i / 3)).getChildAt(i % 3);
        return cells;
    }

    /**
     * A cell's id doubles as its owner: these tests expect 1 after the player's tap and 0 for the
     * phone's marks.
     */
    private static int count(ImageView[] cells, int owner) {
        int marks = 0;
        for (ImageView cell : cells)
            if (cell.getId() == owner)
                marks++;
        return marks;
    }

    /**
     * Builds a board with no activity: cell i gets owners[i] as its id, so owners needs at least
     * nine entries, and View.NO_ID marks an empty cell.
     */
    private static ImageView[] board(int... owners) {
        ImageView[] cells = new ImageView[9];
        for (int i = 0; i < 9; i++) {
            cells[i] = new ImageView(app());
            cells[i].setId(owners[i]);
        }
        return cells;
    }

    @Test
    public void ticTacToeEndsWithALineOrADrawAndTheNextGameStartsWithThePhone() {
        MainActivity main = hatch("Kiki").get();
        createdPetService();
        TTTActivity game = open(main, R.id.ttt, TTTActivity.class);
        ImageView[] cells = cells(game);
        // Indexes 0, 1 and 2 of endings, of fun and of the score checks below all mean cross win,
        // circle win and draw.
        String[] endings = {app().getString(R.string.crossWins), app().getString(R.string.circleWins), app().getString(R.string.draw)};
        // The pocetakFun value expected after each ending, given that it was zeroed when the game
        // opened.
        long[] fun = {1800000, 450000, 900000};
        // The player's tap marks the centre at once; the phone's circle only comes after its
        // delay.
        tap(cells[4]);
        assertEquals(1, cells[4].getId());
        assertEquals(0, count(cells, 0));
        idleFor(1300);
        assertEquals(1, count(cells, 0));
        // Each turn taps the first cell that is still enabled, then waits for the phone, until the
        // score text shows one of the three endings. Taken cells must turn disabled, or the loop
        // would tap them again.
        while (!Arrays.asList(endings).contains(text(game.findViewById(R.id.memoryScore)))) {
            for (ImageView cell : cells)
                if (cell.isEnabled()) {
                    tap(cell);
                    break;
                }
            idleFor(1300);
        }
        int ending = Arrays.asList(endings).indexOf(text(game.findViewById(R.id.memoryScore)));
        assertEquals(fun[ending], prefs().getLong("pocetakFun", 0));
        // The parents of cells[0] are its row, the table and the root layout; the win line is the
        // root's second child and is hidden only on a draw.
        View winLine = ((ViewGroup) cells[0].getParent().getParent().getParent()).getChildAt(1);
        assertEquals(ending == 2 ? View.INVISIBLE : View.VISIBLE, winLine.getVisibility());
        // Only a cross win adds to xPoena and only a circle win adds to oPoena; both start from
        // zero here.
        assertEquals(ending == 0 ? 1 : 0, prefs().getInt("xPoena", 0));
        assertEquals(ending == 1 ? 1 : 0, prefs().getInt("oPoena", 0));

        // Restarting finishes this game and opens a fresh one that keeps the scores and lets the
        // phone move first: the first cell is disabled at once, and one circle appears 1300 ms
        // later.
        tap(game.findViewById(R.id.memoryRestartButton));
        idleFor(2000);
        assertTrue(game.isFinishing());
        TTTActivity next = started(TTTActivity.class);
        assertEquals(String.valueOf(ending == 0 ? 1 : 0), text(next.findViewById(R.id.xScoreText)));
        assertFalse(cells(next)[0].isEnabled());
        idleFor(1300);
        assertEquals(1, count(cells(next), 0));
    }

    /**
     * xPoena preset to 3 shows on the score. Confirming the exit resets it to 0; the -1 default
     * tells a stored 0 apart from a missing key.
     */
    @Test
    public void ticTacToeQuitAsksThenClearsTheScoresAndGoesBack() {
        MainActivity main = hatch("Kiki").get();
        prefs().edit().putInt("xPoena", 3).apply();
        TTTActivity game = open(main, R.id.ttt, TTTActivity.class);
        assertEquals("3", text(game.findViewById(R.id.xScoreText)));
        tap(game.findViewById(R.id.memoryBackButton));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.exitTitle1), text(shadowOf(dialog).getCustomTitleView()));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        idleFor(2000);
        assertTrue(game.isFinishing());
        assertEquals(0, prefs().getInt("xPoena", -1));
        nextStarted(MainActivity.class, false);
        nextStarted(ProgressService.class, true);
    }

    /**
     * Lines are listed in the same order as TicTacToeRules, so rule numbers match. Odd-numbered
     * lines get owner 1 (cross) and even ones owner 0. The played position is the middle cell plus
     * one, since checkWin counts 1 to 9. Rule 4, cells 0, 3 and 6, is played at position 4 and
     * gives winningRule 4 with crossWon false.
     */
    @Test
    public void everyLineWinsForItsOwnerAndIsNumberedAsItIsDrawn() {
        int[][] lines = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8}, {2, 4, 6}};
        for (int rule = 1; rule <= lines.length; rule++) {
            int[] owners = new int[9];
            Arrays.fill(owners, View.NO_ID);
            for (int cell : lines[rule - 1])
                owners[cell] = rule % 2;
            assertTrue(TicTacToeRules.checkWin(lines[rule - 1][1] + 1, board(owners)));
            assertEquals(rule, TicTacToeRules.winningRule);
            assertEquals(rule % 2 == 1, TicTacToeRules.crossWon);
        }
    }

    /**
     * Position 3 is cell 2, whose top row holds 1, 1, 0. Position 2 is cell 1, whose row has an
     * empty cell and whose column mixes 1 and 0. Neither has a single owner, so neither is a win.
     */
    @Test
    public void aMixedOrOpenLineIsNoWin() {
        int n = View.NO_ID;
        assertFalse(TicTacToeRules.checkWin(3, board(1, 1, 0, n, n, n, n, n, n)));
        assertFalse(TicTacToeRules.checkWin(2, board(1, 1, n, 0, 0, n, n, n, n)));
    }

    /**
     * In the first call, circle holds 3 and 4 with 5 free, so it completes its row rather than
     * blocking the cross at 2. In the second, no circle line has two marks, so it blocks the
     * cross's row at 2. In the third, neither side has two in a line, so the test only checks that
     * the random pick is a free cell.
     */
    @Test
    public void thePhoneTakesItsWinThenBlocksThenPlaysAFreeCell() {
        List<Integer> free = new ArrayList<>(Arrays.asList(2, 5, 6, 7, 8));
        assertEquals(5, TicTacToeRules.chooseMove(Arrays.asList(0, 1), Arrays.asList(3, 4), free));
        assertEquals(2, TicTacToeRules.chooseMove(Arrays.asList(0, 1), Arrays.asList(3, 8), free));
        free = new ArrayList<>(Arrays.asList(1, 2, 3, 5, 6, 7, 8));
        assertTrue(free.contains(TicTacToeRules.chooseMove(Arrays.asList(0), Arrays.asList(4), free)));
    }

    /**
     * The resource a card's picture came from; two cards match when their faces are equal.
     */
    private static int face(ImageView card) {
        return shadowOf(card.getDrawable()).getCreatedFromResId();
    }

    /**
     * The first pass turns cards 0-1, 2-3 and so on, ten moves in all, recording each face 500 ms
     * after the second tap. The second pass taps every equal pair except those already turned
     * together, adding one move each.
     */
    @Test
    public void memoryFromStageTwoCountsMovesFindsThePairsAndTheWinRaisesFun() {
        MemoryActivity game = open(grown(2).get(), R.id.find, MemoryActivity.class);
        int[] faces = new int[20];
        for (int i = 0; i < 20; i += 2) {
            tap(game.cards[i]);
            tap(game.cards[i + 1]);
            idleFor(500);
            faces[i] = face(game.cards[i]);
            faces[i + 1] = face(game.cards[i + 1]);
            idleFor(1500);
        }
        assertEquals("Moves: 10", text(game.findViewById(R.id.memoryScore)));
        int moves = 10;
        for (int i = 0; i < 20; i++)
            for (int j = i + 1; j < 20; j++)
                if (faces[i] == faces[j] && !(i % 2 == 0 && j == i + 1)) {
                    tap(game.cards[i]);
                    tap(game.cards[j]);
                    idleFor(2000);
                    moves++;
                }
        assertEquals(app().getString(R.string.memory6, moves), text(game.findViewById(R.id.memoryScore)));
        // The reward is 108000000 divided by the move count in integer arithmetic; 20 moves would
        // give 5400000.
        assertEquals(108000000 / moves, prefs().getLong("pocetakFun", 0));
    }

    /**
     * The restart dialog carries exitTitle2. Cancelling keeps the game, and confirming replaces it
     * with a new MemoryActivity within 3000 ms. Confirming the back button goes to the main screen
     * and starts ProgressService.
     */
    @Test
    public void memoryRestartAndQuitAskFirst() {
        MemoryActivity game = open(grown(2).get(), R.id.find, MemoryActivity.class);
        tap(game.findViewById(R.id.memoryRestartButton));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.exitTitle2), text(shadowOf(dialog).getCustomTitleView()));
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(game.isFinishing());
        tap(game.findViewById(R.id.memoryRestartButton));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        idleFor(3000);
        assertTrue(game.isFinishing());
        game = started(MemoryActivity.class);

        tap(game.findViewById(R.id.memoryBackButton));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        idleFor(3000);
        assertTrue(game.isFinishing());
        nextStarted(MainActivity.class, false);
        nextStarted(ProgressService.class, true);
    }
}
