package fr.welmevio.connectedpool.activities;

/**
 * Calibration of the pressure analyzer (its input 0), opened with "inputIndex" and "fromInstallation" from the device screens:
 * the same calibration as SensorCalibrationActivity.
 */
public class StepByStepPressureSensorSetupActivity extends SensorCalibrationActivity {
}
