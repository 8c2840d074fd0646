/*
 * Loading screen that takes a case id from the starting intent, unpacks that case's resources on a
 * worker thread, loads the case into the game state and then opens the game screen. The worker
 * reads mayStartGame, which onStart and onStop write on the main thread. If the screen has stopped
 * when the start runs, the start is parked in held until onStart posts it again.
 */
package com.calladex.branded;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.calladex.core.game.GameActivity;
import com.calladex.core.game.ghml.parser.ResourceStub;
import com.calladex.core.state.AccountPreferences;
import com.calladex.core.state.CaseInfo;
import com.calladex.core.state.CaseResourcesStorage;
import com.calladex.core.state.DatabaseHandler;
import com.calladex.core.state.GameState;

import java.util.UUID;

public final class BrandedLoadActivity extends Activity {
    /**
     * Intent extra key holding the case UUID as a string.
     */
    public static final String UUID_STRING = "uuid";
    protected android.os.Handler ui = new android.os.Handler();

    /**
     * Volatile because it is written on the main thread and read by the loading worker.
     */
    protected volatile boolean mayStartGame = true;
    // A game start that came while the screen was stopped, run when the screen starts again.
    private Runnable held;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Full screen, keep screen on

        this.setContentView(BrandedApplication.getApplication().getLoadSplashLayout());

        Toast.makeText(this, R.string.ar_warning, Toast.LENGTH_LONG).show();

        try {
            // Missing extras or a missing uuid string raise a NullPointerException, which the
            // catch turns into finishing the screen.
            final UUID uuid = UUID.fromString(this.getIntent().getExtras().getString(UUID_STRING));
            new Thread() {
                @Override
                public void run() {
                    load(uuid);
                    super.run();
                }
            }.start();
        } catch (NullPointerException nullP) {
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The flag is set before reposting so the parked runnable passes its own check, and held
        // is cleared so the start is posted once.
        if (this.held != null) {
            this.mayStartGame = true;
            ui.post(this.held);
            this.held = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        this.mayStartGame = false;
    }

    /**
     * Runs on the worker thread. Existing case resources are removed before the new pack is
     * extracted, and the last case is saved only after extraction succeeds. If extraction fails,
     * loadCase leaves no current case, or a NullPointerException is thrown, no game is started.
     */
    protected void load(UUID uuid) {
        CaseInfo caseInfo = DatabaseHandler.getDatabaseHandler().loadListCase(uuid);
        ResourceStub resourceStub = new ResourceStub();

        resourceStub.loadResources(caseInfo.getResourcePack(), uuid);
        CaseResourcesStorage.getResources().removeAll();

        if (CaseResourcesStorage.getResources().extractAll(resourceStub.getResources())) {
            AccountPreferences.getAccountPreferences().setLastCase(uuid).save();

            try {
                GameState.getGameState().loadCase(uuid);

                if (GameState.getGameState().getCurrentCase() != null && this.mayStartGame) {
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            // The user may have left since the check above; onStart runs this
                            // again when they come back.
                            if (!mayStartGame) {
                                held = this;
                                return;
                            }
                            startActivity(new Intent(BrandedLoadActivity.this, GameActivity.class));
                            System.gc();
                        }
                    });
                    return;
                }
            } catch (NullPointerException ignored) {
            }
        }

        ui.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
