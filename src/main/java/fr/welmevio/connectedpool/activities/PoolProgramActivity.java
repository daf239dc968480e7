package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

/**
 * Edits one program of the controller (the device handed over by the pool screens): its name and
 * its mode, in the controller's edit copy (DataManager.getDeviceCache). "programIndex" is the row
 * of the program among the programs that are set (reset ones are not listed). On save the screen
 * closes, and the calling screen compares the edit copy with the controller (checkDifferences).
 */
public class PoolProgramActivity extends WFBLActivity {

    private PoolProgramming.PoolProgram program;
    private EditText nameEditText;
    private RadioGroup modeRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pool_program);
        int slot = device == null ? -1 : programSlot(getIntent().getIntExtra("programIndex", -1));
        if (slot < 0) {
            finish();
            return;
        }
        program = DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[slot];
        initGUID();
    }

    /** Index in mPrograms of the rank-th program that is set, or -1. */
    private int programSlot(int rank) {
        PoolProgramming.PoolProgram[] programs = device.poolProgramming.mPrograms;
        for (int i = 0, row = 0; i < programs.length; i++) {
            if (!programs[i].isReset() && row++ == rank) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void initGUID() {
        initToolbar(program.mName.isEmpty() ? program.programType.getDefaultName() : program.mName);

        nameEditText = findViewById(R.id.programNameEditText);
        nameEditText.setText(program.mName);
        modeRadioGroup = findViewById(R.id.programModeRadioGroup);
        switch (program.mode) {
            case off:
                modeRadioGroup.check(R.id.programModeOff);
                break;
            case on:
                modeRadioGroup.check(R.id.programModeOn);
                break;
            case auto:
                modeRadioGroup.check(R.id.programModeAuto);
                break;
            default:
                break;
        }
        findViewById(R.id.programValidateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickValidate();
            }
        });
    }

    private void onClickValidate() {
        program.mName = nameEditText.getText().toString().trim();
        int checked = modeRadioGroup.getCheckedRadioButtonId();
        if (checked == R.id.programModeOff) {
            program.mode = PoolProgramming.PoolProgram.PoolProgramMode.off;
        } else if (checked == R.id.programModeOn) {
            program.mode = PoolProgramming.PoolProgram.PoolProgramMode.on;
        } else if (checked == R.id.programModeAuto) {
            program.mode = PoolProgramming.PoolProgram.PoolProgramMode.auto;
        }
        finish();
    }
}
