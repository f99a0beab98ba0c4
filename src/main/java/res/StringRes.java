package res;

import com.talrevo.pet.R;

// Texts of the tic-tac-toe game and of the needs' notification.
public final class StringRes {
    public static final int adUnitId = R.string.bannerId;
    public static final int restartTitle = R.string.exitTitle2;
    public static final int quitTitle = R.string.exitTitle1;
    public static final int confirmMessage = R.string.exitMsg;
    public static final int yes = R.string.exitOK;
    public static final int no = R.string.exitBack;
    public static final int gameStart = R.string.gameStart;
    public static final int crossTurn = R.string.crossTurn;
    public static final int circleTurn = R.string.circleTurn;
    public static final int crossWins = R.string.crossWins;
    public static final int circleWins = R.string.circleWins;
    public static final int draw = R.string.draw;
    public static final int ageLabel = R.string.ageLabel;
    public static final int daysLabel = R.string.daysLabel;
    public static final int hoursLabel = R.string.hoursLabel;
    public static final int titleFine = R.string.titleFine;
    public static final int titleNormal = R.string.titleNormal;
    public static final int titleCritical = R.string.titleCritical;
    public static final int allNeedsMet = R.string.allNeedsMet;
    public static final int energyLow = R.string.energyLow;
    public static final int energyCritical = R.string.energyCritical;
    public static final int hungerLow = R.string.hungerLow;
    public static final int hungerCritical = R.string.hungerCritical;
    public static final int funLow = R.string.funLow;
    public static final int funCritical = R.string.funCritical;
    public static final int hygieneLow = R.string.hygieneLow;
    public static final int hygieneCritical = R.string.hygieneCritical;
}
