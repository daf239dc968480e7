package fr.welmevio.connectedpool.fragments;

/**
 * The pool app's home tab (item_myPool). The home shown is WaterairDashboardFragment: one
 * instance serves both names, so leaving the protocol screen for WaterairDashboardFragment and
 * selecting this tab show the same screen.
 */
public abstract class DashboardFragment extends WFBLFragment {

    public static DashboardFragment getInstance() {
        return WaterairDashboardFragment.getInstance();
    }

    public static void clearInstance() {
        WaterairDashboardFragment.clearInstance();
    }
}
