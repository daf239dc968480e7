package fr.welmevio.connectedpool.fragments;

/**
 * The water-chemistry correction protocol screen, as MainActivity knows it: the screen itself is
 * PreconizationOcedisFragment.
 */
public abstract class ProtocolFragment extends WFBLFragment {
}
