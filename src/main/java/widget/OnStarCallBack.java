package widget;

public interface OnStarCallBack {
    // if click confirm button
    int confirm = 0;

    // if click cancel button
    int cancel = 1;

    /**
     * type is confirm (0) or cancel (1) from this interface.
     */
    public void onclick(int type);
}
