package res;

import com.talrevo.pet.R;

// Views of the tic-tac-toe screen and its exit dialog.
public final class IdRes {
    public static final int dialogTitleText = R.id.memoryExitTitle;
    public static final int xScoreText = R.id.xScoreText;
    public static final int oScoreText = R.id.oScoreText;
    public static final int quitButton = R.id.memoryBackButton;
    public static final int restartButton = R.id.memoryRestartButton;
    public static final int statusText = R.id.memoryScore;
}
