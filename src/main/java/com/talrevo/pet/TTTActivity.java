/*
 * Runs a tic-tac-toe match in which the user plays cross against a computer circle whose moves
 * come from TicTacToeRules.chooseMove. onCreate creates the win line, spinner and banner, then
 * buildLayout builds the 3x3 grid in code and alternates which side opens. Every move goes through
 * placeMark, which updates freeCells and the move lists, hands the turn over, schedules the
 * computer's reply 1.2 seconds later and checks for a win or draw. Wins update the scores saved as
 * "xPoena" and "oPoena", and every result moves "pocetakFun" later, which raises the fun level
 * that ProgressService computes. endGame animates the board away, then restarts the activity or
 * returns to MainActivity.
 */
package com.talrevo.pet;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TTTActivity extends AppCompatActivity {

    /**
     * Raw lists of Integer cell indexes 0 to 8, numbered row by row: freeCells holds unplayed
     * cells and the other two hold each side's moves in order. Because the lists are raw, removing
     * from freeCells needs an Integer so that it removes by value; an int would remove by
     * position.
     */
    private final List freeCells, crossMoves, circleMoves;
    private final ImageView[] cells = new ImageView[9];
    private MediaPlayer player;
    private TextView xScoreText, oScoreText, statusText;
    private View winLine;
    private AdView adView;
    private ProgressBar progressBar;
    private int moveCount, xScore, oScore;
    private ImageButton quitButton, restartButton;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Player currentPlayer;
    boolean gameOver;

    public TTTActivity() {
        freeCells = new ArrayList(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8));
        crossMoves = new ArrayList();
        circleMoves = new ArrayList();
        gameOver = false;
        moveCount = 0;
    }

    private void disableCells() {
        for (int i = 0; i < 9; i++)
            cells[i].setEnabled(false);
    }

    /**
     * Rules 1 to 3 are the rows, 4 to 6 the columns and 7 and 8 the diagonals. Rows move the line
     * one cell height (2/7 of screen width) above or below the frame's vertical centre, where the
     * grid is centred, less 15 for half the line's 30-pixel thickness. Columns rotate the line
     * upright and shift it sideways by about a cell width. With a 1050-pixel screen, rule 1 puts
     * the line's top at frameHeight / 2 - 300 - 15.
     */
    private void positionWinLine(int rule) {
        switch (rule) {
            case 1 -> winLine.setY(MainActivity.frameHeight / 2 - PetService.screenWidth * 2 / 7 - 15f);
            case 2 -> winLine.setY(MainActivity.frameHeight / 2f - 15f);
            case 3 -> winLine.setY(MainActivity.frameHeight / 2 + PetService.screenWidth * 2 / 7 - 15f);
            case 4 -> {
                winLine.setRotation(90);
                winLine.setX(-PetService.screenWidth * 2f / 7 + 30);
            }
            case 5 -> winLine.setRotation(90);
            case 6 -> {
                winLine.setRotation(90);
                winLine.setX(PetService.screenWidth * 2f / 7 + 30);
            }
            case 7 -> winLine.setRotation(45);
            case 8 -> winLine.setRotation(-45);
        }
        winLine.setVisibility(View.VISIBLE);
    }

    /**
     * Only unplayed cells come back on, so marked cells stay locked when the user's turn returns.
     */
    private void enableFreeCells() {
        for (int i = 0; i < freeCells.size(); i++) {
            cells[(int) freeCells.get(i)].setEnabled(true);
        }
    }

    /**
     * Both buttons play the click; only the positive one ends the game, restarting or quitting as
     * fixed when the dialog was opened.
     */
    private void onExitDialogClick(boolean restart, DialogInterface dialog, int which) {
        playSound(R.raw.click);
        if (which == DialogInterface.BUTTON_POSITIVE)
            endGame(restart);
    }

    private void onCellClick(int i, View v) {
        placeMark(i);
    }

    private void onQuitClick(View v) {
        showExitDialog(false);
    }

    private void onRestartClick(View v) {
        showExitDialog(true);
    }

    /**
     * Plays the computer's opening move when it starts the game; playAiMoveLater does the same
     * after each user move.
     */
    private void playAiMove() {
        placeMark(TicTacToeRules.chooseMove(crossMoves, circleMoves, freeCells));
    }

    private void playAiMoveLater() {
        placeMark(TicTacToeRules.chooseMove(crossMoves, circleMoves, freeCells));
    }

    /**
     * Applies one move by whichever side is current, then hands the turn over and checks the
     * result. A circle move re-enables the free cells for the user. A cross move locks the board,
     * shows the spinner and schedules the computer's reply 1,200 ms later unless the board is
     * full.
     */
    private void placeMark(int index) {
        Handler handler = new Handler(Looper.getMainLooper());
        //Remove played index from currently empty free cells
        freeCells.remove((Integer) index);
        //Disable cell to prevent another move
        cells[index].setEnabled(false);
        //Increment move counter
        moveCount++;
        //Circle's move
        if (currentPlayer == Player.CIRCLE) {
            //Play "played" sound
            playSound(R.raw.circle_move);
            //Record circle's move
            circleMoves.add(index);
            //Set progress bar visibility to hidden
            progressBar.setVisibility(View.GONE);
            //Set the source image from selected id
            cells[index].setImageResource(R.drawable.circle);
            //Add id to the selected cell
            cells[index].setId(0);
            currentPlayer = Player.CROSS;
            statusText.setText(getString(R.string.crossTurn));
            statusText.setTextColor(Color.RED);
            //Enable remaining free cells to play
            enableFreeCells();
        } else {
            //Play "played" sound
            playSound(R.raw.cross_move);
            //Record cross's move
            crossMoves.add(index);
            cells[index].setImageResource(R.drawable.cross);
            // The id marks the cell's owner, 0 for circle and 1 for cross, on the cells array that
            // checkWin receives.
            cells[index].setId(1);
            currentPlayer = Player.CIRCLE;
            statusText.setText(getString(R.string.circleTurn));
            statusText.setTextColor(Color.WHITE);
            disableCells();
            if (moveCount < 9) {
                progressBar.setVisibility(View.VISIBLE);
                handler.postDelayed(this::playAiMoveLater, 1200);
            }
        }

        //Check win condition
        //Show the winning line, increment win counters based on the winner
        if (TicTacToeRules.checkWin(index + 1, cells)) {
            //Remove delayed play events before disabling cells
            handler.removeCallbacksAndMessages(null);
            // After a win, TicTacToeRules.winningRule places the line and TicTacToeRules.crossWon
            // names the winner; both are read right after checkWin, which gets the 1-based cell
            // number index + 1. The removal above reaches only the reply posted through this
            // call's own handler.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(statusText, 14, 30, 2, TypedValue.COMPLEX_UNIT_SP);
            positionWinLine(TicTacToeRules.winningRule);
            // Wins and draws move "pocetakFun" later, which ProgressService turns into fun at 1
            // point per 720,000 ms. A cross win adds 1,800,000 ms (about 2.5 points), a draw adds
            // 900,000 and a circle win adds 450,000. A missing value counts from now.
            if (!TicTacToeRules.crossWon) {
                //Increase pet fun when circle wins a match
                prefsEditor.putLong("pocetakFun", prefs.getLong("pocetakFun", System.currentTimeMillis()) + 450000);
                prefsEditor.apply();

                statusText.setText(getString(R.string.circleWins));
                oScore++;
                winLine.setBackgroundResource(R.drawable.circle_win_line);
                statusText.setTextColor(Color.WHITE);
                oScoreText.setText(String.valueOf(oScore));
                prefsEditor.putInt("oPoena", oScore);
            } else {
                //Increase pet fun when cross wins a match
                prefsEditor.putLong("pocetakFun", prefs.getLong("pocetakFun", System.currentTimeMillis()) + 1800000);
                prefsEditor.apply();

                statusText.setText(getString(R.string.crossWins));
                xScore++;
                winLine.setBackgroundResource(R.drawable.cross_win_line);
                statusText.setTextColor(Color.RED);
                xScoreText.setText(String.valueOf(xScore));
                prefsEditor.putInt("xPoena", xScore);
                //Play cross win sound
                playSound(R.raw.victory);
            }
            prefsEditor.apply();
            disableCells();
            gameOver = true;
            progressBar.setVisibility(View.GONE);
            //Tie and increase pet fun
        } else if (moveCount == 9) {
            // Checked only when there is no win, so a winning ninth move counts as a win and not a
            // draw.
            prefsEditor.putLong("pocetakFun", prefs.getLong("pocetakFun", System.currentTimeMillis()) + 900000);
            prefsEditor.apply();

            statusText.setText(getString(R.string.draw));
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(statusText, 14, 30, 2, TypedValue.COMPLEX_UNIT_SP);
            statusText.setTextColor(Color.GREEN);
            gameOver = true;
            progressBar.setVisibility(View.GONE);
        }
        //Set AutoSizeTextView helper with min/max values
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(statusText, 14, 30, 2, TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Releases the previous player first, so only one sound plays at a time. The click sound obeys
     * "click_sound" and every other sound obeys "game_sound"; both are on when unset.
     */
    private void playSound(int soundType) {
        //Release currently played sound
        if (player != null)
            player.release();
        //Check if sound type matches sound preferences
        if ((prefs.getBoolean("click_sound", true) && soundType == R.raw.click) ||
                (prefs.getBoolean("game_sound", true) && soundType != R.raw.click)) {
            //Start requested sound
            player = MediaPlayer.create(this, soundType);
            player.start();
            //Release when sound ends
            player.setOnCompletionListener(MediaPlayer::release);
        }
    }

    /**
     * The ad unit id comes from a string resource and the size from MainActivity.getAdSize; adView
     * must already exist when this runs.
     */
    private void loadAd() {
        adView.setAdUnitId(getString(R.string.bannerId));
        //Create banner based on screen dimensions and load
        adView.setAdSize(MainActivity.getAdSize(this));
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Confirms only while a game is running; once gameOver is set, the choice goes straight to
     * endGame.
     */
    void showExitDialog(boolean restart) {
        playSound(R.raw.click);
        DialogInterface.OnClickListener onConfirmation = (dialog, which) -> onExitDialogClick(restart, dialog, which);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        View titleLayout = View.inflate(this, R.layout.exit_menu, null);
        TextView title = titleLayout.findViewById(R.id.memoryExitTitle);
        if (restart)
            title.setText(R.string.exitTitle2);
        else
            title.setText(R.string.exitTitle1);
        alert.setCustomTitle(titleLayout)
                .setMessage(R.string.exitMsg)
                .setPositiveButton(R.string.exitOK, onConfirmation)
                .setNegativeButton(R.string.exitBack, onConfirmation);
        if (!gameOver)
            alert.show();
        else endGame(restart);
    }

    /**
     * Builds the whole screen in code, wires each cell, button and label, then decides which side
     * opens.
     */
    void buildLayout() {
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.pr23));
        //Set game grid params
        TableLayout tableLayout = new TableLayout(this);
        // The table is 6/7 of the screen width and each cell is 2/7 tall. With width 0 and equal
        // weights the three cells share the row, so each is about 2/7 wide and roughly square.
        // With a 1050-pixel screen that gives a 900-pixel grid of 300 by 300 cells.
        FrameLayout.LayoutParams tableParams = new FrameLayout.LayoutParams(
                PetService.screenWidth * 6 / 7,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        tableLayout.setLayoutParams(tableParams);

        for (int i = 0; i < 3; i++) {
            //Current row
            TableRow row = new TableRow(this);

            for (int j = 0; j < 3; j++) {
                // Row-major index: row 1, column 2 is cell 5.
                final int index = (i * 3) + j;

                //Layout params for current cell
                TableRow.LayoutParams columnParams = new TableRow.LayoutParams(
                        //Cell dimensions
                        0, PetService.screenWidth * 2 / 7,
                        //Cell weight
                        0.33f
                );

                columnParams.gravity = Gravity.CENTER;
                //Set cell params
                ImageView imageView = new ImageView(this);
                cells[index] = imageView;
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setAdjustViewBounds(true);
                imageView.setBackground(ContextCompat.getDrawable(this, R.drawable.cell));
                imageView.setLayoutParams(columnParams);
                imageView.setPadding(20, 20, 20, 20);
                //Add cell to current row as view
                row.addView(cells[index]);
                //Listener for each cell
                cells[index].setOnClickListener((view) -> onCellClick(index, view));
            }
            //Add row to table layout as view
            tableLayout.addView(row);
        }

        LinearLayout scoreLayout = (LinearLayout) View.inflate(this, R.layout.ttt_score, null);

        FrameLayout.LayoutParams scoreParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP
        );
        scoreParams.topMargin = getResources().getDimensionPixelSize(R.dimen.topOffset) +
                getResources().getDimensionPixelSize(R.dimen.topSpacing);
        scoreLayout.setLayoutParams(scoreParams);
        xScoreText = scoreLayout.findViewById(R.id.xScoreText);
        xScoreText.setText(String.valueOf(xScore));
        oScoreText = scoreLayout.findViewById(R.id.oScoreText);
        oScoreText.setText(String.valueOf(oScore));

        LinearLayout buttonLayout = (LinearLayout) View.inflate(this, R.layout.memory_buttons, null);
        buttonLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
        ));

        //Quit button
        quitButton = buttonLayout.findViewById(R.id.memoryBackButton);
        quitButton.setOnClickListener((v) -> onQuitClick(v));

        //Restart button
        restartButton = buttonLayout.findViewById(R.id.memoryRestartButton);
        restartButton.setOnClickListener((v) -> onRestartClick(v));

        //Status label

        statusText = buttonLayout.findViewById(R.id.memoryScore);
        statusText.setGravity(Gravity.CENTER);
        statusText.setText(getString(R.string.gameStart));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(statusText, 14, 30, 2, TypedValue.COMPLEX_UNIT_SP);

        rootLayout.setBackgroundResource(R.drawable.pr23);

        // Later views draw on top, so the win line and spinner sit over the grid and the banner is
        // added last.
        rootLayout.addView(tableLayout);
        //Center the game grid
        tableParams.gravity = Gravity.CENTER;
        rootLayout.addView(winLine);
        rootLayout.addView(progressBar);
        rootLayout.addView(scoreLayout);
        rootLayout.addView(buttonLayout);
        rootLayout.addView(adView);
        rootLayout.setFitsSystemWindows(true);

        setContentView(rootLayout);

        //Alternates the starting player
        if (prefs.getBoolean("igraoSamPrvi", false)) {
            // The "igraoSamPrvi" flag flips on every new game. When it is set, the computer
            // (circle) opens after 1,200 ms with the board locked and the flag is cleared;
            // otherwise the user opens and the flag is set for next time.
            currentPlayer = Player.CIRCLE;
            disableCells();
            progressBar.setVisibility(View.VISIBLE);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::playAiMove, 1200);
            prefsEditor.putBoolean("igraoSamPrvi", false);
        } else
            prefsEditor.putBoolean("igraoSamPrvi", true);
        prefsEditor.apply();
    }

    /**
     * Plays the ending animation once, then restarts the activity or quits to MainActivity.
     * Clearing quitButton's clickable flag is what makes a second call return early.
     */
    void endGame(boolean restart) {
        //Already ending: its animation finishes once
        if (!quitButton.isClickable())
            return;
        //Animate winning line and cells (spin & fade)
        quitButton.setClickable(false);
        restartButton.setClickable(false);
        playSound(R.raw.game_end);
        for (int i = 0; i < 9; i++) {
            cells[i].setClickable(false);
            winLine.animate().alpha(0.f).setDuration(1000);
            final int cellIndex = i;
            // Cell i starts spinning after i * 150 ms and spins for 500 ms, so cell 8 starts at
            // 1,200 ms and finishes last at 1,700 ms; its end triggers the exit.
            cells[i].animate()
                    .rotationXBy(360f)
                    .setDuration(500)
                    .setStartDelay(i * 150)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Each mark is cleared as its cell starts to spin.
                            cells[cellIndex].setImageResource(0);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (cellIndex == 8) {
                                //Restart button behaviour
                                if (restart) {
                                    // Restart reopens this activity without transitions; scores
                                    // carry over because they stay saved.
                                    finish();
                                    overridePendingTransition(0, 0);
                                    Intent intent = new Intent(getApplicationContext(), TTTActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                    //Quit button behaviour - clear scores and go back to the main screen
                                } else {
                                    // Quitting clears both saved scores before returning to
                                    // MainActivity.
                                    prefsEditor.putInt("xPoena", 0);
                                    prefsEditor.putInt("oPoena", 0);
                                    prefsEditor.apply();

                                    finish();

                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                    // Stopping and then starting ProgressService reruns its
                                    // onCreate, so needs are recomputed with the new "pocetakFun".
                                    // From API 26 it is started with startForegroundService, which
                                    // that service answers by calling startForeground.
                                    stopService(new Intent(getApplicationContext(), ProgressService.class));

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(new Intent(getApplicationContext(), ProgressService.class));
                                    } else {
                                        startService(new Intent(getApplicationContext(), ProgressService.class));
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
            if (adView != null) {
                adView.destroy();
            }
        }
    }

    /**
     * Back behaves like the quit button.
     */
    @Override
    public void onBackPressed() {
        showExitDialog(false);
    }

    /**
     * Order matters: prefs come first because the banner height and scores are read from them.
     * winLine, progressBar and adView must exist before buildLayout adds them to the root and
     * loadAd configures the banner.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        prefs = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        adView = new AdView(this);
        // The banner height comes from "visinaBannera", in pixels, and is 50 when unset.
        adView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, prefs.getInt("visinaBannera", 50)));

        xScore = prefs.getInt("xPoena", 0);
        oScore = prefs.getInt("oPoena", 0);

        winLine = new View(getApplicationContext());
        // The win line is 70 pixels narrower than the screen and 30 pixels thick; positionWinLine
        // offsets it by 15 to allow for that thickness.
        winLine.setLayoutParams(new FrameLayout.LayoutParams(
                PetService.screenWidth - 70, 30, Gravity.CENTER
        ));
        winLine.setVisibility(View.INVISIBLE);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        ));
        progressBar.setVisibility(View.GONE);
        progressBar.setPadding(0, 0, 0, (int) (50 * PetService.density));

        buildLayout();
        loadAd();
    }

    /**
     * The banner is destroyed with the activity, and paused or resumed along with it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null)
            adView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null)
            adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Circle is the computer side and cross is the user.
     */
    private enum Player {
        CIRCLE,
        CROSS
    }
}
