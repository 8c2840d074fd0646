/*
 * Screen that lets the user register an email address or skip; both paths end at the
 * post-registration activity. Submitting validates the address, disables the inputs, then checks
 * connectivity and posts a JSON request on a worker thread. Every outcome funnels into
 * emailRegistered, which returns to the main thread through the ui handler to report, move on
 * after success and re-enable the inputs.
 */
package com.calladex.branded;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calladex.core.game.controllers.UISoundController;
import com.calladex.core.http.CallaDexServer;
import com.calladex.core.state.AccountPreferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandedRegistrationActivity extends Activity {
    private Handler ui = new Handler();

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    private EditText email;
    private Button later;
    private Button submit;
    private ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Full screen, keep screen on
        this.setContentView(R.layout.activity_registration);

        final UISoundController sound = UISoundController.getUISoundController();

        this.findViewById(R.id.bg_frame).setBackgroundResource(BrandedApplication.getApplication().getFrame());

        this.email = (EditText)this.findViewById(R.id.email);
        this.email.setTypeface(TypefaceHelper.getPaperFont(this));
        this.submit = (Button)this.findViewById(R.id.submit);
        this.submit.setTypeface(TypefaceHelper.getPaperFont(this));
        this.submit.setOnClickListener(new OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                sound.playOnce(sound.CASEBOOK_TAB);
                registerEmail();
            }
        });
        this.later = (Button)this.findViewById(R.id.later);
        this.later.setTypeface(TypefaceHelper.getPaperFont(this));
        this.later.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sound.playOnce(sound.CASEBOOK_TAB);
                startActivity(new Intent(BrandedRegistrationActivity.this, BrandedApplication.getApplication().getPostRegistrationActivityClass()));
                finish();
            }
        });
        this.progress = (ProgressBar)this.findViewById(R.id.progress);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Disables all three controls while a request is in flight so neither button can be pressed
     * again; emailRegistered always clears it.
     */
    protected void setBusy(boolean busy) {
        this.email.setEnabled(!busy);
        this.submit.setEnabled(!busy);
        this.later.setEnabled(!busy);

        this.progress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * An invalid address only shows a toast and never reaches the busy state or the network.
     */
    protected void registerEmail() {
        final String email = this.email.getText().toString();

        if (EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
            setBusy(true);

            new Thread() {
                @Override
                public void run() {
                    if (CallaDexServer.checkInternet()) {
                        registerEmail(email);
                    } else {
                        emailRegistered(false, R.string.no_internet);
                    }
                    super.run();
                }
            }.start();
        } else {
            Toast.makeText(this, R.string.email_invalid, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on the worker thread. The request carries the address and the app name with apostrophes
     * removed, posted to the URL held in the registerEmail string resource. A null reply, a bad
     * URL or a JSON error is reported as a generic error.
     */
    protected void registerEmail(String email) {
        try {
            JSONObject request = new JSONObject();

            request.put("email", email);
            request.put("game", this.getString(R.string.app_name).replace("'", ""));

            String result = CallaDexServer.postJSON(request, new URL(this.getString(R.string.registerEmail)));

            if (result != null) {
                parseRegisterEmail(result);
            } else {
                emailRegistered(false, R.string.generic_error);
            }
        } catch (JSONException | MalformedURLException ex) {
            this.emailRegistered(false, R.string.generic_error);
        }
    }

    /**
     * Keeps the text from the first { to the last } inclusive, so ok {"status":"success"} becomes
     * just the object. No braces throws StringIndexOutOfBoundsException and a missing status
     * throws JSONException, both reported as a generic error; any status other than success
     * reports registration_failed.
     */
    private void parseRegisterEmail(String result) {
        try {
            // The response may carry extra text around the JSON object
            JSONObject response = new JSONObject(result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1));

            emailRegistered(("success".equals(response.getString("status"))), R.string.registration_failed);
        } catch (JSONException | StringIndexOutOfBoundsException ex) {
            emailRegistered(false, R.string.generic_error);
        }
    }

    /**
     * Called from the worker thread. The email is saved before posting, the error id is shown only
     * on failure, and success starts the post-registration screen and finishes this one.
     */
    protected void emailRegistered(final boolean success, final int error) {
        if (success) {
            AccountPreferences.getAccountPreferences().setEmail(email.getText().toString()).save();
        }

        ui.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BrandedRegistrationActivity.this, (success ? R.string.email_registered : error), Toast.LENGTH_LONG).show();
                if (success) {
                    startActivity(new Intent(BrandedRegistrationActivity.this, BrandedApplication.getApplication().getPostRegistrationActivityClass()));
                    finish();
                }
                setBusy(false);
            }
        });
    }

    /**
     * These getters return the views found in onCreate and are null before it has run.
     */
    public Button getLaterButton() {
        return later;
    }

    public Button getEmailButton() {
        return submit;
    }

    public EditText getEmailText() {
        return email;
    }

    public ProgressBar getProgress() {
        return progress;
    }
}
