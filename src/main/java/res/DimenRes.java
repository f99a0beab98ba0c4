package res;

import com.talrevo.pet.R;

// Dimensions of the tic-tac-toe screen.
public final class DimenRes {
    public static final int topOffset = R.dimen.topOffset;
    public static final int topSpacing = R.dimen.topSpacing;
}
