package com.pridarix.live;

import android.hardware.Camera;

import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The phone camera's parameters as a device reports them: Robolectric's own give no white-balance modes (null),
 * where every camera lists at least "auto" (the VoIP layer's CameraController asks for them).
 */
@Implements(Camera.Parameters.class)
public class CameraParametersShadow extends ShadowCamera.ShadowParameters {
    @Implementation
    protected List<String> getSupportedWhiteBalance() {
        return Arrays.asList(Camera.Parameters.WHITE_BALANCE_AUTO);
    }
}
