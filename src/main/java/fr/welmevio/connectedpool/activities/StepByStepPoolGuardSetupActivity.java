package fr.welmevio.connectedpool.activities;

/**
 * Calibration of the pool sensors other than types 148 and 55, opened with "inputIndex" and "fromInstallation" from the device screens:
 * the same calibration as SensorCalibrationActivity.
 */
public class StepByStepPoolGuardSetupActivity extends SensorCalibrationActivity {
}
