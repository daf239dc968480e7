package fr.welmevio.connectedpool.activities;

/**
 * Success callback: runs the stored follow-up Runnable.
 */
class ControllerSetupActivity$10$1 implements Runnable {
    final ControllerSetupActivity$10 parent;

    ControllerSetupActivity$10$1(ControllerSetupActivity$10 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        this.parent.updateProgramsRunnable.run();
    }
}
