package com.fenlanix.voip.opengles;

/**
 * Where a drawn frame is presented.
 */
public interface FrameSink {

    void setPresentationTime(long nsecs);

    boolean swapBuffers();
}
