/*
 * Success side of the module-linking request: once the link is accepted, it runs the follow-up
 * Runnable held by AddLinkedModulesRunnable.
 */
package fr.welmevio.connectedpool.activities;

/**
 * Success callback: runs the stored follow-up Runnable.
 */
class AddLinkedModulesSuccessRunnable implements Runnable {
    final AddLinkedModulesRunnable parent;

    AddLinkedModulesSuccessRunnable(AddLinkedModulesRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        this.parent.updateProgramsRunnable.run();
    }
}
