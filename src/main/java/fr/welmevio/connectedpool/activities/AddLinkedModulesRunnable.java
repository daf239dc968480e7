/*
 * Links one input to the controller's module in the cloud. It builds the JSON body {"modules":
 * [the module id of the activity's device]} and posts it for the given input. This instance is
 * handed to both the success and the error callback, so they can reach the activity, the input and
 * the follow-up runnable through its fields.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.models.Input;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AddLinkedModulesRunnable implements Runnable {
    final ControllerSetupActivity activity;
    final Input finalInput;
    final Runnable updateProgramsRunnable;

    AddLinkedModulesRunnable(ControllerSetupActivity activity, Input input, Runnable runnable) {
        this.activity = activity;
        this.finalInput = input;
        this.updateProgramsRunnable = runnable;
    }

    @Override
    public void run() {
        JSONObject data = new JSONObject();
        JSONArray modules = new JSONArray();
        try {
            modules.put(this.activity.device.manufacturerData.getIdIJC());
            data.put("modules", modules);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Networking.addLinkedModules(this.finalInput, data, new AddLinkedModulesSuccessRunnable(this), new AddLinkedModulesErrorRunnable(this));
    }
}
