/*
 * The screen and game handlers that GameCanvas.dispatchCommand calls with a frame category: 0 on
 * entry, 1 every frame, 2 every frame after 1, 3 on leaving, 8 when a level's result is final.
 */
public final class GameLoop {

    public static final void loadingScreen(int category) {
    }

    public static final void splashScreen(int category) {
    }

    public static final void mainMenuScreen(int category) {
    }

    public static final void helpScreen(int category) {
    }

    public static final void runLevelState(int category) {
    }

    public static final void runPhase(int category) {
    }

    public static final void runBonusState(int category) {
    }

    public static final void processPhase(int category) {
    }

    public static final void runPhase2(int category) {
    }

    public static final void runPhase3(int category) {
    }

    public static final void runBattlePhase(int category) {
    }

    public static final void runStage(int category) {
    }

    public static final void runPhase4(int category) {
    }

    public static final void runSlotSelect(int category) {
    }

    public static final void runConfirmScreen(int category) {
    }

    public static final void updateItemMenu(int category) {
    }

    public static final void updateTitleScreen(int category) {
    }

    public static final void updateConfirmDialog(int category) {
    }

    public static final void updateVersionScreen(int category) {
    }

    public static final void runExitConfirmScreen(int category) {
    }

    public static final void runPauseScreen(int category) {
    }

    public static final void runAudioOptions(int category) {
    }

    public static final void runRankingList(int category) {
    }

    public static final void runStripeSettings(int category) {
    }

    public static final void runNumberedSelect(int category) {
    }

    public static final void runResultScreen(int category) {
    }

    public static final void updateWorldSelect(int category) {
    }

    public static final void updateStartMenu(int category) {
    }

    public static final void updateLevelSelect(int category) {
    }

    public static final void pauseScreen(int category) {
    }
}
