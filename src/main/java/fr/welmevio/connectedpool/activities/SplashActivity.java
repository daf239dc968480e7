package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

/**
 * The launcher: a user kept from an earlier sign-in goes on to MainActivity, anybody else to
 * LoginActivity.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        boolean signedIn = !App.getInstance().getUserToken().isEmpty() && App.getInstance().getUserJSON().length() != 0;
        Intent intent = new Intent(this, signedIn ? MainActivity.class : LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
