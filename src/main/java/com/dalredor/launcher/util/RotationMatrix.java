/*
 * A Matrix that records the angle of the latest postRotate call before applying the rotation.
 */
package com.dalredor.launcher.util;

import android.graphics.Matrix;

public class RotationMatrix extends Matrix {

    private float rotation = 0f;

    @Override
    public boolean postRotate(float degrees) {
        rotation = degrees;
        return super.postRotate(degrees);
    }
}
