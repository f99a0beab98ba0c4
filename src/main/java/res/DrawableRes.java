package res;

import com.talrevo.pet.R;

// Art of the tic-tac-toe game.
public final class DrawableRes {
    public static final int background = R.drawable.pr23;
    public static final int cell = R.drawable.cell;
    public static final int cross = R.drawable.cross;
    public static final int circle = R.drawable.circle;
    public static final int crossWinLine = R.drawable.cross_win_line;
    public static final int circleWinLine = R.drawable.circle_win_line;
}
