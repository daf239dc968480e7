package fr.welmevio.connectedpool.data_model.models;

/** Live state of a lighting relay: per line on/off state and on time, and the time left. */
public class LightingStatusData {

    public int mTimeLeft;
    private final int[] states = new int[LightingData.DEFAULT_LINE_COUNT];
    private final int[] onTimes = new int[LightingData.DEFAULT_LINE_COUNT];

    /** 1 = the line is on. */
    public int getState(int line) {
        return line >= 0 && line < states.length ? states[line] : 0;
    }

    public void setState(int line, int state) {
        if (line >= 0 && line < states.length) {
            states[line] = state;
        }
    }

    public void setONTime(int line, int value) {
        if (line >= 0 && line < onTimes.length) {
            onTimes[line] = value;
        }
    }
}
