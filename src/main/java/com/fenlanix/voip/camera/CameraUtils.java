/*
 * Static helpers that pick camera settings from the lists a Camera.Parameters reports: the fps
 * range nearest a target rate, and preview, video and picture sizes that cover a requested size.
 * The size helpers share one rule: the smallest covering area wins, and an exact aspect-ratio
 * match may displace it. CameraController calls them while configuring the camera, passing the
 * larger dimension as width.
 */
package com.fenlanix.voip.camera;

import android.hardware.Camera;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtils {


    /**
     * Picks the supported preview fps range closest to the requested frame rate.
     *
     * @param qualityLevel target frame rate in frames per second
     * @return the chosen range as {min, max} in thousandths of a frame per second
     */
    static int[] chooseFpsRange(int qualityLevel, Camera.Parameters parameter) {
        List<int[]> ranges = parameter.getSupportedPreviewFpsRange();
        // Distance is the sum of both ends' offsets from the target, and ties keep the earlier
        // range. For a target of 15 fps, {7000, 30000} scores 23000 and {15000, 15000} scores 0,
        // so the latter is chosen.
        int target = (qualityLevel * 1000);
        int[] seleted = ranges.get(0);
        int range = Math.abs(seleted[0] - target) + Math.abs(seleted[1] - target);
        for (int i = 1, l = ranges.size(); i < l; i++) {
            int[] fps = ranges.get(i);
            int rg = Math.abs(fps[0] - target) + Math.abs(fps[1] - target);
            if (rg < range) {
                seleted = fps;
                range = rg;
            }
        }
        return seleted;
    }

    /**
     * Picks the smallest video size, also supported for preview, that covers the requested size,
     * preferring one with the same aspect ratio.
     */
    static Camera.Size chooseVideoSize(Camera.Parameters parameters, int width, int height) {
        List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        double targetRatio = (double) width / height;
        if(videoSizes == null) {
            return null;
        }
        // Keeps only video sizes that also appear in the preview list. Camera.Size equality
        // compares width and height, and the list obtained from the parameters is changed in
        // place.
        videoSizes.retainAll(previewSizes);

        Camera.Size optimalSize = null;
        double comMinVal = Double.MAX_VALUE;
        boolean ratioMatch = false;
        // Walks from the end and keeps the covering size with the least extra area. A size with
        // equal or larger excess replaces it only if the kept one misses the ratio and this one
        // matches. Example: for 1280x720, 1280x960 is kept first, then 1920x1080 replaces it
        // because 1920/1080 equals 1280/720.
        for (int i = videoSizes.size() - 1; i >= 0; i--) {
            Camera.Size size = videoSizes.get(i);
            if (size.height >= height && size.width >= width) {

                double ratio = (double) size.width / size.height;
                if ((size.width * size.height - width * height) < comMinVal) {
                    optimalSize = size;
                    comMinVal = size.width * size.height - width * height;
                    ratioMatch = (Double.compare(targetRatio, ratio) == 0);
                } else {
                    if (!ratioMatch && Double.compare(targetRatio, ratio) == 0) {
                        optimalSize = size;
                        comMinVal = size.width * size.height - width * height;

                        ratioMatch = true;
                    }
                }
            }
        }
        // When no size covers the request, the last size in the filtered list is returned.
        return optimalSize == null ? videoSizes.get(videoSizes.size() - 1) : optimalSize;
    }

    /**
     * Picks the smallest preview size that covers the requested size,
     * preferring one with the same aspect ratio.
     */
    static Camera.Size choosePreviewSize(Camera.Parameters parameters, int width, int height) {
        // Same selection as chooseVideoSize, applied to every preview size without the video
        // filter.
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        double targetRatio = (double) width / height;
        if(previewSizes == null) {
            return null;
        }
        Camera.Size optimalSize = null;
        double comMinVal = Double.MAX_VALUE;
        boolean ratioMatch = false;
        for (int i = previewSizes.size() - 1; i >= 0; i--) {
            Camera.Size size = previewSizes.get(i);
            if (size.height >= height && size.width >= width) {

                double ratio = (double) size.width / size.height;
                if ((size.width * size.height - width * height) < comMinVal) {
                    optimalSize = size;
                    comMinVal = size.width * size.height - width * height;
                    ratioMatch = (Double.compare(targetRatio, ratio) == 0);
                } else {
                    if (!ratioMatch && Double.compare(targetRatio, ratio) == 0) {
                        optimalSize = size;
                        comMinVal = size.width * size.height - width * height;

                        ratioMatch = true;
                    }
                }
            }
        }
        return optimalSize == null ? previewSizes.get(previewSizes.size() - 1) : optimalSize;
    }

    /**
     * Picks the smallest picture size that covers the requested size,
     * or the largest one if none does.
     */
    static Camera.Size chooseClosestPictureSize(Camera.Parameters parameters, int width, int height) {
        List<Camera.Size> previewSizes = parameters.getSupportedPictureSizes();
        Camera.Size size = null;
        // Sorts the supplied list in place, ascending by height and then width. The first covering
        // entry is therefore the smallest. If none covers, the loop ends holding the largest size;
        // an empty list gives null.
        Collections.sort(previewSizes, new SizeComparator());

        for (int i = 0; i < previewSizes.size(); i++) {
            size = previewSizes.get(i);
            if (size != null && size.width >= width && size.height >= height) {
                return size;
            }
        }

        return size;
    }

    /**
     * Orders sizes by height, then width. The subtraction is safe for camera-sized values.
     */
    private static class SizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size size1, Camera.Size size2) {
            if (size1.height != size2.height) return size1.height - size2.height;
            return size1.width - size2.width;
        }
    }
}
