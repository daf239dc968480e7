/*
 * Shows and edits the robot's configuration, which is held as JSON in output 0. initGUID decodes
 * that JSON from the device and fills three radio groups with enum values and four number fields.
 * onClickSend parses the fields and writes them into a fresh decode of the device's edit copy. It
 * then encodes the result back into the copy's output 0 and asks the device to write the copy. The
 * device itself changes only when a type 6 event confirms the write, and a type 1 event reports a
 * failure instead.
 */
package fr.welmevio.connectedpool.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.SweelerRobotData;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The pool's Sweeler robot controller (the device handed over by the screen that opens it): its
 * cleaning program, its duration and the pool's characteristics, shown from the robot (output 0's
 * ipx data), edited in the robot's edit copy (DataManager.getDeviceCache) and sent with
 * writeConfiguration. A circular pool needs its diameter, any other its length and width.
 */
public class SweelerRobotActivity extends PoolDeviceActivity {

    private RadioGroup programRadioGroup;
    private RadioGroup shapeRadioGroup;
    private RadioGroup floorShapeRadioGroup;
    private EditText durationEditText;
    private EditText lengthEditText;
    private EditText widthEditText;
    private EditText diameterEditText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sweeler_robot;
    }

    @Override
    protected int getTitleId() {
        return R.string.sweelerRobot;
    }

    @Override
    protected String getInfo() {
        // Three lines: the name, the serial number, then the online state text.
        return device.generalData.getName() + "\n" + device.manufacturerData.getSN() + "\n" + onlineState();
    }

    @Override
    protected void initGUID() {
        // The base screen's setup runs first, then the robot's own views are filled.
        super.initGUID();
        // Initial values come from the device, not from its edit copy, so the screen shows the
        // last confirmed configuration.
        SweelerRobotData data = robotData(device);
        programRadioGroup = choices(R.id.robotProgramRadioGroup, SweelerRobotData.Program.values(), data.program);
        shapeRadioGroup = choices(R.id.robotShapeRadioGroup, SweelerRobotData.PoolCharacteristics.Shape.values(), data.poolCharacteristics.shape);
        floorShapeRadioGroup = choices(R.id.robotFloorShapeRadioGroup, SweelerRobotData.PoolCharacteristics.FloorShape.values(), data.poolCharacteristics.floorShape);
        durationEditText = findViewById(R.id.robotDurationEditText);
        durationEditText.setText(String.valueOf(data.duration));
        lengthEditText = dimensionField(R.id.robotLengthEditText, data.poolCharacteristics.length);
        widthEditText = dimensionField(R.id.robotWidthEditText, data.poolCharacteristics.width);
        diameterEditText = dimensionField(R.id.robotDiameterEditText, data.poolCharacteristics.diameter);
        findViewById(R.id.robotSendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSend();
            }
        });
    }

    /** The product's robot configuration (output 0's ipx data), or the defaults when it has none. */
    private static SweelerRobotData robotData(Product product) {
        SweelerRobotData data = new SweelerRobotData();
        // A product with no outputs, or whose output 0 has no ipx JSON, keeps the SweelerRobotData
        // defaults.
        if (!product.outputs.isEmpty() && product.outputs.get(0).getIpxDataJSON() != null) {
            data.jsonDecode(product.outputs.get(0).getIpxDataJSON());
        }
        return data;
    }

    /** Fills the group with one button per value (its label), the current value checked. */
    private RadioGroup choices(int groupId, Object[] values, Object current) {
        RadioGroup group = findViewById(groupId);
        for (Object value : values) {
            RadioButton button = new RadioButton(this);
            // Program values show their display string; shape and floor shape values show their
            // enum name.
            button.setText(value instanceof SweelerRobotData.Program ? ((SweelerRobotData.Program) value).getStringRepresentation() : value.toString());
            // The tag holds the enum value itself, which is what checked() returns later.
            button.setTag(value);
            // The button is added before it is checked because a RadioGroup gives a generated id
            // to a child that has none when it is added, and check needs that id.
            group.addView(button);
            // Enum constants are compared by identity; when the current value is null, no button
            // is checked.
            if (value == current) {
                group.check(button.getId());
            }
        }
        return group;
    }

    private static Object checked(RadioGroup group) {
        // With nothing checked the id is -1, which finds no view, so the result is null.
        View button = group.findViewById(group.getCheckedRadioButtonId());
        return button == null ? null : button.getTag();
    }

    /** A dimension in metres; an unset one (-1) leaves the field empty. */
    private EditText dimensionField(int id, double meters) {
        EditText field = findViewById(id);
        // For example, 8.5 shows as "8.5", while -1 leaves the field blank for the user to fill.
        field.setText(meters == -1 ? "" : String.valueOf(meters));
        return field;
    }

    /** The number typed in the field: -1 when it is empty and not required, NaN when the field is refused. */
    private double number(EditText field, boolean required) {
        // A comma is accepted as the decimal mark, so "4,5" becomes 4.5; surrounding spaces are
        // dropped.
        String typed = field.getText().toString().trim().replace(',', '.');
        // The -1 returned for an empty optional field matches the unset value that dimensionField
        // shows as blank.
        if (typed.isEmpty() && !required) {
            return -1;
        }
        try {
            // An empty required field also lands in the catch, since parsing an empty string
            // throws.
            return Double.parseDouble(typed);
        } catch (NumberFormatException e) {
            field.setError(getString(R.string.errorRequiredField));
            return Double.NaN;
        }
    }

    private void onClickSend() {
        Object shape = checked(shapeRadioGroup);
        // When no shape is checked, the pool counts as not circular, so length and width are
        // required.
        boolean circular = shape == SweelerRobotData.PoolCharacteristics.Shape.circular;
        double duration = number(durationEditText, true);
        double length = number(lengthEditText, !circular);
        double width = number(widthEditText, !circular);
        // For a circular pool, empty length and width become -1 and the diameter must parse; for
        // any other shape, a blank diameter becomes -1.
        double diameter = number(diameterEditText, circular);
        // Every field is parsed before this check, so each refused field gets its error mark on
        // the same tap instead of one per tap.
        if (Double.isNaN(duration) || Double.isNaN(length) || Double.isNaN(width) || Double.isNaN(diameter)) {
            return;
        }
        Product cache = DataManager.getInstance().getDeviceCache(device);
        // Starting from the edit copy's current data keeps any values this screen does not edit.
        SweelerRobotData data = robotData(cache);
        // Left null when no program is checked.
        data.program = (SweelerRobotData.Program) checked(programRadioGroup);
        // The cast drops the fraction, so 45.9 becomes 45.
        data.duration = (int) duration;
        data.poolCharacteristics.shape = (SweelerRobotData.PoolCharacteristics.Shape) shape;
        data.poolCharacteristics.floorShape = (SweelerRobotData.PoolCharacteristics.FloorShape) checked(floorShapeRadioGroup);
        data.poolCharacteristics.length = length;
        data.poolCharacteristics.width = width;
        data.poolCharacteristics.diameter = diameter;
        JSONObject json = new JSONObject();
        data.jsonEncode(json);
        // The edit copy must have an output 0 here.
        cache.outputs.get(0).setIpxDataJSON(json);
        showBusy(true);
        // The answer arrives later as a ProductEvent, and the busy indicator stays on until then.
        device.writeConfiguration(cache);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent productEvent) {
        // Only events for this device while the screen is resumed are handled; any other event
        // leaves the busy indicator on.
        if (isResumed && productEvent.product != null && productEvent.product.equals(device)) {
            switch (productEvent.type) {
                case 1:
                    showBusy(false);
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.echectransmit));
                    // Only the edit copy held the new values, so the device keeps its earlier
                    // configuration.
                    updateUI();
                    break;
                case 6:
                    // The write is confirmed: the JSON that was sent is copied from the edit copy
                    // into the device, which is then stored.
                    device.outputs.get(0).setIpxDataJSON(DataManager.getInstance().getDeviceCache(device).outputs.get(0).getIpxDataJSON());
                    DataManager.getInstance().saveProduct(device);
                    showBusy(false);
                    updateUI();
                    break;
            }
        }
    }
}
