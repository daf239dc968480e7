/*
 * Asks the server to unlink this device's module from a sensor input, then goes on to the program
 * update. run builds the body {"modules": [id]} from the device's IJC id. It passes success and
 * error runnables that either run updatePrograms or show the no-internet popup.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.models.Input;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RemoveModulesRunnable implements Runnable {

    final OutputSetupActivity activity;
    final Input               input;
    final Runnable            updatePrograms;

    RemoveModulesRunnable(OutputSetupActivity activity, Input input, Runnable updatePrograms) {
        this.activity = activity;
        this.input = input;
        this.updatePrograms = updatePrograms;
    }

    @Override
    public void run() {
        JSONObject postParams = new JSONObject();
        JSONArray jsonArray= new JSONArray();
        try {
            jsonArray.put(activity.device.manufacturerData.getIdIJC());
            postParams.put("modules", jsonArray);

        } catch (JSONException e) {
            // A JSON error is only printed, and the request is still sent with whatever body was
            // built.
            e.printStackTrace();
        }

        Networking.removeLinkedModules(input, postParams, new RemoveModulesSuccessRunnable(this), new RemoveModulesErrorRunnable(this));
    }
}
