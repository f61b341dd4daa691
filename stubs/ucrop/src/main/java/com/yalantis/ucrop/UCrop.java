/*
 * Stand-in for the uCrop library (com.yalantis.ucrop), which no registry here serves. Only the
 * members that ProfileActivity and GroupInfoActivity call are present: UCrop.of, withAspectRatio,
 * withMaxResultSize, withOptions, getIntent, getOutput, RESULT_ERROR and the Options setters. The
 * crop itself is done without user interaction by UCropActivity (centre crop, scale, compress).
 */
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class UCrop {
  /** Result code of UCropActivity when the image could not be read or written. */
  public static final int RESULT_ERROR = 96;

  static final String EXTRA_INPUT_URI = "ucrop.inputUri";
  static final String EXTRA_OUTPUT_URI = "ucrop.outputUri";
  static final String EXTRA_ERROR = "ucrop.error";
  static final String EXTRA_ASPECT_RATIO_X = "ucrop.aspectRatioX";
  static final String EXTRA_ASPECT_RATIO_Y = "ucrop.aspectRatioY";
  static final String EXTRA_MAX_SIZE_X = "ucrop.maxSizeX";
  static final String EXTRA_MAX_SIZE_Y = "ucrop.maxSizeY";

  private final Bundle extras = new Bundle();

  private UCrop(@NonNull Uri source, @NonNull Uri destination) {
    extras.putParcelable(EXTRA_INPUT_URI, source);
    extras.putParcelable(EXTRA_OUTPUT_URI, destination);
  }

  public static UCrop of(@NonNull Uri source, @NonNull Uri destination) {
    return new UCrop(source, destination);
  }

  public UCrop withAspectRatio(float x, float y) {
    extras.putFloat(EXTRA_ASPECT_RATIO_X, x);
    extras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
    return this;
  }

  public UCrop withMaxResultSize(int width, int height) {
    extras.putInt(EXTRA_MAX_SIZE_X, width);
    extras.putInt(EXTRA_MAX_SIZE_Y, height);
    return this;
  }

  public UCrop withOptions(@NonNull Options options) {
    extras.putAll(options.getOptionBundle());
    return this;
  }

  public Intent getIntent(@NonNull Context context) {
    return new Intent(context, UCropActivity.class).putExtras(extras);
  }

  /** The Uri of the cropped image in a RESULT_OK intent, else null. */
  @Nullable
  public static Uri getOutput(@NonNull Intent intent) {
    return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
  }

  /** Crop settings. Only format and quality affect this stand-in. */
  public static class Options {
    static final String EXTRA_COMPRESSION_FORMAT_NAME = "ucrop.compressionFormatName";
    static final String EXTRA_COMPRESSION_QUALITY = "ucrop.compressionQuality";

    private final Bundle optionBundle = new Bundle();

    Bundle getOptionBundle() {
      return optionBundle;
    }

    public void setCompressionFormat(@NonNull Bitmap.CompressFormat format) {
      optionBundle.putString(EXTRA_COMPRESSION_FORMAT_NAME, format.name());
    }

    public void setCompressionQuality(int quality) {
      optionBundle.putInt(EXTRA_COMPRESSION_QUALITY, quality);
    }

    // The stand-in shows no editor, so the settings below, which only change its look, are ignored.
    public void setHideBottomControls(boolean hide) {}

    public void setFreeStyleCropEnabled(boolean enabled) {}

    public void setCircleDimmedLayer(boolean isCircle) {}

    public void setShowCropFrame(boolean show) {}

    public void setShowCropGrid(boolean show) {}

    public void setToolbarTitle(@Nullable String text) {}

    public void setToolbarColor(int color) {}

    public void setStatusBarColor(int color) {}

    public void setActiveControlsWidgetColor(int color) {}

    public void setRootViewBackgroundColor(int color) {}

    public void setToolbarWidgetColor(int color) {}
  }
}
