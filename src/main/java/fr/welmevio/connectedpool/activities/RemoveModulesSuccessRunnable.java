/*
 * Success callback for the module unlink: it runs the program update held by its
 * RemoveModulesRunnable.
 */
package fr.welmevio.connectedpool.activities;

class RemoveModulesSuccessRunnable implements Runnable {

    final RemoveModulesRunnable owner;

    RemoveModulesSuccessRunnable(RemoveModulesRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Send programs
        owner.updatePrograms.run();
    }
}
