/*
 * Shows the account's e-mail and lets the user edit the first and last name. The user JSON comes
 * from the "personal" extra, or from App's user JSON when that extra cannot be parsed. Save sends
 * {"user":{id, firstName, lastName}} to Networking.updateUser. On success it sets RESULT_OK and
 * closes once the confirmation popup is dismissed; on failure it shows a popup and stays open.
 */
package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's account: extra "personal" is the user JSON (text), extra "requestType" the kind of
 * edit; REQUEST_PERSONAL_DATA (20) edits the personal data (first and last name), which Save sends
 * through Networking.updateUser. Finishes with RESULT_OK once the server has taken it.
 */
public class PersonalActivity extends WFBLActivity {

    /**
     * Also the default when the caller passes no "requestType".
     */
    public static final int REQUEST_PERSONAL_DATA = 20;

    private JSONObject personal;
    private int requestType;
    private EditText firstNameEditText;
    private EditText lastNameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_activity);

        initToolbar(getString(R.string.myAccount));

        requestType = getIntent().getIntExtra("requestType", REQUEST_PERSONAL_DATA);
        try {
            // A missing extra (null string) and malformed JSON are both caught, and both fall back
            // to the user JSON kept in App.
            personal = new JSONObject(getIntent().getStringExtra("personal"));
        } catch (JSONException | NullPointerException e) {
            personal = App.getInstance().getUserJSON();
        }

        ((TextView) findViewById(R.id.emailTextView)).setText(personal.optString("email"));
        firstNameEditText = findViewById(R.id.firstNameEditText);
        lastNameEditText = findViewById(R.id.lastNameEditText);
        // Filled only on a fresh start; after recreation the EditTexts restore the text that had
        // been typed.
        if (savedInstanceState == null) {
            firstNameEditText.setText(personal.optString("firstName"));
            lastNameEditText.setText(personal.optString("lastName"));
        }

        findViewById(R.id.optionTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // Any other request type closes the screen without sending anything.
        if (requestType != REQUEST_PERSONAL_DATA) {
            finish();
            return;
        }
        JSONObject params = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            // optString yields an empty id when the user JSON has none.
            user.put("id", personal.optString("id"));
            user.put("firstName", firstNameEditText.getText().toString().trim());
            user.put("lastName", lastNameEditText.getText().toString().trim());
            params.put("user", user);
        } catch (JSONException ignored) {
        }
        showBusy(true);
        Networking.updateUser(params, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                // Set before the popup, so the caller gets RESULT_OK when finish runs after the
                // popup is dismissed.
                setResult(Activity.RESULT_OK);
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.personalDataSaved), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The screen stays open with the edited names, so Save can be pressed again.
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }
}
