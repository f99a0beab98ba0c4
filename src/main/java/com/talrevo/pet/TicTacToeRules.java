package com.talrevo.pet;

import android.view.View;
import android.widget.ImageView;

import java.util.List;
import java.util.Random;

/**
 * Rules for the phone's circle moves and for detecting a finished line; a cell's view id holds its
 * owner: 1 for cross, 0 for circle, View.NO_ID for empty
 */
class TicTacToeRules {
    //Cells of each line, in the order positionWinLine numbers them: rows, columns, then the two diagonals
    private static final int[][] lines = {
            {0, 1, 2}, {3, 4, 5}, {6, 7, 8},
            {0, 3, 6}, {1, 4, 7}, {2, 5, 8},
            {0, 4, 8}, {2, 4, 6}
    };
    /**
     * 1-based index into lines, set only when checkWin returns true, so after a false result it
     * still holds the earlier win
     */
    static int winningRule;
    /**
     * Only owner id 1 counts as cross; any other owner of a full line counts as circle
     */
    static boolean crossWon;

    //Circle's move: complete its own line, else block the cross's line, else any free cell
    static int chooseMove(List crossMoves, List circleMoves, List freeCells) {
        int move = completeLine(circleMoves, freeCells);
        if (move < 0)
            move = completeLine(crossMoves, freeCells);
        if (move < 0)
            move = (int) freeCells.get(new Random().nextInt(freeCells.size()));
        return move;
    }

    //The free cell that makes a line of three with the given moves, or -1
    private static int completeLine(List moves, List freeCells) {
        for (int[] line : lines) {
            int marked = 0, free = -1;
            for (int cell : line) {
                if (moves.contains(cell))
                    marked++;
                else if (freeCells.contains(cell))
                    free = cell;
            }
            // A line whose third cell belongs to the other side leaves free at -1 and is skipped;
            // lines are tried in table order, so the first match wins
            if (marked == 2 && free >= 0)
                return free;
        }
        return -1;
    }

    //Whether a line through the played position (1-9) holds one owner, taken from the cells' ids
    static boolean checkWin(int position, ImageView[] cells) {
        for (int rule = 1; rule <= lines.length; rule++) {
            int[] line = lines[rule - 1];
            int owner = cells[line[0]].getId();
            // position is 1-9 while cells are indexed 0-8; only lines through the played cell
            // count, so an older line elsewhere is not reported again
            boolean throughPosition = line[0] == position - 1 || line[1] == position - 1 || line[2] == position - 1;
            // Three empty cells share NO_ID, so an empty line has to be ruled out
            if (throughPosition && owner != View.NO_ID
                    && cells[line[1]].getId() == owner && cells[line[2]].getId() == owner) {
                winningRule = rule;
                crossWon = owner == 1;
                return true;
            }
        }
        return false;
    }
}
