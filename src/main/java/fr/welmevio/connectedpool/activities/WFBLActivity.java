package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Activity working on one product: builds its screen in initGUID, redraws it in updateUI, reads
 * the product's status after its identification, asks the Bluetooth key the product wants, and
 * polls the status through mStatusDetectHandler/mStatusDetectRunnable while resumed.
 */
public class WFBLActivity extends BaseActivity {

    /** Set once the product's status has been read on this screen. */
    protected boolean hasBeenRead = false;

    /** Whether the screen has already shown its warning to the user; screens reset it when they open. */
    protected boolean mWarningTold = false;

    protected Handler mStatusDetectHandler = new Handler(Looper.getMainLooper());
    protected Runnable mStatusDetectRunnable;

    /** Builds the screen's views; subclasses call it from onCreate. */
    protected void initGUID() {
    }

    /** The screen's toolbar, without title, whose arrow goes back; the header shows title. */
    protected void initToolbar(CharSequence title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(title);
    }

    /** A tap on a toolbar item shown as its word (its action layout): the item's own action. */
    public void onClickMenuItemWord(View word) {
        Menu menu = ((Toolbar) findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getActionView() == word) {
                onOptionsItemSelected(menu.getItem(i));
            }
        }
    }

    /** Redraws the screen from the current data. */
    protected void updateUI() {
    }

    /** (Re)creates the status polling runnable; the next status is asked by posting it. */
    protected void initRunnableStatusDetect() {
        if (mStatusDetectRunnable != null) {
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        }
        mStatusDetectRunnable = new Runnable() {
            @Override
            public void run() {
                if (isResumed) {
                    fonctionRunnableStatusDetect();
                }
            }
        };
    }

    /** Asks the product's status: called by the polling runnable. */
    protected void fonctionRunnableStatusDetect() {
        if (device != null) {
            device.readState();
        }
    }

    @Override
    protected void onPause() {
        if (mStatusDetectRunnable != null) {
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        }
        super.onPause();
    }

    /** The product answered its identification: its status is read next. */
    public void onProductIdentification(Product product) {
        if (product != null) {
            showBusy(true);
            product.readState();
        }
    }

    /**
     * The product asks for its Bluetooth key: the user types it; the right key is stored in the
     * product and its requester goes on; a wrong one is asked again; cancel ends the connection.
     */
    public void askForKey(final int key, final Product product) {
        showBusy(false);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new KeyInputFilter(7)});

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(product.generalData.getName());
        builder.setMessage(R.string.enterBluetoothKey);
        builder.setView(input);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                BleManager.getInstance().endConnection();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String typed = input.getText().toString();
                if (!typed.isEmpty() && Integer.parseInt(typed) == key) {
                    product.generalData.setBluetoothKey(key);
                    showBusy(true);
                    if (product.getRequester() != null) {
                        product.getRequester().bluetoothKeyHasBeenHandled();
                    }
                } else {
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.wrongBluetoothKey));
                    askForKey(key, product);
                }
            }
        });
        builder.show();
    }
}
