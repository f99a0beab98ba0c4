package res;

import com.talrevo.pet.R;

// Layouts of the tic-tac-toe screen and its exit dialog.
public final class LayoutRes {
    public static final int dialogTitleLayout = R.layout.exit_menu;
    public static final int scoreLayout = R.layout.ttt_score;
    public static final int buttonLayout = R.layout.memory_buttons;
}
