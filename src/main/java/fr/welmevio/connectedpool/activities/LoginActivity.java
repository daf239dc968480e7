/*
 * Checks the two fields, then passes them to Networking.login with two callbacks. Both callbacks
 * clear the busy indicator. The first replaces the whole task with MainActivity, and the second
 * shows the refusal popup and leaves the form as typed.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;

/**
 * Sign-in with e-mail and password. Networking's login call checks them with the cloud and keeps
 * the token and the user in App; the main screen follows. An empty field is marked on the field, a
 * refused sign-in shows an error popup.
 */
public class LoginActivity extends BaseActivity {

    private EditText emailEditText;
    private EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailEditText = findViewById(R.id.emailEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        Button loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogin();
            }
        });
    }

    private void onClickLogin() {
        // The e-mail is trimmed but the password is not, so spaces typed in a password are sent as
        // they are.
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        // Checks stop at the first empty field, so when both are empty only the e-mail field is
        // marked.
        if (email.isEmpty()) {
            emailEditText.setError(getString(R.string.emptyField));
            emailEditText.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            passwordEditText.setError(getString(R.string.emptyField));
            passwordEditText.requestFocus();
            return;
        }

        showBusy(true);
        Networking.login(email, password, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                Intent intent = new Intent(mThisActivity, MainActivity.class);
                // With both flags the back stack is cleared, so Back on the main screen does not
                // come back to this sign-in.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
            }
        }, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.loginRefused));
            }
        });
    }
}
