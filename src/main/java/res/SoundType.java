package res;

import com.talrevo.pet.R;

// Sounds of the tic-tac-toe game and the needs' alert, by what they mark.
public final class SoundType {
    public static final int click = R.raw.click;
    public static final int boardReset = R.raw.game_end;
    public static final int crossWin = R.raw.victory;
    public static final int crossMove = R.raw.cross_move;
    public static final int circleMove = R.raw.circle_move;
    public static final int alert = R.raw.alert;
    public static final int urgentAlert = R.raw.urgent_alert;
}
