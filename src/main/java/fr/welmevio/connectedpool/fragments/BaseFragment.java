package fr.welmevio.connectedpool.fragments;

import androidx.fragment.app.Fragment;

/**
 * A screen shown in MainActivity's fragment container: its title goes in the header.
 */
public abstract class BaseFragment extends Fragment {

    public String getTitle() {
        return "";
    }

    /** Place of the screen among the host's tabs. */
    public int getPositionInActivity() {
        return 0;
    }
}
