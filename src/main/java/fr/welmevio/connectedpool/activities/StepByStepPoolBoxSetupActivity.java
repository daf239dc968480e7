package fr.welmevio.connectedpool.activities;

/**
 * Calibration of the pool box (LRPBLT), opened with "inputIndex" and "fromInstallation" from the device screens:
 * the same calibration as SensorCalibrationActivity.
 */
public class StepByStepPoolBoxSetupActivity extends SensorCalibrationActivity {
}
